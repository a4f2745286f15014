/*
 * Robolectric checks of the doctor-report flow against the local backend. The first case goes from
 * ReportCenterActivity to EditReportActivty, ReportListActivity and ReportDetailActivity. It
 * builds each screen from the intent the previous one started, and reads the backend's "report"
 * list for the owner before and after cancelling. The second case recreates the edit screen while
 * a camera request is pending and hands both results to the new instance, counting the cells in
 * its picture grid. reports filters the shared store by owner.
 */
package com.garvefen.hp.app.report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** A report on a doctor is written and submitted, listed as under review, opened, then cancelled. */
    @Test
    public void aReportIsSubmittedReviewedAndCancelled() throws Exception {
        String me = AccountSession.logIn("13810049001");
        ReportCenterActivity center = Robolectric.buildActivity(ReportCenterActivity.class,
                new Intent().putExtra(ReportCenterActivity.EXT_DOC_ID, "49001")).setup().get();
        // The harassment entry leads to a report stored with type "2" and listed with the
        // harassment label.
        center.findViewById(R.id.cl_harass).performClick();
        Intent edit = shadowOf(center).getNextStartedActivity();

        EditReportActivty write = Robolectric.buildActivity(EditReportActivty.class, edit).setup().get();
        ((EditText) write.findViewById(R.id.et_report_content)).setText("这位医生多次在深夜打电话骚扰我");
        write.findViewById(R.id.iv_submit).performClick();
        // Submission is asynchronous, so the wait ends once the edit screen has started its next
        // activity, which is expected to be the list.
        idleUntil(() -> shadowOf(write).peekNextStartedActivity() != null);
        List<JsonObject> mine = reports(me);
        assertEquals(1, mine.size());
        assertEquals("49001", mine.get(0).get("targetId").getAsString());
        assertEquals("2", mine.get(0).get("type").getAsString());
        Intent listed = shadowOf(write).getNextStartedActivity();
        assertEquals(ReportListActivity.class.getName(), listed.getComponent().getClassName());

        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class, listed).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.mrecycle);
        View row = rows.getChildAt(0);
        assertEquals(list.getString(R.string.harassment), ((TextView) row.findViewById(R.id.tv_report_type)).getText().toString());
        // The cancel action shows on the row while the report is still awaiting the administrator.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_cancel_report).getVisibility());
        row.findViewById(R.id.report_item_view).performClick();
        ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("提交成功，请等待管理员审核！", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());

        // The row view from the list screen is used again after the detail screen was built, and
        // cancelling removes the stored report.
        row.findViewById(R.id.tv_cancel_report).performClick();
        idle();
        assertEquals(0, reports(me).size());
    }

    /** The screen is recreated while the camera is open: the photo taken comes back into the grid, and a
     * picture chosen from the album after it is added beside it. */
    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        AccountSession.logIn("13810049002");
        ReportCenterActivity center = Robolectric.buildActivity(ReportCenterActivity.class,
                new Intent().putExtra(ReportCenterActivity.EXT_DOC_ID, "49002")).setup().get();
        center.findViewById(R.id.cl_harass).performClick();
        ActivityController<EditReportActivty> controller =
                Robolectric.buildActivity(EditReportActivty.class, shadowOf(center).getNextStartedActivity()).setup();
        // Camera and storage permissions are granted before the grid's first cell is tapped, so
        // the camera can start at once.
        shadowOf(center.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((RecyclerView) controller.get().findViewById(R.id.rv_pic_voucher)).getLayoutManager().findViewByPosition(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        // The intent is kept, so the result can later be delivered to the recreated instance
        // rather than the one that asked.
        Intent toCamera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // recreate destroys the activity and builds a new one, so any pending camera state must
        // survive the recreation.
        EditReportActivty write = controller.recreate().get();
        // The camera result carries no data intent, so the screen must already know where the
        // photo was written.
        shadowOf(write).receiveResult(toCamera, Activity.RESULT_OK, null);
        RecyclerView pictures = write.findViewById(R.id.rv_pic_voucher);
        // The count is two: the taken photo plus one more cell.
        assertEquals(2, pictures.getAdapter().getItemCount());
        idle();
        // After the photo, position 1 is the cell that opens the picture dialog again, where btn_2
        // picks from the album.
        pictures.getLayoutManager().findViewByPosition(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        Intent toAlbum = shadowOf(write).getNextStartedActivityForResult().intent;
        shadowOf(write).receiveResult(toAlbum, Activity.RESULT_OK, new Intent().putStringArrayListExtra("key_data",
                new ArrayList<>(Arrays.asList(new File(write.getCacheDir(), "album.png").getPath()))));
        // The album picture is added beside the photo, raising the count from 2 to 3.
        assertEquals(3, pictures.getAdapter().getItemCount());
    }

    private static List<JsonObject> reports(String owner) throws Exception {
        return Backend.start().store().list("report").stream()
                .filter(o -> o.get("_owner").getAsString().equals(owner)).collect(Collectors.toList());
    }
}
