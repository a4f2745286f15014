/*
 * Walks through the wallet: opening the user's coupons, collecting an available coupon and then
 * finding it among the owned ones, and listing backend cash flows grouped by year. The backend
 * store is seeded with one ownerless coupon and, through the flow helper, three cash flows for the
 * user. Each screen is built from the intent its parent started, and results are passed back by
 * hand with receiveResult. The text helper reads a TextView's text by id.
 */
package com.garvefen.hp.app.user;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.http.bean.response.TransactionRecordInfo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /** From the wallet the user opens the coupons, collects the one waiting for him and then finds it among his
     * coupons; the transaction list shows the backend's cash flow by year, newest first. */
    @Test
    public void couponIsCollectedAndTransactionsAreListedByYear() throws Exception {
        String userId = AccountSession.logIn("13811000007");
        BackendServer server = Backend.start();
        JsonObject coupon = new JsonObject();
        coupon.addProperty("couponId", "c20");
        coupon.addProperty("couponName", "咨询满减券");
        coupon.addProperty("type", 1);
        coupon.addProperty("policyType", 2);
        coupon.addProperty("deductionAmount", "20");
        coupon.addProperty("satisfyAmount", "100");
        // The end time is 30 days ahead, so the coupon is still valid; 30L * 86400000L is
        // 2,592,000,000 ms and stays in long.
        coupon.addProperty("effectiveEndTimeStamp", System.currentTimeMillis() + 30L * 86400000L);
        server.store().add("coupon", null, coupon);
        // Three flows over two years, out of order: f1 in August 2024, f2 in June 2023 and f3 in
        // February 2024. Sorted newest first and grouped by year, they give 2024 with f1 then f3,
        // and 2023 with f2.
        flow(server, userId, "f1", "2024-08-01 10:00:00", "50.00");
        flow(server, userId, "f2", "2023-06-01 10:00:00", "30.00");
        flow(server, userId, "f3", "2024-02-01 10:00:00", "20.00");

        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.ll_my_coupon).performClick();
        Intent toCoupons = shadowOf(wallet).getNextStartedActivity();
        MyCouponsActivity mine = Robolectric.buildActivity(MyCouponsActivity.class, toCoupons).setup().get();
        // tv_coupons_num counts the coupons waiting to be collected, 1 here, while the owned list
        // is still empty.
        AccountSession.idleUntil(() -> text(mine, R.id.tv_coupons_num).equals(mine.getString(R.string.current_coupon_num, 1)));
        RecyclerView owned = mine.findViewById(R.id.rv_coupons);
        assertEquals(0, owned.getAdapter().getItemCount());
        assertEquals(mine.getString(R.string.current_coupon_num, 1), text(mine, R.id.tv_coupons_num));

        mine.findViewById(R.id.ll_coupon).performClick();
        Intent toCollect = shadowOf(mine).getNextStartedActivityForResult().intent;
        GetCouponsActivity collect = Robolectric.buildActivity(GetCouponsActivity.class, toCollect).setup().get();
        RecyclerView waiting = collect.findViewById(R.id.rv_coupons);
        AccountSession.idleUntil(() -> waiting.getAdapter().getItemCount() > 0);
        AccountSession.idle();
        assertEquals(1, waiting.getAdapter().getItemCount());
        View row = waiting.getLayoutManager().findViewByPosition(0);
        row.findViewById(R.id.tv_go_and_get).performClick();
        // Collecting the coupon drops the waiting count from 1 to 0.
        AccountSession.idleUntil(() -> text(collect, R.id.tv_coupons_num).equals(collect.getString(R.string.current_coupon_num, 0)));
        assertEquals(collect.getString(R.string.current_coupon_num, 0), text(collect, R.id.tv_coupons_num));
        // Going back reports the remaining count as ext_coupon_num with RESULT_OK.
        collect.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(collect).getResultCode());
        assertEquals(0, shadowOf(collect).getResultIntent().getIntExtra("ext_coupon_num", -1));

        // Handing that result to the coupons screen makes it reload the owned list.
        shadowOf(mine).receiveResult(toCollect, Activity.RESULT_OK, shadowOf(collect).getResultIntent());
        AccountSession.idleUntil(() -> owned.getAdapter().getItemCount() > 0);
        AccountSession.idle();
        assertEquals(1, owned.getAdapter().getItemCount());
        // The list is measured and laid out at 1080 by 1920 so that its first row has a view; that
        // row's tv_number is expected to show the coupon's deduction of 20.
        owned.measure(0, 0);
        owned.layout(0, 0, 1080, 1920);
        assertEquals("20", ((TextView) owned.getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_number)).getText().toString());

        TransactionRecordActivity records = Robolectric.buildActivity(TransactionRecordActivity.class).setup().get();
        ExpandableListAdapter years = ((ExpandableListView) records.findViewById(R.id.list_view)).getExpandableListAdapter();
        AccountSession.idleUntil(() -> years.getGroupCount() > 0);
        assertEquals(2, years.getGroupCount());
        // Each group is a Pair whose first element is the year as a string.
        assertEquals("2024", ((Pair<?, ?>) years.getGroup(0)).first);
        assertEquals("2023", ((Pair<?, ?>) years.getGroup(1)).first);
        assertEquals("f1", ((TransactionRecordInfo) years.getChild(0, 0)).getCashFlowId());
        assertEquals("f3", ((TransactionRecordInfo) years.getChild(0, 1)).getCashFlowId());
        assertEquals("f2", ((TransactionRecordInfo) years.getChild(1, 0)).getCashFlowId());
    }

    /**
     * Adds a cash flow owned by userId. The order id is o plus the id, so f1 gets of1. createTime
     * is the time in milliseconds, parsed in the default time zone.
     */
    private static void flow(BackendServer server, String userId, String id, String time, String amount) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("cashFlowId", id);
        o.addProperty("orderId", "o" + id);
        o.addProperty("flowType", 1);
        o.addProperty("amount", amount);
        o.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime());
        server.store().add("cashFlow", userId, o);
    }

    /**
     * Returns the text of the TextView with this id in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
