/*
 * Drives the profile screens under Robolectric against the test backend and checks both what the
 * screens show and what the backend has stored. Each test logs in with a different phone number.
 * Child edit screens are reached with openedForResult, filled in with type and saved, and their
 * result is handed back with returnResult. idleUntil then waits for the parent's label to change.
 * The user helper reads the backend's record for a phone.
 */
package com.garvefen.hp.app.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.EditActivity;
import com.garvefen.hp.app.activity.EditMedicalActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;

import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.labelValue;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static com.garvefen.hp.app.account.AccountSession.openedForResult;
import static com.garvefen.hp.app.account.AccountSession.returnResult;
import static com.garvefen.hp.app.account.AccountSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Complete the profile after sign-up, edit personal info. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void profileIsCompletedAfterSignUp() throws Exception {
        String phone = "13655500101";
        logIn(phone, "pass1234");
        // setup() takes the activity through create, start and resume, which is when the profile
        // load begins, so the sex check below waits on the backend instead of the screen.
        CompleteUserInfoActivity screen = Robolectric.buildActivity(CompleteUserInfoActivity.class).setup().get();
        // 打开时载入资料，单选框显示的性别随即保存
        assertTrue(idleUntil(() -> user(phone).has("sex")));

        // 身份证号推出性别（第 17 位奇数为男）和生日，三项一起保存
        screen.findViewById(R.id.label_id_card).performClick();
        EditIdCardActivity card = openedForResult(screen, EditIdCardActivity.class);
        // The trailing lower-case x comes back upper-cased, both in the label and in the stored
        // card.
        type(card, R.id.et_id_card, "11010519491231003x");
        card.findViewById(R.id.tv_save).performClick();
        returnResult(screen, card);
        assertTrue(idleUntil(() -> "11010519491231003X".equals(labelValue(screen, R.id.label_id_card))));

        screen.findViewById(R.id.label_name).performClick();
        EditActivity name = openedForResult(screen, EditActivity.class);
        type(name, R.id.et_content, "王小丫");
        name.findViewById(R.id.tv_save).performClick();
        returnResult(screen, name);
        assertTrue(idleUntil(() -> "王小丫".equals(labelValue(screen, R.id.label_name))));

        // Worked example: characters 7 to 14 of the card, 19491231, become the birthday
        // 1949-12-31. The 17th character, 3, is odd, so sex is stored as 0 and the man button is
        // checked.
        JsonObject user = user(phone);
        assertEquals("11010519491231003X", user.get("card").getAsString());
        assertEquals(0, user.get("sex").getAsInt());
        assertEquals("1949-12-31", user.get("birthday").getAsString());
        assertEquals("王小丫", user.get("name").getAsString());
        assertEquals("1949-12-31", labelValue(screen, R.id.label_birth));
        assertEquals(R.id.rb_gender_man, ((RadioGroup) screen.findViewById(R.id.rg_gender)).getCheckedRadioButtonId());

        // btn_ok ends the completion flow by starting MainActivity, and getNextStartedActivity
        // reads that intent from the shadow.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personalInfoIsEdited() throws Exception {
        String phone = "13655500102";
        logIn(phone, "pass1234");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The phone label is masked to its first three and last four digits, so 13655500102 is
        // shown as 136****0102; waiting for it also waits for the profile load.
        assertTrue(idleUntil(() -> "136****0102".equals(labelValue(screen, R.id.label_phone))));

        screen.findViewById(R.id.label_weight).performClick();
        // The weight picker is a dialog, not an activity. Confirming it untouched stores its
        // preset value, which the label shows as 50.0 kg.
        Dialog weight = ShadowDialog.getLatestDialog();
        weight.findViewById(R.id.tv_ok).performClick();
        assertTrue(idleUntil(() -> "50.0 kg".equals(labelValue(screen, R.id.label_weight))));

        // 每次只改一项：改姓名、病史不动已存的体重
        screen.findViewById(R.id.label_name).performClick();
        EditActivity name = openedForResult(screen, EditActivity.class);
        type(name, R.id.et_content, "李大明");
        name.findViewById(R.id.tv_save).performClick();
        returnResult(screen, name);
        assertTrue(idleUntil(() -> "李大明".equals(labelValue(screen, R.id.label_name))));

        screen.findViewById(R.id.label_medical).performClick();
        EditMedicalActivity medical = openedForResult(screen, EditMedicalActivity.class);
        type(medical, R.id.et_medical, "高血压五年");
        medical.findViewById(R.id.tv_save).performClick();
        returnResult(screen, medical);
        assertTrue(idleUntil(() -> "高血压五年".equals(labelValue(screen, R.id.label_medical))));

        // Weight is checked again after the two other edits, on screen and on the backend, because
        // each save must change only its own field.
        assertEquals("50.0 kg", labelValue(screen, R.id.label_weight));
        JsonObject user = user(phone);
        assertEquals("李大明", user.get("name").getAsString());
        assertEquals(50.0, user.get("weight").getAsDouble(), 0);
    }

    /** The screen is recreated while the camera is open: the photo taken still goes on to be cropped. */
    @Test
    public void headPhotoTakenWhileTheScreenIsRecreatedIsCropped() throws Exception {
        logIn("13655500103", "pass1234");
        // The controller is kept so that the same activity can be recreated below, as a
        // configuration change would do.
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
        // Both permissions are granted up front, so tapping the camera option starts the camera
        // instead of asking for permission.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.get().findViewById(R.id.label_head).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        // The camera intent is taken from the first instance, and its result is delivered to the
        // recreated one, which must still act on the photo.
        Intent toCamera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        UserInfoActivity screen = controller.recreate().get();
        shadowOf(screen).receiveResult(toCamera, Activity.RESULT_OK, null);
        // A photo that has been taken is passed on to the system crop action.
        assertEquals("com.android.camera.action.CROP", shadowOf(screen).getNextStartedActivity().getAction());
    }

    /**
     * Rethrows IOException unchecked, so the helper can be called inside the idleUntil condition
     * lambdas as well as in test bodies.
     */
    private static JsonObject user(String phone) {
        try {
            return Backend.start().store().userByPhone(phone);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
