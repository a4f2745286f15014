/*
 * Shows the review state of a submitted report from the ext_report_status extra, with an icon, a
 * headline and a note for each of pending, approved and rejected. The title is set to an empty
 * string.
 */
package com.garvefen.hp.app.report;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

public class ReportDetailActivity extends BaseActivity {

    private TextView mTvReportStatus, mTvReportContent;
    private ImageView mIvReportStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        initView();
        initData();
    }

    private void initView() {
        title().setTitle("");
        mTvReportStatus = findViewById(R.id.tv_status);
        mTvReportContent = findViewById(R.id.tv_status_content);
        mIvReportStatus = findViewById(R.id.iv_report_status);
    }

    private void initData() {
        // 举报状态；1：待审核，2：审核通过，3：审核失败
        int reportStatus = getIntent().getIntExtra("ext_report_status", 0);
        // Any other value, including the default 0 when the extra is absent, leaves the views as
        // the layout defines them.
        switch (reportStatus) {
            case 1:
                mIvReportStatus.setImageResource(R.drawable.examine_under_review);
                mTvReportStatus.setText("提交成功，请等待管理员审核！");
                mTvReportContent.setText("提交信息后会在7个工作日处理完毕，请留意平台通知中心的通知");
                break;
            case 2:
                mIvReportStatus.setImageResource(R.drawable.examine_pass);
                mTvReportStatus.setText("你提交的信息已审核通过！");
                mTvReportContent.setText("你提交的信息审核通过，请留意平台通知中心的通知");
                break;
            case 3:
                mTvReportStatus.setText("抱歉，你提交的信息审核失败！");
                mTvReportContent.setText("你提交的信息审核失败，如有疑问，请拨打客服电话400-000-0000");
                mIvReportStatus.setImageResource(R.drawable.examine_fail);
                break;
        }
    }


}
