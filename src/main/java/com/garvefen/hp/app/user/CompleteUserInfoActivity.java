/*
 * Profile completion screen that loads the current user through UserPresenter and lets each field
 * be edited in place. Every edit builds a partial UserInfo and sends it to the presenter. That
 * object is either a cloneId copy of the loaded user or a fresh one with only userId set, with the
 * changed field filled in. The updated user then comes back through onUpdated, which redraws all
 * views and replaces mInfo. Name and ID card are edited in separate activities, birthday, height
 * and weight in picker dialogs, and the head photo by camera or album after permission checks.
 * Both the title back action and the OK button open MainActivity and close this screen.
 */
package com.garvefen.hp.app.user;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.EditActivity;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.IdCardUtils;
import com.garvefen.hp.view.LabelLayout;
import com.garvefen.hp.widget.SelectDateDialog;
import com.garvefen.hp.widget.SelectDialog;
import com.garvefen.hp.widget.SelectNumberDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CompleteUserInfoActivity extends BaseActivity implements UserView, View.OnClickListener {

    private UserPresenter mPresenter;

    /**
     * Last user delivered by the presenter. Click and result handlers read it directly, so they
     * depend on getUserInfo having answered first.
     */
    private UserInfo mInfo;
    private ImageView mIvHead;
    private LabelLayout mLabelName;
    private LabelLayout mLabelIdCard;
    private RadioGroup mRgGender;
    private LabelLayout mLabelBirth;
    private LabelLayout mLabelWeight;
    private LabelLayout mLabelHeight;
    /**
     * Request codes that route onActivityResult to either a head photo upload or a single-field
     * update.
     */
    private static final int CODE_CAPTURE = 1;
    private static final int CODE_PICK = 2;
    private static final int CODE_UPDATE_ID_CARD = 3;
    private static final int CODE_UPDATE_NAME = 4;
    /**
     * Output path for the camera capture. It is set in startCapture and read when CODE_CAPTURE
     * returns.
     */
    private String mTmpPickPath;
    private DateUtils mDateUtils = new DateUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_user_info);
        initView();

        // The presenter is created after initView; the listeners set up there only read mPresenter
        // when they fire.
        mPresenter = applyPresenter(new UserPresenter(this));
        // The form stays empty until onInfo fills it from this request's answer.
        mPresenter.getUserInfo();
    }

    private void initView() {
        title()
                .setTitle(R.string.title_complete)
                .setLeftClick(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(CompleteUserInfoActivity.this, MainActivity.class));
                        finish();
                    }
                });
        mIvHead = (ImageView) findViewById(R.id.iv_head);
        mIvHead.setOnClickListener(this);

        mLabelName = (LabelLayout) findViewById(R.id.label_name);
        mLabelName.setOnClickListener(this);

        mLabelIdCard = (LabelLayout) findViewById(R.id.label_id_card);
        mLabelIdCard.setOnClickListener(this);

        mLabelBirth = (LabelLayout) findViewById(R.id.label_birth);
        mLabelBirth.setOnClickListener(this);

        mLabelHeight = (LabelLayout) findViewById(R.id.label_height);
        mLabelHeight.setOnClickListener(this);

        mLabelWeight = (LabelLayout) findViewById(R.id.label_weight);
        mLabelWeight.setOnClickListener(this);

        mRgGender = (RadioGroup) findViewById(R.id.rg_gender);
        // Only the woman button maps to sex 1, and any other checked id sends 0. The update is
        // built from mInfo.cloneId(), and mInfo itself is replaced only when onUpdated delivers
        // the returned user.
        mRgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UserInfo info = mInfo.cloneId();
                info.sex = checkedId == R.id.rb_gender_woman ? 1 : 0;
                mPresenter.update(info);
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(this);
    }


    @Override
    public void onInfo(UserInfo info) {
        mInfo = info;
        BitmapUtils.loadXjkPic(info.photo, this, mIvHead, DrawableUtils.getDefaultGenderRes(info.isMan()), R.drawable.visit_photo_bg, 2, null);
        mLabelName.setValue(info.name);
        mLabelIdCard.setValue(info.card);
        //性别
        mRgGender.check(info.isMan() ? R.id.rb_gender_man : R.id.rb_gender_woman);

        mLabelBirth.setValue(info.birthday);
        // The unit is appended to the raw numeric value, so an unset value is shown as the field's
        // plain number with kg or cm after it.
        mLabelWeight.setValue(info.weight + " kg");
        mLabelHeight.setValue(info.height + " cm");
    }

    @Override
    public void onUpdated(UserInfo info) {
        // Every successful update redraws the whole form from the returned user, which also
        // becomes the new mInfo.
        onInfo(info);
    }

    /**
     * The remaining UserView callbacks have no use on this screen and are left empty.
     */
    @Override
    public void onRentInfo(RentInfo info) {

    }

    @Override
    public void onRemoveUserSuccess() {

    }

    @Override
    public void onRemoveUserFailed(String reason) {

    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> reports) {

    }

    @Override
    public void onQueryReportListFailed(String reason) {

    }

    @Override
    public void onGetStatusSuccess(VipStatusInfo info) {
    }

    @Override
    public void onGetStatusFailed(String reason) {
    }

    @Override
    public void updataFailure(String msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.iv_head:
                // Index 0 of this dialog is the take-photo button and any other index is the
                // album, matching how takeHead branches.
                new SelectDialog(this, 0)
                        .setButton(getString(R.string.take_photo), getString(R.string.album))
                        .setButtonColor(0xffc9dbed, 0xffffffff)
                        .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectDialog dialog, int index) {
                                dialog.cancel();
                                takeHead(index);
                            }
                        })
                        .show();
                break;
            case R.id.label_name:
                Intent intentS = new Intent(this, EditActivity.class);
                // The current name is sent for editing. The edited value comes back in
                // onActivityResult under CODE_UPDATE_NAME.
                intentS.putExtra("key_data", mInfo.name);
                intentS.putExtra("type", 1);
                startActivityForResult(intentS, CODE_UPDATE_NAME);
                break;
            case R.id.label_id_card:
                // The current ID number is sent for editing. The result returns under
                // CODE_UPDATE_ID_CARD, where gender and birthday are derived from it.
                Intent intent = new Intent(this, EditIdCardActivity.class);
                intent.putExtra("key_data", mInfo.card);
                startActivityForResult(intent, CODE_UPDATE_ID_CARD);
                break;
            case R.id.label_birth:{
                    long date;
                    if (mInfo.birthday == null) {
                        // no birthday yet: start the picker 50 years back
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.YEAR, -50);
                        date = calendar.getTimeInMillis();
                    } else {
                        // A stored birthday string is parsed with DateUtils.parse_yyyyMMdd to
                        // preset the picker on that date.
                        date = DateUtils.parse_yyyyMMdd(mInfo.birthday).getTime();
                    }
                new SelectDateDialog(this)
                        .setDate(date)
                        .setTitle(getString(R.string.please_choose_you_birthday))
                        .setOnSelectValueListener(new SelectDateDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectDateDialog dialog, long date) {
                                dialog.cancel();
                                UserInfo info = mInfo.cloneId();
                                // The picked milliseconds are formatted back into the same string
                                // form before the update is sent.
                                info.birthday = DateUtils.format_yyyyMMdd(date);
                                mPresenter.update(info);
                            }
                        })
                        .show();
            }
                break;
            case R.id.label_height:{
                    // The height picker starts at the stored value truncated to an int, or 170
                    // when that value is not positive; for example, 172.6 starts at 172. The range
                    // is set to 1 through 300.
                    int height = mInfo.height > 0.0 ? (int) mInfo.height : 170;
                new SelectNumberDialog(this)
                        .setSelectedRange(1, 300)
                        .setValue(height)
                        .setTitle(getString(R.string.choose_your_height))
                        .setUnit(getString(R.string.cm))
                        .setOnSelectValueListener(new SelectNumberDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectNumberDialog dialog, int value) {
                                dialog.cancel();
                                UserInfo info = mInfo.cloneId();
                                info.height = value;
                                mPresenter.update(info);
                            }
                        })
                        .show();
            }
                break;
            case R.id.label_weight:{
                    // Weight works the same way as height, with a default of 50 and a range of 1
                    // through 150.
                    int weight = mInfo.weight > 0.0 ? (int) mInfo.weight : 50;
                new SelectNumberDialog(this)
                        .setSelectedRange(1, 150)
                        .setValue(weight)
                        .setTitle(getString(R.string.choose_your_weight))
                        .setUnit(getString(R.string.kg))
                        .setOnSelectValueListener(new SelectNumberDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectNumberDialog dialog, int value) {
                                dialog.cancel();
                                UserInfo info = mInfo.cloneId();
                                info.weight = value;
                                mPresenter.update(info);
                            }
                        })
                        .show();
            }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code before the switch runs.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case CODE_CAPTURE:
                // The camera writes to the mTmpPickPath chosen just before launch, so that same
                // path is uploaded here.
                mPresenter.uploadHead(mTmpPickPath, mInfo.userId);
                break;
            case CODE_PICK:
                // The album picker returns a list under key_data. It was opened in single mode, so
                // only the first entry is uploaded.
                ArrayList<String> photos = data.getStringArrayListExtra("key_data");
                String path = photos.get(0);
                mPresenter.uploadHead(path, mInfo.userId);
                break;
            case CODE_UPDATE_ID_CARD:
                UserInfo info = new UserInfo();
                info.userId = mInfo.userId;
                // The ID number is upper-cased first. Gender and birthday are then derived from it
                // with IdCardUtils and sent together with the card in one update, so those two
                // fields always follow a new ID.
                info.card = data.getStringExtra("key_data").toUpperCase();
                info.sex = IdCardUtils.getGender(info.card);
                info.birthday = DateUtils.format_yyyyMMdd(IdCardUtils.getBirthday(info.card));
                mPresenter.update(info);
                break;
            case CODE_UPDATE_NAME:
                // A name change sends only the userId and the new name.
                UserInfo nameSourceInfo = new UserInfo();
                nameSourceInfo.userId = mInfo.userId;
                nameSourceInfo.name = data.getStringExtra("key_data");
                mPresenter.update(nameSourceInfo);
                break;
        }
    }

    private void takeHead(int index) {
        // Index 0 asks for camera and storage permission, while any other index asks for storage
        // only. A refusal shows a toast and opens nothing.
        if (index == 0) {
            PermissionUtil.requestPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtil.CallBack() {
                @Override
                public void granted() {
                    startCapture();
                }

                @Override
                public void refuse(int requestCode) {
                    toast(R.string.please_agree_carmal_and_file_write_permission);
                }
            });
        } else {
            PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.CallBack() {
                @Override
                public void granted() {
                    startSelectPhoto();
                }

                @Override
                public void refuse(int requestCode) {
                    toast(R.string.please_open_file_write_permission);
                }
            });
        }
    }

    private void startCapture() {
        // A fresh temp image path is stored before launching, so onActivityResult knows where the
        // capture was written. If openCapture reports failure, only a toast is shown.
        mTmpPickPath = FileUtils.getTempImageWebp();
        boolean isSuccess = CommonUtils.openCapture(this, mTmpPickPath, CODE_CAPTURE);
        if (!isSuccess) toast(R.string.create_file_failed);
    }

    private void startSelectPhoto() {
        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class);
        // Single mode matches onActivityResult, which reads only the first returned path.
        intent.putExtra("key_photo_select_mode", "single");
        startActivityForResult(intent, CODE_PICK);
    }
}
