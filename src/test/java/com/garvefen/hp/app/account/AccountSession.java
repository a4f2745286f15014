package com.garvefen.hp.app.account;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.InitializeService;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LoginResult;
import com.garvefen.hp.model.UserModel;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the account and profile tests: an account registered on the backend stand-in, logged in through
 * the app's own login (LoginActivity.requestLogin, which keeps the session in SharedUtils), and the steps a user
 * takes between screens (a screen opened for a result, its result handed back).
 */
public final class AccountSession {

    private AccountSession() {
    }

    /**
     * The app past its first-run guide, as every later cold start finds it. The host creates the app before a test can
     * set key_guide, so XJKApplication.onCreate's start for such a user is run here as it stands there: InitializeService
     * started, the filter and heart-rate objects and the SDKs set up (initOtherSdk joins the HTTP stack's JSON parser);
     * then the host, playing Android, runs the started service to its end.
     */
    public static void pastGuide() {
        isolateFromEarlierTests();
        SharedUtils.putBoolean("key_guide", true);
        Application app = RuntimeEnvironment.getApplication();
        InitializeService.init(app);
        FilterResource.getInstance().init();
        ECGHrUtils.getInstance().init();
        XJKApplication.getInstance().initOtherSdk();
        InitializeService service = Robolectric.buildIntentService(InitializeService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    /**
     * Host repair, not app behaviour: EventBus is static and outlives each test's app, which Robolectric replaces.
     * (1) The app object and the screens of earlier tests (never destroyed) still listen, so a push or token event
     * would reach every one of them, each refreshing the token over the network: only this test's app and screens are
     * left listening. (2) Robolectric empties the main looper between tests, so when an earlier test ended with an
     * event in flight for a main-thread subscriber, the poster's wake-up message was dropped and the poster stays
     * "active" with nothing to wake it; no later main-thread event (the kick-out dialog, the push handling) would
     * arrive. Those leftovers belong to earlier tests and are dropped.
     */
    @SuppressWarnings("unchecked")
    private static void isolateFromEarlierTests() {
        try {
            EventBus bus = EventBus.getDefault();
            Context app = RuntimeEnvironment.getApplication();
            Map<Object, ?> listeners = (Map<Object, ?>) field(bus, EventBus.class, "typesBySubscriber");
            for (Object listener : new ArrayList<>(listeners.keySet())) {
                Object owner = listener instanceof BaseActivity.BaseEventListenerClass
                        ? field(listener, BaseActivity.BaseEventListenerClass.class, "context") : listener;
                if (owner instanceof Context && ((Context) owner).getApplicationContext() != app) {
                    bus.unregister(listener);
                }
            }
            Object poster = field(bus, EventBus.class, "mainThreadPoster");
            synchronized (poster) {
                Object queue = field(poster, poster.getClass(), "queue");
                Method poll = queue.getClass().getDeclaredMethod("poll");
                poll.setAccessible(true);
                while (poll.invoke(queue) != null) {
                    // dropped
                }
                Field active = poster.getClass().getDeclaredField("handlerActive");
                active.setAccessible(true);
                active.setBoolean(poster, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** As logIn(phone, pwd) with the tests' usual password. */
    public static String logIn(String phone) throws IOException {
        return logIn(phone, "pwd12345");
    }

    /** Registers the account on the backend and logs in as oneself; returns the user id. */
    public static String logIn(String phone, String pwd) throws IOException {
        pastGuide();
        Backend.account(phone, pwd);
        return logInAgain(phone, pwd);
    }

    /** Logs in to an account the backend already has; returns the user id. */
    public static String logInAgain(String phone, String pwd) {
        Result<LoginResult> result = LoginActivity.requestLogin(phone, pwd, 0).blockingFirst();
        assertTrue(result.reason, result.isSuccess());
        return result.result.id;
    }

    /** Whether the backend takes the phone and password (a login that keeps no session here). */
    public static boolean backendAccepts(String phone, String pwd) {
        return UserModel.login(phone, pwd, null, 0).blockingFirst().isSuccess();
    }

    /** The screen that {@code from} opened for a result, running. */
    public static <T extends Activity> T openedForResult(Activity from, Class<T> type) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(type.getSimpleName() + " not opened", next);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next.intent).setup().get();
        idle();
        return screen;
    }

    /** Hands the result that {@code to} finished with back to {@code from}, which opened it. */
    public static void returnResult(Activity from, Activity to) {
        assertTrue(to.getClass().getSimpleName() + " did not finish", idleUntil(to::isFinishing));
        ShadowActivity shadow = shadowOf(to);
        Intent opened = to.getIntent();
        shadowOf(from).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The value a LabelLayout row shows (its second text). */
    public static String labelValue(Activity screen, int id) {
        return ((TextView) ((ViewGroup) screen.findViewById(id)).getChildAt(1)).getText().toString();
    }

    /** Idles until the condition holds (at most 30 s); answers whether it came to hold. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idle(600, condition);
    }

    /** Lets the io threads answer and the main looper deliver, its clock running on (layout passes, timers). */
    public static void idle() {
        idle(40, () -> false);
    }

    private static boolean idle(int steps, BooleanSupplier until) {
        for (int i = 0; i < steps && !until.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return until.getAsBoolean();
    }
}
