/*
 * Tests the consult chat screen and the rating screen. Consults are created through ConsultModel,
 * and the doctor's side is played by switching the RongCloud client to the doctor's id, sending,
 * then switching back to the patient. Results are checked in the chat adapter's rows and in the
 * backend store's counselMsg and appraise lists. Each test logs the IM client out before building
 * the chat, so no session from an earlier user carries over.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.PatientSession;
import com.garvefen.hp.app.consult.AddConsultDataActivity;
import com.garvefen.hp.app.consult.EvaluationDocActivity;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.http.bean.request.ConsultDocBean;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.im.msgentity.DefualtMessage;
import com.garvefen.hp.model.ConsultModel;
import com.garvefen.hp.utils.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import server.Store;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen qualifiers give views a real size; the rating step touches the star bar at a fraction
 * of its measured width, which would be zero without a layout size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ConsultChatTest {

    /**
     * In an open consult the doctor's reply over RongCloud shows on the doctor's side, the patient's text reaches
     * the backend and shows on the patient's side; the patient then rates the doctor.
     */
    @Test
    public void chatWithTheDoctorAndRateIt() throws Exception {
        String me = AccountSession.logIn("13810047001");
        String doctor = "47001";
        PatientSession.doctor(doctor, "周医生", "0", "QR47001");
        String cid = askDoctor(me, doctor, "胸痛");
        // Lists this user's consults with a page size of 9999 and takes the first, the only
        // consult this user has.
        ConsultInfo consult = ConsultModel.getConsultListByUser(me, 1, 9999, 0, "").blockingFirst().result.dataList.get(0);
        // a fresh start of the app: no IM session left from another user
        RongIMClient.getInstance().logout();

        ConsultChatActivity chat = Robolectric.buildActivity(ConsultChatActivity.class,
                new Intent().putExtra("key_data", JsonUtils.toJson(consult))).setup().get();
        idle();

        // The reply is sent after the chat has opened, so it must arrive live rather than in an
        // initial load.
        doctorReplies(doctor, me, cid, "请多休息");
        idle();
        ((EditText) chat.findViewById(R.id.edit_msg)).setText("医生您好");
        chat.findViewById(R.id.btn_send).performClick();
        Store store = Backend.start().store();
        // Sending reaches the backend asynchronously; the wait ends at the first stored text from
        // the patient in this consult.
        idleUntil(() -> !sent(store, cid, me).isEmpty());

        List<String> sent = sent(store, cid, me);
        // Exactly one stored text shows that a single send is not saved twice.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("医生您好"));
        List<String> doctorSide = shown(chat, R.id.tv_doctor_msg);
        List<String> mySide = shown(chat, R.id.tv_self_msg);
        assertTrue(doctorSide.toString(), doctorSide.contains("请多休息"));
        assertTrue(mySide.toString(), mySide.contains("医生您好"));

        EvaluationDocActivity rate = Robolectric.buildActivity(EvaluationDocActivity.class,
                new Intent().putExtra("cid", cid).putExtra("did", doctor)).setup().get();
        idle();
        View stars = rate.findViewById(R.id.rating_bar);
        // Down and up at the same point make a tap at 70% of the bar's width, which the asserts
        // below expect to score 4.
        float x = stars.getWidth() * 0.7f;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));
        rate.findViewById(R.id.tv_evaluation).performClick();
        idleUntil(rate::isFinishing);
        assertTrue(rate.isFinishing());
        // Finds the rating saved for this consult by its object_id; get fails if the screen saved
        // none.
        JsonObject appraise = Backend.start().store().list("appraise").stream()
                .filter(a -> a.get("object_id").getAsString().equals(cid)).findFirst().get();
        assertEquals("4", appraise.get("service_score").getAsString());
        assertEquals(doctor, appraise.get("target_id").getAsString());
    }

    /**
     * A consult opened by its id alone, as the transaction detail opens it: adding an attachment hands the consult and
     * its doctor to the attachment screen.
     */
    @Test
    public void consultOpenedByIdTakesAnAttachment() throws Exception {
        String me = AccountSession.logIn("13810047002");
        String doctor = "47002";
        PatientSession.doctor(doctor, "吴医生", "0", "QR47002");
        String cid = askDoctor(me, doctor, "心悸");
        RongIMClient.getInstance().logout();

        // Only the consult id is passed, so the chat has to load the consult and its doctor on its
        // own.
        ConsultChatActivity chat = Robolectric.buildActivity(ConsultChatActivity.class,
                new Intent().putExtra(ConsultChatActivity.KEY_CONSULT_ID, cid)).setup().get();
        idle();
        chat.findViewById(R.id.rl_add_att).performClick();

        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(AddConsultDataActivity.class.getName(), next.getComponent().getClassName());
        // The attachment screen gets the consult as a sticky event; removing it both reads it and
        // keeps it from reaching later tests through the shared default bus.
        ConsultingPayParameterEntity entity = EventBus.getDefault().removeStickyEvent(ConsultingPayParameterEntity.class);
        assertEquals(cid, entity.consultId);
        assertEquals(doctor, entity.doctorId);
    }

    /** A doctor's reply whose text holds quotes shows as the doctor wrote it. */
    @Test
    public void aReplyWithQuotesShowsAsWritten() throws Exception {
        String me = AccountSession.logIn("13810047003");
        String doctor = "47003";
        PatientSession.doctor(doctor, "郑医生", "0", "QR47003");
        String cid = askDoctor(me, doctor, "胸闷");
        ConsultInfo consult = ConsultModel.getConsultListByUser(me, 1, 9999, 0, "").blockingFirst().result.dataList.get(0);
        RongIMClient.getInstance().logout();

        ConsultChatActivity chat = Robolectric.buildActivity(ConsultChatActivity.class,
                new Intent().putExtra("key_data", JsonUtils.toJson(consult))).setup().get();
        idle();
        // The text goes through Gson into the message content, so its quotes are escaped on the
        // way and must come back as written.
        doctorReplies(doctor, me, cid, "请测\"血压\"");
        idle();
        List<String> doctorSide = shown(chat, R.id.tv_doctor_msg);
        assertTrue(doctorSide.toString(), doctorSide.contains("请测\"血压\""));
    }

    /** The patient asks the doctor about this issue; the consult's id. */
    private static String askDoctor(String me, String doctor, String issue) {
        ConsultDocBean bean = new ConsultDocBean();
        bean.doctorId = doctor;
        bean.patientId = me;
        bean.issue = issue;
        return ConsultModel.consultDoc(bean).blockingFirst().result.id;
    }

    /** The texts the chat shows in this view of its rows, one side of the conversation. */
    private static List<String> shown(ConsultChatActivity chat, int textId) {
        ListView list = chat.findViewById(R.id.list_chat_msgs);
        // The list wraps ChatMsgAdapter in a header adapter; going through the wrapped adapter
        // keeps header rows from shifting the positions.
        ChatMsgAdapter adapter = (ChatMsgAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> side = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            // Every row holds both text views, and only the visible one belongs to that row's
            // side, so hidden ones are skipped.
            if (text.getVisibility() == View.VISIBLE) side.add(text.getText().toString());
        }
        return side;
    }

    /** The texts the patient sent in the consult, as the backend holds them. */
    private static List<String> sent(Store store, String cid, String me) {
        return store.list("counselMsg").stream()
                .filter(m -> m.get("counselId").getAsString().equals(cid) && m.get("senderUserId").getAsString().equals(me))
                .map(m -> m.get("context").getAsString()).collect(Collectors.toList());
    }

    /** The doctor's own client sends a text over RongCloud; the patient's client then connects again and receives it. */
    private static void doctorReplies(String doctor, String patient, String cid, String text) {
        NormalMessageInfo reply = new NormalMessageInfo();
        reply.content = text;
        reply.type = "text";
        reply.sender = NormalMessageInfo.MESSAGE_SENDER_DOC;
        reply.senderUserId = doctor;
        // The message must leave while the client is connected as the doctor; the patient is
        // connected again only after sending.
        RongIMClient.getInstance().logout();
        RongIMClient.connect(doctor, null);
        Message message = Message.obtain(patient, Conversation.ConversationType.PRIVATE,
                new DefualtMessage(cid, new Gson().toJson(reply), cid + System.currentTimeMillis(), ""));
        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message m) {
            }

            @Override
            public void onSuccess(Message m) {
            }

            @Override
            public void onError(Message m, RongIMClient.ErrorCode errorCode) {
                // A failed send fails the test with the IM error's message.
                throw new AssertionError(errorCode.getMessage());
            }
        });
        RongIMClient.getInstance().logout();
        RongIMClient.connect(patient, null);
    }
}
