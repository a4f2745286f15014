/*
 * Lets the user pick one of three report categories and opens EditReportActivty with the forwarded
 * document id and the chosen type; the icon and the row of each category open the same screen.
 * This screen finishes itself when the edit screen returns RESULT_OK, which happens after a report
 * is submitted and its success dialog is closed.
 */
package com.garvefen.hp.app.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class ReportCenterActivity extends BaseActivity {


    /**
     * Extra keys shared with EditReportActivty, which reads them in initData.
     */
    public static final String EXT_DOC_ID = "ext_doc_id";
    public static final String EXT_REPORT_TYPE = "ext_report_type";

    /**
     * Report type values passed on to the report submission.
     */
    public static final int REPORT_TYPE_SEND_MSG = 1;
    public static final int REPORT_TYPE_HARASS   = 2;
    public static final int REPORT_TYPE_VIOLENCE = 3;

    private static final int RQ_EDIT_REPORT = 0x38;
    private String mDocId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_center);
        initView();
        initData();
    }

    private void initView() {
        title().setTitle(R.string.report_center);
        findViewById(R.id.iv_report_send_message).setOnClickListener(this);
        findViewById(R.id.cl_send_message).setOnClickListener(this);
        findViewById(R.id.iv_report_harass).setOnClickListener(this);
        findViewById(R.id.cl_harass).setOnClickListener(this);
        findViewById(R.id.iv_report_violence).setOnClickListener(this);
        findViewById(R.id.cl_violence).setOnClickListener(this);
    }

    private void initData() {
        mDocId = getIntent().getStringExtra(EXT_DOC_ID);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click; a click on any other view builds the intent
        // but starts nothing.
        super.onClick(v);
        Intent intent = new Intent(this, EditReportActivty.class);
        intent.putExtra(EXT_DOC_ID, mDocId);
        switch (v.getId()) {
            case R.id.iv_report_send_message:
            case R.id.cl_send_message:
                intent.putExtra(EXT_REPORT_TYPE, REPORT_TYPE_SEND_MSG);
                startActivityForResult(intent, RQ_EDIT_REPORT);
                break;
            case R.id.iv_report_harass:
            case R.id.cl_harass:
                intent.putExtra(EXT_REPORT_TYPE, REPORT_TYPE_HARASS);
                startActivityForResult(intent, RQ_EDIT_REPORT);
                break;
            case R.id.iv_report_violence:
            case R.id.cl_violence:
                intent.putExtra(EXT_REPORT_TYPE, REPORT_TYPE_VIOLENCE);
                startActivityForResult(intent, RQ_EDIT_REPORT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit does not return RESULT_OK, so this screen stays open.
        if (requestCode ==RQ_EDIT_REPORT &&  resultCode == RESULT_OK)
            finish();
    }
}
