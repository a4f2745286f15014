/*
 * Robolectric checks of the medical archive screens against the local backend. Each case logs in
 * with its own number and seeds the single record kind with storeVisitKind. It then drives
 * AddRecordActivity, RecordListActivity and RecordInfoActivity through clicks, dialogs and
 * hand-fed activity results. Results come back by taking the next started intent from the shadow
 * and calling receiveResult, with file paths in a list under "key_data". The store lives for the
 * whole run, so records are filtered by owner, and the second case clears "classify" before
 * seeding. download fetches stored bytes over HTTP from the base URL in the hp.backend.url system
 * property.
 */
package com.garvefen.hp.app.record;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.activity.EditHospitalActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix a 360×640 dp screen, so the recycler and list views have room to lay out the
 * child views the cases reach with getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RecordTest {

    /**
     * A visit record with a picture and a hospital is added (the picture goes up encrypted as XJKPIC), listed in
     * the archive and opened.
     */
    @Test
    public void aVisitRecordWithAPictureIsAddedListedAndOpened() throws Exception {
        // logIn returns the user id, which later selects this case's record from the shared
        // archive list.
        String me = AccountSession.logIn("13810050001");
        storeVisitKind();
        // Storage permission is granted before the add screen starts, so the picture flow runs
        // with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "case.png");
        // A real 64×48 PNG is written to the cache dir, so the path handed back from the album
        // points at an existing image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);

        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        idle();
        pickFirstKind(add);
        idle();
        RecyclerView blocks = add.findViewById(R.id.recycle_view);
        // Each kind block holds its own nested RecyclerView of picture cells, and the first cell
        // of the first block is clicked.
        RecyclerView cells = blocks.getChildAt(0).findViewById(R.id.recycle_view);
        cells.getChildAt(0).performClick();
        // btn_2 of the picture dialog leads to the album pick, whose started intent is answered on
        // the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("key_data", new ArrayList<>(Arrays.asList(picture.getPath()))));
        add.findViewById(R.id.rl_hospital).performClick();
        Intent ask = shadowOf(add).getNextStartedActivity();
        assertEquals(EditHospitalActivity.class.getName(), ask.getComponent().getClassName());
        EditHospitalActivity hospital = Robolectric.buildActivity(EditHospitalActivity.class, ask).setup().get();
        ((EditText) hospital.findViewById(R.id.et_hospital)).setText("市第一医院");
        hospital.findViewById(R.id.tv_save).performClick();
        // The hospital screen's result code and intent are forwarded to the add screen by hand,
        // because the two activities are built separately.
        shadowOf(add).receiveResult(ask, shadowOf(hospital).getResultCode(), shadowOf(hospital).getResultIntent());
        idle();
        add.findViewById(R.id.btn_ok).performClick();
        // Saving completes asynchronously, so the case waits until the add screen finishes.
        idleUntil(add::isFinishing);
        assertTrue(add.isFinishing());

        JsonObject record = Backend.start().store().list("archive").stream()
                .filter(o -> o.get("_owner").getAsString().equals(me)).findFirst().get();
        assertEquals("市第一医院", record.get("hospital").getAsString());
        // adjunct is stored as a JSON string, not an array, so it is parsed a second time.
        JsonArray adjunct = JsonParser.parseString(record.get("adjunct").getAsString()).getAsJsonArray();
        assertEquals("50C1", adjunct.get(0).getAsJsonObject().get("classifyId").getAsString());
        String fileId = adjunct.get(0).getAsJsonObject().get("imageID").getAsJsonArray().get(0).getAsString();
        // ISO-8859-1 maps each byte to one char, so the prefix check looks at the first eight raw
        // bytes of the stored file.
        assertTrue(new String(download(fileId), "ISO-8859-1").startsWith("XJKPIC01"));

        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        idle();
        ExpandableListView archive = list.findViewById(R.id.list_view);
        // getChildView builds the first child row of the first group directly from the adapter,
        // without scrolling.
        View row = archive.getExpandableListAdapter().getChildView(0, 0, true, null, archive);
        assertEquals("市第一医院", ((TextView) row.findViewById(R.id.tv_hospital)).getText().toString());
        // Flat position 1 is passed as the row right under the first group header at position 0.
        archive.performItemClick(row, 1, 0);
        RecordInfoActivity info = Robolectric.buildActivity(RecordInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("市第一医院", ((TextView) info.findViewById(R.id.tv_hospital)).getText().toString());
    }

    /** Once the only kind is taken, OK in the kinds dialog adds no block for the "other" row. */
    @Test
    public void theOtherRowIsNotAddedAsAKind() throws Exception {
        AccountSession.logIn("13810050002");
        // the one kind the other case uses, whichever case runs first
        Backend.start().store().list("classify").clear();
        // After the clear, this is the only kind, so the first pick in the dialog takes it.
        storeVisitKind();

        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        idle();
        pickFirstKind(add);
        // The kinds dialog is opened again after its one kind is taken, and OK is pressed with
        // nothing picked.
        add.findViewById(R.id.btn_add_class).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        idle();
        RecyclerView blocks = add.findViewById(R.id.recycle_view);
        // Only the block added by pickFirstKind remains.
        assertEquals(1, blocks.getAdapter().getItemCount());
    }

    /** Editing a stored record, a photo added from the album opens in the viewer by its own path. */
    @Test
    public void aPhotoAddedWhileEditingOpensInTheViewer() throws Exception {
        String me = AccountSession.logIn("13810050003");
        storeVisitKind();
        // The seeded record owned by this user already holds one image id under kind 50C1, so the
        // editor shows that picture first.
        JsonObject stored = new JsonObject();
        stored.addProperty("archiveId", "50R3");
        stored.addProperty("cureTime", "20240301");
        stored.addProperty("hospital", "市第二医院");
        stored.addProperty("adjunct", "[{\"classifyId\":\"50C1\",\"imageID\":[\"50F3\"]}]");
        Backend.start().store().add("archive", me, stored);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This file is never written, because the case only compares its path string with the one
        // the viewer receives.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "added.png");

        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        idle();
        ExpandableListView archive = list.findViewById(R.id.list_view);
        archive.performItemClick(archive.getExpandableListAdapter().getChildView(0, 0, true, null, archive), 1, 0);
        RecordInfoActivity info = Robolectric.buildActivity(RecordInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        info.findViewById(R.id.tv_edit).performClick();
        AddRecordActivity edit = Robolectric.buildActivity(AddRecordActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView blocks = edit.findViewById(R.id.recycle_view);
        ((RecyclerView) blocks.getChildAt(0).findViewById(R.id.recycle_view)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("key_data", new ArrayList<>(Arrays.asList(picture.getPath()))));
        idle();
        ((RecyclerView) blocks.getChildAt(0).findViewById(R.id.recycle_view)).getChildAt(1).findViewById(R.id.iv).performClick();
        Intent viewer = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), viewer.getComponent().getClassName());
        // Index 0 of the viewer's list is the stored picture, so index 1 must be the new photo's
        // local path, passed as given.
        assertEquals(picture.getPath(), viewer.getStringArrayListExtra("image_list").get(1));
    }

    /** The one record kind the backend offers: a visit record (门诊病历). */
    private static void storeVisitKind() throws Exception {
        JsonObject kind = new JsonObject();
        kind.addProperty("classifyId", "50C1");
        kind.addProperty("name", "门诊病历");
        kind.addProperty("number", 3);
        // The kind is stored with a null owner, so it is not tied to one login. Its classifyId
        // 50C1 is what the first case asserts on the saved adjunct.
        Backend.start().store().add("classify", null, kind);
    }

    /** Opens the kinds dialog, picks its first row and confirms. */
    private static void pickFirstKind(AddRecordActivity add) {
        add.findViewById(R.id.btn_add_class).performClick();
        Dialog kinds = ShadowDialog.getLatestDialog();
        ListView rows = kinds.findViewById(R.id.list_view);
        // Row 0 is built from the adapter and clicked directly, so the pick does not depend on the
        // list having been laid out.
        rows.getAdapter().getView(0, null, rows).performClick();
        kinds.findViewById(R.id.tv_ok).performClick();
    }

    /** The stored file as the backend serves it by id. */
    private static byte[] download(String fileId) throws Exception {
        // URI.resolve appends the relative path only when the base ends in "/"; otherwise it
        // replaces the last segment of the base.
        URL url = URI.create(System.getProperty("hp.backend.url")).resolve("eventService/file/download?fileId=" + fileId).toURL();
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop, and each chunk of up to 4096
            // bytes is copied as read.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
