/*
 * Lets a consultation attach data by choosing an ECG record or picking images. initData reads
 * limits and the already attached or chosen ids and paths from the launching intent. The click
 * handlers pass these on to the chooser screens through startActivityForResult. onActivityResult
 * relays an accepted choice back to this screen's caller with a custom result code and then
 * finishes. Image picking is blocked once the picture count reaches the maximum, and it opens only
 * after storage write permission is granted.
 */
package com.garvefen.hp.app.consult;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.base.BaseActivity;

import java.util.ArrayList;

/**
 * 问诊数据
 */

public class AddConsultDataActivity extends BaseActivity {

    //问诊的ecg数据(string类型的列表)
    public static final String EXT_ECG_LIST = "ext_ecg_list";
    /**
     * Size of the existing ECG list, read with a default of 0 and passed unchanged to the record
     * chooser.
     */
    public static final String EXT_ECG_LIST_SIZE = "ext_ecg_list_size";
    /**
     * Count of pictures already attached, compared with mMaxImageNum before the picker may open.
     */
    public static final String EXT_PIC_NUM = "ext_pic_num";
    // 已附上ecg id列表
    public static final String EXT_ECG_IDS = "ecgIds";
    // 已选中ecg id列表
    public static final String EXT_ECG_CHOOSE_ECG_IDS = "chooseEcgIds";
    public static final boolean OPEN_SUPPORT_35 = true;
    public static final int MAX_IMGS = 5;

    // 已选中图片path列表
    public static final String EXT_PIC_CHOOSE_PIC_PATH = "chooseImgPath";

    private CheckBox mCbMesureEcg;
    private CheckBox mCbChooseEcg;
    private CheckBox mCbChoosePic;
    /**
     * 最大可选数目(包括已选)
     */
    private int mMaxImageNum;

    // 从ecg列表中选择
    private static final int RQ_ECG_DATA = 1001;
    // 实时测量
    private static final int RQ_MEASURE_ECG = 1002;
    //选择图片
    private static final int RQ_CHOOSE_PIC = 1003;
    // 返回结果 ecg
    public static final int RQSULT_CODE_ECG = 1004;
    //返回结果 实时测量
    public static final int RQSULT_CODE_MESURE = 1005;
    //返回结果 选择图片
    public static final int RQSULT_CODE_PIC = 1006;


    private int mDataType = -1;

    private int mEcgListSize, mPicNum;


    private ArrayList<String> ecgIds = null;
    private ArrayList<String> chooseEcgIds = null;
    //附件选择
    private ArrayList<String> choosePictures = null;

    /**
     * Taken from the "timely" extra and forwarded to both chooser screens so they see the same
     * mode.
     */
    private boolean timelyPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_consult_data);
        initView();
        initData();
    }

    private void initData() {
        timelyPay = getIntent().getBooleanExtra("timely", false);
        if (timelyPay) {
            // Registers this activity with ActivityTaskManager under the key "timely", only when
            // the flag is set.
            ActivityTaskManager.createNewTaskAndAdd("timely", this);
        }
        mEcgListSize = getIntent().getIntExtra(EXT_ECG_LIST_SIZE, 0);
        mPicNum = getIntent().getIntExtra(EXT_PIC_NUM, 0);
        // Defaults to 3 when the extra is absent, so with mPicNum 3 and no extra the picker is
        // refused.
        mMaxImageNum = getIntent().getIntExtra("ext_max_pic_num", 3);
        // These two lists may stay null when the extras are missing, and they are forwarded as
        // they are.
        ecgIds = getIntent().getStringArrayListExtra(EXT_ECG_IDS);
        chooseEcgIds = getIntent().getStringArrayListExtra(EXT_ECG_CHOOSE_ECG_IDS);
        // Leaves choosePictures non-null in every case, because a missing extra or any exception
        // while reading it yields an empty list.
        try {
            choosePictures = getIntent().getStringArrayListExtra(EXT_PIC_CHOOSE_PIC_PATH);
            if (choosePictures == null) {
                choosePictures = new ArrayList<>();
            }
        } catch (Exception e) {
            choosePictures = new ArrayList<>();
        }
    }

    //初始化
    private void initView() {

        title().setTitle(R.string.add_data);

        //选择录波
        findViewById(R.id.ll_choose_ecg).setOnClickListener(this);
        //实时测量
        findViewById(R.id.ll_measue_ecg).setOnClickListener(this);
        //选择图片
        findViewById(R.id.ll_choose_pic).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first, and then the ids here are dispatched.
        super.onClick(v);
        switch (v.getId()) {
            //选择录波
            case R.id.ll_choose_ecg:
                Intent intent = new Intent();
                intent.setClass(AddConsultDataActivity.this, ECGRecord1Activity.class);
                // Opens the record list in choose mode together with the ids already attached and
                // chosen, so the chooser can account for them.
                intent.putExtra("ext_is_choose_mode", true);
                intent.putExtra(EXT_ECG_LIST_SIZE, mEcgListSize);
                intent.putExtra(EXT_ECG_IDS, ecgIds);
                intent.putExtra(EXT_ECG_CHOOSE_ECG_IDS, chooseEcgIds);
                intent.putExtra("timely", timelyPay);
                startActivityForResult(intent, RQ_ECG_DATA);

                break;
            case R.id.ll_measue_ecg:
                break;

            //选择图片
            case R.id.ll_choose_pic:
                // With mPicNum 5 and mMaxImageNum 5 this shows the limit notice and returns
                // without asking for permission.
                if (mPicNum >= mMaxImageNum) {
                    toast(getString(R.string.atta_max_choose_notice, mMaxImageNum));
                    return;
                }


                // The picker starts only inside granted(); on refusal the user just sees a toast
                // and stays here.
                PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.CallBack() {
                    @Override
                    public void granted() {
                        // The intent uses the application context, but the result still returns
                        // here because this activity calls startActivityForResult.
                        Intent intent3 = new Intent(AddConsultDataActivity.this.getApplicationContext(), SelectPhotoActivity.class);
                        intent3.putExtra("key_photo_select_mode", "multi");
                        // Passes the current count, the maximum and the chosen paths so the picker
                        // can limit how many more may be picked.
                        intent3.putExtra("key_pic_num", mPicNum);
                        intent3.putExtra("max_pic_num", mMaxImageNum);
                        intent3.putExtra("timely", timelyPay);
                        intent3.putExtra(EXT_PIC_CHOOSE_PIC_PATH, choosePictures);
                        startActivityForResult(intent3, RQ_CHOOSE_PIC);
                    }

                    @Override
                    public void refuse(int code) {
                        Toast.makeText(AddConsultDataActivity.this, R.string.please_agree_carmal_and_file_write_permission, Toast.LENGTH_SHORT).show();
                    }
                });

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for the two known requests is relayed, so a cancel leaves this screen
        // open.
        if (requestCode == RQ_ECG_DATA && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Intent intent = new Intent();
                // Copies only the EXT_ECG_LIST string from the chooser's result into a fresh
                // intent.
                intent.putExtra(EXT_ECG_LIST, data.getStringExtra(EXT_ECG_LIST));
                setResult(RQSULT_CODE_ECG, intent);
                finish();
            } else {
                // With no data the caller still gets RQSULT_CODE_ECG, but its result intent is
                // null.
                setResult(RQSULT_CODE_ECG);
                finish();
            }
        } else if (requestCode == RQ_CHOOSE_PIC && resultCode == Activity.RESULT_OK) {
            //处理选择图片
            if (data != null) {
                // Unlike the ECG branch, this forwards the picker's whole intent unchanged.
                setResult(RQSULT_CODE_PIC, data);
                finish();
            } else {
                setResult(RQSULT_CODE_PIC);
                finish();
            }
        }
    }
}
