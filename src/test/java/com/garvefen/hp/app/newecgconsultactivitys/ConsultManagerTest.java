/*
 * Checks that the consult manager sorts a user's consults onto ongoing, closed and unpaid pages,
 * and that deleting an unpaid order removes it from both the page and the backend. The data is
 * created through the app's own API and model calls, blocking on each first result, before the
 * activity is built. list and doctorOnFirstRow then find a page's fragment and read the doctor's
 * name on its first row, waiting for the row to bind.
 */
package com.garvefen.hp.app.newecgconsultactivitys;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.PatientSession;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.ItemCloseFragment;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.ItemConsultingFragment;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.ItemNoPayFragment;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.request.ConsultDocBean;
import com.garvefen.hp.model.ConsultModel;
import com.garvefen.hp.model.PayModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConsultManagerTest {

    /** Ongoing, unpaid and closed consults each show on their page; an unpaid order is deleted. */
    @Test
    public void consultsAreSortedByStateAndAnUnpaidOneIsDeleted() throws Exception {
        String me = AccountSession.logIn("13810046001");
        // Two doctors with a fee of 0 serve the ongoing and closed consults, and the one charging
        // 25 serves the unpaid order.
        PatientSession.doctor("46001", "赵医生", "0", "QR46001");
        PatientSession.doctor("46002", "钱医生", "0", "QR46002");
        PatientSession.doctor("46003", "孙医生", "25", "QR46003");
        consult(me, "46001", "胸闷");
        String closed = consult(me, "46002", "心慌");
        // Closing the second consult moves it from the ongoing page to the closed page.
        assertEquals(true, HttpEngine.api().closeConsult(closed, 1, "").blockingFirst().isSuccess());
        // Creates an order at the third doctor's fee of 25 and never pays it, which the manager
        // lists on the unpaid page.
        assertEquals(true, PayModel.generatorOrder("46003", "", me, "", "", "早搏", 25, 25, new ArrayList<>(), "1", "", "",
                "", "", "", false).blockingFirst().isSuccess());

        ConsultManagerActivity manager = Robolectric.buildActivity(ConsultManagerActivity.class).setup().get();
        idle();
        assertEquals("赵医生", doctorOnFirstRow(manager, ItemConsultingFragment.class));
        assertEquals("钱医生", doctorOnFirstRow(manager, ItemCloseFragment.class));
        assertEquals("孙医生", doctorOnFirstRow(manager, ItemNoPayFragment.class));

        manager.findViewById(R.id.rl_no_pay).performClick();
        ((View) manager.getMmTitle().getmTvRight().getParent()).performClick();
        ListView unpaid = list(manager, ItemNoPayFragment.class);
        // Selects the first row; only then does the delete button have an order to remove.
        unpaid.performItemClick(unpaid.getChildAt(0), 0, 0);
        manager.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The adapter also counts the footer, so the page is empty once the count equals the
        // footer count.
        idleUntil(() -> unpaid.getAdapter().getCount() == unpaid.getFooterViewsCount());
        // The deletion must reach the backend too: no order owned by this user is left.
        assertEquals(0, Backend.start().store().list("order").stream().filter(o -> o.get("_owner").getAsString().equals(me)).count());
        assertEquals(0, unpaid.getAdapter().getCount() - unpaid.getFooterViewsCount());
    }

    /** A closed consult whose doctor's reply the patient has not read yet still shows on the closed page. */
    @Test
    public void aClosedConsultWithAnUnreadReplyIsListed() throws Exception {
        String me = AccountSession.logIn("13810046002");
        PatientSession.doctor("46004", "李医生", "0", "QR46004");
        String closed = consult(me, "46004", "气短");
        // Stores a doctor's reply before the consult closes, so the closed consult still has a
        // message the patient has not read.
        JsonObject reply = new JsonObject();
        reply.addProperty("counselId", closed);
        reply.addProperty("senderUserId", "46004");
        reply.addProperty("context", "请复查心电");
        reply.addProperty("sendTimestamp", System.currentTimeMillis());
        Backend.start().store().add("counselMsg", me, reply);
        assertEquals(true, HttpEngine.api().closeConsult(closed, 1, "").blockingFirst().isSuccess());

        ConsultManagerActivity manager = Robolectric.buildActivity(ConsultManagerActivity.class).setup().get();
        idle();
        // An unread reply must not keep the consult off the closed page.
        assertEquals("李医生", doctorOnFirstRow(manager, ItemCloseFragment.class));
    }

    private static String consult(String me, String doctorId, String issue) {
        ConsultDocBean bean = new ConsultDocBean();
        bean.doctorId = doctorId;
        bean.patientId = me;
        bean.issue = issue;
        return ConsultModel.consultDoc(bean).blockingFirst().result.id;
    }

    /**
     * Pages are found by fragment class among those currently added; a page not added yet fails
     * with an AssertionError naming it.
     */
    private static ListView list(ConsultManagerActivity manager, Class<? extends Fragment> page) {
        for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView().findViewById(R.id.mrecycle);
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private static String doctorOnFirstRow(ConsultManagerActivity manager, Class<? extends Fragment> page) {
        ListView list = list(manager, page);
        // Rows bind asynchronously, so the wait covers both a missing first child and a child
        // whose name view is not there yet.
        idleUntil(() -> list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.tv_name) != null);
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
    }
}

