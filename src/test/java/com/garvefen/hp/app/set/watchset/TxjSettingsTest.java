/*
 * Binds a TXJ recorder through the HTTP API and the local device cache, then opens its settings
 * screen by device id and confirms the two unbind dialogs. It then checks that both the server's
 * device list and the local cache have lost the recorder. The wait ends once the
 * "last_unbind_device" preference names the recorder. The finally block tears the activity down
 * even when an assertion fails.
 */
package com.garvefen.hp.app.set.watchset;

import android.content.Intent;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A TXJ recorder's settings; unbinding it frees it on the server and forgets it here. */
@RunWith(RobolectricTestRunner.class)
public class TxjSettingsTest {

    @Test
    public void unbindingARecorderFreesItOnTheServer() throws Exception {
        AccountSession.logIn("13900000211");
        // bound as LinkTXJActivity binds it: the server's bind call, its answer kept locally
        BindWatchBean bind = new BindWatchBean();
        // The recorder's number and name get the same value, and that value is also the deviceId
        // the settings screen is opened with.
        bind.number = bind.name = "RXD0000000211";
        bind.type = 2;
        bind.model = "txj";
        // blockingFirst waits for the API's first answer, so the bind is finished before the
        // screen opens. The answer's result string is JSON that is parsed into the BTInfo kept
        // locally.
        Result<String> bound = HttpEngine.api().boundWatch(bind.form()).blockingFirst();
        LocalModel.putDeviceInfo(JsonUtils.fromJson(bound.result, BTInfo.class));
        assertNotNull(LocalModel.getDeviceInfo("RXD0000000211"));

        ActivityController<TXJSetActivity> settings = Robolectric.buildActivity(TXJSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TXJSetActivity.class).putExtra("deviceId", "RXD0000000211")).setup();
        try {
            settings.get().findViewById(R.id.btn_watch_set_unbind).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();   // unbind the recorder?
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();   // its data will be cleared
            // The preference naming the unbound device is the signal that the unbind has run, and
            // the server and the cache are checked only after it.
            FakeWatch.until(() -> "RXD0000000211".equals(SharedUtils.getString("last_unbind_device")));
            assertTrue(Backend.start().store().list("device").stream()
                    .noneMatch(d -> "RXD0000000211".equals(d.get("number").getAsString())));
            assertNull(LocalModel.getDeviceInfo("RXD0000000211"));
        } finally {
            // The activity is moved through pause, stop and destroy even when an assertion fails,
            // so it does not outlive the test.
            settings.pause().stop().destroy();
        }
    }
}
