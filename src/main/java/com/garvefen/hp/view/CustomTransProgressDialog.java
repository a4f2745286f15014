/*
 * A progress dialog that cannot be cancelled and shows a custom layout with message, progress and
 * note text views, its window sized to wrap content. The views are looked up in onCreate, so
 * setter calls made before the dialog is first created change nothing.
 */
package com.garvefen.hp.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvefen.hp.R;

public class CustomTransProgressDialog extends ProgressDialog {
    /**
     * Null until init runs from onCreate, which is why each setter checks for null.
     */
    private TextView mMsgTxt,mProgress,mNote;
    public CustomTransProgressDialog(Context context) {
        super(context);
    }

    public CustomTransProgressDialog(Context context, int theme) {
        super(context,theme);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        // Neither the back key nor a touch outside the dialog dismisses it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.layout_transparent_progress_dialog);
        mMsgTxt = (TextView)findViewById(R.id.tv_bp_load);
        mProgress = (TextView)findViewById(R.id.tv_progress);
        mNote = (TextView)findViewById(R.id.tv_note);
        // Window size is set after setContentView so the window wraps the custom layout.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT ;
        getWindow().setAttributes(lp);
    }

    public void setMsgTxt(String s){
        if (mMsgTxt!=null) {
            mMsgTxt.setText(s);
        }
    }

    public void setProgressText(String s){
        if (mProgress!=null){
            mProgress.setText(s);
        }
    }

    public void setNoteText(String s){
        if (mNote!=null){
            // A null or empty note hides the note view, and any other text shows it again.
            if (TextUtils.isEmpty(s)){
                mNote.setVisibility(View.GONE);
            }else {
                mNote.setText(s);
                mNote.setVisibility(View.VISIBLE);
            }
        }
    }

}
