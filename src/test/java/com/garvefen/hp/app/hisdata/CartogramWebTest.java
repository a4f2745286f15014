/*
 * Opens the heart-rate statistics page for a logged-in ECG user and checks that the loaded URL
 * carries that user's id. The test then calls the page's bridge methods directly on the activity,
 * as the page script would. Each call's started intent is read: a recording given as JSON opens a
 * viewer chosen by its dataUrl, and showAllEcg opens the ECG history with a screen condition.
 */
package com.garvefen.hp.app.hisdata;

import android.content.Intent;
import android.webkit.WebView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.utils.JsonUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The heart-rate statistics page (CartogramWebActivity, key 4) is the user's page on the web host, and the
 * calls its script makes through the "android" bridge open a recording in the viewer for its device, or the
 * abnormal-rhythm ECG list.
 */
@RunWith(RobolectricTestRunner.class)
public class CartogramWebTest {

    @Test
    public void pageOpensRecordingsThroughTheBridge() throws Exception {
        String userId = EcgSession.logIn("13800400001");
        Intent heartRate = new Intent(RuntimeEnvironment.getApplication(), CartogramWebActivity.class)
                .putExtra("key_data", CartogramWebActivity.URL_HRART_RATE);
        CartogramWebActivity page = Robolectric.buildActivity(CartogramWebActivity.class, heartRate).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.func_webview)).getLastLoadedUrl();
        // Only the prefix is checked, so more query parameters may follow the userId; the URL is
        // the failure message.
        assertTrue(url, url.startsWith(HttpConfig.URL + "pages/html/heartrate_client.html?userId=" + userId));

        JsonObject fromPage = new JsonObject();
        fromPage.addProperty("id", "100123");
        fromPage.addProperty("startTime", "2023-11-14 22:13:20");
        fromPage.addProperty("endTime", "2023-11-14 22:13:50");
        fromPage.addProperty("dataUrl", "100123");
        fromPage.addProperty("analysis", 1);
        // disease is a JSON text nested inside the object; the started intent's ECGInfo must carry
        // it parsed into a list of one segment ending at 4096.
        fromPage.addProperty("disease", "[{\"rhythmDistype\":1,\"start\":512,\"end\":4096}]");
        // Called directly on the activity, with the same JSON text the page script would send.
        page.showEcgDetail(fromPage.toString());
        Intent watch = shadowOf(page).getNextStartedActivity();
        assertEquals(ECGActivity.class.getName(), watch.getComponent().getClassName());
        ECGInfo opened = JsonUtils.fromJson(watch.getStringExtra("key_data"), ECGInfo.class);
        assertEquals("100123", opened.id);
        assertEquals(1, opened.disease.size());
        assertEquals(4096, (int) opened.disease.get(0).end);

        // A dataUrl naming a .tx3ecg file opens TXJ3ECGActivity, while the plain "100123" above
        // opened ECGActivity.
        fromPage.addProperty("dataUrl", "files/20231114221320.tx3ecg");
        page.showEcgDetail(fromPage.toString());
        assertEquals(TXJ3ECGActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        page.showAllEcg("0");
        Intent all = shadowOf(page).getNextStartedActivity();
        assertEquals(ECGRecord1Activity.class.getName(), all.getComponent().getClassName());
        // The default of -1 makes a missing extra fail; showAllEcg("0") must set the screen
        // condition 2.
        assertEquals(2, all.getIntExtra("ext_screen_condition", -1));
    }
}
