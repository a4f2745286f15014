/*
 * Shows a name editor with a caption, a text field, a save button and a cancel button. The caller
 * sets the text with setMsg (prefills the field with the text minus ".txt") or setTiltle (caption
 * only, empty field) before showing; onCreate reads that stored text. Save closes the dialog,
 * stores the trimmed input in the clicked button's tag and calls the save listener with that
 * button, so the listener reads the new name from v.getTag(). Cancel only closes the dialog.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;

/**
 * 用于重命名的dialog
 */

public class RenameDialog extends AlertDialog implements View.OnClickListener {
    private Button mSaveBtn, mCancleBtn;
    private EditText mNewNameEdit;
    private View.OnClickListener mOnSaveListener, mOnCancleListener;
    private TextView mFileNameTxt;
    private String mMsgStr;
    private final String TAG = "AppDialog";
    /**
     * true after setMsg and false after setTiltle; onCreate uses it to decide whether to prefill
     * the field.
     */
    private boolean mIsSetEdit = true;

    public RenameDialog(Context context) {
        super(context);
    }

    public RenameDialog(Context context, int theme) {
        super(context, theme);
    }

    public RenameDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消flag，否则edit无法进入输入字符模式
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        setContentView(R.layout.dialog_test_rename);
        mFileNameTxt = (TextView) findViewById(R.id.file_name_txt);
        mNewNameEdit = (EditText) findViewById(R.id.new_name_edit);
        mSaveBtn = (Button) findViewById(R.id.save_btn);
        mCancleBtn = (Button) findViewById(R.id.cancle_btn);

        mSaveBtn.setOnClickListener(this);
        mCancleBtn.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
        setCancelable(true);

        // mMsgStr must already be set here, as the prefill branch calls replace on it.
        mFileNameTxt.setText(mMsgStr);
        if (mIsSetEdit) {
            // replace removes every ".txt" in the text, e.g. "note.txt" becomes "note"; the cursor
            // is then placed after the last character.
            mNewNameEdit.setText(mMsgStr.replace(".txt", ""));
            mNewNameEdit.setSelection(mNewNameEdit.getText().toString()
                    .length());
        } else {
            mNewNameEdit.setText("");
        }
    }

    public RenameDialog setCancleListener(View.OnClickListener onClick) {
        mOnCancleListener = onClick;
        return this;
    }

    public RenameDialog setSaveListener(View.OnClickListener onclick) {
        mOnSaveListener = onclick;
        return this;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.save_btn:
            dismiss();
            if (mOnSaveListener != null) {
                // The new name is passed through the button's tag rather than a parameter; e.g.
                // input "  draft " arrives as "draft".
                v.setTag(mNewNameEdit.getText().toString()
                        .trim());
                mOnSaveListener.onClick(v);
            }
            break;
        case R.id.cancle_btn:
            dismiss();
            break;

        default:
            break;
        }
    }

    /**
     * Works before or after creation; once the views exist it updates them at once, but it moves
     * no cursor.
     */
    public RenameDialog setMsg(String msg) {
        mMsgStr = msg;
        mIsSetEdit = true;
        if (mFileNameTxt != null)
            mFileNameTxt.setText(msg);
        if (mNewNameEdit != null) {
            mNewNameEdit.setText(msg.replace(".txt", ""));
        }
        return this;
    }

    public RenameDialog setTiltle(String msg) {
        mMsgStr = msg;
        mIsSetEdit = false;
        if (mFileNameTxt != null)
            mFileNameTxt.setText(msg);
        return this;
    }

    public void inputFocus() {
    }

}
