/*
 * Lets the user type a device number. Clear empties the field, and submit accepts any text of 13
 * characters or more and sends it back to the caller.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class TXJInputNunberActivty extends BaseActivity {
   private EditText mEtTxjNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_number_txj);
        initView();
    }

    private void initView() {
        title().setTitle(R.string.input_num);
        mEtTxjNo = (EditText) findViewById(R.id.et_title);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_clear) {
            mEtTxjNo.setText("");

        } else if (id == R.id.tv_submit) {
            // Thirteen is the minimum length. Twelve characters only show the toast and keep the
            // screen open, and longer input is accepted.
            if(TextUtils.isEmpty(mEtTxjNo.getText().toString()) || mEtTxjNo.getText().toString().length() < 13){
                toast(R.string.please_input_13_txj_number);
                return;
            }
            // The typed number is returned with RESULT_OK under KEY_DATA.
            setResult(RESULT_OK, new Intent().putExtra(KEY_DATA, mEtTxjNo.getText().toString()));
            finish();
        }
    }
}
