/*
 * Checks an app update through AboutUsActivity against the local backend. The case clears
 * "appVersion" and publishes build 106, the build the screen reports. A manual check then gives
 * the newest-version toast, no update dialog and no stored flag. After build 107 is published, a
 * fresh screen's check on opening shows the red mark and sets "app_has_new_version" without a
 * dialog, and a manual check then shows APPUpdateDialog. Each screen is torn down in finally, so a
 * failed assertion leaves no activity running.
 */
package com.garvefen.hp.app.set.aboutus;

import android.view.View;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.widget.APPUpdateDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Checking for an app update from About us; a newer published build is offered through UpdateManager's dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void aNewerBuildIsOfferedAndTheSameBuildIsNot() throws Exception {
        AccountSession.logIn("13900000191");
        // Other cases publish build 107 too, so the list is cleared before only build 106 is
        // offered.
        Backend.start().store().list("appVersion").clear();
        publish(106, "2.1.0");   // the build the screen reports

        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class).setup();
        try {
            about.get().findViewById(R.id.tv_check_update).performClick();
            // FakeWatch.until polls until a toast exists, and the next line checks its text.
            FakeWatch.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(about.get().getString(R.string.current_version_is_newest), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog() instanceof APPUpdateDialog);
            assertFalse(SharedUtils.getBoolean("app_has_new_version"));
        } finally {
            // The first screen is closed before a second is built, so two About screens never run
            // side by side.
            about.pause().stop().destroy();
        }

        publish(107, "2.2.0");
        // A new screen is built, so that its opening check sees build 107.
        about = Robolectric.buildActivity(AboutUsActivity.class).setup();
        try {
            // the silent check on opening only marks the new version
            ActivityController<AboutUsActivity> shown = about;
            FakeWatch.until(() -> shown.get().findViewById(R.id.iv_red_circle).getVisibility() == View.VISIBLE);
            assertTrue(SharedUtils.getBoolean("app_has_new_version"));
            assertFalse(ShadowDialog.getLatestDialog() instanceof APPUpdateDialog);
            about.get().findViewById(R.id.tv_check_update).performClick();
            // Only the manual check brings up the dialog, and it must be showing.
            FakeWatch.until(() -> ShadowDialog.getLatestDialog() instanceof APPUpdateDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            about.pause().stop().destroy();
        }
    }

    private static void publish(int code, String version) throws Exception {
        JsonObject v = new JsonObject();
        v.addProperty("appId", "YOUR_APP_ID");
        v.addProperty("code", code);
        v.addProperty("version", version);
        v.addProperty("info", "更新说明 " + version);
        // The download link is built from the backend base URL and the version, e.g.
        // "files/app-2.2.0.apk".
        v.addProperty("url", System.getProperty("hp.backend.url") + "files/app-" + version + ".apk");
        v.addProperty("md5", "0");
        v.addProperty("forceUpdate", 0);
        Backend.start().store().add("appVersion", null, v);
    }
}
