package com.garvefen.hp.app.message.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BasePopup;
import com.garvefen.hp.commonbean.SingleCallBack;

/**
 * 消息中心设置弹出框
 */

public class MessageSetDialog extends BasePopup {

    private final Context context;
    private final SingleCallBack<Integer> callBack;

    public MessageSetDialog(Context context, SingleCallBack<Integer> callBack) {
        super(context);
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    protected void onCreate() {
        View view = View.inflate(context, R.layout.pop_msg_center_layout, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);

        view.findViewById(R.id.ly_set).setOnClickListener(v -> {
            dismiss();
            if (callBack != null)
                callBack.onCallBack(0);
        });

        view.findViewById(R.id.ly_clear).setOnClickListener(v -> {
            dismiss();
            if (callBack != null)
                callBack.onCallBack(1);
        });

        view.findViewById(R.id.ly_all).setOnClickListener(v -> {
            dismiss();
            if (callBack != null)
                callBack.onCallBack(2);
        });
        if(Config.isRegister())
        {
            view.findViewById(R.id.ly_set).setVisibility(View.GONE);
            ((View)view.findViewById(R.id.ly_set).getParent()).setBackgroundResource(R.drawable.messagecenter_bg1);
        }
    }

    @Override
    public void show(View parent) {
        super.show(parent);
        showAsDropDown(parent, 0, 0, Gravity.END | Gravity.TOP);
    }
}
