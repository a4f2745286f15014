/*
 * Shows a bottom sheet for entering notes for a medical visit reminder: four preset tags that
 * toggle on tap, and a free-text field. Selected tags are kept in selection order in
 * mChooseRemake; getRemake joins them, then the free text, with commas, and that string is passed
 * to OnTagClickListen on each tag toggle and on confirm. setChooseRemake does the reverse,
 * splitting a saved string into preset tags and leftover text. show redraws the tags from the
 * current selection.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.view.TagView;

import java.util.ArrayList;

/**
 * 就医提醒备注dialog
 */
public class HospitalRemindRemakeDialog extends AlertDialog implements View.OnClickListener {

    private TagView mTagView;
    private EditText mEtRemake;
    private ArrayList<String> mRemakes;
    private Context mContext;
    private OnTagClickListen mTagClickListen;
    /**
     * Selected tag texts in the order they were picked; it lives as long as the dialog, so a
     * selection survives dismiss and a later show.
     */
    private ArrayList<String> mChooseRemake = new ArrayList<>();

    public HospitalRemindRemakeDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the window full width, as tall as its content, and pinned to the bottom of the
        // screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        // AlertDialog can set FLAG_ALT_FOCUSABLE_IM, which stops the soft keyboard from showing,
        // so clearing it lets the note EditText take input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_hospital_remind_remake);
        mTagView = findViewById(R.id.tag_view);
        mEtRemake = findViewById(R.id.et_other_remake);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        initData();
    }

    /**
     * Runs from onCreate, so mRemakes is null until the dialog has been created.
     */
    private void initData() {
        mRemakes = new ArrayList<>();
        mRemakes.add(mContext.getString(R.string.empty_stomach));
        mRemakes.add(mContext.getString(R.string.medical_record));
        mRemakes.add(mContext.getString(R.string.hold_back_urine));
        mRemakes.add(mContext.getString(R.string.fasting));
    }

    /**
     * Needs onCreate to have run, since it uses mRemakes and mEtRemake. For "A,foo,B,bar", where A
     * and B are presets, the selection becomes [A, B] and the text field gets "foo,bar" after the
     * trailing comma is cut. For an empty or null string, the earlier selection and text stay and
     * the tags are only redrawn.
     */
    public void setChooseRemake(String remakeResult) {
        if (!TextUtils.isEmpty(remakeResult)) {
            String[] remakeResult2 = remakeResult.split(",");
            String otherRemake = "";
            mChooseRemake.clear();
            for (int i = 0; i < remakeResult2.length; i++) {
                boolean isChooseRemake = false;
                for (int j = 0; j < mRemakes.size(); j++) {
                    if (remakeResult2[i].equals(mRemakes.get(j))) {
                        isChooseRemake = true;
                        mChooseRemake.add(remakeResult2[i]);
                        break;
                    }
                }
                if (!isChooseRemake) {
                    otherRemake += remakeResult2[i] + ",";
                }
            }
            if (!TextUtils.isEmpty(otherRemake)) {
                otherRemake = otherRemake.substring(0, otherRemake.length() - 1);
            }
            mEtRemake.setText(otherRemake);
        }
        notifyRemindRemake();
    }

    @Override
    public void show() {
        // super.show() runs onCreate on first show, so mTagView exists by the time the tags are
        // drawn.
        super.show();
        notifyRemindRemake();
    }

    /**
     * Removes and rebuilds a view for each preset, styling each as selected or not from
     * mChooseRemake. It does nothing before onCreate, while mTagView is null.
     */
    private void notifyRemindRemake() {
        if (mTagView != null) {
            mTagView.removeAllViews();
            for (int i = 0; i < mRemakes.size(); i++) {
                final TextView view = (TextView) View.inflate(mContext, R.layout.list_item_tag, null);
                final String tag = mRemakes.get(i);
                view.setText(tag);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a tag toggles it: a selected tag is removed and drawn plain, and
                        // any other tag is appended and drawn highlighted. The listener then gets
                        // the new combined string.
                        if (mChooseRemake != null && mChooseRemake.size() > 0){
                            boolean isContain = false;
                            for (int i=0; i < mChooseRemake.size(); i++){
                                if (mChooseRemake.get(i).equals(tag)){
                                    isContain = true;
                                    break;
                                }
                            }
                            if (isContain){
                                // remove(Object) takes out the first entry equal to the tag, and
                                // the list holds at most one entry per tag text.
                                mChooseRemake.remove(tag);
                                view.setBackgroundResource(R.drawable.bg_tag_ecg_remake);
                                view.setTextColor(0xFF787878);
                            }else{
                                mChooseRemake.add(tag);
                                view.setBackgroundResource(R.drawable.bg_tag_ecg_remake_choose);
                                view.setTextColor(0xFFFFB206);
                            }
                        }else {
                            mChooseRemake.add(tag);
                            view.setBackgroundResource(R.drawable.bg_tag_ecg_remake_choose);
                            view.setTextColor(0xFFFFB206);
                        }
                        if (mTagClickListen != null) {
                            mTagClickListen.onTagClick(getRemake());
                        }
                    }
                });
                // Sets the initial look of each tag from the current selection, so a redraw
                // matches what setChooseRemake or earlier taps chose.
                if (mChooseRemake != null && mChooseRemake.size() > 0){
                    boolean isContain  = false;
                    for (int j=0; j < mChooseRemake.size(); j++){
                        if (mChooseRemake.get(j).equals(tag)){
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain){
                        view.setBackgroundResource(R.drawable.bg_tag_ecg_remake_choose);
                        view.setTextColor(0xFFFFB206);
                    }else{
                        view.setBackgroundResource(R.drawable.bg_tag_ecg_remake);
                        view.setTextColor(0xFF787878);
                    }
                }else{
                    view.setBackgroundResource(R.drawable.bg_tag_ecg_remake);
                    view.setTextColor(0xFF787878);
                }
                mTagView.addView(view);
            }
        }
    }

    public void setOnTagClickListen(OnTagClickListen tagClickListen) {
        mTagClickListen = tagClickListen;
    }

    @Override
    public void onClick(View v) {
        // Sends the final combined string to the listener before closing.
        if (v.getId() == R.id.tv_confirm) {
            if (mTagClickListen != null) {
                mTagClickListen.onTagClick(getRemake());
            }
            dismiss();
        }
    }

    /**
     * Joins the selected tags with commas, then appends the free text after another comma. With
     * selection [A, B] and text "x" the result is "A,B,x"; with no selection it is just "x"; with
     * neither it is "".
     */
    private String getRemake() {
        StringBuilder remark = new StringBuilder();
        if (mChooseRemake != null && mChooseRemake.size() > 0){
            for (int i = 0; i < mChooseRemake.size(); i++){
                if (i < mChooseRemake.size() - 1){
                    remark.append(mChooseRemake.get(i));
                    remark.append(",");
                }else{
                    remark.append(mChooseRemake.get(i));
                }
            }
        }
        if (!TextUtils.isEmpty(mEtRemake.getText())){
            if (TextUtils.isEmpty(remark.toString())){
                remark = new StringBuilder(mEtRemake.getText().toString());
            }else {
                remark.append(",");
                remark.append(mEtRemake.getText().toString());
            }
        }
        return remark.toString();
    }



    /**
     * Receives the combined note string from getRemake.
     */
    public interface OnTagClickListen {
        void onTagClick(String tag);
    }
}
