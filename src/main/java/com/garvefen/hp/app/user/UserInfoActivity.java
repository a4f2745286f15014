/*
 * Shows and edits the signed-in user's profile. onCreate wires the label rows to onClick and asks
 * UserPresenter for the user, whose info comes back through onInfo and is kept in mInfo. Gender,
 * birthday, weight and height are edited in dialogs that send a copy from mInfo.cloneId() with one
 * field changed, while name, ID card, job and medical text open an editor activity whose result
 * onActivityResult handles by request code. The avatar runs takeHead, then camera or picker, then
 * the system crop activity, then decodeUriAsBitmap and setPicToView, which writes a WEBP file and
 * uploads it.
 */
package com.garvefen.hp.app.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.EditActivity;
import com.garvefen.hp.app.activity.EditMedicalActivity;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.UserController;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.event.UserInfoUpdatedEvent;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.IdCardUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.TimeUtils;
import com.garvefen.hp.view.LabelLayout;
import com.garvefen.hp.widget.RemoveUserNoticeDialog;
import com.garvefen.hp.widget.SelectDateDialog;
import com.garvefen.hp.widget.SelectDialog;
import com.garvefen.hp.widget.SelectNumberDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the UserView for UserPresenter; the report list, VIP status and rent callbacks of that
 * interface are left empty in this screen.
 */
public class UserInfoActivity extends BaseActivity implements UserView, View.OnClickListener {

    /**
     * Profile rows; every one but mLabelPhone gets this activity as its click listener in
     * onCreate, so the phone number is shown but cannot be edited from here.
     */
    private LabelLayout mLabelName, mLabelIdCard, mLabelPhone, mLabelGender, mLabelBirth, mLabelWeight, mLabelHeight, mLabelJob, mLabelMedical;
    private ImageView mIvHead;
    private UserPresenter mPresenter;

    /**
     * Request codes that onActivityResult switches on; they must stay distinct from each other and
     * from RQ_PIC_CROPPED, or a result would reach the wrong branch.
     */
    private static final int CODE_CAPTURE = 1;
    private static final int CODE_PICK = 2;
    private static final int CODE_UPDATE_ID_CARD = 3;
    private static final int CODE_UPDATE_NAME = 4;
    private static final int CODE_UPDATE_JOB = 5;
    private static final int CODE_UPDATE_MEDICAL = 6;
    /**
     * Last user info rendered by onInfo; it is null until the first load returns, and onClick
     * ignores every row except the avatar while it is null.
     */
    private UserInfo mInfo;
    private DateUtils mDateUtils = new DateUtils();
    private static final DateFormat DEFAULT_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * Time of day taken once in onCreate as HH:mm:ss, appended to a chosen birthday so the
     * birthday can be parsed as a full timestamp for the date check.
     */
    private String currentDay;
    /**
     * File the camera writes into; set by startCapture and saved in onSaveInstanceState, so a
     * CODE_CAPTURE result still finds it if the activity was recreated while the camera was open.
     */
    private String mTmpPickPath;
    public static final int RQ_PIC_CROPPED = 1929;
    /**
     * Uri given to the crop activity as both its input and its EXTRA_OUTPUT, so after
     * RQ_PIC_CROPPED the cropped image is read back from this same Uri.
     */
    private Uri imageUri;
    /**
     * Built on first use by showRemoveUserDialog and then reused, so its click listener is
     * attached only once.
     */
    private RemoveUserNoticeDialog removeUserNoticeDialog;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        currentDay = TimeUtils.millis2String(System.currentTimeMillis(), DEFAULT_FORMAT);
        title().setTitle(R.string.title_user_info);
        // The right-hand title action starts account cancellation through rightClick.
        title().setRightTextNoBackground(getString(R.string.account_cancellation));
        title().setRightClick(rightClick);
        mIvHead = findViewById(R.id.iv_head);
        findViewById(R.id.label_head).setOnClickListener(this);
        mLabelName = findViewById(R.id.label_name);
        mLabelName.setOnClickListener(this);
        mLabelIdCard = findViewById(R.id.label_id_card);
        mLabelIdCard.setOnClickListener(this);
        mLabelPhone = findViewById(R.id.label_phone);
        mLabelGender = findViewById(R.id.label_gender);
        mLabelGender.setOnClickListener(this);
        mLabelBirth = findViewById(R.id.label_birth);
        mLabelBirth.setOnClickListener(this);
        mLabelWeight = findViewById(R.id.label_weight);
        mLabelWeight.setOnClickListener(this);
        mLabelHeight = findViewById(R.id.label_height);
        mLabelHeight.setOnClickListener(this);
        mLabelJob = findViewById(R.id.label_job);
        mLabelJob.setOnClickListener(this);
        mLabelMedical = findViewById(R.id.label_medical);
        mLabelMedical.setOnClickListener(this);

        // Loading is asynchronous: until onInfo runs, mInfo stays null and the onClick guard keeps
        // the edit rows inert.
        mPresenter = applyPresenter(new UserPresenter(this));
        mPresenter.getUserInfo();
        // After recreation, restores the camera output path that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            mTmpPickPath = savedInstanceState.getString(KEY_TMP_PICK_PATH);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TMP_PICK_PATH, mTmpPickPath);
    }

    private Runnable rightClick = new Runnable() {
        @Override
        public void run() {
            showRemoveUserDialog();
        }
    };

    private void showRemoveUserDialog() {
        if (removeUserNoticeDialog == null) {
            removeUserNoticeDialog = new RemoveUserNoticeDialog(this);
            removeUserNoticeDialog.setBtnClickListen(new RemoveUserNoticeDialog.RemoveUserDialogClickListen() {
                @Override
                public void onBtnClick(boolean isCancel) {
                    if (isCancel) {
                        // The account is removed only when the dialog reports the confirming
                        // button; the id is read from SharedUtils under "key_user_id", not from
                        // mInfo.
                        mPresenter.removeUser(SharedUtils.getString("key_user_id"));
                    }
                }
            });
        }
        removeUserNoticeDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that is not RESULT_OK, including a user cancel, is dropped without feedback
        // and leaves the profile unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case CODE_CAPTURE:
                // The camera has written its photo to mTmpPickPath, so that file is sent on to
                // cropping.
                final Uri uri = Uri.fromFile(new File(mTmpPickPath));
                startPhotoZoom(uri);
                break;
            case CODE_PICK:
                // The picker runs in single mode, so only the first path in the returned list is
                // used.
                final ArrayList<String> paths = data.getStringArrayListExtra("key_data");
                final String file = paths.get(0);
                mPresenter.uploadHead(file, mInfo.userId);
                Uri pickUri = Uri.fromFile(new File(file));
                startPhotoZoom(pickUri);
                break;
            case CODE_UPDATE_ID_CARD:
                UserInfo updateIdCard = new UserInfo();
                // The card is upper-cased, then gender and birthday are derived from it by
                // IdCardUtils, so one update sets all three fields together.
                String card = data.getStringExtra("key_data").toUpperCase();
                updateIdCard.card = card;
                updateIdCard.sex = IdCardUtils.getGender(card);
                updateIdCard.birthday = DateUtils.format_yyyyMMdd(IdCardUtils.getBirthday(card));
                mPresenter.update(updateIdCard);
                break;
            case CODE_UPDATE_NAME:
                UserInfo updateName = new UserInfo();
                // Text editors return their value under "key_data"; these updates send a fresh
                // UserInfo with just that field set, not a cloneId() copy.
                updateName.name = data.getStringExtra("key_data");
                mPresenter.update(updateName);
                break;
            case CODE_UPDATE_JOB:
                UserInfo updateJob = new UserInfo();
                updateJob.profession = data.getStringExtra("key_data");
                mPresenter.update(updateJob);
                break;
            case CODE_UPDATE_MEDICAL:
                UserInfo updateMedical = new UserInfo();
                updateMedical.disease = data.getStringExtra("key_data");
                mPresenter.update(updateMedical);
                break;
            case RQ_PIC_CROPPED:
                // The crop result carries no image data because return-data is false; the picture
                // is read back from imageUri instead.
                Log.d(TAG, "CROP_BIG_PICTURE: data = " + data);
                if (imageUri != null) {
                    Bitmap bitmap = decodeUriAsBitmap(imageUri);
                    setPicToView(bitmap);
                }
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Before the first load only the avatar row responds, since every other branch reads
        // mInfo.
        if (mInfo == null && view.getId() != R.id.label_head) {
            return;
        }
        switch (view.getId()) {
            case R.id.label_head:
                // The selected index goes to takeHead, where 0 means camera and any other value
                // means the photo album.
                new SelectDialog(this, 0).setButton(getString(R.string.take_photo), getString(R.string.album))
                        .setButtonColor(-3548179, -1)
                        .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectDialog dialog, int value) {
                                dialog.cancel();
                                takeHead(value);
                            }
                        }).show();
                break;
            case R.id.label_name:
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra("key_data", mInfo.name);
                // The type extra selects EditActivity's mode: 1 for the name here and 2 for the
                // job row below.
                intent.putExtra("type", 1);
                startActivityForResult(intent, CODE_UPDATE_NAME);
                break;
            case R.id.label_id_card:
                Intent i = new Intent(this, EditIdCardActivity.class);
                i.putExtra("key_data", mInfo.card);
                startActivityForResult(i, CODE_UPDATE_ID_CARD);
                break;
            case R.id.label_gender:
                new SelectDialog(this, mInfo.sex).setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                    @Override
                    public void selected(SelectDialog dialog, int value) {
                        dialog.cancel();
                        // An update is sent only when the chosen value differs from the current
                        // one, so re-picking the same gender makes no request.
                        if (mInfo.sex != value) {
                            UserInfo clone = mInfo.cloneId();
                            clone.sex = value;
                            mPresenter.update(clone);
                        }
                    }
                }).show();
                break;
            case R.id.label_birth:
                long date;
                // With no birthday saved, the picker opens on the date 50 years before today.
                if (mInfo.birthday == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, -50);
                    date = calendar.getTimeInMillis();
                } else {
                    date = DateUtils.parse_yyyyMMdd(mInfo.birthday).getTime();
                }

                new SelectDateDialog(this).setDate(date).setTitle(getString(R.string.please_choose_you_birthday))
                        .setOnSelectValueListener(new SelectDateDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectDateDialog dialog, long value) {
                                dialog.cancel();
                                UserInfo clone = mInfo.cloneId();
                                clone.birthday = DateUtils.format_yyyyMMdd(value);
                                // The formatted date, a space and the stored clock time, such as
                                // 14:30:00, are joined and parsed to millis; the update is sent
                                // only when DateUtils.isGreaterCurrent returns true for them, else
                                // a toast is shown.
                                String cur = clone.birthday + " " + currentDay;
                                if (DateUtils.isGreaterCurrent(TimeUtils.string2Millis(cur))) {
                                    mPresenter.update(clone);
                                } else {
                                    toast(R.string.choose_date_cannot_morethan_current);
                                }

                            }
                        }).show();
                break;
            case R.id.label_weight:
                // A weight that is not positive opens the picker at 50; otherwise the cast drops
                // the fraction, so 62.7 opens at 62. The picker allows 1 to 150 kg.
                int weightValue = 0;
                if (mInfo.weight > 0) {
                    weightValue = (int) mInfo.weight;
                } else {
                    weightValue = 50;
                }
                new SelectNumberDialog(this).setSelectedRange(1, 150).setValue(weightValue)
                        .setTitle(getString(R.string.choose_your_weight)).setUnit(getString(R.string.kg))
                        .setOnSelectValueListener(new SelectNumberDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectNumberDialog dialog, int value) {
                                dialog.cancel();
                                UserInfo clone = mInfo.cloneId();
                                clone.weight = value;
                                mPresenter.update(clone);
                            }
                        }).show();
                break;
            case R.id.label_height:
                // A height that is not positive opens the picker at 170; otherwise the fraction is
                // dropped. The picker allows 1 to 300 cm.
                int heightValue = 0;
                if (mInfo.height > 0) {
                    heightValue = (int) mInfo.height;
                } else {
                    heightValue = 170;
                }
                new SelectNumberDialog(this).setSelectedRange(1, 300).setValue(heightValue)
                        .setTitle(getString(R.string.choose_your_height)).setUnit(getString(R.string.cm))
                        .setOnSelectValueListener(new SelectNumberDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectNumberDialog dialog, int value) {
                                dialog.cancel();
                                UserInfo clone = mInfo.cloneId();
                                clone.height = value;
                                mPresenter.update(clone);
                            }
                        }).show();
                break;
            case R.id.label_job:
                Intent i2 = new Intent(this, EditActivity.class);
                i2.putExtra("key_data", mInfo.profession);
                i2.putExtra("type", 2);
                startActivityForResult(i2, CODE_UPDATE_JOB);
                break;
            case R.id.label_medical:
                Intent i3 = new Intent(this, EditMedicalActivity.class);
                i3.putExtra("key_data", mInfo.disease);
                startActivityForResult(i3, CODE_UPDATE_MEDICAL);
                break;
        }
    }

    private void takeHead(int value) {
        // The camera path needs both camera and storage permissions; the album path needs storage
        // only. A refusal shows a toast and nothing else happens.
        if (value == 0) {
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
                    toast(R.string.please_agree_file_write_permission);
                }
            });
        }
    }

    private void startCapture() {
        // Each capture gets a new temporary path. The field, and across recreation the saved
        // state, carries it to onActivityResult.
        mTmpPickPath = FileUtils.getTempImageWebp();
        // When openCapture returns false a toast is shown; mTmpPickPath keeps the new path but no
        // result will arrive for it.
        if (!CommonUtils.openCapture(this, mTmpPickPath, CODE_CAPTURE)) {
            toast(R.string.create_file_failed);
        }
    }

    private void startSelectPhoto() {
        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class);
        // Single mode makes the picker return one path, which the CODE_PICK branch reads as the
        // first list entry.
        intent.putExtra("key_photo_select_mode", "single");
        startActivityForResult(intent, CODE_PICK);
    }

    @Override
    public void onInfo(UserInfo info) {
        // The avatar falls back to a default image chosen by gender when the photo cannot be
        // shown.
        BitmapUtils.loadXjkPic(info.photo, this, mIvHead, DrawableUtils.getDefaultGenderRes(info.isMan()), R.drawable.visit_photo_bg, 0, null);
        mLabelName.setValue(info.name);
        // Card and phone are masked only for display; mInfo keeps the raw values, and those are
        // what the editors receive.
        mLabelIdCard.setValue(StringUtils.hidenCard(info.card));
        mLabelPhone.setValue(StringUtils.security(info.phone, 3, 4));
        // A sex of 0 is shown as man and any other value as women.
        mLabelGender.setValue(getString(info.sex == 0 ? R.string.man : R.string.women));
        mLabelBirth.setValue(info.birthday);
        mLabelWeight.setValue(info.weight + " kg");
        mLabelHeight.setValue(info.height + " cm");
        mLabelJob.setValue(info.profession);
        mLabelMedical.setValue(info.disease);
        // mInfo is replaced only after all rows are set, so it always matches what is displayed.
        mInfo = info;
    }

    @Override
    public void onUpdated(UserInfo info) {
        // The returned info is rendered and then posted on EventBus, so other screens holding user
        // data can refresh.
        onInfo(info);
        EventBus.getDefault().post(new UserInfoUpdatedEvent(info));
    }

    @Override
    public void updataFailure(String msg) {
        toast(msg);
    }

    @Override
    public void onRemoveUserSuccess() {

        // After cancellation the user controller exits, push user id and tags are cleared, push is
        // stopped and the IM session is logged out; this method does not finish the activity
        // itself.
        toast(R.string.account_cancellation_success);
        UserController.getInstance().exit();
        JPushController.getInstance().clearUserId();
        JPushController.getInstance().clearTag();
        JPushController.getInstance().stop();
        RYIMManager.getManager().loginOut();
    }

    @Override
    public void onRemoveUserFailed(String msg) {
        toast(getString(R.string.account_cancellation_failed) + msg);
    }

    public void startPhotoZoom(Uri uri) {
        // Saved so the RQ_PIC_CROPPED branch can read the cropped image from the same Uri.
        this.imageUri = uri;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");

        // X, Y outputs the ratio of the cropped graph
        if (Build.MODEL.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }

        // Crop size
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", false);

        intent.putExtra("return-data", false);
        intent.putExtra("scaleUpIfNeeded", false);
        intent.putExtra("circleCrop", false);
        intent.putExtra("draw_grid", true);

        // Input and output are the same Uri, so the crop writes over the file it was given,
        // whether a camera temp file or the picked photo.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        // Read permission on the Uri is granted to the crop activity only on SDK versions above
        // 23.
        if (Build.VERSION.SDK_INT > 23) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(intent, RQ_PIC_CROPPED);

    }

    private void setPicToView(Bitmap bitmap) {
        // A null bitmap, as from a failed decode, ends the flow with nothing written or uploaded.
        if (bitmap == null) return;
        String mTmpPickPaths = FileUtils.getTempPath();
        // A random UUID name gives each crop its own file in the temp directory, so an earlier
        // upload file is never overwritten.
        String name = String.format("%s%s", UUID.randomUUID(), ".webp");
        File imageFile = new File(mTmpPickPaths, name);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The bitmap is re-encoded as WEBP at quality 70, whatever format the crop produced.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 70, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            // On a write failure the method returns early, so no upload is made.
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Uploads the new file's absolute path for the current user; the new avatar is shown only
        // once the presenter reports back.
        mPresenter.uploadHead(imageFile.getAbsolutePath(), mInfo.userId);
    }

    /**
     * Returns null when the Uri cannot be opened; BitmapFactory also yields null for data it
     * cannot decode. The stream is closed in the finally block on every path.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeStream(is);
        }
        return bitmap;
    }


    /**
     * Part of UserView, but this screen shows no report list, so nothing is done.
     */
    @Override
    public void onQueryReportListSuccess(List<ReportInfo> reportInfos) {

    }

    @Override
    public void onQueryReportListFailed(String msg) {

    }

    /**
     * VIP status is not shown on this screen, so this callback and its failure twin are empty.
     */
    @Override
    public void onGetStatusSuccess(VipStatusInfo vipStatusInfo) {

    }

    @Override
    public void onGetStatusFailed(String msg) {

    }

    /**
     * Rent information is not used here, so the callback is empty.
     */
    @Override
    public void onRentInfo(RentInfo rentInfo) {

    }
}
