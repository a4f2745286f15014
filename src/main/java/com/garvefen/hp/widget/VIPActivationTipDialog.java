/*
 * Prompts the user to activate a VIP card. The close icon dismisses the dialog and notifies an
 * optional cancel listener. The activation button dismisses it and starts either the supplied
 * intent or a default one for ActivationCardActivity, using the constructor's context. It then
 * finishes the optional activity given through setActivity.
 */
package com.garvefen.hp.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.app.user.ActivationCardActivity;

/**
 * VIP激活提醒
 */
public class VIPActivationTipDialog extends AlertDialog implements View.OnClickListener {

    /**
     * The constructor's context, used both to build the default intent and to start it.
     */
    private Context mContext;
    private Activity activity;
    /**
     * Optional; if still null at click time, it is replaced by the default intent, which is kept
     * for later clicks.
     */
    private Intent intent;


    public void setActivationCancelListener(OnActivationCancelListener mActivationCancelListener) {
        this.mActivationCancelListener = mActivationCancelListener;
    }

    OnActivationCancelListener mActivationCancelListener;

    public VIPActivationTipDialog(Context context) {
        super(context, R.style.AppDialog);
        this.mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_activation_tips);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_activation).setOnClickListener(this);
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // The dialog is dismissed before the cancel callback runs, so the callback sees it
                // already closed.
                this.dismiss();
                if(mActivationCancelListener != null){
                    mActivationCancelListener.onCancel();
                }
                break;
            case R.id.tv_activation:
                if(intent == null){
                    intent = new Intent(mContext, ActivationCardActivity.class);
                }
                this.dismiss();
                mContext.startActivity(intent);
                // Finishing happens after the new activity is started, so the launch is not lost
                // when the caller closes.
                if(activity != null){
                    activity.finish();
                }
                break;
        }
    }

    public interface  OnActivationCancelListener{
        void onCancel();
    }

}
