/*
 * Modal password prompt for a network: shows the given name, pre-fills any given password and
 * raises the soft keyboard. The OK button is enabled only while the text has at least 8
 * characters. Either button reports to the listener and then calls cancel(). OK reports true with
 * the text and cancel reports false with null. cancel() clears the listener, so later clicks
 * report nothing.
 */
package com.garvefen.hp.wifi.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

public class WifiPwdInputDialog extends Dialog implements View.OnClickListener {

    /**
     * Set to null in cancel(), so each dialog reports at most one button press.
     */
    private OnEditOverListener listener;
    private EditText editTxt;
    private TextView tvWifiName;
    private String pwd,name;

    public WifiPwdInputDialog(@NonNull Context context,String name, String pwd,OnEditOverListener listener) {
        super(context, R.style.AppDialog);
        this.listener = listener;
        this.name = name;
        this.pwd = pwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside touches cannot close the dialog. The back key still calls cancel(), which closes
        // it without notifying the listener.
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The width is fixed at 360 dp, converted to pixels by DensityUtils and centred on screen.
        int width = (int) DensityUtils.dp2px(getContext(), 360);
        layoutParams.width = width;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        // The layout must be set before initView(), because findViewById looks views up in it.
        setContentView(R.layout.dialog_wifi_config);
        initView();
    }

    private void initView() {
        TextView tvCancel = ((TextView) findViewById(R.id.tv_cancel));
        final TextView tvOk = ((TextView) findViewById(R.id.tv_ok));
        editTxt = ((EditText) findViewById(R.id.edit_txt));
        tvWifiName = ((TextView) findViewById(R.id.tv_wifi_name));
        if (name != null){
            tvWifiName.setText(name);
        }
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        // This must run after editTxt is assigned, since showKeyboard() focuses it.
        showKeyboard();
        editTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // Seven characters leave OK grey and disabled; the eighth enables it and switches
                // the text colour.
                boolean isOK = s.length() >= 8;
                int textColor = isOK ? getContext().getResources().getColor(R.color.cf39800)
                        : getContext().getResources().getColor(R.color.cc6c6c6);
                tvOk.setTextColor(textColor);
                tvOk.setEnabled(isOK);
                tvOk.setClickable(isOK);
                tvOk.setFocusable(isOK);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The pre-fill comes after the watcher is added, so onTextChanged sets the OK state for
        // the pre-filled text too. The cursor is then placed at the end.
        if (pwd != null){
            editTxt.setText(pwd);
            editTxt.setSelection(pwd.length());
        }
    }

    private void showKeyboard() {
        editTxt.setFocusable(true);
        editTxt.setFocusableInTouchMode(true);
        editTxt.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editTxt, 0);
    }

    @Override
    public void cancel() {
        super.cancel();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                if (listener != null)
                    listener.edit(this, false, null);
                cancel();
                break;
            case R.id.tv_ok:
                if (listener != null)
                    listener.edit(this, true, editTxt.getText().toString());
                cancel();
                break;
        }
    }

    public interface OnEditOverListener {
        void edit(WifiPwdInputDialog dialog, boolean sure, String pwd);
    }
}
