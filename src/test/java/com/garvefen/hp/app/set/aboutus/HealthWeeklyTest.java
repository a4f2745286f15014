/*
 * Robolectric checks of FuncWebActivity. The first case posts a push message of informType 13 on
 * the default EventBus and waits until the application starts an activity. It checks that the
 * activity is FuncWebActivity with URL_HEALTH_REPORT, builds it and checks the loaded URL. It then
 * calls healthWeeklyShare and waits for the backend's "share" list to hold an entry for the user.
 * The second case opens a custom URL and checks that no JavaScript interface named "android" is
 * registered. shares copies the user's entries while holding the store's lock.
 */
package com.garvefen.hp.app.set.aboutus;

import android.content.Intent;
import android.webkit.WebView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.jpush.event.PushMsgEvent;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tapping the weekly health report notice (push informType 13) opens the user's report page
 * (FuncWebActivity, key 8), and sharing it from the page records the share on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthWeeklyTest {

    @Test
    public void reportNoticeOpensThePageAndItsShareIsRecorded() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800410001");

        // The last argument, 13, is the informType the notice handler acts on.
        EventBus.getDefault().post(new PushMsgEvent(1, "77", "weekly", "your weekly report", "{}", 13));
        // The page is started from the application context, not from an activity, so the
        // application's shadow is polled.
        assertTrue(AccountSession.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FuncWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(FuncWebActivity.URL_HEALTH_REPORT, open.getIntExtra("key_data", -1));

        FuncWebActivity page = Robolectric.buildActivity(FuncWebActivity.class, open).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.func_webview)).getLastLoadedUrl();
        // The id must sit between "?userId=" and "&", so a longer id sharing the same prefix would
        // not match: "userId=12&" does not start "userId=123&".
        assertTrue(url, url.startsWith(HttpConfig.URL + "pages/html/healthweekly/healthweekly.html?userId=" + userId + "&"));
        assertTrue(url, url.endsWith("&healthWeekServiceSwitch=1"));

        JsonObject share = new JsonObject();
        share.addProperty("shareId", "w-2023-46");
        share.addProperty("url", HttpConfig.URL + "pages/html/healthweekly/share.html?id=w-2023-46");
        share.addProperty("title", "weekly report");
        share.addProperty("content", "heart rate and rhythm this week");
        // The method is called directly with a JSON string, just as a script in the page would
        // pass it.
        page.healthWeeklyShare(share.toString());
        assertTrue(AccountSession.idleUntil(() -> !shares(server, userId).isEmpty()));
        assertEquals("w-2023-46", shares(server, userId).get(0).get("shareId").getAsString());
        // The page's "url" field ends up stored under "shareUrl".
        assertEquals(share.get("url").getAsString(), shares(server, userId).get(0).get("shareUrl").getAsString());
    }

    /** A banner ad opens its own site in the same page screen: that page gets no bridge into the app. */
    @Test
    public void anAdPageGetsNoAppBridge() throws Exception {
        AccountSession.logIn("13800410002");
        Intent ad = new Intent(RuntimeEnvironment.getApplication(), FuncWebActivity.class)
                .putExtra("key_data", FuncWebActivity.URL_CUSTOM)
                .putExtra(FuncWebActivity.EXT_CUSTOM_URL, "https://shop.example.com/sale.html");
        FuncWebActivity page = Robolectric.buildActivity(FuncWebActivity.class, ad).setup().get();
        WebView web = page.findViewById(R.id.func_webview);
        assertEquals("https://shop.example.com/sale.html", shadowOf(web).getLastLoadedUrl());
        // A null result means no interface was added under the name "android" for this page.
        assertNull(shadowOf(web).getJavascriptInterface("android"));
    }

    private static List<JsonObject> shares(BackendServer server, String userId) {
        List<JsonObject> out = new ArrayList<>();
        // The list is iterated while holding the store's monitor, so additions made under the same
        // lock cannot interleave with the copy.
        synchronized (server.store()) {
            for (JsonObject o : server.store().list("share")) {
                if (userId.equals(o.get("_owner").getAsString())) {
                    out.add(o);
                }
            }
        }
        return out;
    }
}
