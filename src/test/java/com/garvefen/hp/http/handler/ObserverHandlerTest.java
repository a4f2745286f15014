/*
 * Builds a LoginActivity with Robolectric and feeds made-up Result objects and exceptions to fresh
 * ObserverHandler instances, whose success and error add to two lists. Each case then checks the
 * dialog, toast, cached timestamp or EventBus event it causes. Toasts are read only after idle()
 * has run the work queued on the main looper.
 */
package com.garvefen.hp.http.handler;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.hp.Cache;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.http.ErrorMap;
import com.garvefen.hp.http.XJKHttpException;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.widget.ConfirmDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * How a screen's ObserverHandler turns the backend's failure codes and transport errors into what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class ObserverHandlerTest {

    private LoginActivity screen;
    private final List<Result<String>> succeeded = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the handler has a live
        // screen for dialogs and toasts.
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void failureCodesBecomeTheirMessages() {
        // 需要重新登录的码：弹出 ErrorMap 中的提示
        handler().onNext(result(ErrorMap.CODE_SECRET_ERROR, "secret"));
        // The relogin code must raise a ConfirmDialog, and texts() walks its decor view to find
        // the relogin message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(screen.getString(R.string.login_invalid_please_relogin)));
        // ErrorMap.get gives the mapped message for a code, or the given default for a code with
        // no message such as the access-token error.
        assertEquals(screen.getString(R.string.account_blocked_Please_relogin), ErrorMap.get(ErrorMap.CODE_USER_FROZEN, "-"));
        assertEquals("-", ErrorMap.get(ErrorMap.CODE_ACCESS_TOKEN_ERROR, "-"));

        // 其他失败：提示服务器给的原因；10052（时间差）另清掉缓存的时间偏移
        Cache.put("timestamp", 1234L);
        handler().onNext(result(ErrorMap.CODE_TIMESTAMP_DIFF, "时间不同步"));
        idle();
        assertEquals("时间不同步", ShadowToast.getTextOfLatestToast());
        assertNull(Cache.get("timestamp"));

        // 刷新 token 失败：不提示，交给 EventBus 上的订阅者
        SharedUtils.putString("key_fresh_access_token", "fresh-1");
        TokenErrors tokenErrors = new TokenErrors();
        EventBus.getDefault().register(tokenErrors);
        try {
            // The subscriber's default mode delivers on the posting thread, so the event has
            // already arrived before unregister runs.
            handler().onNext(result(ErrorMap.CODE_FRESH_ACCESS_TOKEN_ERROR, "expired"));
        } finally {
            EventBus.getDefault().unregister(tokenErrors);
        }
        assertEquals(1, tokenErrors.events.size());
        assertEquals("fresh-1", tokenErrors.events.get(0).freshAccessToken);

        // 10000 reaches success(); the failure codes before it did not, which is why exactly one
        // result is recorded.
        handler().onNext(result(10000, ""));
        assertEquals(1, succeeded.size());
    }

    @Test
    public void transportErrorsBecomeNetworkMessages() {
        XJKHttpException offline = new XJKHttpException(XJKHttpException.NETWORK);
        handler().onError(offline);
        idle();
        assertEquals(screen.getString(R.string.network_abnormal), ShadowToast.getTextOfLatestToast());
        // error() receives the very exception passed in, after the network message is shown.
        assertSame(offline, errors.get(0));

        handler().onError(new ConnectException("refused"));
        idle();
        assertEquals(screen.getString(R.string.net_cant_connect), ShadowToast.getTextOfLatestToast());

        handler().onError(new IllegalStateException("boom"));
        idle();
        assertEquals(screen.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast());
        // All three errors reach error(), whatever message each one showed.
        assertEquals(3, errors.size());
    }

    private ObserverHandler<Result<String>> handler() {
        return new ObserverHandler<Result<String>>(screen) {
            @Override
            public void success(Result<String> result) {
                succeeded.add(result);
            }

            @Override
            public void error(Throwable t) {
                errors.add(t);
            }
        }.withLoading(false);
    }

    private static Result<String> result(int code, String reason) {
        Result<String> r = new Result<>();
        r.code = code;
        r.reason = reason;
        return r;
    }

    /**
     * Depth-first, so texts come out in view order; a view that is both kinds adds its own text
     * before its children's.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static class TokenErrors {
        /**
         * A plain list is enough here, because delivery happens on the test thread during onNext.
         */
        final List<FreshAccessTokenErrorEvent> events = new ArrayList<>();

        @Subscribe
        public void on(FreshAccessTokenErrorEvent event) {
            events.add(event);
        }
    }
}
