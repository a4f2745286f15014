/*
 * Keeps a remaining-characters label in step with the text field through a TextWatcher. On save it
 * returns the trimmed text without validation, so an empty history is a valid result that clears
 * the value.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

/**
 * 编辑病史：key_data 传入原值，保存后以 key_data 返回新值。输入框限长 MAX_LENGTH（布局 maxLength），可以清空。
 */
public class EditMedicalActivity extends BaseActivity {
    /**
     * Must match the layout's maxLength; this constant only drives the counter and does not limit
     * input itself.
     */
    private static final int MAX_LENGTH = 200;

    private EditText mEtMedical;
    private TextView mTvLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_medical);
        initView();
    }

    private void initView() {
        title().setTitle(R.string.edit_medical_history);
        mEtMedical = findViewById(R.id.et_medical);
        mTvLimit = findViewById(R.id.tv_limit);
        mEtMedical.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showLimit(s.length());
            }
        });
        String value = getIntent().getStringExtra(KEY_DATA);
        if (!TextUtils.isEmpty(value)) {
            mEtMedical.setText(value);
            mEtMedical.setSelection(value.length());
        }
        // Called once more after the prefill, because with an empty or missing value setText never
        // runs and the watcher never fires. In that case the label shows 200 left.
        showLimit(mEtMedical.length());
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    private void showLimit(int length) {
        // Math.max keeps the count from going negative. For example, 150 characters show 50 left,
        // and a text longer than 200 would show 0 rather than a negative number.
        mTvLimit.setText(getString(R.string.input_words_length_limit, String.valueOf(Math.max(0, MAX_LENGTH - length))));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_save) {
            // Trimmed, so text made only of spaces comes back as an empty string.
            String value = mEtMedical.getText().toString().trim();
            Intent intent = new Intent();
            intent.putExtra(KEY_DATA, value);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
