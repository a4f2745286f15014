/*
 * Shows a bottom-anchored filter panel for ECG records, with chip pairs for disease, owner and
 * favorite, a group of device-source chips, and a device-number field. Each chip tap writes
 * straight into the QueryCondition the caller passed in, so the caller's object already holds
 * every choice when the panel closes. The OK button hands only the typed number back through the
 * callback and then dismisses. show() builds and wires the views once, on its first call, and
 * reuses them afterwards. Which sections appear depends on a stored preference, the Config flags,
 * DebugController and DiseaseDetectConfig for the last device.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.commonbean.SingleCallBack;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.entity.DeviceInfo;

public class EcgRecordSelectDialog extends PopupWindow {
    /**
     * Set by show() so that onCreate runs only on the first show; later shows reuse the same views
     * and the chip states they were left in.
     */
    private boolean created;
    /**
     * Used for inflating the layout and for looking up chip colors.
     */
    private Context context;

    /**
     * Passed to DiseaseDetectConfig to decide whether the disease and device-type sections are
     * hidden.
     */
    private DeviceInfo lastDeviceInfo;
    /**
     * Kept by reference and changed in place. Each filter uses 0 for "no filter": disease, ower
     * and faverate use 1 or 2, and source uses 1 to 4.
     */
    private ECGRecord1Activity.QueryCondition mQueryCondition;

    /**
     * May be null, in which case OK only dismisses.
     */
    private SingleCallBack<String> onOkClick;

    /**
     * Only stores its arguments; no view exists until the first show().
     */
    public EcgRecordSelectDialog(Context context, DeviceInfo lastDeviceInfo, ECGRecord1Activity.QueryCondition condition, SingleCallBack<String> onClick) {
        super(context);
        this.context = context;
        this.lastDeviceInfo = lastDeviceInfo;
        this.mQueryCondition = condition;
        this.onOkClick = onClick;
    }

    public void onCreate() {
        // Passing null as the parent means the layout's root layout params are not applied; the
        // size is set explicitly below instead.
        View conentView = LayoutInflater.from(context).inflate(R.layout.pop_ecglist_select_layout, null);
        setContentView(conentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A fully transparent background, so only the inflated layout is drawn.
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.pop_add_bottom);
        // The popup must be focusable for et_device_number to take keyboard input.
        setFocusable(true);
        setTouchable(true);
        // Taps outside the panel do not close it; tv_close and tv_ok call dismiss().
        setOutsideTouchable(false);

        final TextView td_2 = (TextView) conentView.findViewById(R.id.tv_2);
        final LinearLayout ll_select_disease = (LinearLayout) conentView.findViewById(R.id.ll_select_disease);
        final TextView tv_disease_fangchan = (TextView) conentView.findViewById(R.id.tv_disease_fangchan);
        final TextView tv_disease_none = (TextView) conentView.findViewById(R.id.tv_disease_none);
        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0 && !Config.isRegister()) {
            td_2.setVisibility(View.VISIBLE);
            ll_select_disease.setVisibility(View.VISIBLE);
        } else {
            td_2.setVisibility(View.GONE);
            ll_select_disease.setVisibility(View.GONE);
        }
        final TextView tv_owner_self = (TextView) conentView.findViewById(R.id.tv_owner_self);
        final TextView tv_owner_others = (TextView) conentView.findViewById(R.id.tv_owner_others);

        final TextView tv_my_faverate = (TextView) conentView.findViewById(R.id.tv_my_faverate);
        final TextView tv_not_faverate = (TextView) conentView.findViewById(R.id.tv_not_faverate);

        final LinearLayout ll_select_device_type = (LinearLayout) conentView.findViewById(R.id.ll_select_device_type);
        final TextView tv_device_jkw = (TextView) conentView.findViewById(R.id.tv_device_jkw);
        final TextView tv_device_jkc = (TextView) conentView.findViewById(R.id.tv_device_jkc);
        final TextView tv_device_txj = (TextView) conentView.findViewById(R.id.tv_device_txj);
        final TextView tv_device_txj3 = (TextView) conentView.findViewById(R.id.tv_device_txj3);

        // The same preference value 0 reveals three extra source chips; otherwise tv_device_jkw is
        // the only source chip that stays visible.
        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0) {
            tv_device_jkc.setVisibility(View.VISIBLE);
            tv_device_txj.setVisibility(View.VISIBLE);
            tv_device_txj3.setVisibility(View.VISIBLE);
        } else {
            tv_device_jkc.setVisibility(View.GONE);
            tv_device_txj.setVisibility(View.GONE);
            tv_device_txj3.setVisibility(View.GONE);
        }

        TextView tv_reset = (TextView) conentView.findViewById(R.id.tv_reset);

        final TextView tv_6 = (TextView) conentView.findViewById(R.id.tv_6);
        final LinearLayout ll_select_device_number = (LinearLayout) conentView.findViewById(R.id.ll_select_device_number);
        final EditText et_device_number = (EditText) conentView.findViewById(R.id.et_device_number);

        // The device-number section is shown only to manufacturer accounts or when
        // DebugController.beProducMode is set.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            tv_6.setVisibility(View.VISIBLE);
            ll_select_device_number.setVisibility(View.VISIBLE);
        } else {
            tv_6.setVisibility(View.GONE);
            ll_select_device_number.setVisibility(View.GONE);
        }

        final TextView tv_ok = (TextView) conentView.findViewById(R.id.tv_ok);
        ImageView tv_close = (ImageView) conentView.findViewById(R.id.tv_close);

        // A single listener serves every clickable view and branches on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_close:
                        dismiss();
                        break;
                    // Reset clears all four filters to 0, clears the number, and greys every chip.
                    // It does not dismiss, so the user can pick again before pressing OK.
                    case R.id.tv_reset:
                        // 疾病
                        mQueryCondition.disease = 0;
                        setSelected(tv_disease_fangchan, false);
                        setSelected(tv_disease_none, false);

                        // 所有人
                        mQueryCondition.ower = 0;
                        setSelected(tv_owner_self, false);
                        setSelected(tv_owner_others, false);

                        // 收藏
                        mQueryCondition.faverate = 0;
                        setSelected(tv_my_faverate, false);
                        setSelected(tv_not_faverate, false);

                        // 设备
                        mQueryCondition.source = 0;
                        setSelected(tv_device_jkw, false);
                        setSelected(tv_device_jkc, false);
                        setSelected(tv_device_txj, false);
                        setSelected(tv_device_txj3, false);

                        // 编号
                        mQueryCondition.number = null;
                        et_device_number.setText(null);

                        // Moving focus to OK takes focus away from the cleared number field.
                        tv_ok.requestFocus();

                        break;
                    // Each chip toggles against the field's current value. For example, with
                    // disease at 2, tapping this chip sets disease to 1, highlights it and greys
                    // tv_disease_none; tapping it again sets disease back to 0 and greys it.
                    case R.id.tv_disease_fangchan:
                        if (mQueryCondition.disease == 1) {
                            mQueryCondition.disease = 0;
                            setSelected(tv_disease_fangchan, false);
                        } else {
                            mQueryCondition.disease = 1;
                            setSelected(tv_disease_fangchan, true);
                            setSelected(tv_disease_none, false);
                        }
                        break;
                    case R.id.tv_disease_none:
                        if (mQueryCondition.disease == 2) {
                            mQueryCondition.disease = 0;
                            setSelected(tv_disease_none, false);
                        } else {
                            mQueryCondition.disease = 2;
                            setSelected(tv_disease_fangchan, false);
                            setSelected(tv_disease_none, true);
                        }
                        break;
                    case R.id.tv_owner_self:
                        if (mQueryCondition.ower == 1) {
                            mQueryCondition.ower = 0;
                            setSelected(tv_owner_self, false);
                        } else {
                            mQueryCondition.ower = 1;
                            setSelected(tv_owner_self, true);
                            setSelected(tv_owner_others, false);
                        }
                        break;
                    case R.id.tv_owner_others:
                        if (mQueryCondition.ower == 2) {
                            mQueryCondition.ower = 0;
                            setSelected(tv_owner_others, false);
                        } else {
                            mQueryCondition.ower = 2;
                            setSelected(tv_owner_self, false);
                            setSelected(tv_owner_others, true);
                        }
                        break;
                    case R.id.tv_my_faverate:
                        if (mQueryCondition.faverate == 1) {
                            mQueryCondition.faverate = 0;
                            setSelected(tv_my_faverate, false);
                        } else {
                            mQueryCondition.faverate = 1;
                            setSelected(tv_my_faverate, true);
                            setSelected(tv_not_faverate, false);
                        }
                        break;
                    case R.id.tv_not_faverate:
                        if (mQueryCondition.faverate == 2) {
                            mQueryCondition.faverate = 0;
                            setSelected(tv_not_faverate, false);
                        } else {
                            mQueryCondition.faverate = 2;
                            setSelected(tv_my_faverate, false);
                            setSelected(tv_not_faverate, true);
                        }
                        break;
                    // The four source chips are mutually exclusive: selecting one writes its code
                    // (1 to 4) and greys the other three, and tapping the selected chip resets
                    // source to 0.
                    case R.id.tv_device_jkw:
                        if (mQueryCondition.source == 1) {
                            // 撤销查询健康屋
                            mQueryCondition.source = 0;
                            setSelected(tv_device_jkw, false);
                        } else {
                            mQueryCondition.source = 1;
                            setSelected(tv_device_jkw, true);
                            setSelected(tv_device_jkc, false);
                            setSelected(tv_device_txj, false);
                            setSelected(tv_device_txj3, false);
                        }
                        break;
                    case R.id.tv_device_jkc:
                        if (mQueryCondition.source == 2) {
                            // 撤销查询简康风车
                            mQueryCondition.source = 0;
                            setSelected(tv_device_jkc, false);
                        } else {
                            mQueryCondition.source = 2;
                            setSelected(tv_device_jkw, false);
                            setSelected(tv_device_jkc, true);
                            setSelected(tv_device_txj, false);
                            setSelected(tv_device_txj3, false);
                        }
                        break;
                    case R.id.tv_device_txj:
                        if (mQueryCondition.source == 3) {
                            // 撤销查询透心健手持机
                            mQueryCondition.source = 0;
                            setSelected(tv_device_txj, false);
                        } else {
                            mQueryCondition.source = 3;
                            setSelected(tv_device_jkw, false);
                            setSelected(tv_device_jkc, false);
                            setSelected(tv_device_txj, true);
                            setSelected(tv_device_txj3, false);
                        }
                        break;
                    case R.id.tv_device_txj3:
                        if (mQueryCondition.source == 4) {
                            // 撤销查询透心健三合一
                            mQueryCondition.source = 0;
                            setSelected(tv_device_txj3, false);
                        } else {
                            mQueryCondition.source = 4;
                            setSelected(tv_device_jkw, false);
                            setSelected(tv_device_jkc, false);
                            setSelected(tv_device_txj, false);
                            setSelected(tv_device_txj3, true);
                        }
                        break;
                    // The number goes to the caller only through the callback, as the text in the
                    // field at the moment of the tap. dismiss() runs whether or not a callback was
                    // given.
                    case R.id.tv_ok:
                        if (onOkClick != null) {
                            String number = et_device_number == null ? null :et_device_number.getText().toString();
                            onOkClick.onCallBack(number);
                        }
                        dismiss();
                        break;
                }
            }
        };

        tv_disease_fangchan.setOnClickListener(listener);
        tv_disease_none.setOnClickListener(listener);

        tv_owner_self.setOnClickListener(listener);
        tv_owner_others.setOnClickListener(listener);

        tv_my_faverate.setOnClickListener(listener);
        tv_not_faverate.setOnClickListener(listener);

        tv_device_jkw.setOnClickListener(listener);
        tv_device_jkc.setOnClickListener(listener);
        tv_device_txj.setOnClickListener(listener);
        tv_device_txj3.setOnClickListener(listener);

        tv_ok.setOnClickListener(listener);

        tv_close.setOnClickListener(listener);
        tv_reset.setOnClickListener(listener);

        // These blocks restore the chips from the passed condition. A value of 0 leaves both chips
        // as the layout draws them. Because onCreate runs once, this restore happens only on the
        // first show.
        if (mQueryCondition.disease == 1) {
            // if is "疾病查询"
            setSelected(tv_disease_fangchan, true);
            setSelected(tv_disease_none, false);
        } else if (mQueryCondition.disease == 2) {
            // if is "正常（未进行疾病查询"
            setSelected(tv_disease_fangchan, false);
            setSelected(tv_disease_none, true);
        }

        if (mQueryCondition.ower == 1) {
            // if is "只看自己"
            setSelected(tv_owner_self, true);
            setSelected(tv_owner_others, false);
        } else if (mQueryCondition.ower == 2) {
            // if is "所有人"
            setSelected(tv_owner_self, false);
            setSelected(tv_owner_others, true);
        }

        if (mQueryCondition.faverate == 1) {
            // if is "我的收藏"
            setSelected(tv_my_faverate, true);
            setSelected(tv_not_faverate, false);
        } else if (mQueryCondition.faverate == 2) {
            // if is "未收藏"
            setSelected(tv_my_faverate, false);
            setSelected(tv_not_faverate, true);
        }

        if (mQueryCondition.source == 1) {
            // if is "健康屋"
            setSelected(tv_device_jkw, true);
            setSelected(tv_device_jkc, false);
            setSelected(tv_device_txj, false);
            setSelected(tv_device_txj3, false);
        } else if (mQueryCondition.source == 2) {
            // if is "简康风车"
            setSelected(tv_device_jkw, false);
            setSelected(tv_device_jkc, true);
            setSelected(tv_device_txj, false);
            setSelected(tv_device_txj3, false);
        } else if (mQueryCondition.source == 3) {
            // if is "透心健手持机"
            setSelected(tv_device_jkw, false);
            setSelected(tv_device_jkc, false);
            setSelected(tv_device_txj, true);
            setSelected(tv_device_txj3, false);
        } else if (mQueryCondition.source == 4) {
            // if is "透心健三合一"
            setSelected(tv_device_jkw, false);
            setSelected(tv_device_jkc, false);
            setSelected(tv_device_txj, false);
            setSelected(tv_device_txj3, true);
        }

        // When a number is prefilled, focus moves to OK so the field is not focused from the
        // start.
        if (!TextUtils.isEmpty(mQueryCondition.number)) {
            et_device_number.setText(mQueryCondition.number);
            tv_ok.requestFocus();
        }

        // This overrides the preference checks above. If the config says not to show for this
        // device, the disease section and the whole source row are hidden even when the preference
        // enabled them.
        if (DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) == DiseaseDetectConfig.CONFIG_NOT_SHOW) {
            td_2.setVisibility(View.GONE);
            ll_select_disease.setVisibility(View.GONE);
            ll_select_device_type.setVisibility(View.GONE);
        }
        // Registered users never see the disease section, whatever the config or preference says.
        if(Config.isRegister()){
            td_2.setVisibility(View.GONE);
            ll_select_disease.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the chip's background and text color; the filter value itself is tracked in
     * mQueryCondition.
     */
    private void setSelected(TextView textView, boolean selected) {
        if (selected) {
            textView.setBackgroundResource(R.drawable.shape_btn_blue_stroke_corner_2);
            textView.setTextColor(ContextCompat.getColor(context, R.color.c1476d9));
        } else {
            textView.setBackgroundResource(R.drawable.shape_stroke_gray);
            textView.setTextColor(ContextCompat.getColor(context, R.color.ca0a0a0));
        }
    }

    /**
     * Empty hook that show() calls on every display, after the one-time setup.
     */
    public void onStart() {
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * The first call inflates and wires the views, and every call then runs onStart. The panel is
     * pinned to the bottom of the parent's window with no offset.
     */
    public void show(View parent) {
        if (!created) {
            created = true;
            onCreate();
        }

        onStart();

        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
