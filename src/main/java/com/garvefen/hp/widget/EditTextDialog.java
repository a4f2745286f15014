/*
 * Shows a centered 360dp-wide dialog with an EditText, prefilled from the constructor text, and
 * opens the keyboard on it. Cancel and OK both report to an OnEditOverListener, passing false with
 * null content or true with the current text, and then call cancel(). The overridden cancel()
 * clears the listener, so after any close, including a back press, no further callbacks arrive.
 */
package com.garvefen.hp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

public class EditTextDialog extends Dialog implements View.OnClickListener {

    private EditText editTxt;
    private String txt;
    private String mBtnFirst = "取消";
    private String mBtnSecond = "确认";

    public EditTextDialog(@NonNull Context context, String txt, OnEditOverListener listener) {
        super(context, R.style.AppDialog);
        this.listener = listener;
        this.txt = txt;
    }

    /**
     * Looks views up through findViewById, so it only works once the content view has been set in
     * onCreate, which means after show(). A null argument leaves that part unchanged.
     */
    public void setTitleAndHint(String title, String hint) {
        if (title != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }
        if (hint != null) {
            ((EditText) findViewById(R.id.edit_txt)).setHint(hint);
        }
    }

    private OnEditOverListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is turned from 360dp into pixels so the dialog is the same physical size on
        // screens of any density.
        params.width = (int) DensityUtils.dp2px(getContext(), 360);
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_edit_mark);
        initView();
    }

    private void initView() {
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        TextView tvOk = (TextView) findViewById(R.id.tv_ok);
        editTxt = (EditText) findViewById(R.id.edit_txt);
        // With null text the field keeps whatever the layout gives it.
        if (txt != null) {
            editTxt.setText(txt);
        }
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        showKeyboard();
    }

    private void showKeyboard() {
        // The field is made focusable and given focus before showSoftInput, because the input
        // method only opens for a focused view.
        editTxt.setFocusable(true);
        editTxt.setFocusableInTouchMode(true);
        editTxt.requestFocus();

        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editTxt, 0);
    }

    @Override
    public void cancel() {
        super.cancel();
        // The listener is dropped after closing, so a cancel through back (the dialog stays
        // back-cancelable) gives no edit callback.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.edit(this, false, null);
                }
                // cancel() runs after the listener call, so the callback still gets the dialog
                // before the listener is cleared.
                cancel();
                break;
            case R.id.tv_ok:
                if (listener != null) {
                    listener.edit(this, true, editTxt.getText().toString());
                }
                cancel();
                break;
        }
    }

    public interface OnEditOverListener {
        /**
         * while return
         *
         * @param dialog this
         * @param is     true enter, false cancel
         * @param content return
         */
        void edit(EditTextDialog dialog, boolean is, String content);
    }
}
