/*
 * Full-screen dialog that asks for a 10-character link password, with a message and two buttons
 * whose texts come from setMsg. setMsg stores the strings and, when the views already exist,
 * updates them as well; onCreate applies the stored strings. Because of this, setMsg works before
 * or after show(). The confirm button checks the trimmed input, closes the dialog and passes the
 * password to the enter listener through the clicked view's tag.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

public class DeviceInputPwdDialog extends AlertDialog implements View.OnClickListener {
    
    private final String TAG = "DeviceInputPwdDialog";
    private TextView mMsgTxt;
    private Button mCancleBtn,mEnterBtn;
    private String mMsgStr,mCancleBtnStr,mEnterBtnStr;
    private View.OnClickListener mOnCancleListener;
    private View.OnClickListener mOnEnterListener;
    private EditText mInputPwdEdit;
    
    public DeviceInputPwdDialog(Context context) {
        // Uses the app's AppDialog style; the other two constructors take the theme or cancel
        // settings from the caller instead.
        super(context, R.style.AppDialog);
    }

    public DeviceInputPwdDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public DeviceInputPwdDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_inputpwd);
        // AlertDialog can set FLAG_ALT_FOCUSABLE_IM on its window, which blocks the soft keyboard;
        // clearing it lets the password field open the keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mMsgTxt = (TextView) findViewById(R.id.msg_txt);
        mCancleBtn = (Button) findViewById(R.id.canlce_btn);
        mEnterBtn = (Button) findViewById(R.id.enter_btn);
        mInputPwdEdit = (EditText) findViewById(R.id.mInputPwdEdit);
        mCancleBtn.setOnClickListener(this);
        mEnterBtn.setOnClickListener(this);
        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Touches outside are ignored, but the back key still cancels the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        mMsgTxt.setText(mMsgStr);
        //设置取消按钮、确认按钮的文字
        mCancleBtn.setText(mCancleBtnStr);
        mEnterBtn.setText(mEnterBtnStr);
    }

    /**
     * 设置取消按钮的回调监听
     * @param listener
     */
    public DeviceInputPwdDialog setCancleListener(View.OnClickListener listener) {
        mOnCancleListener=listener;
        return this;
    }

    /**
     * 设置确认按钮的回调监听
     * @param listener
     */
    public DeviceInputPwdDialog setEnterListener(View.OnClickListener listener) {
        mOnEnterListener=listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.canlce_btn:
                // Cancel closes the dialog first and then forwards the clicked view to the cancel
                // listener, if one is set.
                dismiss();
                if (mOnCancleListener != null) {
                    mOnCancleListener.onClick(v);
                }
                break;
            case R.id.enter_btn:
                // Leading and trailing spaces are trimmed before the check, and exactly 10
                // characters pass: " abcdefghij " becomes "abcdefghij" and is accepted, while 9 or
                // 11 characters show a toast and keep the dialog open.
                String inputPwd=mInputPwdEdit.getText().toString().trim();
                if(inputPwd.length()!=10){
                    Toast.makeText(getContext(), R.string.please_input_ten_link_psw, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes before the listener runs; if no enter listener is set, the
                // password goes nowhere.
                dismiss();
                if (mOnEnterListener != null) {
                    //将值存储在view的tag中返回
                    v.setTag(inputPwd);
                    mOnEnterListener.onClick(v);
                }
                break;
        }
    }

    
    /**
     * 设置消息内容
     * @param mMsg
     * @param mCancle
     * @param mEnter
     * @return
     */
    public DeviceInputPwdDialog setMsg(String mMsg, String mCancle, String mEnter){
        this.mMsgStr=mMsg;
        this.mCancleBtnStr=mCancle;
        this.mEnterBtnStr=mEnter;
        // The null checks cover calls made before onCreate has looked up the views; in that case
        // onCreate applies the stored strings later.
        if(mMsgTxt!=null) mMsgTxt.setText(this.mMsgStr);
        if(mCancleBtn!=null) mCancleBtn.setText(this.mCancleBtnStr);
        if(mEnterBtn!=null) mEnterBtn.setText(this.mEnterBtnStr);
        return this;
    }
    
    public DeviceInputPwdDialog setMsg(String mMsg){
        // The button texts default to the application's cancel and ok strings.
        setMsg(mMsg, XJKApplication.getInstance().getString(R.string.cancel),XJKApplication.getInstance().getString(R.string.ok));
        return this;
    }

    @Override
    public void show() {
        super.show();
    }
}
