/*
 * Shows a doctor's profile with one action button whose meaning depends on how the screen was
 * opened: it either adds a doctor found through a QR code or deletes a doctor already linked to
 * the user. onCreate picks a mode from the intent extras. It then fills the labels straight from
 * parsed JSON, or sends a DoctorInfoPresenter request whose result comes back through the
 * DoctorInfoView callbacks. mMode, mDocInfo and mQrCodeDocInfo are the shared state that onClick
 * reads to choose between an add request and a delete request.
 */
package com.garvefen.hp.app.medical;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.report.ReportCenterActivity;
import com.garvefen.hp.app.report.ReportListActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.QRCodeDocInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.AutoSplitText;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.LabelLayout;
import com.garvefen.hp.widget.ConfirmDialog;

import java.util.List;
import java.util.Locale;

public class DoctorInfoActivity extends BaseActivity implements DoctorInfoView , View.OnClickListener{
    /**
     * Extra keys used in mode 3 to query a doctor by id and phone when no serialized DocInfo was
     * passed in "key_data".
     */
    public static final String EXT_DOCTOR_ID = "ext_doctor_id";
    public static final String EXT_DOCTOR_PHONE = "ext_doctor_phone";
    public static final String EXT_IS_CHOOSE_DOC = "ext_is_choose_doc";

    private LabelLayout mLayoutName;
    private LabelLayout mLayoutGender;
    private LabelLayout mLayoutAge;
    private LabelLayout mLayoutWorkplace;
    private LabelLayout mLayoutDepart;
    private LabelLayout mLayoutDuty;
    private LabelLayout mLayoutConsultFee;
    private TextView mTvIntro;
    private ImageView mIvHead;
    private TextView mTvName;
    private Button mSubmit;
    private DoctorInfoPresenter mPresenter;
    /**
     * Filled in mode 3, either from the intent JSON or from onQueryDocinfoSuccess; the delete path
     * and onDeleted both read its docId.
     */
    private DocInfo mDocInfo;
    /**
     * Filled in modes 1 and 2. The add button does nothing while it is null, so in mode 1 it stays
     * inert until the QR lookup succeeds.
     */
    private QRCodeDocInfo mQrCodeDocInfo;

    /**
     * Read from the "choose" extra in mode 3 only; when true, the action button is hidden.
     */
    boolean isChoose = false;
    /**
     * Mode 1 resolves the doctor from a scanned value over the network. Mode 2 renders QR doctor
     * data already fetched by the caller. Mode 3 shows a linked doctor, which can be deleted.
     */
    private int mMode = 1;//1代表扫码二维码获取信息，2代表通过二维码获取的码的数据加载，3代表按已有医生信息加载
    private String mCheckUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_info);
        title().setTitle(R.string.title_doctor_info);
        String addDoctorFromMain = getIntent().getStringExtra("addDoctorFromMain");
        String addDoctor = getIntent().getStringExtra("addDoctor");

        // The checks run in order, so "addDoctor" wins over "addDoctorFromMain". For example, if
        // both extras are set, the mode is 1; if neither is set, the mode is 3.
        if(!TextUtils.isEmpty(addDoctor))
            mMode = 1;
        else if(!TextUtils.isEmpty(addDoctorFromMain))
            mMode = 2;
        else
            mMode = 3;
        // A non-empty value here hides the action button in mode 3.
        mCheckUserId = SharedUtils.getString("related_user");
        mLayoutName = findViewById(R.id.label_name);
        mLayoutGender = findViewById(R.id.label_gender);
        mLayoutAge = findViewById(R.id.label_age);
        mLayoutWorkplace = findViewById(R.id.label_workplace);
        mLayoutDepart = findViewById(R.id.label_department);
        mLayoutDuty = findViewById(R.id.label_duty);
        mLayoutConsultFee = findViewById(R.id.label_consult_fee);
        mTvIntro = findViewById(R.id.tv_intro);
        mIvHead = findViewById(R.id.iv_head);
        mTvName = findViewById(R.id.tv_name);
        // The single action button; despite its id, its label and click behaviour follow mMode.
        mSubmit = findViewById(R.id.btn_delete);
        mSubmit.setOnClickListener(this);
        findViewById(R.id.cl_report).setOnClickListener(this);
        mPresenter = applyPresenter(new DoctorInfoPresenter(this));
        if(mMode==1) {
            // A value with this URL prefix is sent as the ownUrl argument with an empty code; any
            // other value goes as the code with an empty URL. The reply arrives in
            // onGetDocInfoByQrCode or onFail.
            if(addDoctor.startsWith("http://weixin.qq.com/q/"))
                mPresenter.getDoctorByQrCode("",addDoctor);
            else
                mPresenter.getDoctorByQrCode(addDoctor,"");
            mSubmit.setText(R.string.add_doc);
        } else if(mMode==2){
            mSubmit.setText(R.string.add_doc);
            // The JSON comes from the caller and is rendered at once, with no network request.
            mQrCodeDocInfo = JsonUtils.fromJson(addDoctorFromMain, QRCodeDocInfo.class);
            initDataByQrCodeDoctorInfo(mQrCodeDocInfo);
        }else{
            isChoose = getIntent().getBooleanExtra("choose", false);
            // When "key_data" holds a serialized DocInfo it is shown directly; otherwise the
            // doctor is fetched by id and phone.
            mDocInfo = JsonUtils.fromJson(getIntent().getStringExtra("key_data"), DocInfo.class);
            if (mDocInfo != null) {
                initData(mDocInfo);
            } else {
                String doctorId = getIntent().getStringExtra(EXT_DOCTOR_ID);
                String doctorPhone = getIntent().getStringExtra(EXT_DOCTOR_PHONE);
                // If either id or phone is empty, no request is made and the labels stay unfilled.
                if (!TextUtils.isEmpty(doctorId)
                        && !TextUtils.isEmpty(doctorPhone)) {
                    mPresenter.queryDocDetail(doctorId, doctorPhone);
                }
            }

            // Hidden when choosing a doctor or when a related user is set, so no delete is offered
            // in those cases.
            if(isChoose || !StringUtils.isEmpty(mCheckUserId))
                findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
    }

    /**
     * Copies a linked doctor's fields into the labels, replacing missing name and intro with an
     * empty string and a placeholder.
     */
    private void initData(DocInfo docInfo) {
        try {
            // A failure while loading the photo is logged and the remaining fields are still
            // filled. The default avatar follows gender, with sex 0 treated as male.
            BitmapUtils.loadXjkPic(docInfo.photo,this,mIvHead, DrawableUtils.getDefaultGenderRes(docInfo.sex == 0), DrawableUtils.getDefaultGenderRes(docInfo.sex == 0),1,null);
        } catch (Exception e) {
            XJKLog.e(TAG, "加载头像失败:" + e.getLocalizedMessage());
        }
        mLayoutName.setValue(TextUtils.isEmpty(docInfo.name) ? "" : docInfo.name);
        // Only 0 maps to male; any other value, such as 1 or 2, shows female.
        mLayoutGender.setValue(getString(docInfo.sex == 0 ? R.string.gender_man : R.string.gender_woman));
        // A non-positive age shows blank. For example, age 35 is formatted through format_age,
        // while age 0 shows an empty value.
        if(docInfo.age <= 0)
            mLayoutAge.setValue("");
        else
            mLayoutAge.setValue(String.format(Locale.getDefault(), getString(R.string.format_age), docInfo.age));
        mLayoutWorkplace.setValue(docInfo.hospital);
        mLayoutDepart.setValue(docInfo.department);
        mLayoutDuty.setValue(docInfo.profession);
        // counselFee is formatted through the double_yuan_lable string resource.
        mLayoutConsultFee.setValue(getString(R.string.double_yuan_lable, docInfo.counselFee));
        mTvIntro.setText(TextUtils.isEmpty(docInfo.selfIntro) ? "无" : docInfo.selfIntro);
        // Re-applied after each setText on the intro, because the text changes the line breaks to
        // fix.
        AutoSplitText.toFixBreakError(mTvIntro);
        mTvName.setText(TextUtils.isEmpty(docInfo.name) ? "" : docInfo.name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_delete:
                // In modes 1 and 2 the button sends an add request; in mode 3 it asks for
                // confirmation and then deletes.
                if(mMode==1 || mMode==2){
                    if(mQrCodeDocInfo != null){
                        String userId = SharedUtils.getString("key_user_id");
                        String doctorId = mQrCodeDocInfo.getId();
                        // The QR doctor's id is passed both as doctorId and as the third argument;
                        // the user id comes from the key_user_id preference.
                        mPresenter.addDoctor(mQrCodeDocInfo.getId(),userId,doctorId);
                    }
                } else if (mDocInfo != null) {
                    // The dialog is always dismissed, and deleteDoctor runs only when the user
                    // confirms.
                    new ConfirmDialog(this).setTxt(getString(R.string.sure_delete_doc)).setOnConfirmListener((dialog, confirmed) -> {
                        dialog.dismiss();
                        if (confirmed) {
                            mPresenter.deleteDoctor(mDocInfo.docId);
                        }
                    }).show();
                }
                break;
            case R.id.cl_report:
                // Only whether the first page of up to 10 reports is empty matters;
                // onQueryReportListSuccess uses it to choose the next screen.
                mPresenter.queryRepotList(1,10, SharedUtils.getString("key_user_id"));
                break;
        }
    }

    @Override
    public void onDeleted() {
        toast(getString(R.string.delete_success));
        Intent i = new Intent();
        i.putExtra("key_data", mDocInfo.docId);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onGetDocInfoByQrCode(QRCodeDocInfo data) {
        this.mQrCodeDocInfo = data;
        initDataByQrCodeDoctorInfo(data);
    }

    @Override
    public void onAddDocSuccess() {
        // The message says the doctor still has to confirm before the link takes effect.
        toast(getString(R.string.add_doctor_success_wait_for_confirm));
        finish();
    }

    private void initDataByQrCodeDoctorInfo(QRCodeDocInfo docInfo) {
        // Unlike initData, photo loading is not wrapped in a try block, and the age is formatted
        // as given, so 0 shows as a formatted zero.
        BitmapUtils.loadXjkPic(docInfo.getPhoto(),this,mIvHead, DrawableUtils.getDefaultGenderRes(docInfo.getSex() == 0), DrawableUtils.getDefaultGenderRes(docInfo.getSex() == 0),1,null);
        mLayoutName.setValue(docInfo.getName());
        mLayoutGender.setValue(getString(docInfo.getSex() == 0 ? R.string.gender_man : R.string.gender_woman));
        mLayoutAge.setValue(String.format(Locale.getDefault(), getString(R.string.format_age), docInfo.getAge()));
        mLayoutWorkplace.setValue(docInfo.getWork());
        mLayoutDepart.setValue(docInfo.getDepartment());
        mLayoutDuty.setValue(docInfo.getProfession());
        mTvIntro.setText(docInfo.getIntroduction());
        AutoSplitText.toFixBreakError(mTvIntro);
        mTvName.setText(docInfo.getName());
    }

    @Override
    public void onFail(String reason) {
        toast(reason);
        finish();
    }

    @Override
    public void onQueryDocinfoSuccess(DocInfo docInfo) {
        mDocInfo = docInfo;
        initData(docInfo);
    }

    @Override
    public void onQueryDocinfoFail(String reason) {
        toast(reason);
    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> list) {
        // A null or empty list opens ReportCenterActivity; one or more reports open
        // ReportListActivity.
        if(list != null  && list.size() >0){
            Intent intent = new Intent(this, ReportListActivity.class);
            startActivity(intent);
        }else {
            Intent intent = new Intent(this, ReportCenterActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onQueryReportListFailed(String reason) {
        toast(reason);
    }
}
