/*
 * Reads the field type and initial text from the intent and sets the title and hint for that type.
 * On save it validates the trimmed text before returning it. Empty or invalid input shows a toast
 * and keeps the screen open; only valid input sets RESULT_OK and finishes.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.RegularUtils;

/**
 * 编辑一项文字资料：type 1 为姓名，2 为职业。key_data 传入原值，保存后以 key_data 返回新值。
 */
public class EditActivity extends BaseActivity {
    public static final String EXT_TYPE = "type";
    public static final int TYPE_NAME = 1;
    public static final int TYPE_PROFESSION = 2;

    private EditText mEtContent;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initView();
    }

    private void initView() {
        // Any value other than 2, including a missing extra, is handled as a name both here and in
        // save.
        mType = getIntent().getIntExtra(EXT_TYPE, TYPE_NAME);
        title().setTitle(mType == TYPE_PROFESSION ? R.string.edit_profession : R.string.edit_name);
        mEtContent = findViewById(R.id.et_content);
        mEtContent.setHint(mType == TYPE_PROFESSION ? R.string.edit_profession_hint : R.string.edit_name_hint);
        String value = getIntent().getStringExtra(KEY_DATA);
        if (!TextUtils.isEmpty(value)) {
            mEtContent.setText(value);
            // Puts the cursor after the existing text so typing continues at the end.
            mEtContent.setSelection(value.length());
        }
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clear:
                mEtContent.setText("");
                break;
            case R.id.tv_save:
                save();
                break;
        }
    }

    private void save() {
        // Trimmed, so input made only of spaces counts as empty and a saved value has no leading
        // or trailing spaces.
        String value = mEtContent.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            toast(R.string.please_input_content);
            return;
        }
        // 姓名 2-32 个字，职业 1-16 个字
        if (mType == TYPE_PROFESSION) {
            if (!RegularUtils.isNickName(value)) {
                toast(R.string.edit_profession_error);
                return;
            }
        } else if (!RegularUtils.isChineseName(value)) {
            toast(R.string.edit_name_error);
            return;
        }
        // Only reached after validation. Leaving with Back never gets here, so the caller sees the
        // default canceled result with no KEY_DATA.
        Intent intent = new Intent();
        intent.putExtra(KEY_DATA, value);
        setResult(RESULT_OK, intent);
        finish();
    }
}
