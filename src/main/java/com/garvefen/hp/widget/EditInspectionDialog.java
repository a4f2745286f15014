/*
 * Offers a bottom-aligned, full-width entry field for a new inspection name, with the soft
 * keyboard opened along with it. On confirm the text must be non-empty, at most six characters and
 * different from every name in the list given to the constructor. Each failed check shows a toast
 * and stops, and a name that passes goes to the OnConfirmClickListen. This class never dismisses
 * itself, so closing it on success is left to the caller.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.AccessoryInfo;

import java.util.ArrayList;
import java.util.List;

public class EditInspectionDialog extends AlertDialog implements View.OnClickListener{

    /**
     * Holds this dialog's own copy of the names to check for duplicates, so later changes to the
     * caller's list do not change the check.
     */
    private ArrayList<AccessoryInfo> mAllInspections = new ArrayList<>();
    private EditText mEtInspection;
    private Context mContext;
    private OnConfirmClickListen mOnConfirmClickListen;

    public EditInspectionDialog(Context context, List<AccessoryInfo> allInspections) {
        super(context, R.style.AppDialog);
        // addAll throws on a null list, so callers must pass a list, empty if there are no
        // existing names.
        mAllInspections.addAll(allInspections);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard work with the EditText inside this
        // AlertDialog, and the soft-input mode asks for the keyboard to be shown when the window
        // appears.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.dialog_edit_inspection);
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        mEtInspection = (EditText) findViewById(R.id.et_inspection);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                String inspectName = mEtInspection.getText().toString();
                if (isValidInspect(inspectName)) {
                    // The listener is called without a null check, so it has to be set before the
                    // user can confirm.
                    mOnConfirmClickListen.onConfirmClick(inspectName);
                }
                break;
        }
    }

    public void setOnConfirmClickListen(OnConfirmClickListen listen){
        mOnConfirmClickListen = listen;
    }

    /**
     * Checks run in order and stop at the first failure. For example, "" fails the empty check, a
     * seven-character name fails the length check, and a six-character name reaches the duplicate
     * check.
     */
    private boolean isValidInspect(String name) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, R.string.please_input_inspection_name, Toast.LENGTH_SHORT).show();
            return false;
        } else if (name.length() > 6) {
            Toast.makeText(mContext, R.string.inspection_name_too_long_please_reinput, Toast.LENGTH_SHORT).show();
            return false;
        } else if (isRepeat(name)) {
            return false;
        }
        return true;
    }

    /**
     * The comparison is an exact, case-sensitive equals against each existing name; a match shows
     * a toast and reports a repeat.
     */
    private boolean isRepeat(String name) {
        if (mAllInspections != null && mAllInspections.size() > 0) {
            for (int index=0; index<mAllInspections.size(); index++) {
                if (name.equals(mAllInspections.get(index).name)) {
                    Toast.makeText(mContext, "该项目已经存在", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }
        return false;
    }

    public interface OnConfirmClickListen {
        void onConfirmClick(String name);
    }

    /**
     * Hides the keyboard using the EditText's window token, so initView must have run first.
     */
    private void hideInputSoft() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtInspection.getWindowToken(), 0);
    }
}
