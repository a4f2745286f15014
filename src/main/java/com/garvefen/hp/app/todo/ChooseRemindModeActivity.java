/*
 * Category picker for a new reminder: four categories open MedicineRemindActivty with a type code
 * in EXT_REMIND_TYPE, and the custom category opens CustomRemindActivity without one. Every child
 * is started with the same request code. Any RESULT_OK that comes back is passed on to this
 * screen's caller before this screen closes, so a successful add finishes both screens.
 */
package com.garvefen.hp.app.todo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

/**
 * 这个界面的作用是去进入其他的页面, 主要就是选择闹钟类型
 */
public class ChooseRemindModeActivity extends BaseActivity {
    private static final int RQ_ADD_NEW_REMIND = 0x666;
    /**
     * Extra read by the started screen; this class sends 3 from the medicine row, 4 from the ecg
     * row, 5 from the bp row and 6 from the hospital row.
     */
    public static final String EXT_REMIND_TYPE = "ext_remind_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_remind_mode);
        initView();
    }

    private void initView() {
        title().setTitle(getString(R.string.choose_classify));
        findViewById(R.id.rl_medicine).setOnClickListener(this);
        findViewById(R.id.rl_ecg).setOnClickListener(this);
        findViewById(R.id.rl_bp).setOnClickListener(this);
        findViewById(R.id.rl_hospital).setOnClickListener(this);
        findViewById(R.id.rl_custom).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Calls BaseActivity's click handling first, then matches the category rows.
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_medicine:
                intent = new Intent(this, MedicineRemindActivty.class);
                intent.putExtra(ChooseRemindModeActivity.EXT_REMIND_TYPE, 3);
                startActivityForResult(intent, RQ_ADD_NEW_REMIND);
                break;
            case R.id.rl_ecg:
                intent = new Intent(this, MedicineRemindActivty.class);
                intent.putExtra(EXT_REMIND_TYPE, 4);
                startActivityForResult(intent, RQ_ADD_NEW_REMIND);
                break;
            case R.id.rl_bp:
                intent = new Intent(this, MedicineRemindActivty.class);
                intent.putExtra(EXT_REMIND_TYPE, 5);
                startActivityForResult(intent, RQ_ADD_NEW_REMIND);
                break;
            case R.id.rl_hospital:
                intent = new Intent(this, MedicineRemindActivty.class);
                intent.putExtra(EXT_REMIND_TYPE, 6);
                startActivityForResult(intent, RQ_ADD_NEW_REMIND);
                break;
            case R.id.rl_custom:
                // The custom category sends no type extra.
                startActivityForResult(new Intent(this, CustomRemindActivity.class), RQ_ADD_NEW_REMIND);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked because every child uses the same one; a cancelled child
        // leaves this screen open for another choice.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
