/*
 * Drives the My doctors flow against the backend store. A scanned QR code adds a doctor, who then
 * shows in the list and in the chooser, and deleting from the detail screen removes the doctor
 * again. Every step taps real views, waits for asynchronous work and checks the store entries
 * owned by the logged-in user.
 */
package com.garvefen.hp.app.medical;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.PatientSession;
import com.garvefen.hp.app.activity.DoctorQRScannerBaseActivity;
import com.garvefen.hp.app.consult.ConsultQuestionsActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static com.garvefen.hp.app.account.AccountSession.openedForResult;
import static com.garvefen.hp.app.account.AccountSession.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDoctorTest {

    /** A doctor scanned from My doctors is added and listed there on return, shown in the chooser, then removed. */
    @Test
    public void addListChooseAndRemoveADoctor() throws Exception {
        // logIn returns the user's id, which the store records as each entry's _owner, so the
        // counts below filter on it.
        String me = AccountSession.logIn("13810043001");
        // Registers the doctor under the code QR43001, which the scanned payload below must carry
        // to find this doctor.
        PatientSession.doctor("43001", "王医生", "30", "QR43001");

        MyDoctorActivity mine = Robolectric.buildActivity(MyDoctorActivity.class).setup().get();
        idle();
        mine.findViewById(R.id.layout_add_doc).performClick();
        DoctorQRScannerBaseActivity scanner = openedForResult(mine, DoctorQRScannerBaseActivity.class);
        // Feeds a decoded result straight to handleDecode; its data QR43001 matches the code
        // registered above, and the scanner answers by starting the doctor's info screen.
        scanner.handleDecode(new Result("{\"type\":4,\"data\":\"QR43001\"}", null, null, BarcodeFormat.QR_CODE));
        DoctorInfoActivity scanned = Robolectric.buildActivity(DoctorInfoActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("王医生", ((TextView) scanned.findViewById(R.id.tv_name)).getText().toString());
        // On the screen reached from a scan this button adds the doctor: the screen finishes
        // without a dialog and leaves exactly one entry for this user.
        scanned.findViewById(R.id.btn_delete).performClick();
        idleUntil(scanned::isFinishing);
        assertTrue(scanned.isFinishing());
        assertEquals(1, Backend.start().store().list("myDoctor").stream().filter(o -> o.get("_owner").getAsString().equals(me)).count());

        // The list is checked only after the scanner's result is returned, so it must reload then;
        // it was empty when first loaded.
        returnResult(mine, scanner);
        RecyclerView list = mine.findViewById(R.id.list_view);
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals("王医生", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        ChooseDoctorActivity choose = Robolectric.buildActivity(ChooseDoctorActivity.class).setup().get();
        idle();
        RecyclerView chooseList = choose.findViewById(R.id.choose_doctor_list_view);
        chooseList.getChildAt(0).findViewById(R.id.ll_consult_doc).performClick();
        idle();
        Intent ask = shadowOf(choose).getNextStartedActivity();
        assertEquals(ConsultQuestionsActivity.class.getName(), ask.getComponent().getClassName());

        // Opened from the list, the detail screen's delete button asks for confirmation in a
        // dialog, unlike the scanned case.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(mine).getNextStartedActivity();
        DoctorInfoActivity info = Robolectric.buildActivity(DoctorInfoActivity.class, detail).setup().get();
        info.findViewById(R.id.btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_ok).performClick();
        idleUntil(info::isFinishing);
        assertTrue(info.isFinishing());
        assertEquals(0, Backend.start().store().list("myDoctor").stream().filter(o -> o.get("_owner").getAsString().equals(me)).count());
    }
}
