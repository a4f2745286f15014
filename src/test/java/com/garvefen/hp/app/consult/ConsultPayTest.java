/*
 * Tests the consult payment flow against the in-process Backend store, one activity at a time,
 * each built from the intent the screen before it started. Asking a doctor creates an order;
 * ConfirmPayActivity applies a chosen coupon and either hands payment to WeChat or, for an amount
 * of 0, confirms at once and opens WXPayEntryActivity. ConsultListActivity pages consults eight at
 * a time, and two tests check a failing second page and a single full page. idle and idleUntil
 * from AccountSession run queued work between steps. The helpers seed consults through
 * ConsultModel, read the amount label, and assert that the user has exactly one order.
 */
package com.garvefen.hp.app.consult;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.PatientSession;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.http.bean.request.ConsultDocBean;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.model.ConsultModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsultPayTest {

    /**
     * A question to a 30 yuan doctor makes an unpaid order; a 10 yuan coupon brings the amount to pay to 20;
     * paying goes to WeChat, which is not there, and the order stays unpaid.
     */
    @Test
    public void askingADoctorMakesAnUnpaidOrderThatACouponLowers() throws Exception {
        // The returned user id is the "_owner" the order, coupon and consult records are filtered
        // by.
        String me = AccountSession.logIn("13810044001");
        // The fee is passed as the string "30", and the doctor's JSON is what the question screen
        // receives as ext_doc_info.
        JsonObject doctor = PatientSession.doctor("44001", "李医生", "30", "QR44001");
        JsonObject coupon = new JsonObject();
        coupon.addProperty("couponId", "C44001");
        coupon.addProperty("type", 1);
        coupon.addProperty("policyType", 2);
        coupon.addProperty("deductionAmount", "10");
        coupon.addProperty("satisfyAmount", "0");
        // A deduction of 10 with a satisfyAmount of "0", stored under this user, is the only
        // coupon the picker can list; 30 − 10 gives the 20 checked below.
        Backend.start().store().add("userCoupon", me, coupon);

        ConsultQuestionsActivity ask = Robolectric.buildActivity(ConsultQuestionsActivity.class,
                new Intent().putExtra("ext_doc_info", doctor.toString())).setup().get();
        idle();
        // The fee is shown with two decimals: "30" becomes "30.00元".
        assertEquals("30.00元", ((TextView) ask.findViewById(R.id.tv_amount_sum)).getText().toString());
        ((EditText) ask.findViewById(R.id.et_questions)).setText("心悸怎么办");
        ask.findViewById(R.id.tv_consult).performClick();
        // peek leaves the intent queued for getNextStartedActivity on the next line.
        idleUntil(() -> shadowOf(ask).peekNextStartedActivity() != null);
        Intent pay = shadowOf(ask).getNextStartedActivity();
        assertEquals(ConfirmPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("0", order(me).get("payStatus").getAsString());
        // The order keeps the full fee of 30, since the coupon is chosen only afterwards on the
        // pay screen.
        assertEquals(30, order(me).get("amount").getAsDouble(), 0);

        ConfirmPayActivity confirm = Robolectric.buildActivity(ConfirmPayActivity.class, pay).setup().get();
        idle();
        assertEquals("30.00元", ((TextView) confirm.findViewById(R.id.tv_amount_sum)).getText().toString());
        confirm.findViewById(R.id.ll_coupon).performClick();
        idle();
        // The dialog opened last is the coupon picker, and its first row is the coupon stored
        // above.
        Dialog coupons = ShadowDialog.getLatestDialog();
        RecyclerView rows = coupons.findViewById(R.id.rv_coupon);
        rows.getChildAt(0).findViewById(R.id.ll_coupon).performClick();
        coupons.findViewById(R.id.tv_confirm).performClick();
        idle();
        // After the coupon is confirmed, the amount is 30 − 10 = 20, shown as "20.00元".
        assertEquals("20.00元", ((TextView) confirm.findViewById(R.id.tv_amount_sum)).getText().toString());

        ((CheckBox) confirm.findViewById(R.id.cb_weichat)).setChecked(true);
        confirm.findViewById(R.id.tv_confirm).performClick();
        idle();
        // With no WeChat app on the Robolectric device, paying ends in the not-installed toast.
        assertEquals(confirm.getString(R.string.wx_notinstall), ShadowToast.getTextOfLatestToast());
        // A payment that did not go through leaves the order unpaid.
        assertEquals("0", order(me).get("payStatus").getAsString());
    }

    /**
     * A question to a free doctor chosen among my doctors makes an order of amount 0, confirmed at once without a
     * payment; the consult starts with the question, and its chat opens from the pay result.
     */
    @Test
    public void aFreeDoctorsConsultOpensItsChat() throws Exception {
        String me = AccountSession.logIn("13810044004");
        PatientSession.doctor("44004", "钱医生", "0", "QR44004");
        JsonObject mine = new JsonObject();
        mine.addProperty("doctorId", "44004");
        // Linking the doctor as one of the user's doctors is what puts a row in the choose-doctor
        // list.
        Backend.start().store().add("myDoctor", me, mine);

        ChooseDoctorActivity choose = Robolectric.buildActivity(ChooseDoctorActivity.class).setup().get();
        idle();
        RecyclerView doctors = choose.findViewById(R.id.choose_doctor_list_view);
        doctors.getChildAt(0).findViewById(R.id.ll_consult_doc).performClick();
        idleUntil(() -> shadowOf(choose).peekNextStartedActivity() != null);
        ConsultQuestionsActivity ask = Robolectric.buildActivity(ConsultQuestionsActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) ask.findViewById(R.id.et_questions)).setText("心悸怎么办");
        ask.findViewById(R.id.tv_consult).performClick();
        idleUntil(() -> shadowOf(ask).peekNextStartedActivity() != null);
        ConfirmPayActivity confirm = Robolectric.buildActivity(ConfirmPayActivity.class,
                shadowOf(ask).getNextStartedActivity()).setup().get();
        idle();
        // With an amount of 0, confirming needs no payment method to be checked.
        confirm.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        WXPayEntryActivity done = Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup().get();
        // The zero-amount order is marked paid with no payment call.
        assertEquals("1", order(me).get("payStatus").getAsString());
        JsonObject consult = Backend.start().store().list("counsel").stream()
                .filter(c -> c.get("_owner").getAsString().equals(me)).findFirst().get();
        assertEquals("心悸怎么办", consult.get("issue").getAsString());

        done.findViewById(R.id.tv_consult_detail).performClick();
        Intent chat = shadowOf(done).getNextStartedActivity();
        assertEquals(ConsultChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the consult as JSON in key_data, and its counselId has to be the
        // stored consult's.
        assertEquals(consult.get("counselId").getAsString(),
                JsonUtils.fromJson(chat.getStringExtra("key_data"), ConsultInfo.class).counselId);
    }

    /** The price shown is the doctor's fee, or the team's for a team consult; nothing to pay shows as free. */
    @Test
    public void theConsultPriceIsTheDoctorsOrTheTeamsFee() throws Exception {
        AccountSession.logIn("13810044002");
        JsonObject free = PatientSession.doctor("44002", "孙医生", "0", "QR44002");
        JsonObject team = PatientSession.doctor("44003", "郑医生", "30", "QR44003");
        // The team fee is used only with ext_is_consult_team set; without that flag the same
        // doctor still shows its own 30.
        team.addProperty("tid", "T44003");
        team.addProperty("teamCounselFee", "45.5");
        assertEquals("免费", price(new Intent().putExtra("ext_doc_info", free.toString())));
        assertEquals("30.00元", price(new Intent().putExtra("ext_doc_info", team.toString())));
        assertEquals("45.50元", price(new Intent().putExtra("ext_doc_info", team.toString()).putExtra("ext_is_consult_team", true)));
    }

    /**
     * Nine consults are two pages of 8 in the consult list; when the phone is offline as the second page is asked for,
     * the waiting dialog goes away and the page last loaded stays the first.
     */
    @Test
    public void aLaterPageThatFailsEndsTheWaitAndKeepsThePage() throws Exception {
        String me = AccountSession.logIn("13810044005");
        // With an exclusive end, doctors "44010" to "44018" each get one consult, nine in all: a
        // first page of 8 and a second page of 1.
        askDoctors(me, 10, 19);

        ConsultListActivity list = Robolectric.buildActivity(ConsultListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.mrecycle);
        idleUntil(() -> ((ConsultListAdapter) rows.getAdapter()).getData().size() == 8);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Scrolling to the last row is what asks for the next page.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // startPage is still 1, because the page that failed was not counted.
        assertEquals(1, list.startPage);
        assertEquals(8, ((ConsultListAdapter) rows.getAdapter()).getData().size());
    }

    /** Eight consults fill the consult list's only page: scrolled to its end, the list asks the backend once. */
    @Test
    public void aSingleFullPageIsAskedForOnce() throws Exception {
        String me = AccountSession.logIn("13810044006");
        // Indexes 20 to 27 give eight consults, exactly one full page.
        askDoctors(me, 20, 28);
        // Backend is shared across tests, so earlier list requests are counted first and only this
        // screen's are compared below.
        int before = Backend.start().received("eventService/counsel/queryCounselList").size();

        ConsultListActivity list = Robolectric.buildActivity(ConsultListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.mrecycle);
        idleUntil(() -> ((ConsultListAdapter) rows.getAdapter()).getData().size() == 8);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        // Only the first load reached the backend; scrolling to the end of that page asked for no
        // second page.
        assertEquals(before + 1, Backend.start().received("eventService/counsel/queryCounselList").size());
        assertEquals(8, ((ConsultListAdapter) rows.getAdapter()).getData().size());
    }

    /** Asks doctors 440first .. 440(end - 1) for a consult each. */
    private static void askDoctors(String me, int first, int end) throws Exception {
        // end is exclusive, so the loop seeds end − first consults.
        for (int i = first; i < end; i++) {
            PatientSession.doctor("440" + i, "医生" + i, "0", "QR440" + i);
            ConsultDocBean bean = new ConsultDocBean();
            bean.doctorId = "440" + i;
            bean.patientId = me;
            bean.issue = "心悸" + i;
            // blockingFirst waits for the call's first result, so each consult exists before the
            // next doctor is seeded.
            assertEquals(true, ConsultModel.consultDoc(bean).blockingFirst().isSuccess());
        }
    }

    private static String price(Intent intent) {
        ConsultQuestionsActivity ask = Robolectric.buildActivity(ConsultQuestionsActivity.class, intent).setup().get();
        // The label is read right after setup with no idle, so the price has to come from the
        // intent's doctor JSON alone.
        return ((TextView) ask.findViewById(R.id.tv_amount_sum)).getText().toString();
    }

    private static JsonObject order(String owner) throws Exception {
        List<JsonObject> mine = Backend.start().store().list("order").stream()
                .filter(o -> o.get("_owner").getAsString().equals(owner)).collect(Collectors.toList());
        // Exactly one order must exist for the owner; a second order made by a repeated consult
        // would fail here.
        assertEquals(1, mine.size());
        return mine.get(0);
    }
}
