/*
 * Drives the app end to end in one Robolectric test. It starts the backend server, opens the
 * launcher activity and skips ahead, registers a phone number with the SMS code the server issued,
 * and logs in again through LoginActivity. It then saves a blood pressure reading, opens the
 * records screen, and prints what the server stored. Each screen is opened through open(), which
 * also writes its view tree to a numbered file under target/screens, and next() follows whichever
 * activity the previous screen started.
 */
package com.garvefen.hp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPActivity;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host (README: "Start"): the backend stand-in runs, the manifest's launcher
 * opens, the guide leads to login, a new account registers with the SMS code the stand-in issues, logs in and reaches
 * the home screen, then records a blood pressure reading and opens the list that shows it. The view tree of each screen it reaches is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final File SCREENS = new File("target/screens");
    /**
     * Counter for the file prefix, so screen files are numbered in the order they were opened:
     * 01-..., 02-...
     */
    private int screen;

    @Test
    public void start() throws Exception {
        BackendServer server = Backend.start();
        SCREENS.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity welcome = open(launcher);
        welcome.findViewById(R.id.skip_btn).performClick();

        Activity login = open(next(welcome));
        login.findViewById(R.id.tv_register).performClick();
        Activity register = open(next(login));
        String phone = "13912345678";
        type(register, R.id.et_phone, phone);
        register.findViewById(R.id.btn_get_auth_code).performClick();
        // Runs posted main-thread work so the code request completes before lastSmsCode is read.
        idle();
        type(register, R.id.et_auth_code, server.lastSmsCode(phone));
        type(register, R.id.et_pwd, "start123");
        type(register, R.id.et_pwd_again, "start123");
        register.findViewById(R.id.btn_submit).performClick();
        idle();
        open(next(register));

        // 退出后用新账号登录，进入首页
        SharedUtils.putString("key_phone", "");
        SharedUtils.putString("key_user_id", "");
        login = open(new Intent(context, LoginActivity.class));
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, "start123");
        login.findViewById(R.id.btn_login).performClick();
        // The login click shows a dialog. The latest dialog is taken, its two views are clicked,
        // and the test idles before following the started screen.
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.iv_my_self).performClick();
        choose.findViewById(R.id.tv_sure).performClick();
        idle();
        open(next(login));

        // 记一次血压，再在血压记录里看到它
        Activity addBp = open(new Intent(context, AddBPActivity.class));
        type(addBp, R.id.et_high_pressure, "128");
        type(addBp, R.id.et_low_pressure, "82");
        addBp.findViewById(R.id.btn_ok).performClick();
        idle();
        open(new Intent(context, AddBPRecordActivity.class));
        // Only prints the stored records; nothing here asserts on them.
        System.out.println("blood pressure records on the backend: " + server.store().list("blood"));
    }

    private Activity open(Intent intent) throws IOException {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the activity through create, start and resume. idle() then runs work
        // posted during startup before the tree is dumped.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        StringBuilder tree = new StringBuilder();
        dump(activity.getWindow().getDecorView(), "", tree);
        // For example, the second screen opened, a LoginActivity, is written to
        // 02-LoginActivity.txt.
        File file = new File(SCREENS, String.format("%02d-%s.txt", ++screen, type.getSimpleName()));
        try (FileWriter out = new FileWriter(file)) {
            out.write(tree.toString());
        }
        System.out.println("screen " + file);
        return activity;
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " opened no screen");
        }
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // GONE views and their subtrees are left out; INVISIBLE views are still written.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // 代码里生成的 id 没有名字
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    private static void idle() {
        // Forty rounds of a 50 ms sleep plus a main-looper drain, about 2 seconds in all, give
        // background work time to post results back to the main thread. An interrupt ends the wait
        // early.
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
