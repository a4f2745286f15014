package com.garvefen.hp.app.user;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.labelValue;
import static com.garvefen.hp.app.account.AccountSession.logIn;
import static com.garvefen.hp.app.account.AccountSession.openedForResult;
import static com.garvefen.hp.app.account.AccountSession.returnResult;
import static com.garvefen.hp.app.account.AccountSession.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J05 complete the profile after sign-up, J06 edit personal info. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void profileIsCompletedAfterSignUp() throws Exception {
        String phone = "13655500101";
        logIn(phone, "pass1234");
        CompleteUserInfoActivity screen = Robolectric.buildActivity(CompleteUserInfoActivity.class).setup().get();
        idle();

        // 身份证号推出性别（第 17 位奇数为男）和生日，三项一起保存
        screen.findViewById(R.id.label_id_card).performClick();
        EditIdCardActivity card = openedForResult(screen, EditIdCardActivity.class);
        type(card, R.id.et_id_card, "11010519491231003x");
        card.findViewById(R.id.tv_save).performClick();
        returnResult(screen, card);

        screen.findViewById(R.id.label_name).performClick();
        EditActivity name = openedForResult(screen, EditActivity.class);
        type(name, R.id.et_content, "王小丫");
        name.findViewById(R.id.tv_save).performClick();
        returnResult(screen, name);

        JsonObject user = Backend.start().store().userByPhone(phone);
        assertEquals("11010519491231003X", user.get("card").getAsString());
        assertEquals(0, user.get("sex").getAsInt());
        assertEquals("1949-12-31", user.get("birthday").getAsString());
        assertEquals("王小丫", user.get("name").getAsString());
        assertEquals("11010519491231003X", labelValue(screen, R.id.label_id_card));
        assertEquals("1949-12-31", labelValue(screen, R.id.label_birth));
        assertEquals(R.id.rb_gender_man, ((RadioGroup) screen.findViewById(R.id.rg_gender)).getCheckedRadioButtonId());

        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personalInfoIsEdited() throws Exception {
        String phone = "13655500102";
        logIn(phone, "pass1234");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        idle();
        assertEquals("136****0102", labelValue(screen, R.id.label_phone));

        screen.findViewById(R.id.label_weight).performClick();
        Dialog weight = ShadowDialog.getLatestDialog();
        weight.findViewById(R.id.tv_ok).performClick();
        idle();
        assertEquals("50.0 kg", labelValue(screen, R.id.label_weight));

        // 每次只改一项：改姓名、病史不动已存的体重
        screen.findViewById(R.id.label_name).performClick();
        EditActivity name = openedForResult(screen, EditActivity.class);
        type(name, R.id.et_content, "李大明");
        name.findViewById(R.id.tv_save).performClick();
        returnResult(screen, name);

        screen.findViewById(R.id.label_medical).performClick();
        EditMedicalActivity medical = openedForResult(screen, EditMedicalActivity.class);
        type(medical, R.id.et_medical, "高血压五年");
        medical.findViewById(R.id.tv_save).performClick();
        returnResult(screen, medical);

        assertEquals("李大明", labelValue(screen, R.id.label_name));
        assertEquals("高血压五年", labelValue(screen, R.id.label_medical));
        assertEquals("50.0 kg", labelValue(screen, R.id.label_weight));
        JsonObject user = Backend.start().store().userByPhone(phone);
        assertEquals("李大明", user.get("name").getAsString());
        assertEquals(50.0, user.get("weight").getAsDouble(), 0);
    }
}
