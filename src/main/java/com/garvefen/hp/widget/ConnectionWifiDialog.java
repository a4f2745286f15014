/*
 * Shows a centered dialog that names a Wi-Fi network reported by the watch and collects its
 * password. onCreate sizes the window and loads the layout. initView wires the show-password
 * checkbox and the two buttons. onClick either cancels, or checks the password and hands it to the
 * listener registered through setOnWifiDialogClickListne. The listener is read only at click time,
 * so it can be set before or after show().
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.ToastUtils;

public class ConnectionWifiDialog extends AlertDialog implements View.OnClickListener {

    private Context mContext;
    private EditText mEtPassWord;
    /**
     * Network whose SSID fills the name text; getSsid is the only thing read from it.
     */
    private WatchWifiListResponsePacket mWifi;
    private OnWifiDialogClickListener mListener;

    public ConnectionWifiDialog(Context context, WatchWifiListResponsePacket wifi) {
        super(context, R.style.AppDialog);
        this.mContext = context;
        this.mWifi = wifi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Fixed width of 340dp converted to pixels for the screen density, for example 680px at
        // density 2.0.
        lp.width = (int) DensityUtils.dp2px(getContext(), 340);
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);
        // AlertDialog can set FLAG_ALT_FOCUSABLE_IM on its window, which keeps the soft keyboard
        // from showing; clearing it lets the password field raise the keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.dialog_connection_wifi);

        initView();
    }

    private void initView() {
        mEtPassWord = (EditText) findViewById(R.id.et_pass_word);
        TextView tv_wifi_name = (TextView) findViewById(R.id.tv_wifi_name);
        CheckBox cb_watch_psw = (CheckBox) findViewById(R.id.cb_watch_psw);
        TextView tv_connection = (TextView) findViewById(R.id.tv_connection);

        cb_watch_psw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Checked shows the typed characters and unchecked masks them; either way the
                // cursor is put after the last character, and this step is skipped when the field
                // is empty.
                mEtPassWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                String content = mEtPassWord.getText().toString();
                if(!TextUtils.isEmpty(content))
                mEtPassWord.setSelection(content.length());
            } else {
                mEtPassWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                String content = mEtPassWord.getText().toString();
                if(!TextUtils.isEmpty(content))
                mEtPassWord.setSelection(content.length());
            }

        });
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_connection).setOnClickListener(this);

        tv_wifi_name.setText(mWifi.getSsid());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel closes the dialog first and then notifies; with no listener set, the tap
                // only closes it.
                dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
                break;
            case R.id.tv_connection:
                // Input shorter than 8 characters is rejected without trimming: "1234567" gives a
                // toast and leaves the dialog open, while "12345678" passes.
                if (mEtPassWord.getText() == null || mEtPassWord.getText().toString().length() < 8) {
                    hideInputSoft(mEtPassWord);
                    ToastUtils.show(mContext, mContext.getString(R.string.please_input_a_psw_at_least_eight_digits));
                    return;
                }
                // The dialog is dismissed before the callback runs, and the callback receives the
                // untrimmed text.
                dismiss();
                if (mListener != null) {
                    mListener.onConnection(mEtPassWord.getText().toString());
                }
                break;
        }
    }

    private void hideInputSoft(EditText et) {
        // Uses the field's window token, so it acts only while the field is attached to a window.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    public void setOnWifiDialogClickListne(OnWifiDialogClickListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Button callbacks: onConnection gets a password that passed the length check, and onCancel
     * follows a cancel tap. Back presses and outside touches close the dialog without calling
     * either.
     */
    public interface OnWifiDialogClickListener {
        void onConnection(String psw);

        void onCancel();
    }


}
