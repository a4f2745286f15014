/*
 * Collects a report's text and picture attachments, then hands them to EditReportPresenter, which
 * uploads the pictures and submits the report. mImageList is shared with the presenter: each entry
 * pairs a local path with a server id, and the id stays null until that picture is uploaded. The
 * activity adds entries from camera or album results, and the presenter fills in the ids. The
 * submit button checks the text length, stores the text and starts uploadEx. onUploadFinished then
 * checks every id and calls report, and onReportSuccess shows a dialog; closing that dialog opens
 * ReportListActivity and finishes this screen with RESULT_OK. The nested Adapter draws the
 * pictures plus a trailing add cell.
 */
package com.garvefen.hp.app.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.UploadReportInfo;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.view.LoadImageView;
import com.garvefen.hp.widget.ReportSubmitSuccessDialog;
import com.garvefen.hp.widget.SelectDialog;

import java.util.ArrayList;
import java.util.List;

public class EditReportActivty extends BaseActivity implements EditReportView, ReportSubmitSuccessDialog.OnDialogDismiss {

    /**
     * The length limits count characters after trimming and are checked in onClick, so any length
     * from 10 to 100 inclusive passes.
     */
    private static final int INPUT_MAX_WORDS = 100;
    private static final int INPUT_MIN_WORDS = 10;
    /**
     * Also sent to the album picker as max_pic_num; when the list reaches exactly this count,
     * addPhoto hides the add cell.
     */
    private static final int MAX_IMG_SIZE = 3; //图片最大数量
    private static final int REQUEST_CODE_CAPTURE = 0x1;
    private static final int REQUEST_CODE_PICK = 0x2;
    private static final int IMG_LIST_SINGLE_LINE_ITEM = 3; //每行显示图片数

    private EditText mEtReportContent;
    private int mReportType;    //举报的类型；1： 垃圾短信， 2： 骚扰 ， 3：网络暴力
    private TextView mTvPicVoucher;
    private RecyclerView mRvPicVoucher;
    private String mDocId;
    private EditReportPresenter mPresenter;
    private String mTmpPickPath;    // 拍照返回的图片地址保存
    private String mReportContent;
    /**
     * Shared by reference with the presenter. first is the local path and second is the uploaded
     * file id or null. Paths are unique because addPhoto skips duplicates.
     */
    private List<Pair<String, String>> mImageList = new ArrayList<>();
    private Adapter mAdapter;
    private UploadReportInfo mReportInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_report);
        initView();
        initData();
        // Restores the camera target path so that a capture result arriving after recreation can
        // still be added.
        if (savedInstanceState != null) {
            mTmpPickPath = savedInstanceState.getString(KEY_TMP_PICK_PATH);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TMP_PICK_PATH, mTmpPickPath);
    }

    private void initView() {
        mEtReportContent = findViewById(R.id.et_report_content);
        mTvPicVoucher = findViewById(R.id.tv_pic_voucher);
        findViewById(R.id.iv_submit).setOnClickListener(this);
        mRvPicVoucher = findViewById(R.id.rv_pic_voucher);
        // Three columns. The override makes default item params match the parent's width, while
        // each cell sets its own square size in onCreateViewHolder.
        mRvPicVoucher.setLayoutManager(
                new GridLayoutManager(this, IMG_LIST_SINGLE_LINE_ITEM) {
                    @Override
                    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
        mAdapter = new Adapter();
        // mIsFull is added to the item count, so 1 shows the add cell after the pictures and 0
        // hides it; with an empty list the grid shows only the add cell.
        mAdapter.mIsFull = 1;
        mRvPicVoucher.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void initData() {
        mDocId = getIntent().getStringExtra(ReportCenterActivity.EXT_DOC_ID);
        // Defaults to 0 when the extra is absent; no case then matches and the title is left as it
        // was.
        mReportType = getIntent().getIntExtra(ReportCenterActivity.EXT_REPORT_TYPE, 0);
        switch (mReportType) {
            case ReportCenterActivity.REPORT_TYPE_SEND_MSG:
                title().setTitle(R.string.spamming_information);
                break;
            case ReportCenterActivity.REPORT_TYPE_HARASS:
                title().setTitle(R.string.harassment);
                break;
            case ReportCenterActivity.REPORT_TYPE_VIOLENCE:
                title().setTitle(R.string.cyber_violence);
                break;
        }
        // The presenter gets the same list object, so the ids it writes back are seen here in
        // onUploadFinished.
        mPresenter = applyPresenter(new EditReportPresenter(this, mImageList));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_submit:
                // Only the trimmed length is checked; for example, "  abc  " becomes "abc", length
                // 3, and gets the minimum-length toast.
                String content = mEtReportContent.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    toast(getString(R.string.please_input_you_report_content));
                } else if (content.length() < INPUT_MIN_WORDS) {
                    toast(getString(R.string.your_report_content_should_more_than_10_word));
                } else if (content.length() > INPUT_MAX_WORDS) {
                    toast(getString(R.string.your_report_content_should_less_than_100_word));
                } else {
                    // Kept for onUploadFinished, which submits it once every picture has an id.
                    mReportContent = content;
                    mPresenter.uploadEx();
                }
                break;
        }
        // The base handler still runs for every click, including iv_submit.
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker result leaves the list untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // The camera writes to mTmpPickPath rather than returning data, so the saved path is
            // added as a single-entry list.
            case REQUEST_CODE_CAPTURE:
                ArrayList<String> tempPathList = new ArrayList<>();
                tempPathList.add(mTmpPickPath);
                addPhoto(tempPathList);
                break;
            case REQUEST_CODE_PICK:
                // The picker returns the chosen paths in the key_data string list.
                final ArrayList<String> list = data.getStringArrayListExtra("key_data");
                addPhoto(list);
                break;
        }
    }

    /**
     * Appends each path not yet in mImageList with a null id, so a path picked twice is uploaded
     * once; for example, [a, b] with a already present adds only b. It then updates the counter
     * text and redraws the grid.
     */
    private void addPhoto(List<String> list) {
        boolean find;
        for (String str: list){
            find = false;
            for (int i=0; i<mImageList.size(); i++) {
                if (mImageList.get(i).first.equals(str)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                mImageList.add(new Pair(str, null));
            }
        }
        // Only an exact count of MAX_IMG_SIZE hides the add cell.
        if (mImageList.size() == MAX_IMG_SIZE) {
            mAdapter.mIsFull = 0;
        }
        mTvPicVoucher.setText(getString(R.string.pic_voucher_num, mImageList.size()));
        mAdapter.notifyDataSetChanged();
    }


    /**
     * index comes from SelectDialog: 0 is the first button, take photo, and any other index opens
     * the album. Each branch requests its permissions first and starts the camera or picker only
     * when they are granted; otherwise it shows a toast.
     */
    private void takePhoto(int index) {
        if (index == 0) {  //拍摄
            PermissionUtil.requestPermission(this, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtil.CallBack() {
                @Override
                public void granted() {
                    startCapture();
                }

                @Override
                public void refuse(int requestCode) {
                    toast(R.string.please_agree_carmal_and_file_write_permission);
                }
            });
        } else {// 相册
            PermissionUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionUtil.CallBack() {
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


    /**
     * Passes the current count and the maximum to the picker; its result comes back under
     * REQUEST_CODE_PICK.
     */
    private void startSelectPhoto() {
        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class);
        intent.putExtra("key_photo_select_mode", "multi");
        intent.putExtra("key_pic_num", mImageList.size());
        intent.putExtra("max_pic_num", MAX_IMG_SIZE);
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    /**
     * The target path is kept in a field, and across recreation in the saved state, because
     * onActivityResult reads the picture back from it.
     */
    private void startCapture() {
        // 临时文件，拍照后图片路径
        mTmpPickPath = FileUtils.getTempImageWebp();
        // When openCapture returns false, only a toast is shown.
        if (!CommonUtils.openCapture(this, mTmpPickPath, REQUEST_CODE_CAPTURE)) {
            toast(R.string.create_file_failed);
        }
    }

    /**
     * Opens the report list and returns RESULT_OK, which makes ReportCenterActivity finish as
     * well.
     */
    @Override
    public void onSuccessDialogDismiss() {
        final Intent intent = new Intent(this, ReportListActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onReportSuccess(boolean isSuccess) {
        // false covers both a failed result and a request error, because the presenter passes
        // false for both.
        if (isSuccess)
            new ReportSubmitSuccessDialog(this, this).show();
        else
            toast(getString(R.string.submit_report_failed_please_retry));
    }

    // 举报附件上传完成
    @Override
    public void onUploadFinished() {
        // 检测所有附件是否全部传成功
        for (Pair<String, String> pair : mImageList) {
            // A single null id stops the submission. The toast shows a busy service when the
            // network is up and a network error otherwise. Pressing submit again uploads only the
            // entries still without an id, since uploadEx filters out the rest.
            if (pair.second == null) {
                if (checkNetworkState()) {
                    toast(getString(R.string.service_is_busy));
                } else {
                    toast(R.string.network_abnormal);
                }
                return;
            }
        }

        // 上传举报
        String userId = SharedUtils.getString("key_user_id");
        // Reached only when every picture has an id, or when there are no pictures at all.
        mPresenter.report(userId, mDocId, mReportType, mReportContent);
    }

    /**
     * Per-picture results are ignored here; onUploadFinished checks all of them at once.
     */
    @Override
    public void onUpload(int index, boolean isSuccess) {
    }

    /**
     * Shows one cell per picture in mImageList, plus a trailing add cell when mIsFull is 1.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.GirdHolder> {

        int mIsFull;
        /**
         * Cell side in dp, converted to pixels for each new holder.
         */
        int itemWidth = 110;

        @Override
        public int getItemCount() {
            // For example, two pictures with mIsFull 1 give 3 items: positions 0 and 1 are
            // pictures and position 2 is the add cell.
            return mImageList.size() + mIsFull;
        }

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(EditReportActivty.this).inflate(R.layout.item_report_select_pic, parent, false);
            int witdth = (int) DensityUtils.dp2px(parent.getContext(), itemWidth);
            root.setLayoutParams(new ViewGroup.LayoutParams(witdth, witdth));
            return new GirdHolder(root);
        }

        @Override
        public void onBindViewHolder(GirdHolder holder, final int pos) {

            // The position equal to the list size is the add cell, which exists only while mIsFull
            // is 1.
            if (pos == mImageList.size()) {
                holder.mIvAdd.setVisibility(View.VISIBLE);
                holder.mIvDelete.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SelectDialog(EditReportActivty.this, 0)
                                .setButton(getString(R.string.take_photo), getString(R.string.album))
                                .setButtonColor(0xFFC9DBED, Color.WHITE)
                                .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                                    @Override
                                    public void selected(SelectDialog dialog, int index) {
                                        dialog.cancel();
                                        // Index 0 is take photo and 1 is album, matching the
                                        // button order set above.
                                        takePhoto(index);
                                    }
                                })
                                .show();
                    }
                });
            } else {
                holder.mIvAdd.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mIvDelete.setVisibility(View.VISIBLE);
                // Holders are reused, so the add cell's click listener must be cleared when a
                // holder shows a picture.
                holder.itemView.setOnClickListener(null);

                Pair<String,String> data = mImageList.get(pos);
                holder.mImageView.setImgUrl(data.first);
                holder.mIvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by the position captured at bind time; the range change below
                        // rebinds the later cells so their captured positions match again.
                        mImageList.remove(pos);
                        mTvPicVoucher.setText(getString(R.string.pic_voucher_num, mImageList.size()));
                        notifyItemRemoved(pos);
                        // A picture deleted from a full list brings the add cell back after the
                        // rest.
                        if (mIsFull == 0 && mImageList.size() < MAX_IMG_SIZE) {
                            mIsFull = 1;
                            notifyItemInserted(mImageList.size());
                        }
                        // For example, deleting position 0 of three pictures leaves two and
                        // rebinds positions 0 and 1.
                        notifyItemRangeChanged(pos, mImageList.size() - pos);
                    }
                });
            }
        }

        class GirdHolder extends RecyclerView.ViewHolder {

            LoadImageView mImageView;
            ImageView mIvAdd, mIvDelete;

            GirdHolder(View itemView) {
                super(itemView);
                mImageView = itemView.findViewById(R.id.iv);
                mIvAdd = itemView.findViewById(R.id.iv_add);
                mIvDelete = itemView.findViewById(R.id.iv_delete);
            }
        }
    }

}
