/*
 * Shows a full-width bottom dialog with a title, a unit label and a wheel of whole numbers from a
 * minimum to a maximum. The chained setters only store values. onCreate builds the wheel from them
 * when the dialog is first created, so they must be set before showing. On OK, the wheel's text is
 * parsed back to an int and handed to the listener together with the dialog.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择数字对话框
 */
public class SelectNumberDialog extends AlertDialog {
    private OnSelectValueListener mOnSelectValueListener;

    /**
     * Both bounds are inclusive; with the defaults the wheel lists 200 values, "1" to "200".
     */
    private int mMaxValue = 200;//最大值
    private int mMinValue = 1;//最小值
    private WheelView mWheelView;
    private String mUnit;
    /**
     * This starts at 0, which is outside the default range, so unless setValue is called the wheel
     * keeps its own initial position.
     */
    private int mSelectValue;
    private String mTitle;

    public SelectNumberDialog setOnSelectValueListener(OnSelectValueListener onSelectValueListener) {
        mOnSelectValueListener = onSelectValueListener;
        return this;
    }

    /**
     * This overload takes a String and returns this dialog for chaining. The text goes to tv_title
     * in initView and is not passed to the dialog's own title.
     */
    public SelectNumberDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Nothing checks that minValue is at most maxValue; if it is larger, buildData returns an
     * empty list.
     */
    public SelectNumberDialog setSelectedRange(int minValue, int maxValue) {
        mMaxValue = maxValue;
        mMinValue = minValue;
        return this;
    }

    public SelectNumberDialog setUnit(String unit) {
        mUnit = unit;
        return this;
    }

    public SelectNumberDialog setValue(int value) {
        mSelectValue = value;
        return this;
    }


    public SelectNumberDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        final int width = getContext().getResources().getDisplayMetrics().widthPixels;

        params.width = width;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        window.setAttributes(params);

        setContentView(R.layout.dialog_select_number);
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        TextView tvUnit = (TextView) findViewById(R.id.tv_unit);
        tvUnit.setText(mUnit);
        mWheelView = (WheelView) findViewById(R.id.wheelView);
        initWheelView(mWheelView);
        final List<String> list = buildData(mMinValue, mMaxValue);
        mWheelView.setData(list);
        // Out-of-range values are skipped, since indexOf would return -1 for them. Example: with
        // range 30 to 250, the value 70 gives index 40.
        if (mSelectValue >= mMinValue && mSelectValue <= mMaxValue) {
            mWheelView.setDefault(list.indexOf(String.valueOf(mSelectValue)));
        }

        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectValueListener != null) {
                    mWheelView.clearScroll();
                    String text = mWheelView.getSelectedText();
                    // If there is no selected text, the listener is not called; OK does not
                    // dismiss the dialog in either case.
                    if (StringUtils.isEmpty(text)) return;
                    // The wheel's labels come from buildData's decimal strings, so parsing gives
                    // back the original number.
                    int value = Integer.valueOf(text);
                    mOnSelectValueListener.selected(SelectNumberDialog.this, value);
                }
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

    }

    private void initWheelView(WheelView wheelView) {
        wheelView.setSelectedFont(DensityUtils.dp2px(getContext(), 33f));
        wheelView.setNormalFont(DensityUtils.dp2px(getContext(), 30f));
    }


    /**
     * Builds plain decimal labels, one per value from start to end inclusive in ascending order,
     * so index i holds start + i.
     */
    private List<String> buildData(int start, int end) {
        List<String> list = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    public interface OnSelectValueListener {
        void selected(SelectNumberDialog dialog, int value);
    }
}
