/*
 * Wraps an EditText and a clear button, both inflated from a layout. The constructor applies
 * styled attributes for button visibility, gravity, height and maximum length. It then registers
 * this view as both the text watcher and the button's click listener. A click clears the text, and
 * each text change shows the button only while the text is non-empty and the always-visible flag
 * is set. Most other public methods forward to the inner EditText.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvefen.hp.R;

/**
 * 文本编辑框，含一个文本清除按钮
 */

public class EditTextWithDeleteBtn extends LinearLayout implements View.OnClickListener, TextWatcher {

    private EditText mEditText;
    private ImageView mDeleteImg;
    /**
     * Changed only through setAlwaysVisible; while it is false, the button stays hidden whatever
     * the text.
     */
    private boolean isVisibleImg = false;  //清除按钮是否一直可见

    public EditTextWithDeleteBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout (true) puts the edit text and button inside it, which is what
        // lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_delete_edittext, this, true);
        mEditText = (EditText) findViewById(R.id.edit_text);
        mDeleteImg = (ImageView) findViewById(R.id.delete_btn);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditTextDelete);

        // Index 3 of R.styleable.EditTextDelete; the button is visible by default when the
        // attribute is absent.
        setAlwaysVisible(ta.getBoolean(3, true));

        // Gravity 0 means the attribute is absent, and the edit text then keeps the gravity from
        // its layout.
        int gravity = ta.getInt(0, 0);
        if (gravity != 0) {
            setGravity(gravity);
        }

        // getDimension returns pixels, and setHeight passes them on unchanged; when the attribute
        // is absent, the value is 0.
        float height = ta.getDimension(1, 0);
        setHeight((int) height);

        // A positive value installs one length filter; otherwise an empty array clears any filter
        // set by the inflated layout.
        int maxLen = ta.getInteger(4, 0);
        if (maxLen > 0) {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLen)};
            mEditText.setFilters(filters);
        } else {
            InputFilter[] filters = {};
            mEditText.setFilters(filters);
        }

        ta.recycle();

        mEditText.addTextChangedListener(this);
        mDeleteImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                // Clearing the text fires afterTextChanged with empty text, which hides the
                // button.
                mEditText.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This sees the text before the change; afterTextChanged applies the same rule to the new
        // text and so decides the final state.
        if (!TextUtils.isEmpty(s.toString())) {
            if (isVisibleImg) {
                mDeleteImg.setVisibility(View.VISIBLE);
            } else {
                mDeleteImg.setVisibility(View.GONE);
            }
        } else {
            mDeleteImg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s.toString())) {
            if (isVisibleImg) {
                mDeleteImg.setVisibility(View.VISIBLE);
            } else {
                mDeleteImg.setVisibility(View.GONE);
            }
        } else {
            mDeleteImg.setVisibility(View.GONE);
        }
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setText(String content) {
        mEditText.setText(content);
    }

    public void setInputType(int inputType) {
        mEditText.setInputType(inputType);
    }

    public void setHint(String hintText) {
        mEditText.setHint(hintText);
    }

    public void setSingleLine(boolean isSingleLine){//是否单行显示
        mEditText.setSingleLine(isSingleLine);
    }

    public void setEnable(boolean isEnable){//是否可编辑
        mEditText.setEnabled(isEnable);
    }


    public void setSelection(int len){//移到焦点位置
        mEditText.setSelection(len);
    }

    /**
     * The value is used as pixels, which is what EditText.setHeight takes.
     */
    public void setHeight(int dp) {
        mEditText.setHeight(dp);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setGravity(int gravity) {

        // Guards calls that arrive before the constructor has assigned mEditText, because this
        // overrides LinearLayout.setGravity.
        if (mEditText != null) {
            mEditText.setGravity(gravity);
        }
    }

    public void mGetFocusable() {  //获取焦点

        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        // Puts the caret at the start of the text.
        mEditText.setSelection(0);
    }

    public void setAlwaysVisible(boolean alwaysVisible) {  //设置清除按钮是否总可见
        isVisibleImg = alwaysVisible;
        // Sets visibility at once without checking the text, so passing true with empty text shows
        // the button until the next text change hides it.
        if(alwaysVisible){
            mDeleteImg.setVisibility(View.VISIBLE);
        }else{
            mDeleteImg.setVisibility(View.GONE);
        }
    }
}
