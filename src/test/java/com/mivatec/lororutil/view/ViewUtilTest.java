/*
 * Runs two Robolectric tests against the app's lead-state screen and its channel setting dialog,
 * and checks that the views each one binds react to data and clicks. setUp runs before each test,
 * marks the guide as seen and builds a fresh activity, which the dialog test also uses as its
 * context. The first test feeds state beans through the BLEController singleton and reads the
 * visibility of two notice views. The second builds two channel items, shows the dialog, and
 * checks the row text, the gain button, the all-on button and the ok callback.
 */
package com.mivatec.lororutil.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.ecg.ECGConfig;
import com.garvefen.hp.app.ecg.data.TXJ3ItemData;
import com.garvefen.hp.app.ecg.dialog.ChanelSettingDialog;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.txj3.LeedsStateActivity;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * ViewUtil's @Find binding as the app's screens use it: no id given, so the field name names the id, directly
 * (container, ok, line) or by the hump rule XJKApplication.setMivatecUtil switches on (leedsNoticeError →
 * leeds_notice_error, allOn → all_on), in an Activity, a Dialog and a row holder.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

    private LeedsStateActivity screen;

    @Before
    public void setUp() {
        // 看过引导的用户：应用启动时初始化各库（含 ViewUtil 的全局 id 类和驼峰规则）
        AccountSession.pastGuide();
        // setup() takes the activity through create, start and resume, so its views are bound and
        // visible before the tests look them up.
        screen = Robolectric.buildActivity(LeedsStateActivity.class).setup().get();
    }

    @Test
    public void leadOffScreenShowsTheStateThroughItsFoundViews() {
        // Each view is fetched once and read again after every event, so these checks pass only if
        // the screen changes these same view objects rather than replacing them.
        View error = screen.findViewById(R.id.leeds_notice_error);
        View normal = screen.findViewById(R.id.leeds_notice_normal);

        // Two beans with different bit patterns go in. The first must bring up the error notice
        // and the second must bring the normal one back, so the switch is checked in both
        // directions.
        BLEController.getController().onTxj3InfoBean(leedsState(0x200));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, normal.getVisibility());

        BLEController.getController().onTxj3InfoBean(leedsState(0x003));
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, normal.getVisibility());
    }

    @Test
    public void channelDialogBindsItselfAndEveryRow() {
        List<TXJ3ItemData> items = new ArrayList<>();
        // Both rows use the same lead. One has a whole gain and the other a fractional gain and is
        // switched off, so gain formatting, the add button and all_on each have a case to show.
        items.add(item(ECGConfig.LEEDS_V4, 10));
        items.add(item(ECGConfig.LEEDS_V4, 2.5f));
        items.get(1).setOn(false);
        List<List<TXJ3ItemData>> selected = new ArrayList<>();
        // selected::add records every list the dialog hands back when ok is pressed.
        ChanelSettingDialog dialog = new ChanelSettingDialog(screen, items, selected::add);
        dialog.show();

        ViewGroup container = dialog.findViewById(R.id.container);
        assertEquals(2, container.getChildCount());
        View row0 = container.getChildAt(0);
        // Gain 10 shows without decimals but 2.5 shows as 2.50, so whole and fractional gains are
        // expected to format differently.
        assertEquals("10mm/mv", text(row0, R.id.ecg_gain_text));
        assertEquals("2.50mm/mv", text(container.getChildAt(1), R.id.ecg_gain_text));

        // One press turns gain 10 into 20, and the row text must follow, so the click has to
        // update both the item and its row.
        row0.findViewById(R.id.ecg_gain_add).performClick();
        assertEquals(20f, items.get(0).getGain(), 0f);
        assertEquals("20mm/mv", text(row0, R.id.ecg_gain_text));

        // all_on must switch on the row that was switched off above.
        dialog.findViewById(R.id.all_on).performClick();
        assertTrue(items.get(1).isOn());
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(1, selected.size());
        // assertSame requires the dialog to report the very list it was given, not a copy.
        assertSame(items, selected.get(0));
        assertFalse(dialog.isShowing());
    }

    private static Txj3InfoBean leedsState(int bits) {
        // Only type and data are set, and every other field keeps its default.
        Txj3InfoBean bean = new Txj3InfoBean();
        bean.setType((byte) 0x97);
        bean.setData(bits);
        return bean;
    }

    private static TXJ3ItemData item(byte leeds, float gain) {
        TXJ3ItemData data = new TXJ3ItemData();
        data.setLeeds(leeds);
        data.setGain(gain);
        return data;
    }

    private static String text(View row, int id) {
        // String.valueOf turns the CharSequence from getText into a String, so assertEquals
        // compares the text itself and not CharSequence objects.
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
