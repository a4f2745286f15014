/*
 * Dialog, 500dp wide, that lets the user choose paper speed, gain, lines per page and number of
 * pages to share, each from its own RadioGroup. Static SparseArrays turn a checked button id into
 * its value, and the get*Id methods turn a value back into a button id so initView can preselect
 * it. Callers chain the setters before the dialog is first created, since initView reads those
 * fields once in onCreate. After that, onCheckedChanged keeps the fields current, and ensure
 * reports all four values to OnChangeListener. Choosing more than 10 lines per page forces the
 * gain to 2.5.
 */
package com.garvefen.hp.app.ecg.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.ECGConfig;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.ToastUtils;

/**
 * ECG设置弹窗
 */
public class ECGSettingDialog extends AlertDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "ECGSettingDialog";
    private static final SparseArray<Float> WALK_SPEED_MAP = new SparseArray<>();
    private static final SparseArray<Float> GAIN_MAP = new SparseArray<>();
    private static final SparseArray<Integer> SINGLEPAGELINES_MAP = new SparseArray<>();
    private static final SparseArray<Integer> SHAREPAGES_MAP = new SparseArray<>();

    /**
     * Used by initView when no lines-per-page or pages value above 0 has been set.
     */
    private static final int DEFULT_CHECK_LINES = 3;
    private static final int DEFULT_CHECK_PAGES = 5;

    static {
        WALK_SPEED_MAP.put(R.id.rb_walk_speed_12p5, 12.5f);
        WALK_SPEED_MAP.put(R.id.rb_walk_speed_25, 25f);
        WALK_SPEED_MAP.put(R.id.rb_walk_speed_50, 50f);

        GAIN_MAP.put(R.id.rb_gain_2p5, 2.5f);
        GAIN_MAP.put(R.id.rb_gain_5, 5f);
        GAIN_MAP.put(R.id.rb_gain_10, 10f);
        GAIN_MAP.put(R.id.rb_gain_20, 20f);

        SINGLEPAGELINES_MAP.put(R.id.rb_line_1, 1);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_2, 2);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_3, 3);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_4, 4);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_5, 5);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_6, 6);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_12, 12);
        SINGLEPAGELINES_MAP.put(R.id.rb_line_18, 18);


        // Page values come from ECGConfig.SUPPORT_PAGES by position, so button k maps to the k-th
        // supported page count.
        SHAREPAGES_MAP.put(R.id.rb_page_1, ECGConfig.SUPPORT_PAGES[0]);
        SHAREPAGES_MAP.put(R.id.rb_page_2, ECGConfig.SUPPORT_PAGES[1]);
        SHAREPAGES_MAP.put(R.id.rb_page_3, ECGConfig.SUPPORT_PAGES[2]);
        SHAREPAGES_MAP.put(R.id.rb_page_4, ECGConfig.SUPPORT_PAGES[3]);
        SHAREPAGES_MAP.put(R.id.rb_page_5, ECGConfig.SUPPORT_PAGES[4]);
        SHAREPAGES_MAP.put(R.id.rb_page_10, ECGConfig.SUPPORT_PAGES[5]);
    }

    /**
     * The current selection: written by the setters before creation and by onCheckedChanged
     * afterwards, and read by onClick on ensure.
     */
    private float mCheckWalkSpeed;
    private float mCheckGain;
    private int mSinglePageLines;
    private int mSharePages;
    private OnChangeListener mOnChangeListener;
    private LinearLayout llGainSetting;

    public ECGSettingDialog(Context context) {
        super(context);
    }

    public ECGSettingDialog setCheckWalkSpeed(float checkWalkSpeed) {
        mCheckWalkSpeed = checkWalkSpeed;
        return this;
    }

    public ECGSettingDialog setCheckGain(float checkGain) {
        mCheckGain = checkGain;
        return this;
    }

    public ECGSettingDialog setOnChangeListener(OnChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width is set in dp through the window attributes before the content is attached.
        lp.width = (int) DensityUtils.dp2px(getContext(), 500);
        getWindow().setAttributes(lp);
        // A transparent decor background leaves only the layout's own background visible.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        setContentView(R.layout.dialog_ecg_setting);
        initView();
    }

    private void initView() {
        ((RadioButton) findViewById(getGainId(mCheckGain))).setChecked(true);
        ((RadioButton) findViewById(getWalkSpeedId(mCheckWalkSpeed))).setChecked(true);
        ((RadioGroup) findViewById(R.id.rg_walk_speed)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.rg_gain)).setOnCheckedChangeListener(this);
        // As with speed and gain above, the button is checked before its group listener is
        // attached, so the preselection does not reach onCheckedChanged; when the default 3 lines
        // is used, it is shown but not stored in mSinglePageLines.
        if (mSinglePageLines > 0) {
            ((RadioButton) findViewById(getSinglePageLinesId(mSinglePageLines))).setChecked(true);
        } else {
            ((RadioButton) findViewById(getSinglePageLinesId(DEFULT_CHECK_LINES))).setChecked(true);
        }
        ((RadioGroup) findViewById(R.id.rg_single_page_lines)).setOnCheckedChangeListener(this);
        if (mSharePages > 0) {
            ((RadioButton) findViewById(getSharePageId(mSharePages))).setChecked(true);
        } else {
            ((RadioButton) findViewById(getSharePageId(DEFULT_CHECK_PAGES))).setChecked(true);
        }
        ((RadioGroup) findViewById(R.id.rg_share_pages)).setOnCheckedChangeListener(this);
        findViewById(R.id.btn_ensure).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // llGainSetting is only looked up here, so it is null until onCreate has run.
        llGainSetting = (LinearLayout) findViewById(R.id.ll_gain_setting);
    }

    /**
     * 隐藏增益设置
     */
    public void disableGainSetting() {
        // Before the dialog is created this does nothing, so it must be called after show.
        if (llGainSetting != null) {
            llGainSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the id of the button whose SUPPORT_PAGES entry equals sharePages, or 0 when none
     * matches.
     */
    private int getSharePageId(int sharePages) {
        if (sharePages == ECGConfig.SUPPORT_PAGES[0]) {
            return R.id.rb_page_1;
        } else if (sharePages == ECGConfig.SUPPORT_PAGES[1]) {
            return R.id.rb_page_2;
        } else if (sharePages == ECGConfig.SUPPORT_PAGES[2]) {
            return R.id.rb_page_3;
        } else if (sharePages == ECGConfig.SUPPORT_PAGES[3]) {
            return R.id.rb_page_4;
        } else if (sharePages == ECGConfig.SUPPORT_PAGES[4]) {
            return R.id.rb_page_5;
        } else if (sharePages == ECGConfig.SUPPORT_PAGES[5]) {
            return R.id.rb_page_10;
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ensure) {
            dismiss();
            // No null check here, so setOnChangeListener must be called before the user can press
            // ensure; the dialog is closed before the listener receives the four current values.
            mOnChangeListener.change(mCheckWalkSpeed, mCheckGain, mSinglePageLines, mSharePages);
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // i is the id of the newly checked button, and each group's map turns it into a value.
        if (radioGroup.getId() == R.id.rg_walk_speed) {
            mCheckWalkSpeed = WALK_SPEED_MAP.get(i);
        } else if (radioGroup.getId() == R.id.rg_gain) {
            mCheckGain = GAIN_MAP.get(i);
        } else if (radioGroup.getId() == R.id.rg_single_page_lines) {
            mSinglePageLines = SINGLEPAGELINES_MAP.get(i);
        } else if (radioGroup.getId() == R.id.rg_share_pages) {
            mSharePages = SHAREPAGES_MAP.get(i);
        }

        // This check runs after a change in any group. So while 12 or 18 lines is selected, every
        // change, including picking another gain, resets the gain to 2.5 and rechecks its button.
        if (mSinglePageLines > 10) {
            ToastUtils.showLong(getContext(), "设置单页行数大于10的情况下，增益将自动设置为2.5mm/mv");
            mCheckGain = 2.5f;
            ((RadioButton) findViewById(getGainId(mCheckGain))).setChecked(true);
        }
    }

    public ECGSettingDialog setSinglePageLines(int singlePageLines) {
        mSinglePageLines = singlePageLines;
        return this;
    }

    public ECGSettingDialog setSharePages(int pages) {
        mSharePages = pages;
        return this;
    }

    private int getGainId(float gain) {
        // Exact float comparison against the four offered gains; any other value gives 0.
        if (gain == 5) {
            return R.id.rb_gain_5;
        } else if (gain == 10) {
            return R.id.rb_gain_10;
        } else if (gain == 20) {
            return R.id.rb_gain_20;
        } else if (gain == 2.5f) {
            return R.id.rb_gain_2p5;
        }
        return 0;
    }

    private int getSinglePageLinesId(int lines) {
        if (lines == 1) {
            return R.id.rb_line_1;
        } else if (lines == 2) {
            return R.id.rb_line_2;
        } else if (lines == 3) {
            return R.id.rb_line_3;
        } else if (lines == 4) {
            return R.id.rb_line_4;
        } else if (lines == 5) {
            return R.id.rb_line_5;
        } else if (lines == 6) {
            return R.id.rb_line_6;
        } else if (lines == 12) {
            return R.id.rb_line_12;
        } else if (lines == 18) {
            return R.id.rb_line_18;
        }
        return 0;
    }

    /**
     * Returns the button id for 12.5, 25 or 50, and 0 for any other speed.
     */
    private int getWalkSpeedId(float walkSpeed) {
        if (walkSpeed == 25) {
            return R.id.rb_walk_speed_25;
        } else if (walkSpeed == 12.5f) {
            return R.id.rb_walk_speed_12p5;
        } else if (walkSpeed == 25) {
            return R.id.rb_walk_speed_25;
        } else if (walkSpeed == 50) {
            return R.id.rb_walk_speed_50;
        }
        return 0;
    }

    public interface OnChangeListener {
        void change(float walkSpeed, float gain, int singlePageLines, int sharePages);
    }
}
