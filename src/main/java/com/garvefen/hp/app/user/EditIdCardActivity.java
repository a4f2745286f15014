/*
 * Edits one ID card number. The old value arrives in KEY_DATA and fills the field, the clear icon
 * empties it, and save checks the trimmed text with RegularUtils.isIdcard before returning it
 * under KEY_DATA with RESULT_OK. KEY_DATA, title() and toast come from BaseActivity.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.RegularUtils;

/**
 * 编辑身份证号：key_data 传入原值，保存后以 key_data 返回新号码（18 位，末位可为 X）。
 * 调用方再由号码推算性别和生日。
 */
public class EditIdCardActivity extends BaseActivity {
    private EditText mEtIdCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_id_card);
        initView();
    }

    private void initView() {
        title().setTitle(R.string.edit_id_card);
        mEtIdCard = findViewById(R.id.et_id_card);
        String card = getIntent().getStringExtra(KEY_DATA);
        if (!TextUtils.isEmpty(card)) {
            mEtIdCard.setText(card);
            // Puts the cursor after the filled-in text so the user can keep typing at the end.
            mEtIdCard.setSelection(card.length());
        }
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Calls the base handler first, so BaseActivity's own click handling runs for every view.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clear:
                mEtIdCard.setText("");
                break;
            case R.id.tv_save:
                // Trimming means spaces at either end neither fail the check nor reach the caller.
                String card = mEtIdCard.getText().toString().trim();
                if (!RegularUtils.isIdcard(card)) {
                    toast(R.string.edit_id_card_error);
                    // On invalid input the screen stays open and no result is set.
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(KEY_DATA, card);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
