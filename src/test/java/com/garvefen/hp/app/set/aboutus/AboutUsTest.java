/*
 * A Robolectric check of the about screen. It seeds a published version with code 107 in the
 * backend's "appVersion" list and forces debug mode off. It then checks the update mark, the
 * privacy-policy URL loaded in FuncWebActivity, and that two long presses on the logo set
 * DebugController.beDebug and reveal the version entry. That entry opens a screen listing the
 * native library versions. The static flag is captured when the test instance is made and restored
 * in tearDown, so the change does not reach other cases.
 */
package com.garvefen.hp.app.set.aboutus;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.activity.DebugVerActivity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.http.HttpConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    /**
     * JUnit builds a new instance for each test, so this holds the flag's value from before the
     * test ran.
     */
    private final boolean debugBefore = DebugController.beDebug;

    @After
    public void tearDown() {
        DebugController.beDebug = debugBefore;
    }

    /** The about page marks a newer published version, opens the privacy policy page of the backend site, and
     * two long presses on the logo reveal the version page that shows the native libraries' versions. */
    @Test
    public void aboutShowsUpdateLegalPageAndNativeVersions() throws Exception {
        AccountSession.logIn("13811000009");
        JsonObject newer = new JsonObject();
        newer.addProperty("appId", "YOUR_APP_ID");
        newer.addProperty("code", 107);
        newer.addProperty("version", "V2.2.0.0");
        Backend.start().store().add("appVersion", null, newer);
        // The flag is forced off, so the version entry starts hidden whatever earlier cases left
        // behind.
        DebugController.beDebug = false;

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The version check on opening is asynchronous, so the case waits until the red mark is
        // shown.
        AccountSession.idleUntil(() -> about.findViewById(R.id.iv_red_circle).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, about.findViewById(R.id.iv_red_circle).getVisibility());

        about.findViewById(R.id.tv_privacy_policy).performClick();
        Intent toPolicy = shadowOf(about).getNextStartedActivity();
        FuncWebActivity policy = Robolectric.buildActivity(FuncWebActivity.class, toPolicy).setup().get();
        WebView web = policy.findViewById(R.id.func_webview);
        // The policy page is the backend base URL followed by the screen's privacy-policy path.
        assertEquals(HttpConfig.URL + FuncWebActivity.METHOD_PRIVACY_POLICY, shadowOf(web).getLastLoadedUrl());

        View debugVer = about.findViewById(R.id.tv_debug_ver);
        assertEquals(View.GONE, debugVer.getVisibility());
        about.findViewById(R.id.iv_set_head).performLongClick();
        about.findViewById(R.id.iv_set_head).performLongClick();
        // The second long press is what turns debug mode on.
        assertTrue(DebugController.beDebug);
        assertEquals(View.VISIBLE, debugVer.getVisibility());
        debugVer.performClick();
        Intent toVersions = shadowOf(about).getNextStartedActivity();
        assertEquals(DebugVerActivity.class.getName(), toVersions.getComponent().getClassName());
        DebugVerActivity versions = Robolectric.buildActivity(DebugVerActivity.class, toVersions).setup().get();
        // The expected text is the version and the number, separated by three spaces.
        assertEquals("v1.0.0   0", ((TextView) versions.findViewById(R.id.mEcgFiVer)).getText().toString());
        assertEquals("v1.0.0   0", ((TextView) versions.findViewById(R.id.mEcgHrVer)).getText().toString());
        assertEquals("v1.0.0", ((TextView) versions.findViewById(R.id.mEncryVer)).getText().toString());
    }
}
