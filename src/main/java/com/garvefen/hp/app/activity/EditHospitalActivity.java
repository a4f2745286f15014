/*
 * Shows a text field pre-filled from the hospital extra and, below it, tags for the ten most
 * recent hospitals requested once from LocalModel. Tapping a tag only fills the field. Saving
 * trims the text, rejects empty input, records the name with LocalModel.updateHospital and returns
 * it. The tags are built only in initView, so they are not refreshed while this screen is open.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.HospitalInfo;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.view.TagView;

import java.util.List;

/**
 * 填写就医医院：输入医院名，或点选最近用过的医院。extra hospital 为当前值（可无），
 * 保存后记入本地医院记录，并以 key_data 返回医院名。
 */
public class EditHospitalActivity extends BaseActivity {
    /**
     * 最多列出的最近医院数
     */
    private static final int RECENT_HOSPITAL_NUM = 10;

    private EditText mEtHospital;
    private TagView mTagHospital;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_hospital);
        initView();
    }

    private void initView() {
        title().setTitle(R.string.please_choose_hispotal);
        mEtHospital = findViewById(R.id.et_hospital);
        mTagHospital = findViewById(R.id.tag_hospital);
        String hospital = getIntent().getStringExtra("hospital");
        if (!TextUtils.isEmpty(hospital)) {
            mEtHospital.setText(hospital);
            mEtHospital.setSelection(hospital.length());
        }
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        initRecentHospitals();
    }

    /**
     * 最近用过的医院，最近的在前；点一下填入输入框
     */
    private void initRecentHospitals() {
        List<HospitalInfo> hospitals = LocalModel.getTopHospital(RECENT_HOSPITAL_NUM);
        // Clearing first leaves the tag area empty if the list turns out to be null.
        mTagHospital.removeAllViews();
        if (hospitals == null) {
            return;
        }
        for (HospitalInfo info : hospitals) {
            // Null or empty names are skipped, so fewer tags than requested may appear.
            if (TextUtils.isEmpty(info.name)) {
                continue;
            }
            // Copied to a final local so each click listener captures its own name.
            final String name = info.name;
            // With a null parent the inflater drops the root's layout_ attributes; the tag view
            // gets whatever layout params TagView assigns when it is added.
            View tagView = View.inflate(this, R.layout.list_item_tag, null);
            TextView tvTag = tagView.findViewById(R.id.tv_tag);
            tvTag.setText(name);
            tvTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEtHospital.setText(name);
                    mEtHospital.setSelection(name.length());
                }
            });
            mTagHospital.addView(tagView);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clear:
                mEtHospital.setText("");
                break;
            case R.id.tv_save:
                String hospital = mEtHospital.getText().toString().trim();
                // An empty name returns early without setting a result or recording anything.
                if (TextUtils.isEmpty(hospital)) {
                    toast(R.string.please_input_hospital);
                    return;
                }
                // Only saved values are recorded; a tapped tag that is never saved is not written.
                LocalModel.updateHospital(hospital);
                Intent intent = new Intent();
                intent.putExtra(KEY_DATA, hospital);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
