/*
 * Tests the feedback screen: pictures are added through the picker dialog and a faked album or
 * camera result, the text is submitted, and the backend's stored record and file download confirm
 * what was sent. pickFromAlbum, shared by both tests, taps a picture cell, chooses the album
 * button in the dialog and hands the started activity a result carrying one file path under
 * "key_data". The second test recreates the activity while the camera is open and delivers the
 * camera result to the new instance.
 */
package com.garvefen.hp.app.set.feedback;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    /** Feedback with a picture from the album: the picture is uploaded first, then the text goes to the backend
     * with the picture's file id, and the screen thanks the user and closes. */
    @Test
    public void feedbackIsSentWithItsPicture() throws Exception {
        String userId = AccountSession.logIn("13811000008");
        BackendServer server = Backend.start();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // A real 32x32 red PNG is written to the app's cache so the upload has a non-empty file to
        // send.
        File picture = new File(feedback.getCacheDir(), "feedback.png");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        RecyclerView pictures = feedback.findViewById(R.id.recycle_view);
        // The storage permission is granted before the cell is tapped, so the screen already holds
        // it when the picker is reached.
        shadowOf(feedback.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromAlbum(feedback, 0, picture);
        // One album pick brings the adapter to two items; the second test reaches three after a
        // camera photo and an album pick.
        assertEquals(2, pictures.getAdapter().getItemCount());

        ((EditText) feedback.findViewById(R.id.et_feed_back_msg)).setText("  心率页面打开有点慢  ");
        feedback.findViewById(R.id.btn_feed_back_submit).performClick();
        // Submitting uploads the picture and then the text asynchronously, so the test waits until
        // the screen starts finishing.
        AccountSession.idleUntil(feedback::isFinishing);

        List<JsonObject> sent = server.store().list("feedback");
        // The newest feedback record is the one checked, so earlier records in the shared store do
        // not disturb the test.
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals(userId, last.get("_owner").getAsString());
        // The spaces typed around the text are gone, so the screen trims the text before sending
        // it.
        assertEquals("心率页面打开有点慢", last.get("suggestion").getAsString());
        // The picture field is a string holding a JSON array of file ids; one picked picture gives
        // exactly one id.
        JsonArray ids = JsonParser.parseString(last.get("picture").getAsString()).getAsJsonArray();
        assertEquals(1, ids.size());
        // 附件的 id 是后台收下的那张图
        HttpURLConnection download = (HttpURLConnection) new URL(System.getProperty("hp.backend.url")
                + "eventService/file/download?fileId=" + ids.get(0).getAsString()).openConnection();
        // The backend's base URL comes from the hp.backend.url system property; a 200 answer with
        // a positive length shows the id points to a stored file.
        assertEquals(200, download.getResponseCode());
        assertTrue(download.getContentLength() > 0);
        assertEquals(feedback.getString(R.string.thinks_for_you_opinion), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    /** The screen is recreated while the camera is open: the photo taken comes back into the list, and a
     * picture chosen from the album after it is added beside it. */
    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        AccountSession.logIn("13811000009");
        ActivityController<FeedBackActivity> controller = Robolectric.buildActivity(FeedBackActivity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((RecyclerView) controller.get().findViewById(R.id.recycle_view)).getLayoutManager().findViewByPosition(0).performClick();
        // In this dialog btn_1 opens the camera, while pickFromAlbum uses btn_2 for the album.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        Intent toCamera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // recreate builds a new activity instance, and the camera intent captured from the old
        // instance is delivered to it, as happens when the screen is rebuilt while the camera is
        // open.
        FeedBackActivity feedback = controller.recreate().get();
        shadowOf(feedback).receiveResult(toCamera, Activity.RESULT_OK, null);
        RecyclerView pictures = feedback.findViewById(R.id.recycle_view);
        assertEquals(2, pictures.getAdapter().getItemCount());
        File picture = new File(feedback.getCacheDir(), "album.png");
        AccountSession.idle();
        // This time the pick taps position 1, and the list grows from two items to three.
        pickFromAlbum(feedback, 1, picture);
        assertEquals(3, pictures.getAdapter().getItemCount());
    }

    /** Taps the picture cell at this position, chooses the album and comes back from it with this picture. */
    private static void pickFromAlbum(FeedBackActivity feedback, int position, File picture) {
        ((RecyclerView) feedback.findViewById(R.id.recycle_view)).getLayoutManager().findViewByPosition(position).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        Intent toAlbum = shadowOf(feedback).getNextStartedActivityForResult().intent;
        // The album's answer is a string array list under "key_data" holding the one picture path.
        shadowOf(feedback).receiveResult(toAlbum, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("key_data", new ArrayList<>(Arrays.asList(picture.getPath()))));
    }
}
