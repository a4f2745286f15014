/*
 * Drives the remark screen and the manufacturer mark screen with Robolectric against an in-process
 * backend. The first test records and lists a real recording, opens the remark screen with a saved
 * remark made of a tag and text, edits the text row, and checks both the record the backend stores
 * and the record the screen returns. The other two tests give the manufacturer screen a bare
 * ECGInfo whose path is an empty local file. They check that saving is refused until a test item
 * is chosen from the list the screen loads, including when that list has not arrived yet.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.manufacturer.ManufacturerModifyRemarkActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A remark on a recording (ModifyRemarkActivity): the saved remark's tags and text come back apart, the new
 * text (its commas made full-width) is saved with the tags through telepathy/modifyTelepathy, and the record goes
 * back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyRemarkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void remarkKeepsItsTagsAndIsSaved() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800350001");
        // Uploads a 20 s recording that started an hour ago, rounded down to whole seconds; its id
        // is used later to read the stored record back.
        String id = EcgSession.record(server, folder.getRoot(), System.currentTimeMillis() / 1000 * 1000 - 3600000L, 20).get("id").getAsString();
        ECGInfo ecg = ECGModel.getEcgList(1, 10, "", null, 0, 0, 0, 0, 0).blockingFirst().result.get(0).getList().get(0);
        String palpitation = RuntimeEnvironment.getApplication().getString(R.string.palpitation);
        // The saved remark is the palpitation tag, a comma, then free text; the screen is expected
        // to split these into a tag and a text row.
        ecg.dataRemark = palpitation + ",old note";

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ModifyRemarkActivity.class)
                .putExtra("remark", ecg.dataRemark).putExtra("fileId", ecg.id).putExtra("userId", ecg.userId)
                .putExtra("isCollect", ecg.isCollect).putExtra("ecgInfo", JsonUtils.toJson(ecg));
        ModifyRemarkActivity activity = Robolectric.buildActivity(ModifyRemarkActivity.class, edit).setup().get();
        RecyclerView rows = activity.findViewById(R.id.rv_remake);
        // The text row sits at adapter position 3; scrolling there and laying out 4000 px tall
        // ensures that row is bound before it is looked up.
        rows.scrollToPosition(3);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        EditText text = rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.et_remark);
        assertEquals("old note", text.getText().toString());
        // The expected value below shows the outer spaces trimmed and this ASCII comma turned into
        // a full-width one, while the tag keeps its plain comma separator.
        text.setText(" walked up stairs, then rested ");
        activity.findViewById(R.id.btn_save).performClick();

        String saved = palpitation + ",walked up stairs， then rested";
        // Polls the backend's stored record; str returns null while dataRemark is still absent, so
        // the comparison simply fails until the save lands.
        assertTrue(AccountSession.idleUntil(() -> saved.equals(str(EcgSession.stored(server, "ecg", id).get("dataRemark")))));
        // Saving the remark must leave the record's owner unchanged.
        assertEquals(userId, EcgSession.stored(server, "ecg", id).get("_owner").getAsString());
        assertTrue(AccountSession.idleUntil(activity::isFinishing));
        // Result code 1002, together with the ecgInfo extra, carries the edited record back to the
        // caller.
        assertEquals(1002, shadowOf(activity).getResultCode());
        assertEquals(saved, JsonUtils.fromJson(shadowOf(activity).getResultIntent().getStringExtra("ecgInfo"), ECGInfo.class).dataRemark);
    }

    @Test
    public void txjallFileIsMarkedWithAChosenTxjallItem() throws Exception {
        Backend.start();
        EcgSession.logIn("13800350002");
        ECGInfo ecg = new ECGInfo();
        ecg.id = "m1";
        // The path is an empty file created in the temporary folder; only its name and extension
        // are set here.
        ecg.path = folder.newFile("20240101120000.txjall").getPath();

        Intent mark = new Intent(RuntimeEnvironment.getApplication(), ManufacturerModifyRemarkActivity.class)
                .putExtra("remark", ecg.dataRemark).putExtra("fileId", ecg.id).putExtra("userId", ecg.userId)
                .putExtra("ecgInfo", JsonUtils.toJson(ecg));
        ManufacturerModifyRemarkActivity activity = Robolectric.buildActivity(ManufacturerModifyRemarkActivity.class, mark).setup().get();
        Spinner items = activity.findViewById(R.id.spinner_test_item);
        // The test items load asynchronously; the spinner has no adapter until they arrive.
        assertTrue(AccountSession.idleUntil(() -> items.getAdapter() != null));
        // Nothing chosen yet: saving is refused.
        activity.findViewById(R.id.btn_save).performClick();
        // The screen still being open is how a refused save shows.
        assertFalse(activity.isFinishing());

        // Scans every item for that exact text; if nothing matches, the selection stays untouched.
        for (int i = 0; i < items.getCount(); i++) {
            if ("心脏起博脉冲功能试验1/5".equals(items.getItemAtPosition(i))) {
                items.setSelection(i);
            }
        }
        activity.findViewById(R.id.btn_save).performClick();
        // Once an item is chosen, save finishes the screen straight away.
        assertTrue(activity.isFinishing());
        ECGInfo marked = JsonUtils.fromJson(shadowOf(activity).getResultIntent().getStringExtra("ecgInfo"), ECGInfo.class);
        // testAbbr and markData come from the chosen item; markData is the item's text, a comma,
        // then a second text.
        assertEquals("QBMC-1/5", marked.testAbbr);
        assertEquals("心脏起博脉冲功能试验1/5,合成波：正弦波+脉冲波", marked.markData);
    }

    /** Save tapped while the test items are still loading (the wait sent away with back) marks nothing. */
    @Test
    public void savingBeforeTheTestItemsArriveIsRefused() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800350003");
        ECGInfo ecg = new ECGInfo();
        ecg.id = "m2";
        ecg.path = folder.newFile("20240101130000.jkcall").getPath();

        Intent mark = new Intent(RuntimeEnvironment.getApplication(), ManufacturerModifyRemarkActivity.class)
                .putExtra("ecgInfo", JsonUtils.toJson(ecg));
        // The whole block runs while holding the backend store's lock, so the test-item request is
        // still pending when save is tapped.
        synchronized (server.store()) {
            ManufacturerModifyRemarkActivity activity = Robolectric.buildActivity(ManufacturerModifyRemarkActivity.class, mark).setup().get();
            // Back on the loading dialog dismisses the wait, but the screen stays open with no
            // items to choose.
            ShadowDialog.getLatestDialog().onBackPressed();
            activity.findViewById(R.id.btn_save).performClick();
            assertFalse(activity.isFinishing());
        }
    }

    /**
     * Returns null for a missing JSON field instead of calling getAsString on null.
     */
    private static String str(com.google.gson.JsonElement e) {
        return e == null ? null : e.getAsString();
    }
}
