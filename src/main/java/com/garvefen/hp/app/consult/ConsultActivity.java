/*
 * Shows a recorded ECG as a horizontal strip of fixed-width blocks next to a form for asking a
 * doctor about it, and submits that question. onCreate reads the ECG record from the intent and
 * picks the sample rate from its data URL. It then builds the form, loads symptom and duration
 * choices from ConsultModel, and starts an ECGPresenter whose onDecode callback hands back the
 * samples. update turns the sample rate and walk speed into a block size and block count, which
 * the inner Adapter reads to draw each block. The doctor is picked through ChooseDoctorActivity,
 * and submit checks the form, sends it, stores the returned consult id and md5, and returns the
 * updated record to the caller. When a related account is stored, the form becomes read-only.
 */
package com.garvefen.hp.app.consult;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.BaseECGPresenter;
import com.garvefen.hp.app.ecg.ECGPresenter;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ConsultIDInfo;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.ConsultDocBean;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.SymptomDuration;
import com.garvefen.hp.http.bean.response.SymptomInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ConsultModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.DynamicCheckBoxLayout;
import com.garvefen.hp.view.FlowRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class ConsultActivity extends BaseActivity implements View.OnClickListener, ECGView, TextWatcher {

    /**
     * Request code for ChooseDoctorActivity; onActivityResult reads a doctor from the result only
     * when this code comes back with RESULT_OK.
     */
    private static final int CODE_SELECT_DOC = 1;

    private Adapter mAdapter;
    private RecyclerView mRecyclerView;

    private float mWalkSpeed = 25;  // 走纸速度: 25mm/s
    private int mGain = 10;  // 增益: 1cm/mV
    /**
     * Scale from DensityUtils.getEcgUnit, applied to the table view and to the block width (50 ×
     * mUnit).
     */
    private float mUnit;
    private float[] mPoints; // 所有点,单位: 数据点个数
    /**
     * Zero until the first onDecode, so the strip shows no blocks until samples arrive.
     */
    private int mBlockCount; // 每行总条数
    private int mBlockSize;  // 每行数据量

    private ECGInfo mEcgInfo;
    private ImageView mHead;
    private TextView mDocName;
    private EditText mOther, mCounsel;
    private ECGTableView mEcgTableView;
    private FlowRadioGroup mRadioGroup;
    private DynamicCheckBoxLayout checkBox;
    private ECGPresenter mEcgPresenter;
    private DateUtils mDateUtils = new DateUtils();
    /**
     * Null until a doctor is chosen; submit refuses to send while it is null, and onClick passes
     * it to the chooser once set.
     */
    private DocInfo mDocInfo;
    /**
     * Stored "related_user" id; when non-empty, initCheck switches the screen to viewing that
     * account.
     */
    private String mCheckUserId;
    private TextView mEcgTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult);
        // Set before initView, which hands this scale to the table view.
        mUnit = DensityUtils.getEcgUnit(this);
        String data = getIntent().getStringExtra("key_data");
        mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);
        //关联账号
        mCheckUserId = SharedUtils.getString("related_user");
        //更改标题
        title().setTitle(R.string.main_func_consult_doc);
        //设置采样率
        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(dataUrl)) {

            // The sample rate is global in Config and is read later by update, so it must be set
            // before the presenter starts decoding at the end of onCreate. A URL containing "jkc"
            // gets 256, any other non-empty URL gets 512.71, and an empty URL leaves Config
            // unchanged.
            if (dataUrl.contains("jkc")) {

                Config.setSampleRatio(256.0F);

            } else {
                Config.setSampleRatio(512.71F);

            }

        }
        // initView must come before initCheck, because initCheck uses the views and fields that
        // initView looks up.
        initView();
        initData();
        initEvent();
        initCheck();

        mEcgPresenter = new ECGPresenter(this, mEcgInfo);
        mEcgPresenter.work(true);
    }

    /**
     * Only acts for a related account. It renames the title to that user, hides the submit button,
     * stops focus on both text fields, makes the checkbox and radio layouts intercept input, and
     * disables the doctor row, so the form can be viewed but not sent.
     */
    private void initCheck() {

        if (!StringUtils.isEmpty(mCheckUserId)) {

            UserInfo userInfo = UserModel.getLocalUserInfo(mCheckUserId);

            // Reads userInfo.name straight away, so a local record for the stored id has to exist.
            title().setTitle(getString(R.string.current_account, userInfo.name));

            View viewById = findViewById(R.id.counsel_btn);

            viewById.setVisibility(View.GONE);

            mOther.setFocusable(false);

            checkBox.setInterecp(true);

            mRadioGroup.setIntercept(true);

            findViewById(R.id.counsel_doctor_ll).setEnabled(false);

            mCounsel.setFocusable(false);
        }

    }

    /**
     * Both fields share this one TextWatcher; onTextChanged tells them apart by which field has
     * focus.
     */
    private void initEvent() {
        mOther.addTextChangedListener(this);

        mCounsel.addTextChangedListener(this);
    }

    /**
     * Two independent requests; either can arrive first, since one fills the checkbox layout and
     * the other fills the radio group.
     */
    private void initData() {

        ConsultModel.getSymtom().compose(applyDestroyEvent()).
                subscribe(new ObserverHandler<Result<List<SymptomInfo>>>(this) {
                    @Override
                    public void success(Result<List<SymptomInfo>> o) {

                        checkBox.setCheckBoxs(o.result, true);
                    }
                });

        ConsultModel.getStmtomDuration().compose(applyDestroyEvent()).
                subscribe(new ObserverHandler<Result<List<SymptomDuration>>>(this) {
                    @Override
                    public void success(Result<List<SymptomDuration>> o) {

                        List<SymptomDuration> list = o.result;
                        for (int i = 0; i < list.size(); i++) {
                            SymptomDuration symptomDuration = list.get(i);
                            RadioButton radioButton = new RadioButton(ConsultActivity.this);

                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

                            radioButton.setMinWidth(BitmapUtils.dipToPixels(ConsultActivity.this, 165));

                            // The id equals the loop index, so submit can use
                            // getCheckedRadioButtonId as a child index into the group as long as
                            // these buttons are its only children.
                            radioButton.setId(i);
                            // The tag carries the SymptomDuration whose id submit sends as duId.
                            radioButton.setTag(symptomDuration);
                            radioButton.setLayoutParams(params);
                            radioButton.setText(symptomDuration.name);
                            radioButton.setTextColor(ContextCompat.getColor(ConsultActivity.this, R.color.black));
                            radioButton.setTextSize(12);
                            radioButton.setGravity(Gravity.START);
                            radioButton.setPadding(10, 0, 10, 0);


                            radioButton.setButtonDrawable(R.drawable.selector_radio_button);
                            mRadioGroup.addView(radioButton);
                            // The first duration is checked by default, so a non-empty list always
                            // has a selection.
                            if (i == 0) {
                                radioButton.setChecked(true);
                            }
                        }
                    }
                });
    }

    private void initView() {

        mDocName = (TextView) findViewById(R.id.doc_name);

        mHead = (ImageView) findViewById(R.id.iv_doc_head);

        checkBox = (DynamicCheckBoxLayout) findViewById(R.id.counsel_detail_checkbox_layout);

        mRadioGroup = (FlowRadioGroup) findViewById(R.id.counsel_detail_dur);

        mEcgTableView = (ECGTableView) findViewById(R.id.ecg_table);

        mEcgTime = (TextView) findViewById(R.id.consult_tv_time);

        mEcgTableView.setUnit(mUnit);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);

        mEcgTableView.setGain(mGain);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(manager);

        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.counsel_doctor_ll).setOnClickListener(this);

        findViewById(R.id.counsel_btn).setOnClickListener(this);

        // These two fields are looked up last; initEvent and initCheck rely on them, which is why
        // initView runs before both.
        mOther = (EditText) findViewById(R.id.counsel_detail_other_tv);

        mCounsel = (EditText) findViewById(R.id.counsel_issue);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.counsel_doctor_ll:

                Intent intent = new Intent(this, ChooseDoctorActivity.class);
                // Passes the doctor already chosen, if any, as JSON under "key_data"; with none,
                // the extra is left off.
                if (mDocInfo != null) {
                    intent.putExtra("key_data", new Gson().toJson(mDocInfo));
                }
                startActivityForResult(intent, CODE_SELECT_DOC);
                break;
            case R.id.counsel_btn:
                submit();
                break;

            default:
                break;

        }

    }

    /**
     * Checks run in order: an ECG record must be present, the question must be non-empty and at
     * least 3 characters after trimming, and a doctor must be chosen. The first failure shows a
     * toast and nothing is sent. For example, "ab" passes the empty check but stops at the length
     * check.
     */
    private void submit() {

        String counsel = mCounsel.getText().toString().trim();

        String other = mOther.getText().toString().trim();

        String checkBoxStr = checkBox.getSelectedBoxContentString();

        if (mEcgInfo == null) {
            toast(R.string.ecg_not_upload_rechoose);
            return;
        }
        if (counsel.length() == 0) {
            toast(R.string.please_input_consult_question);
            return;
        }

        if (counsel.length() < 3) {
            toast(R.string.question_to_short_notice);
            return;
        }

        if (mDocInfo == null) {
            toast(R.string.have_not_choose_doctor);
            return;
        }

        ConsultDocBean consultDocBean = new ConsultDocBean();
        consultDocBean.md5 = mEcgInfo.md5;
        consultDocBean.doctorId = mDocInfo.docId;
        consultDocBean.patientId = SharedUtils.getString("key_user_id");
        consultDocBean.eid = mEcgInfo.id;
        consultDocBean.issue = counsel;
        consultDocBean.sName = other;
        consultDocBean.sid = checkBoxStr;

        int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
        // Looks up the checked button by index (see where its id is set); -1 when nothing is
        // checked gives null and duId stays unset.
        View viewById = mRadioGroup.getChildAt(checkedRadioButtonId);

        if (viewById != null) {
            SymptomDuration symptomDuration = (SymptomDuration) viewById.getTag();
            if (symptomDuration != null) {
                consultDocBean.duId = symptomDuration.id;
            }
        }

        ConsultModel.consultDoc(consultDocBean).
                compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<ConsultDocBean>>(this) {
            @Override
            public void success(Result<ConsultDocBean> o) {

                if (o != null && o.result != null) {
                    ConsultDocBean result = o.result;
                    // The consult id and md5 are saved locally and copied onto the ECG record only
                    // when the server returns both non-empty; the success toast and result are
                    // sent either way.
                    if (!StringUtils.isEmpty(result.id) && !StringUtils.isEmpty(result.md5)) {
                        //存咨询id
                        ConsultIDInfo consultIDInfo = new ConsultIDInfo();
                        consultIDInfo.id = result.id;
                        consultIDInfo.md5 = result.md5;

                        mEcgInfo.counselId = consultIDInfo.id;
                        mEcgInfo.md5 = consultIDInfo.md5;

                        DataBaseHelper.getInstance().insert(consultIDInfo);
                    }
                }

                toast(R.string.consult_success);

                Intent intent = new Intent();

                intent.putExtra("key_data", mEcgInfo.id);
                //设置为已咨询
                mEcgInfo.counselStatus = 1;
                intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));

                // Result code 1001 together with extras "key_data" (ECG id) and "ecgInfo" (record
                // JSON) is what the calling screen receives.
                setResult(1001, intent);
                finish();
            }

            @Override
            public void failed(Result<ConsultDocBean> o) {
                super.failed(o);
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including cancelling the chooser, keeps the previous
        // doctor.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CODE_SELECT_DOC) {
            String docJson = data.getStringExtra("key_data");
            DocInfo docInfo = JsonUtils.fromJson(docJson, DocInfo.class);
            mDocInfo = docInfo;
            mDocName.setText(docInfo.name);

            BitmapUtils.loadXjkPic(docInfo.photo, this, mHead, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        }

    }

    /**
     * Block size is samples per second × (50 / walk speed), the samples that fill 50 length units
     * at the walk speed. At 25 that is 2 seconds: a rate of 256 gives 512 samples per block, and
     * 512.71 (cast to 512) gives 1024. The count rounds up, so 3000 samples at 512 per block make
     * 6 blocks, the last one partly filled.
     */
    private void update() {
        int sampleRatio = (int) Config.getSampleRatio();
        XJKLog.e("波形异常", "当前采样率10：" + sampleRatio);
        mBlockSize = (int) (sampleRatio * (50 / mWalkSpeed));
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Apart from onDecode, the ECGView callbacks have no effect on this screen.
     */
    @Override
    public void unPay() {

    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    @Override
    public void confirmAfSuccess(String pdf) {

    }

    @Override
    public void confirmAfFailure(String error) {

    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {

    }

    @Override
    public void onCollectError(String error) {
    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean remarkSelect) {
    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> dhrList) {

    }

    @Override
    public void notifySample(int sample) {
    }

    @Override
    public void onError(String msg) {
    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String msg) {
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String message) {
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo info) {
    }

    @Override
    public void onGeneratrOrderFailed(String message) {
    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData data) {
        // Only the first channel of the decoded data is drawn.
        mPoints = data.data[0];
        update();

        if (mEcgTime != null && mEcgInfo != null) {
            if (!TextUtils.isEmpty(mEcgInfo.startTime)) {
                // Shows the first ten characters of startTime, so a non-empty value needs at least
                // that many.
                mEcgTime.setText(mEcgInfo.startTime.substring(0, 10));
            } else {
                mEcgTime.setText("");
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Only the focused field's limit applies: 100 characters for the symptom text, 255 for the
        // question. Reaching the limit shows a toast on every further change; the text itself is
        // not cut.
        if (mOther.isFocused()) {
            if (s.toString().length() >= 100) {
                toast(R.string.measure_ecg_symptoms_notice);
            }
        } else if (mCounsel.isFocused()) {
            if (s.toString().length() >= 255) {
                toast(R.string.consult_question_input_length_notice);
            }
        }

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onDecodeError() {
    }

    @Override
    public void onDecodeBig(long point, long sum, float[] bytes) {

    }

    @Override
    public void onAiDataPrepared(AIDataInfo data) {

    }

    /**
     * One item per block. Each item is an ECGBlockView that draws mBlockSize samples starting at
     * its block's offset in mPoints.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.Hv> {

        @Override
        public Hv onCreateViewHolder(ViewGroup parent, int viewType) {
            ECGBlockView mView = new ECGBlockView(parent.getContext());
            // The width of 50 × mUnit matches the 50 in update's block size, so one block's
            // samples fill one item. The start time parses mEcgInfo.startTime, so a record with a
            // start time is expected here.
            mView.setUnit(mUnit)
                    .setStartTime(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime())
                    .setLayoutParams(new ViewGroup.LayoutParams((int) (50 * mUnit), ViewGroup.LayoutParams.MATCH_PARENT));
            return new Hv(mView);
        }

        @Override
        public void onBindViewHolder(Hv holder, int position) {
            // The offset is position × block size; with 512 samples per block, item 3 starts at
            // sample 1536.
            holder.mView
                    .setGain(mGain)
                    .setWalkSpeed(mWalkSpeed)
                    .setPointCount(mBlockSize)
                    .setData(mPoints, position * mBlockSize, false);
        }

        @Override
        public int getItemCount() {
            return mBlockCount;
        }

        class Hv extends RecyclerView.ViewHolder {
            ECGBlockView mView;

            Hv(View itemView) {
                super(itemView);
                mView = (ECGBlockView) itemView;
            }
        }
    }


}
