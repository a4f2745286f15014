/*
 * Screen for creating or editing a treatment record. It collects a date, a hospital, a remark and
 * photo attachments grouped into typed blocks, then passes them to AddRecordPresenter to upload
 * and save. The presenter shares the mAdjuncts block list and sends the attachment types to
 * onAccessory. After uploadAdjunctEx it calls onUploadFinished, which builds the RecordInfo and
 * calls addRecord or updateRecord; that ends in onAdded or onUpdated and then finishOk. Photo
 * picking is asynchronous: takePhoto stores the target block in fields, and onActivityResult later
 * sends the returned paths to that block through addPhoto. Two nested RecyclerView adapters draw
 * the blocks and each block's photo grid, and the outer one also recounts the photo total that
 * isDataTrue checks.
 */
package com.garvefen.hp.app.record;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.EditHospitalActivity;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AccessoryLocalInfo;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.response.AccessoryInfo;
import com.garvefen.hp.http.bean.response.InspectionInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.LoadImageView;
import com.garvefen.hp.widget.EditInspectionDialog;
import com.garvefen.hp.widget.SelectAccessoryDialog;
import com.garvefen.hp.widget.SelectDateDialog;
import com.garvefen.hp.widget.SelectDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 添加诊疗记录
 */
public class AddRecordActivity extends BaseActivity implements AddRecordView, View.OnClickListener {

    /**
     * Request codes that onActivityResult switches on: camera capture, album pick and hospital
     * entry.
     */
    private static final int REQUEST_CODE_CAPTURE = 1;
    private static final int REQUEST_CODE_PICK = 2;
    private static final int REQUEST_CODE_HOSPITAL = 3;

    private TextView mTvDate, mTvHospital;
    private EditText mEtRemark;
    private Button mBtnAddClass;    // 添加附件按钮

    private AddRecordPresenter mPresenter;  // 诊疗记录presenter
    private SelectAccessoryDialog mSelectDialog;    // 诊疗附件选择对话框

    /**
     * Choosing a type in the dialog moves it out of this list into a new block, and deleting that
     * block puts the type back here.
     */
    private List<AccessoryInfo> mAccessories = new ArrayList<>();   // 可选附件类型列表
    /**
     * This same list instance is passed to AddRecordPresenter in onCreate, so the presenter sees
     * every block added or removed here when it converts data.
     */
    private List<AccessoryLocalInfo> mAdjuncts = new ArrayList<>(); // 已添加附件列表（包括列表和照片）
    /**
     * Filled only when a photo is tapped and then sent to ShowImageActivity;
     * Adapter.onCreateViewHolder also clears it.
     */
    private ArrayList<String> listImage = new ArrayList<>();    // 查看大图使用的图片地址列表

    /**
     * Null means add mode; otherwise the screen updates this record and reuses its archiveId and
     * archiveType.
     */
    private RecordInfo mRecordInfo; // 用于判断添加/更新诊疗记录
    /**
     * These three are set before leaving for the camera or album, so the result that arrives later
     * in onActivityResult can be matched to a block.
     */
    private String mTmpPickPath;    // 拍照文件保存路径
    private String mTmpBlockId;     // 启动图片选择的附件块id
    private String mTmpBlockName;   // 启动图片选择的附件块名称

    private OnAccessoryIetmChangedListener mIetmChangedListener;// 条目发生变化的回调

    private AccessoryAdapter mAccessoryAdapter; // 已选择附件列表使用的adapter

    private EditInspectionDialog mEditInspectionDialog;     // 添加自定义类型的对话框

    /**
     * Nothing sets this directly. AccessoryAdapter.getItemCount recomputes it as the sum of all
     * blocks' photos, so it is only as current as the last time the list asked for its count.
     */
    private int mPicTotalNum;   // 总图片数量

    private Button btnOk;
    private LinearLayout llTypeBox;

    private String tagId;//设备类型id
    private String tagName;//设备类型名称
    /**
     * With startType 1 the screen is locked to the one block built from tagId and tagName. The
     * type chooser is hidden, that block cannot be deleted, and picNum limits the album.
     */
    private int startType = 0;//启动类型:0-档案列表启动，1-体征列表启动
    private int plantPosition;//体征列表传过来的position
    private int tagPosition;//体征列表传过来设备类型的position
    /**
     * Starts at 9; onAccessory replaces it with the server's number for the type matching tagId
     * when startType is 1.
     */
    private int picNum = 9;//传过来的需要照片的张数
    /**
     * Holds custom types from the presenter's local query plus ones created during this screen;
     * delLocalData raises their usage counts on save.
     */
    private ArrayList<AccessoryInfo> mLocalAccessoryInfo = new ArrayList<>();//本地存储用户添加的自定义类型

    /**
     * Stays 0 until a date is picked in the dialog; btn_ok passes it to DateUtils.isGreaterCurrent
     * as it is.
     */
    private long selectTime;//选择的时间
    private DateUtils mDateUtils = new DateUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_add);

        startType = getIntent().getIntExtra("startType", 0);
        // The two positions are only sent back in finishOk, so the caller can find the entry it
        // launched from.
        plantPosition = getIntent().getIntExtra("plantPosition", 0);
        tagPosition = getIntent().getIntExtra("tagPosition", 0);
        tagId = getIntent().getStringExtra("tagId");
        tagName = getIntent().getStringExtra("tagName");
        String data = getIntent().getStringExtra("key_data");
        mRecordInfo = JsonUtils.fromJson(data, RecordInfo.class);
        // Order matters. initView creates mIetmChangedListener before initListView gives it to the
        // adapter, and initListView must create mAccessoryAdapter before initDate notifies it.
        initView();
        initListView();
        initDate();
        initEvent();
        // The presenter is built after the views because the reply to getAccessory lands in
        // onAccessory, which refreshes mAccessoryAdapter.
        mPresenter = new AddRecordPresenter(this, mAdjuncts, this);
        mPresenter = applyPresenter(mPresenter);
        mPresenter.getAccessory();
    }

    /**
     * 监听editText变化
     */
    private void initEvent() {
        mEtRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // This only warns with a toast once the text reaches 20 characters; the input
                // itself is not cut.
                if (str.length() >= 20) {
                    toast(R.string.remake_content_length_not_more_than_20);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private void initListView() {
        // Outer vertical list with one row per attachment block; each row holds its own photo
        // grid.
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycle_view);
        mAccessoryAdapter = new AccessoryAdapter();
        mAccessoryAdapter.setListener(mIetmChangedListener);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAccessoryAdapter);
        rv.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {

            }
        });
    }

    /**
     * 初始化view
     */
    private void initView() {
        llTypeBox = (LinearLayout) findViewById(R.id.ll_add_type_box);
        if (startType == 1) {
            llTypeBox.setVisibility(View.GONE);
        } else {
            llTypeBox.setVisibility(View.VISIBLE);
        }

        btnOk = (Button) findViewById(R.id.btn_ok);
        // In update mode, submit starts disabled when the stored record has no attachments;
        // choosing a hospital in onActivityResult enables it again.
        if (mRecordInfo == null) {    // 添加记录
            title().setTitle(R.string.title_add_record);    // 标题
            btnOk.setEnabled(true);
        } else {    // 更新记录
            title().setTitle(R.string.title_update_record);
            // 没有附件时不可提交
            if (StringUtils.isEmpty(mRecordInfo.adjunct)) {
                btnOk.setEnabled(false);
            } else {
                btnOk.setEnabled(true);
            }
        }

        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvHospital = (TextView) findViewById(R.id.tv_hospital);
        mEtRemark = (EditText) findViewById(R.id.et_remark);
        mBtnAddClass = (Button) findViewById(R.id.btn_add_class);

        findViewById(R.id.rl_date).setOnClickListener(this);
        findViewById(R.id.rl_hospital).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_add_class).setOnClickListener(this);

        // Called after a block is deleted; the add-type button reappears only if there are types
        // left to offer.
        mIetmChangedListener = new OnAccessoryIetmChangedListener() {
            @Override
            public void onItemChanged() {
                if (mAccessories == null || mAccessories.size() == 0 || mBtnAddClass == null) {
                    return;
                }
                mBtnAddClass.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * 初始化数据
     */
    private void initDate() {
        // When launched from the vital-sign list, the block for the given type is created up front
        // with a limit of 9 photos, before the server types arrive.
        if (startType == 1) {//判断启动方式  1-体征列表启动  0-档案列表启动
            AccessoryInfo adjunct = new AccessoryInfo();
            adjunct.classifyId = tagId;
            adjunct.name = tagName;
            adjunct.number = 9;
            mAccessories.remove(adjunct);
            mAdjuncts.add(new AccessoryLocalInfo(adjunct));
            mAccessoryAdapter.notifyDataSetChanged();
        }

        // 根据实体类为输入框设置值
        if (mRecordInfo != null) {
            // Update mode fills the form from the stored record; new records default the date to
            // today in the yyyyMMdd form that rl_date parses back.
            mTvDate.setText(mRecordInfo.cureTime);
            mTvHospital.setText(mRecordInfo.hospital);
            mEtRemark.setText(mRecordInfo.content);
        } else {
            // 时间默认现在
            mTvDate.setText(DateUtils.format_yyyyMMdd(new Date()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_date:
                // 弹出时间选择器
                Date now = new Date();
                // The dialog opens on the date currently shown, parsed from the text view, or on
                // now if the text is empty.
                String time = mTvDate.getText().toString();
                if (!TextUtils.isEmpty(time)) {
                    now = DateUtils.parse_yyyyMMdd(time);
                }
                new SelectDateDialog(this).setDate(now.getTime()).setOnSelectValueListener(new SelectDateDialog.OnSelectValueListener() {
                    @Override
                    public void selected(SelectDateDialog dialog, long milliseconds/*设置的时间*/) {
                        dialog.cancel();
                        selectTime = milliseconds;
                        mTvDate.setText(DateUtils.format_yyyyMMdd(milliseconds));
                    }
                }).show();
                break;
            case R.id.rl_hospital:
                Intent intent = new Intent(this, EditHospitalActivity.class);
                // The current hospital is passed along so the editor can start from it; the answer
                // comes back under REQUEST_CODE_HOSPITAL.
                if (!TextUtils.isEmpty(mTvHospital.getText())) {
                    intent.putExtra("hospital", mTvHospital.getText().toString());
                }
                startActivityForResult(intent, REQUEST_CODE_HOSPITAL);
                break;
            case R.id.btn_ok:
                // Submitting first uploads the attachments through uploadAdjunctEx; the record
                // itself is only built in onUploadFinished once that completes. isDataTrue must
                // pass first, which needs a hospital and at least one photo.
                if (DateUtils.isGreaterCurrent(selectTime)) {
                    if (isDataTrue()) {
                        mPresenter.uploadAdjunctEx();
                    }
                } else {
                    toast(getString(R.string.choose_date_can_not_morethan_now));
                }
                break;
            case R.id.btn_add_class:
                // An empty list means either the types have not loaded yet or all of them are in
                // use; both cases get the same toast.
                if (mAccessories.size() == 0) {
                    toast(this.getString(R.string.have_not_get_record_classic));
                } else {
                    showSelectAccessoryDialog();
                }
                break;
        }
    }

    /**
     * 更新本地自定义类型的使用次数
     */
    private void delLocalData() {
        // For each local custom type that at least one current block uses, usernNum goes up by one
        // and the type is written back to the database. onAccessory offers types whose count
        // reaches 5. Example: a type at 4 that this record uses becomes 5 and shows in the chooser
        // next time.
        for (int i = 0; i < mLocalAccessoryInfo.size(); i++) {
            AccessoryInfo adj = mLocalAccessoryInfo.get(i);
            // This check sits inside the loop but does not depend on i, so an empty block list
            // ends the method before any count changes.
            if (mAdjuncts == null || mAdjuncts.size() <= 0 || mLocalAccessoryInfo == null || mLocalAccessoryInfo.size() <= 0) {
                return;
            }
            for (int m = 0; m < mAdjuncts.size(); m++) {
                AccessoryLocalInfo adjuncts = mAdjuncts.get(m);
                if (adjuncts.info.classifyId.equals(adj.classifyId)) {
                    adj.usernNum++;
                    DataBaseHelper.getInstance().insert(adj);
                    break;
                }
            }
        }
    }

    /**
     * 显示附件类型选择对话框
     */
    private void showSelectAccessoryDialog() {
        // The dialog is created once and reused on later taps.
        if (mSelectDialog == null) {
            mSelectDialog = new SelectAccessoryDialog(this).setData(mAccessories).setListener(new SelectAccessoryDialog.OnSelectValueListener() {

                @Override
                public void selected(SelectAccessoryDialog dialog, AccessoryInfo adjunct) {
                    // The chosen type leaves the selectable list and becomes a new empty block;
                    // when nothing is left to choose, the add button is hidden.
                    mAccessories.remove(adjunct);
                    if (mAccessories.size() == 0) {
                        mBtnAddClass.setVisibility(View.GONE);
                    }
                    dialog.cancel();
                    mAdjuncts.add(new AccessoryLocalInfo(adjunct));
                    mAccessoryAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAddAccessoryInfoClick() {
                    showEditInspectionAdapter();
                }
            });
        }
        mSelectDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing, neither photos nor hospital.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PICK:
                // The album returns all chosen paths under key_data. The camera writes to
                // mTmpPickPath, which is wrapped as a one-item list so both go through addPhoto.
                ArrayList<String> list = data.getStringArrayListExtra("key_data");
                addPhoto(list);
                break;
            case REQUEST_CODE_CAPTURE:
                list = new ArrayList<>();
                list.add(mTmpPickPath);
                addPhoto(list);
                break;
            case REQUEST_CODE_HOSPITAL:
                String result = data.getStringExtra("key_data");
                mTvHospital.setText(result);
                // 如果有就医医院才能提交
                btnOk.setEnabled(true);
                break;
        }
    }

    /**
     * 添加照片
     *
     * @param list 添加的照片路径
     */
    private void addPhoto(List<String> list) {
        // start indexes into list and is never reset, so paths beyond the block's capacity are
        // dropped. Example: if remain() allows two more and three paths arrive, the first two are
        // added and the third is ignored.
        int start = 0;
        for (int i = 0; i < mAdjuncts.size(); i++) {
            // A block matches by id or by type name, the same rule as findBlock; only the first
            // match receives photos.
            boolean b = (mAdjuncts.get(i).id != null && mAdjuncts.get(i).id.equals(mTmpBlockId))
                    || (mAdjuncts.get(i).info != null && mAdjuncts.get(i).info.name != null && mAdjuncts.get(i).info.name.equals(mTmpBlockName));
            if (b) {
                for (; start < list.size(); ) {
                    if (!mAdjuncts.get(i).remain()) {
                        break;
                    }
                    mAdjuncts.get(i).fds.add(AccessoryLocalInfo.createFile(list.get(start)));
                    start++;
                }
                // Rebinding the row recomputes mIsFull, so the add cell disappears once the block
                // is full.
                mAccessoryAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * 启动图片选择
     *
     * @param type 选择图片类型：拍摄/相册
     * @param id   附件块id
     * @param name 附件块名称
     */
    private void takePhoto(final int type, String id, String name) {
        // The target block is stored in fields because the photos arrive later in
        // onActivityResult, not in this call.
        mTmpBlockId = id;
        mTmpBlockName = name;
        // type is the button index from SelectDialog: 0 means take a photo, and any other value
        // opens the album.
        if (type == 0) {    // 拍摄上传图片
            PermissionUtil.requestPermission(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtil.CallBack() {
                        @Override
                        public void granted() {
                            startCapture();
                        }

                        @Override
                        public void refuse(int requestCode) {
                            toast(R.string.please_agree_carmal_and_file_write_permission);
                        }
                    });
        } else {    // 相册选择图片
            PermissionUtil.requestPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.CallBack() {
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
     * 启动图片选择页面
     */
    private void startSelectPhoto() {
        // Does nothing if the target block has been removed in the meantime.
        AccessoryLocalInfo block = findBlock(mTmpBlockId, mTmpBlockName);
        if (block == null) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class); // 跳转至相册选择图片
        intent.putExtra("key_photo_select_mode", "multi");
        // The picker gets the number of photos already in the block and the maximum. startType 1
        // uses picNum from the server; otherwise the block type's own number is used.
        intent.putExtra("key_pic_num", block.fds.size());
        intent.putExtra("max_pic_num", startType == 1 ? picNum : block.info.number);
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    /**
     * 启动照相机拍照
     */
    private void startCapture() {
        // The path is kept in mTmpPickPath for REQUEST_CODE_CAPTURE; if the camera cannot be
        // opened, a toast is shown and no result is expected.
        mTmpPickPath = FileUtils.getTempImageWebp(); // 获取存放图片文件的地址
        if (!CommonUtils.openCapture(this, mTmpPickPath, REQUEST_CODE_CAPTURE)) { // 启动相机捕获图片
            toast(R.string.create_file_failed);
        }
    }

    /**
     * 结束更新
     *
     * @param recordInfo 保存后的诊疗记录
     */
    private void finishOk(RecordInfo recordInfo) {
        // Usage counts are updated only after the record has been saved, on both add and update.
        delLocalData();
        Intent intent = new Intent();
        // The saved record goes back as JSON under key_data; launches from the vital-sign list
        // also get their two positions back.
        intent.putExtra("key_data", JsonUtils.toJson(recordInfo));
        if (startType == 1) {//判断启动方式--体征列表
            intent.putExtra("plantPosition", plantPosition);
            intent.putExtra("tagPosition", tagPosition);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 根据附件块id或名称查询对应的附件记录
     *
     * @param id     附件块id
     * @param hsName 附件块名称
     * @return AccessoryLocalInfo 对应的附件记录，没有时为null
     */
    private AccessoryLocalInfo findBlock(String id, String hsName) {
        // Matches by id or by type name, and the first match wins; returns null when nothing
        // matches.
        for (AccessoryLocalInfo block : mAdjuncts) {
            boolean b = (block.id != null && block.id.equals(id))
                    || (block.info != null && block.info.name != null && block.info.name.equals(hsName));
            if (b) {
                return block;
            }
        }
        return null;
    }

    @Override
    public void onUpload(int total, int success, boolean finish) {

    }

    @Override
    public void onUploadFinished() {

        // Runs after the presenter finishes uploading attachments. It reads the form, turns the
        // blocks into attachment entries, and then adds or updates the record.
        RecordInfo recordInfo = new RecordInfo();
        ArrayList<com.garvefen.hp.entity.AccessoryInfo> adjunct = new ArrayList<>();

        String time = mTvDate.getText().toString();
        recordInfo.cureTime = time;

        String hospital = mTvHospital.getText().toString();
        String remake = mEtRemark.getText().toString().trim();
        // Without a hospital nothing is saved and a toast asks for one.
        if (TextUtils.isEmpty(hospital)) {
            toast(this.getString(R.string.please_input_hospital));
            return;
        } else {
            recordInfo.hospital = hospital;
        }

        // A remark that is empty after trimming leaves content unset rather than storing an empty
        // string.
        if (!TextUtils.isEmpty(remake)) {
            recordInfo.content = remake;
        }

        // convertData fills adjunct from the blocks; a false result is reported as a network
        // failure and nothing is saved.
        boolean bl = mPresenter.convertData(adjunct);
        if (!bl) {
            toast(this.getString(R.string.upload_failed_please_check_network_and_retry));
            return;
        }

        recordInfo.adjunct = JsonUtils.toJson(adjunct);
        // New records take their archive type from how the screen was launched; updates keep the
        // original archiveId and archiveType.
        recordInfo.archiveType = startType;
        if (mRecordInfo == null) {
            mPresenter.addRecord(recordInfo);
        } else {
            recordInfo.archiveId = mRecordInfo.archiveId;
            recordInfo.archiveType = mRecordInfo.archiveType;
            mPresenter.updateRecord(recordInfo);
        }
    }

    @Override
    public void onAdded(RecordInfo recordInfo) {
        toast(this.getString(R.string.create_record_success));
        finishOk(recordInfo);
    }

    @Override
    public void onUpdated(RecordInfo recordInfo) {
        toast(this.getString(R.string.update_record_success));
        finishOk(recordInfo);
    }

    @Override
    public void onAddInspectionSuccess(InspectionInfo inspectionInfo) {
        // A custom type created on the server gets a limit of 9 photos, is offered in the chooser
        // at once, and is remembered locally for usage counting. mSelectDialog exists here because
        // the edit dialog can only be opened from it.
        AccessoryInfo adjunct = new AccessoryInfo();
        adjunct.classifyId = inspectionInfo.getFlowId();
        adjunct.name = inspectionInfo.getName();
        adjunct.number = 9;
        mSelectDialog.addAccessoryInfo(adjunct);
        mEditInspectionDialog.dismiss();
        addAccessoryToLocal(adjunct);
    }


    /**
     * 把服务器返回的adjunct放到本地数组
     *
     * @param adjunct 新添加的附件类型
     */
    private void addAccessoryToLocal(AccessoryInfo adjunct) {
        // Entries whose classifyId is already present are skipped. This list lives in memory and
        // reaches the database only through delLocalData.
        if (mLocalAccessoryInfo == null || mLocalAccessoryInfo.size() <= 0) {
            mLocalAccessoryInfo.add(adjunct);//存入
            return;
        }
        for (int i = 0; i < mLocalAccessoryInfo.size(); i++) {
            if (mLocalAccessoryInfo.get(i).classifyId.equals(adjunct.classifyId)) {
                return;//已存在，直接return
            }
        }
        mLocalAccessoryInfo.add(adjunct);//存入
    }

    @Override
    public void onAddInspectionFailed(String msg) {

    }

    @Override
    public void onAccessory(List<AccessoryInfo> adjuncts) {
        // Replaces the offered types with the server's list, dropping ECG and the blood-pressure
        // type by name.
        mAccessories.clear();
        mAccessories.addAll(adjuncts);

        Iterator<AccessoryInfo> it = mAccessories.iterator();
        while (it.hasNext()) {
            AccessoryInfo adj = it.next();
            // adj.name is dereferenced here, so every server entry needs a name.
            if ("ECG".equals(adj.name) || adj.name.equals(getString(R.string.bp_value))) {
                it.remove();
            }
        }
        // picNum is read from the full server list before filtering; if several entries share
        // tagId, the last one wins.
        if (startType == 1) {//判断启动方式--体征列表
            for (int i = 0; i < adjuncts.size(); i++) {
                if (adjuncts.get(i).classifyId.equals(tagId)) {
                    picNum = adjuncts.get(i).number;
                }
            }
        }
        //从本地取出数据，并添加到列表
        List<AccessoryInfo> adjunct = mPresenter.queryLocalAccessoryList();
        if (adjunct != null && adjunct.size() > 0) {
            mLocalAccessoryInfo.addAll(adjunct);
            for (int i = 0; i < mLocalAccessoryInfo.size(); i++) {
                if (mLocalAccessoryInfo.get(i).usernNum >= 5) {
                    mAccessories.add(mLocalAccessoryInfo.get(i));
                }
            }
        }
        // reconvertData receives the existing record (null when adding) and the offered types. The
        // list is refreshed afterwards so that any blocks placed in the shared mAdjuncts are
        // shown.
        mPresenter.reconvertData(mRecordInfo, mAccessories);
        mAccessoryAdapter.notifyDataSetChanged();
    }

    /**
     * 判断数据是否正确
     *
     * @return 已选择医院且至少有一张图片时为true
     */
    private boolean isDataTrue() {
        // mPicTotalNum is the total across all blocks, as counted by
        // AccessoryAdapter.getItemCount.
        if (TextUtils.isEmpty(mTvHospital.getText())) {
            toast(this.getString(R.string.please_choose_hispotal));
            return false;
        }
        if (mPicTotalNum <= 0) {
            toast(this.getString(R.string.please_add_classic_info));
            return false;
        }
        return true;
    }

    /**
     * 编辑诊疗类型对话框
     */
    private void showEditInspectionAdapter() {
        // Created once; confirming sends the name to addInspection, whose reply arrives in
        // onAddInspectionSuccess or onAddInspectionFailed.
        if (mEditInspectionDialog == null) {
            mEditInspectionDialog = new EditInspectionDialog(this, mAccessories);
            mEditInspectionDialog.setOnConfirmClickListen(new EditInspectionDialog.OnConfirmClickListen() {
                @Override
                public void onConfirmClick(String name) {
                    mPresenter.addInspection(name);
                }
            });
        }
        mEditInspectionDialog.show();
    }


    /**
     * Outer adapter with one row per entry in mAdjuncts; each row holds a 4-column photo grid
     * driven by its own Adapter.
     */
    class AccessoryAdapter extends RecyclerView.Adapter<AccessoryAdapter.Holder> {


        private OnAccessoryIetmChangedListener mListener;

        public void setListener(OnAccessoryIetmChangedListener listener) {
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            // Side effect: recomputes mPicTotalNum as the total photos in all blocks whenever
            // RecyclerView asks for the count, while still returning the block count. Example:
            // blocks with 2 and 3 photos store 5 here and return 2.
            int total = 0;
            int size = mAdjuncts.size();
            for (int i = 0; i < size; i++) {
                AccessoryLocalInfo block = mAdjuncts.get(i);
                total += block.fds.size();
            }
            mPicTotalNum = total;
            return mAdjuncts.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_accessory_block, null);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, final int pos) {
            final AccessoryLocalInfo block = mAdjuncts.get(pos);
            holder.mTvName.setText(block.info.name);
            // The row's inner adapter is pointed at this block. mIsFull is 1 when remain() is
            // true, which adds the add cell after the photos.
            holder.mAdapter.mBlock = block;
            holder.mAdapter.mIsFull = block.remain() ? 1 : 0;
            holder.mAdapter.notifyDataSetChanged();
            holder.mTvDesc.setText(AddRecordActivity.this.getString(R.string.max_upload_pic_content, block.info.number));
            // Blocks opened from the vital-sign list cannot be deleted.
            if (startType == 1) {
                holder.mTvDelete.setVisibility(View.GONE);
            }
            holder.mTvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 列表为空时放到首位
                    mAccessories.add(Math.max(mAccessories.size() - 1, 0), block.info);
                    // pos is the position captured at bind time; notifyDataSetChanged rebinds
                    // every row, so the captured positions stay in step.
                    mAdjuncts.remove(pos);
                    //移除数据
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onItemChanged();
                    }
                }
            });

        }

        class Holder extends RecyclerView.ViewHolder {

            TextView mTvName, mTvDesc, mTvDelete;
            RecyclerView mRecyclerView;
            Adapter mAdapter;

            public Holder(View itemView) {
                super(itemView);

                mTvName = (TextView) itemView.findViewById(R.id.tv_name);
                mTvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
                mTvDelete = (TextView) itemView.findViewById(R.id.tv_delete);

                mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycle_view);
                // Each row owns a separate inner Adapter, and binding changes which block it
                // shows.
                mRecyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
                mAdapter = new Adapter();
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Photo grid for one block: one cell per stored photo, plus a trailing cell that starts taking
     * or picking photos when mIsFull is 1.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.GirdHolder> {

        /**
         * Each Pair in fds holds a local path in first or, when first is null, a server file id in
         * second.
         */
        AccessoryLocalInfo mBlock;
        int mIsFull;

        @Override
        public int getItemCount() {
            XJKLog.d("totalnum", listImage.size() + "-----------------------------");
            // Example: 3 photos with room left give 4 cells, and the last one is the add cell.
            return mBlock.fds.size() + mIsFull;
        }

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_select_img, null);
            // Cells are fixed to 80dp squares because the inflated view has no parent layout
            // params.
            int s = (int) DensityUtils.dp2px(parent.getContext(), 80);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(s, s);
            view.setLayoutParams(params);
            GirdHolder holder = new GirdHolder(view);
            listImage.clear();
            return holder;
        }

        @Override
        public void onBindViewHolder(GirdHolder holder, final int pos) {
            // The position equal to the photo count is the add cell, which exists only while
            // mIsFull is 1.
            if (pos == mBlock.fds.size()) {
                holder.mIvAdd.setVisibility(View.VISIBLE);
                holder.mIvDelete.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SelectDialog(AddRecordActivity.this, 0)
                                .setButton(AddRecordActivity.this.getString(R.string.take_photo), AddRecordActivity.this.getString(R.string.album))
                                .setButtonColor(-3548179, -1)
                                .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                                    @Override
                                    public void selected(SelectDialog dialog, int which) {
                                        dialog.cancel();//选择时取消对话框
                                        // which is the tapped button index, 0 for take photo and 1
                                        // for album. It goes straight to takePhoto together with
                                        // this block's id and name.
                                        takePhoto(which, mBlock.id, mBlock.info.name);
                                    }
                                }).show();
                    }
                });
            } else {

                holder.mIvAdd.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mIvDelete.setVisibility(View.VISIBLE);

                // Photo cells clear any click handler left from an earlier add-cell binding of a
                // recycled holder.
                holder.itemView.setOnClickListener(null);

                Pair<String, String> fd = mBlock.fds.get(pos);

                String url;
                // Local files load from their path; photos already on the server load through the
                // download endpoint by file id.
                if (fd.first != null) {
                    url = fd.first;
                } else {
                    url = HttpConfig.URL + "eventService/file/download?fileId=" + fd.second;
                }
                holder.mImageView.setImgUrl(url);
                holder.mIvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBlock.fds.remove(pos);
                        notifyItemRemoved(pos);
                        // Deleting from a full block brings the add cell back after the photos.
                        if (mIsFull == 0 && mBlock.remain()) {

                            mIsFull = 1;
                            notifyItemInserted(mBlock.fds.size());
                        }

                        // Later cells are rebound because their click handlers captured positions
                        // that have now shifted down by one. Example: removing index 0 from 3
                        // photos rebinds the 2 that remain, starting at 0.
                        notifyItemRangeChanged(pos, mBlock.fds.size() - pos);
                    }
                });
                holder.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddRecordActivity.this, ShowImageActivity.class);
                        listImage.clear();
                        // New records list local paths; existing records build download URLs from
                        // the file ids of the photos already on the server and list newly added
                        // ones by their local paths.
                        if (mRecordInfo == null) {
                            for (int i = 0; i < mBlock.fds.size(); i++) {
                                listImage.add(mBlock.fds.get(i).first);
                            }
                        } else {
                            for (int i = 0; i < mBlock.fds.size(); i++) {
                                String url = HttpConfig.URL + "eventService/file/download?fileId=" + mBlock.fds.get(i).second;
                                listImage.add(mBlock.fds.get(i).first != null ? mBlock.fds.get(i).first : url);
                            }
                        }
                        intent.putExtra("image_list", listImage);
                        // The viewer opens at the tapped photo and also receives the current
                        // remark under the description extra.
                        intent.putExtra("position", pos);
                        intent.putExtra("description", mEtRemark.getText().toString());
                        startActivity(intent);
                    }
                });
            }
            listImage.size();
        }

        /**
         * Grid cell holding the photo, the add icon and the delete icon; onBindViewHolder shows
         * either the add icon or the photo with its delete icon.
         */
        class GirdHolder extends RecyclerView.ViewHolder {

            LoadImageView mImageView;
            ImageView mIvAdd;


            ImageView mIvDelete;

            public GirdHolder(View itemView) {
                super(itemView);

                mImageView = (LoadImageView) itemView.findViewById(R.id.iv);
                mIvAdd = (ImageView) itemView.findViewById(R.id.iv_add);
                mIvDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }


    /**
     * Fired by AccessoryAdapter after a block is deleted, so the activity can decide whether to
     * show the add-type button again.
     */
    interface OnAccessoryIetmChangedListener {
        void onItemChanged();
    }
}
