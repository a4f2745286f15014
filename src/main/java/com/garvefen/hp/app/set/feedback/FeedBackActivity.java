/*
 * Feedback screen where the user types a message of 3 to 255 characters after trimming and
 * attaches up to three photos, taken with the camera or picked from the album, shown in a
 * horizontal strip. The activity and FeedBackPresenter share one list of pairs: the first value is
 * a local image path and the second is the server file id, which stays null until an upload
 * succeeds. On submit the activity asks the presenter to upload the attachments. When uploading
 * finishes, the presenter calls onUploadFinished, which sends the text only if every pair has an
 * id.
 */
package com.garvefen.hp.app.set.feedback;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.view.LoadImageView;
import com.garvefen.hp.widget.SelectDialog;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity extends BaseActivity implements FeedBackView, View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera capture from an album pick.
     */
    private static final int REQUEST_CODE_CAPTURE = 1;
    private static final int REQUEST_CODE_PICK = 2;
    /**
     * Photo limit. It both hides the add tile when reached and is passed to the picker screen.
     */
    private static final int MAX_IMG_SIZE = 3;

    private FeedBackPresenter mPresenter;
    private EditText          mFeedBackMsg;
    private Adapter           mAdapter;
    /**
     * File path the camera is asked to write to. It is the only place the capture result can be
     * found, because the capture branch of onActivityResult ignores the returned intent.
     */
    private String            mTmpPickPath;
    /**
     * Attachment list shared with the presenter, which replaces entries in place as uploads return
     * ids. The adapter reads it directly for its item count and bindings.
     */
    private List<Pair<String, String>> mList = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        title().setTitle(R.string.set_feed_back);
        findViewControl();
        // The presenter gets the same list instance, not a copy, so ids it writes are visible to
        // onUploadFinished.
        mPresenter = applyPresenter(new FeedBackPresenter(this, mList));
        initEvent();
        // Restores the pending camera path when the activity is recreated while the camera app was
        // in front.
        if (savedInstanceState != null) {
            mTmpPickPath = savedInstanceState.getString(KEY_TMP_PICK_PATH);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TMP_PICK_PATH, mTmpPickPath);
    }

    private void initEvent() {
        mFeedBackMsg.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Only warns once the length reaches 255. It does not block further typing; the submit
            // check is what rejects anything longer than 255.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String msg = s.toString();
                if(msg.length() >= 255){
                    toast(getString(R.string.you_have_been_entered_255));
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });
    }

    private void findViewControl() {
        mFeedBackMsg = (EditText) findViewById(R.id.et_feed_back_msg);
        findViewById(R.id.btn_feed_back_submit).setOnClickListener(this);
        RecyclerView recycleView = (RecyclerView) findViewById(R.id.recycle_view);
        recycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mAdapter = new Adapter();
        // Starts with the trailing add tile present, so an empty list still shows one item.
        mAdapter.mIsFull = 1;
        recycleView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so nothing is added.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAPTURE:
                    List<String> strings = new ArrayList<>();
                    // The capture result is wrapped in a one-element list so both branches share
                    // addPhoto's dedupe and full-check.
                    strings.add(mTmpPickPath);
                    addPhoto(strings);
                    break;
                case REQUEST_CODE_PICK:
                    // The album picker returns its chosen paths as a string array list under this
                    // extra.
                    List<String> paths = data.getStringArrayListExtra("key_data");
                    addPhoto(paths);
                    break;
            }
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_feed_back_submit:
                // Checks the trimmed text. For example, "  ab  " trims to "ab", whose length of 2
                // gets the too-short toast; 3 to 255 characters pass.
                String msg = mFeedBackMsg.getText().toString().trim();
                if(TextUtils.isEmpty(msg)){
                    toast(getString(R.string.please_input_you_opinion));
                } else if (msg.length() < 3) {
                    toast(getString(R.string.your_opinion_should_more_than_3_word));
                } else if (msg.length() > 255) {
                    toast(getString(R.string.your_opinion_should_less_than_255_word));
                } else {
                    // The text itself is sent later from onUploadFinished, once the presenter
                    // reports that the attachment uploads are done.
                    mPresenter.uploadEx();//先上传附件
                }

                break;
        }
    }

    @Override public void onFeedBackSuccess() {
        toast(getString(R.string.thinks_for_you_opinion));
        finish();
    }

    /**
     * Any pair still without an id means an upload failed. The user gets a busy-service or network
     * toast depending on connectivity, and nothing is sent. A later tap re-uploads only the pairs
     * whose id is still null, because the presenter filters out those that already have one.
     */
    @Override public void onUploadFinished() {
        for (Pair<String, String> pair : mList) {
            if(pair.second == null) {
                if (checkNetworkState()) {
                    toast(getString(R.string.service_is_busy));
                } else {
                    toast(R.string.network_abnormal);
                }
                return;
            }
        }
        // Reached with every attachment holding an id, or with no attachments at all. The message
        // is read and trimmed again here, so the submitted text is what is in the box now.
        mPresenter.feedback(mFeedBackMsg.getText().toString().trim());
    }

    @Override public void onUpload(int position, boolean isSuccess) {

    }

    /**
     * Appends paths not already in the list, matched by exact string equality. New entries get a
     * null id, which marks them for upload. The add tile is then hidden once the list holds
     * exactly MAX_IMG_SIZE entries.
     */
    private void addPhoto(List<String> files) {
        for (String file : files) {
            boolean isExists = false;
            for (int j = 0; j < mList.size(); j++) {
                if(mList.get(j).first.equals(file)){
                    isExists = true;
                    break;
                }
            }
            if(!isExists) {
                mList.add(new Pair<>(file, (String)null));
            }
        }
        if(mList.size() == MAX_IMG_SIZE){
            mAdapter.mIsFull = 0;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Horizontal strip of photo tiles. mIsFull is 1 while a trailing add tile is shown and 0 once
     * the list is full, so the item count is list size plus that flag. For example, two photos
     * give three items with the add tile at position 2, and three photos give three items with no
     * add tile.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.GirdHolder> {
        int mIsFull;

        @Override public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = View.inflate(parent.getContext(), R.layout.item_select_img, null);
            // Each tile is forced to an 80 dp square, converted to pixels for the current screen
            // density.
            int dimension = (int) DensityUtils.dp2px(parent.getContext(), 80.0F);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dimension, dimension);
            item.setLayoutParams(params);
            return new GirdHolder(item);
        }

        @Override public void onBindViewHolder(GirdHolder holder, final int pos) {
            // The position just past the last photo can only be the add tile, because that index
            // exists only when mIsFull is 1.
            if (pos == mList.size()) {
                holder.mIvAdd.setVisibility(View.VISIBLE);
                holder.mIvDelete.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Button 0 is the camera and button 1 the album; the index is passed on to
                        // takePhoto.
                        new SelectDialog(FeedBackActivity.this, 0).setButton(getString(R.string.take_photo), getString(R.string.album))
                                .setButtonColor(0xFFC9DBED, 0xFFFFFFFF)
                                .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                                    @Override public void selected(SelectDialog dialog, int which) {
                                        dialog.cancel();
                                        takePhoto(which);
                                    }
                                }).show();
                    }
                });
            } else {
                holder.mIvAdd.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mIvDelete.setVisibility(View.VISIBLE);
                // Clears any add-tile listener left on a recycled view, so tapping a photo tile
                // opens nothing.
                holder.itemView.setOnClickListener(null);
                final Pair<String, String> pair = mList.get(pos);
                holder.mImageView.setImgUrl(pair.first);
                holder.mIvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Removes by the position captured when this tile was bound.
                        mList.remove(pos);
                        notifyItemRemoved(pos);
                        // A tile deleted from a full list brings the add tile back after the rest.
                        if (mIsFull == 0 && mList.size() < MAX_IMG_SIZE) {
                            mIsFull = 1;
                            notifyItemInserted(mList.size());
                        }
                        // Rebinds the tiles from the removed position to the end, so their delete
                        // listeners capture their new positions instead of the old ones.
                        notifyItemRangeChanged(pos, mList.size() - pos);
                    }
                });
            }
        }

        @Override public int getItemCount() {
            return mList.size() + mIsFull;
        }

        class GirdHolder extends RecyclerView.ViewHolder {
            LoadImageView mImageView;
            ImageView     mIvAdd;
            ImageView     mIvDelete;

            GirdHolder(View itemView) {
                super(itemView);
                mImageView = (LoadImageView) itemView.findViewById(R.id.iv);
                mIvAdd = (ImageView) itemView.findViewById(R.id.iv_add);
                mIvDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }

    private void takePhoto(int which) {
        // The camera needs both camera and storage-write permission, while the album needs only
        // storage-write. Each refusal shows its own toast.
        if (which == 0) {
            PermissionUtil.requestPermission(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new PermissionUtil.CallBack() {
                                @Override public void granted() {
                                    startCapture();
                                }

                                @Override public void refuse(int which) {
                                    toast(R.string.please_agree_carmal_and_file_write_permission);
                                }
                            });
        } else {
            PermissionUtil.requestPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            new PermissionUtil.CallBack() {
                                @Override public void granted() {
                                    startSelectPhoto();
                                }

                                @Override public void refuse(int which) {
                                    toast(R.string.please_agree_file_write_permission);
                                }
                            });
        }
    }

    private void startSelectPhoto() {
        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class);
        intent.putExtra("key_photo_select_mode", "multi");
        // Passes how many photos are already attached together with the limit, so the picker can
        // be told how many more are allowed.
        intent.putExtra("key_pic_num", mList.size());
        intent.putExtra("max_pic_num", MAX_IMG_SIZE);
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }


    private void startCapture() {
        // Kept in a field, and across recreation in the saved state, because onActivityResult
        // reads it back when the camera returns.
        mTmpPickPath = FileUtils.getTempImageWebp();
        // The camera is launched only if the helper could set it up; otherwise the user is told
        // the file could not be created, and no result will arrive.
        boolean openCapture = CommonUtils.openCapture(this, mTmpPickPath, REQUEST_CODE_CAPTURE);
        if (!openCapture)
            toast(R.string.create_file_failed);
    }
}
