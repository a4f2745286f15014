/*
 * Shows one recorded ECG as a horizontally scrolling strip of fixed-width wave blocks, together
 * with heart-rate figures, AI or expert diagnosis panels, remark tags and a PDF share. onCreate
 * reads the stored chart settings, binds the views, then initData turns the intent JSON into an
 * ECGInfo; initEcg merges it with the local database row, works out the sampling rate and starts
 * ECGPresenter.work. The presenter answers through the ECGView callbacks: onDecode stores the
 * decoded channels, AF markers and heart-rate figures and then calls update, which recomputes
 * block size and count and refreshes the adapter. mSample, mWalkSpeed, mGain, mPoints, mBlockSize
 * and mAfResults are shared by the activity, both adapters and the PDF export, so they must be set
 * before the views that read them are bound. EventBus delivers download, ECG-state and heart-rate
 * events between registration in onCreate and unregistration in onDestroy.
 */
package com.garvefen.hp.app.ecg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.data.PDFCreator;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.ecg.util.CounselDoctorUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.db.bean.Txj3HeatResult;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.PushExpertEcgInfo;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.garvefen.hp.http.bean.response.BeatsDisDataInfo;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.utils.ViewUtils;
import com.garvefen.hp.view.TagView;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.GifView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 心电详情
 */
public class ECGDetailActivity extends BaseActivity implements ECGView, View.OnClickListener {

    /**
     * Request code for the full-screen wave viewers started from onClick; onActivityResult copies
     * the remark back only when they return result code 101.
     */
    public static final int REQUEST_CODE_ECG_TAB = 1000;
    /**
     * Intent extra holding pushed expert JSON; initData reads it only when the "key_data" extra is
     * empty.
     */
    public static final String EXT_PUSH_EXPERT_ECG_INFO = "ext_push_expert_ecg_info";
    /**
     * Extra key under which ModifyRemarkActivity returns the edited remark; it is read in
     * onActivityResult only for result code 1002.
     */
    public static final String EXT_ECG_REMAKE = "ext_ecg_remake";
    /**
     * Samples subtracted in onDecode from the first AF excursion point; update only checks whether
     * the result is positive, so scrolling to AF happens only when that point lies beyond 2048
     * samples.
     */
    private static final int START_AF_MARGIN = 2048;
    /**
     * Not final: initEcg overwrites it with one second of samples (mSample * 1), e.g. 256 at 256
     * Hz, before it is passed to getExcursionPoint. Being static, the value is shared by every
     * instance of this screen.
     */
    private static int EXCURSION_LEN = 512;

    /**
     * Walk speed as a pre-formatted string, then gain with one decimal; 25 and 10 give "25mm/s
     * 10.0mm/mv".
     */
    private static final String FORMAT_SET = "%smm/s %.1fmm/mv";

    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    private List<AFResult> mAfList;
    /**
     * Walk speed and gain come from SharedUtils in initSetting, can be changed by the settings
     * dialog, and feed block sizing, the block views and the PDF.
     */
    private float mWalkSpeed;
    private float mGain;
    /**
     * Pixel size of one chart unit from DensityUtils.getEcgUnit; each block view is mUnit * 50
     * pixels wide.
     */
    private float mUnit;
    /**
     * Channel that is drawn: the second decoded channel when more than one exists, otherwise the
     * first.
     */
    private float[] mPoints;
    /**
     * Every decoded channel; shareEcgDetail uses its length to choose a single-channel or
     * multi-channel PDF.
     */
    private float[][] mAllPoints;
    /**
     * Not changed anywhere here; it is passed to every block view, to the PDF data and into the
     * PDF file name.
     */
    private boolean reverse = false;
    /**
     * Sampling rate in Hz resolved in initEcg; 0 means not yet resolved and triggers the fallback
     * chain there.
     */
    private int mSample;
    /**
     * Samples per block and number of blocks; update recomputes both and the adapter reports
     * mBlockCount as its item count.
     */
    private int mBlockSize;
    private int mBlockCount;
    private ECGPresenter mEcgPresenter;
    private LinearLayoutManager mManager;

    private ECGTableView mEcgTableView;
    private TextView mTvAvgHr;
    private TextView mTvMaxHr;
    private TextView mTvMinHr;
    private ImageView mIvHeartMaxErr;
    private ImageView mIvHeartMinErr;
    private TextView mTvDurTime;
    private TextView mTvDur;
    private LinearLayout mLlClickHint;
    private TextView mTvSetting;
    private String shareFilePath;
    private PDFCreator pdfCreator;
    private ECGInfo mEcgInfo;
    private TextView mTvDisease;
    private RecyclerView mRvEcgDiagnosis;
    private TagView mTagRemark;
    private ImageView ivMeasureEdit;
    private long mDuration;
    private ECGHrInfo mEcgHrInfo;
    /**
     * Toggled by the filter-state click and passed to every work call, so toggling decodes the
     * record again.
     */
    private boolean isFilter = true;
    /**
     * Read from the intent; when true, mDuration comes from the download-over event rather than
     * from the start and end times.
     */
    private boolean isChatView = false;

    /**
     * AF markers keyed by sample position in ascending order, with value 0 for a segment start and
     * 1 for its end; filled by Adapter.setAFList and handed to block views and the PDF data.
     */
    private Map<Integer, Integer> mAfResults = new TreeMap<>(new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            return o1 - o2;
        }
    });

    /**
     * Request code for ModifyRemarkActivity; matched together with result code 1002 in
     * onActivityResult.
     */
    private static final int RQ_MODIFY_REMAKE = 1624;
    private LinearLayout mLlExpertRead;
    private TextView mTvMaxRr;
    private TextView mTvMaxRrTime;
    private TextView mTvCardiacNum;
    private TextView mTvDocAdvice;
    private TextView mTvSignDate;
    private ImageView mIvDocSign;
    private DateUtils mDateUtils = new DateUtils();
    private DeviceInfo lastDeviceInfo;
    /**
     * AI beat data from onAiDataPrepared; each bound block receives it through setPvcData.
     */
    private ECGView.AIDataInfo mPointsPvc;
    /**
     * Image list from onDrawDhrSuccess; its arrival refreshes the diagnosis list when that list
     * exists.
     */
    private ArrayList<String> mDhrFiles;
    private LinearLayout llPvc;
    private TextView tvBeatDisease, tvHeartCount, tvcBeatsDisCount, tvcBeatsDisRate;
    private ECGDiagnosisAdapter mDiagnosisAdapter;
    private ConstraintLayout mClAiLayout;
    /**
     * Verdict sentence set by analysisAf and embedded in the PDF; it stays empty unless analysis
     * equals 1.
     */
    private String mDiseaseStr = "";
    /**
     * A non-empty value makes remark editing and collecting show a permission toast instead of
     * acting.
     */
    private String mCheckUserId;

    private IWXAPI iwxapi;

    /**
     * Builds the API object with the application context and registers the given app id; onCreate
     * calls it once after the data has been set up.
     */
    private void regToWx(String app) {
        iwxapi = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), app, false);
        // 将应用的appId注册到微信
        iwxapi.registerApp(app);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_detail_v1);
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        // getShareFilePath is evaluated only when a PDF is created, so mEcgInfo and shareFilePath
        // need to be set by then rather than now.
        pdfCreator = new PDFCreator(this) {
            @Override
            public String getShareFilePath() {
                // Name is the formatted start time, gain, walk speed, an optional "_R_" and the
                // record id; with gain 10 and speed 25 the middle reads "_10.0mm_mv_25.0mm_s"
                // because floats print with one decimal.
                String fileName = DateUtils.getTimeString(
                        DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(),
                        6) +
                        "_" + mGain + "mm_mv_" + mWalkSpeed + "mm_s" + (reverse ? "_R_" : "") +
                        mEcgInfo.id + ".pdf";
                return shareFilePath + fileName;
            }
        };
        // Order matters: settings must be loaded before initView uses them, and views must exist
        // before initData, because initEcg writes to them and starts the presenter whose callbacks
        // update the adapter.
        initSetting();
        initView();
        initData();
        EventBus.getDefault().register(this);
        regToWx("WX_APP_ID_PLACEHOLDER");


    }

    /**
     * Only in chat view; duration is whole seconds between the file head's millisecond times minus
     * 2, e.g. start 1000 and end 61000 give 61 - 1 - 2 = 58.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
        if (isChatView){
            mDuration = event.fileHead.endTime / 1000 - event.fileHead.startTime / 1000 - 2;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsSuccess starts true and only onDecodeError clears it, so coming back to the screen
        // after a failed decode runs the decode again.
        if (!mIsSuccess) {
            mEcgPresenter.work(isFilter, isChatView);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loading dialog that shareEcgDetail may have shown, so it does not remain
        // after the screen is left.
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent event) {
        // A new measurement starting elsewhere stops the presenter's drawing here.
        if (event.startEcg) {
            // 停止绘图
            mEcgPresenter.stop();
        }
    }

    private void initSetting() {
        mUnit = DensityUtils.getEcgUnit(this);
        // Falls back to 25 mm/s and 10 mm/mV when nothing has been stored yet.
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25f);
        mGain = SharedUtils.getFloat("ecg_gain", 10f);
    }

    private void initView() {
        // The right title icon starts the PDF share.
        title().setTitle(R.string.ecg_detail_report).setRightVisible(View.VISIBLE).setRightIcon(R.mipmap.share)
                .setRightClick(() -> {
                    shareEcgDetail();
                });
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // Writes the values just loaded back to SharedUtils and the fields, leaving them
        // unchanged.
        setSetting(mWalkSpeed, mGain);

        mEcgTableView = (ECGTableView) findViewById(R.id.ecg_table);
        mTvAvgHr = findViewById(R.id.tv_average_hr);
        mTvMaxHr = findViewById(R.id.tv_max_hr);
        mTvMinHr = findViewById(R.id.tv_min_hr);
        mIvHeartMaxErr = findViewById(R.id.iv_ecg_detail_max_hr_err);
        mIvHeartMinErr = findViewById(R.id.iv_ecg_detail_min_hr_err);
        mTvDurTime = findViewById(R.id.tv_ecg_detail_dur_time);
        mTvDur = findViewById(R.id.tv_ecg_detail_dur);
        mLlClickHint = findViewById(R.id.ll_remark_click_hint);
        mTvDisease = findViewById(R.id.tv_disease);
        mRvEcgDiagnosis = findViewById(R.id.lv_ecg_diagnosis);
        mTvSetting = findViewById(R.id.tv_setting);
        mClAiLayout = findViewById(R.id.cl_ecg_detail_ai);
        mTagRemark = findViewById(R.id.tag_ecg_detail_remark_group);
        mLlExpertRead = findViewById(R.id.ll_expert_result);
        mTvMaxRr = findViewById(R.id.tv_max_rr);
        mTvMaxRrTime = findViewById(R.id.tv_max_rr_time);
        mTvCardiacNum = findViewById(R.id.tv_cardiac_num);
        mTvDocAdvice = findViewById(R.id.tv_doc_advice);
        mTvSignDate = findViewById(R.id.tv_sign_date);
        mIvDocSign = findViewById(R.id.iv_doc_sign);
        llPvc = findViewById(R.id.ll_pvc);
        // AI分析结果
        tvBeatDisease = findViewById(R.id.tv_beat_disease);
        tvHeartCount = findViewById(R.id.tv_heartCount);
        tvcBeatsDisCount = findViewById(R.id.tv_cBeatsDisCount);
        tvcBeatsDisRate = findViewById(R.id.tv_cBeatsDis_rate);
        ivMeasureEdit = findViewById(R.id.iv_ecg_detail_measure_edit);

        mLlClickHint.setOnClickListener(this);
        findViewById(R.id.iv_ecg_detail_full).setOnClickListener(this);
        findViewById(R.id.tag_ecg_detail_remark_group).setOnClickListener(this);
        findViewById(R.id.tv_consult).setOnClickListener(this);
        findViewById(R.id.iv_ecg_detail_measure_edit).setOnClickListener(this);
        ivMeasureEdit.setOnClickListener(this);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);

        // Horizontal orientation lays blocks side by side, so scrolling moves along the time axis.
        mManager = new LinearLayoutManager(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        // "##.#" drops a trailing zero: 25 shows as "25", 12.5 as "12.5".
        final DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(Locale.getDefault(), FORMAT_SET, df.format(mWalkSpeed), mGain));
    }

    /**
     * Two entry routes: a full ECG JSON goes through initEcg, while pushed expert JSON only builds
     * an ECGInfo holding the id taken from the address and the current user id. In the push route
     * no work call starts here; queryEcgInfoByIdSuccess later runs initEcg once a record for the
     * same user and id or md5 arrives.
     */
    private void initData() {
        Intent intent = getIntent();
        String ecgStr = intent.getStringExtra("key_data");
        isChatView = intent.getBooleanExtra("isChatView",false);
        String pushExpertEcgInfo = intent.getStringExtra(EXT_PUSH_EXPERT_ECG_INFO);
        mCheckUserId = SharedUtils.getString("related_user");
        // With neither extra present the screen stays empty and mEcgPresenter stays null.
        if (TextUtils.isEmpty(ecgStr) && TextUtils.isEmpty(pushExpertEcgInfo)) {
            toast(R.string.data_abnormal);
            return;
        }

        if (!TextUtils.isEmpty(ecgStr)) {
            mEcgInfo = JsonUtils.fromJson(ecgStr, ECGInfo.class);
            initEcg();
        } else {
            // Unwraps JSON objects that arrived as quoted strings. Trace: "data":"{\"x\":1}" first
            // loses the quote before the brace, giving "data":{\"x\":1}", then the quote after the
            // closing brace, giving "data":{\"x\":1}, then each \" becomes a plain quote, giving
            // "data":{"x":1}.
            PushExpertEcgInfo expertEcgInfo = new Gson().fromJson(pushExpertEcgInfo.replaceAll("\"\\{", "{")
                            .replaceAll("\\}\"", "}").replaceAll("\\\\\"", "\""),
                    PushExpertEcgInfo.class);
            ECGInfo ecgInfo = new ECGInfo();
            ecgInfo.id = expertEcgInfo.getAddress();
            mEcgInfo = ecgInfo;
            mEcgInfo.userId = SharedUtils.getString("key_user_id");
            mEcgPresenter = applyPresenter(new ECGPresenter(ECGDetailActivity.this, ecgInfo));
        }
    }

    /**
     * Derives a base name from dataUrl, e.g. ".../abc.dat" gives "abc"; if the last segment has no
     * dot, the second substring throws after the first assignment, so the whole segment is used.
     */
    private void queryLocalData() {
        String url = mEcgInfo.dataUrl;
        String fileName = "";
        if (!TextUtils.isEmpty(url))
            try {
                fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // Matches local rows whose path contains that name for the same user with isShow set; only
        // the first match's path and filterPath are copied.
        QueryBuilder<ECGInfo> builder = new QueryBuilder<ECGInfo>(ECGInfo.class)
                .where("path like ? ", "%" + fileName + "%")
                .whereAppendAnd().whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd().whereEquals("isShow", true);

        List<ECGInfo> listSub = DataBaseHelper.getInstance().query(builder);
        if (listSub != null && listSub.size() > 0) {
            ECGInfo mEcgInfoSub = listSub.get(0);
            mEcgInfo.path = mEcgInfoSub.path;
            mEcgInfo.filterPath = mEcgInfoSub.filterPath;
        }
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void initEcg() {
        // Looks up a local file only when the incoming record carries no path.
        if (mEcgInfo != null && TextUtils.isEmpty(mEcgInfo.path)) {
            queryLocalData();
        }
        // Keeps the incoming object because mEcgInfo may be replaced by the database row; its
        // disease, and its analysis when non-zero, take precedence over the stored values.
        final ECGInfo numFormatEcg = mEcgInfo;
        // Looks up the stored row with the same md5 for this user.
        QueryBuilder<ECGInfo> builder = new QueryBuilder<ECGInfo>(ECGInfo.class)
                .whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd().whereIn("md5", mEcgInfo.md5);

        List<ECGInfo> list = DataBaseHelper.getInstance().query(builder);
        if (list != null && list.size() > 0) {
            mEcgInfo = list.get(0);
            mEcgInfo.disease = numFormatEcg.disease;
            // 之前已经经过修整过，则使用之前修整的结果
            if (numFormatEcg.analysis != 0) {
                mEcgInfo.analysis = numFormatEcg.analysis;
            }
            if (!TextUtils.isEmpty(mEcgInfo.dhrDiseaseStr)) {
                // The stored row keeps the expert result as a JSON string, so it is parsed back
                // into dhrDisease.
                mEcgInfo.dhrDisease = new Gson().fromJson(mEcgInfo.dhrDiseaseStr, DhrDisease.class);
            }
        }
        if (mEcgInfo != null) {
            if (!TextUtils.isEmpty(mEcgInfo.dataRemark)) {
                setEcgRemark();
            }

            Calendar calendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date startDate = format.parse(mEcgInfo.startTime);
                Date endDate = format.parse(mEcgInfo.endTime);
                calendar.setTime(startDate);
                endCalendar.setTime(endDate);
                int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
                // Only the day of month is compared: when equal, the end shows just the time after
                // the space, otherwise everything after the first "-", so the end year is dropped.
                if (startDay == endDay) {
                    mTvDurTime.setText(mEcgInfo.startTime + "~" + mEcgInfo.endTime.substring(mEcgInfo.endTime.indexOf(" ") + 1));
                } else {
                    mTvDurTime.setText(mEcgInfo.startTime + "~" + mEcgInfo.endTime.substring(mEcgInfo.endTime.indexOf("-") + 1));
                }
                // Duration is whole seconds between the parsed times; a parse failure is logged
                // and both labels keep their previous text.
                long dur = (endDate.getTime() - startDate.getTime()) / 1000;
                mTvDur.setText(dur + "秒");
            } catch (Exception e) {
                XJKLog.d(TAG, "时间格式化错误 msg = " + e);
            }


            // Builds the AF list from the disease JSON with quotes stripped; an expert result
            // containing AF then replaces it, so the expert result wins.
            if (mEcgInfo.disease != null) {
                mAfList = JsonUtils.getAfList(JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", ""));
            }
            if (DhrDisease.hasAf(mEcgInfo.dhrDisease)) {
                mAfList = JsonUtils.getAfList(JsonUtils.toJson(mEcgInfo.dhrDisease.diseases).replaceAll("\"", ""));
            }

            // Sums heart counts and premature-beat counts over all segments; a total heart count
            // of 0 leaves every AI label untouched.
            List<BeatDisease> beatsDisData = mEcgInfo.beatsDisData;
            if (mEcgInfo.beatsDisData != null) {
                // AI 分析结果
                llPvc.setVisibility(View.VISIBLE);
                int total_heartCount = 0;
                int total_cBeatsDisCount = 0;
                Set<String> cBeatsDisTypeSet = new LinkedHashSet<>();
                for (BeatDisease beatDisease : beatsDisData) {
                    total_heartCount = total_heartCount + beatDisease.heartCount;
                    total_cBeatsDisCount = total_cBeatsDisCount + beatDisease.cBeatsDisCount;
                    cBeatsDisTypeSet.add(beatDisease.cBeatsDisType);
                }
                if (total_heartCount != 0) {
                    String a = getString(R.string.ventricular_premature_beat);
                    // The "normal" text is shown only if there are no premature beats.
                    if (total_cBeatsDisCount == 0) {
                        tvBeatDisease.setText(getString(R.string.normal));
                        tvBeatDisease.setTextColor(0xFF252525);
                    } else {
                        tvBeatDisease.setTextColor(0xFFFC9698);
                        tvBeatDisease.setText(a);
                        tvHeartCount.setText(total_heartCount + "");
                        tvcBeatsDisCount.setText(total_cBeatsDisCount + "");
                        // setScale(2, 0) rounds away from zero, so 1 of 3 beats (33.333…) shows
                        // 33.34% and 3 of 250 shows 1.2%.
                        BigDecimal bigDecimal = new BigDecimal(total_cBeatsDisCount * 100f / total_heartCount);
                        float result = bigDecimal.setScale(2, 0).floatValue();
                        tvcBeatsDisRate.setText(result + "%");
                    }
                }
            }

            // Sampling-rate priority: the file head when a local path exists, otherwise markers in
            // the URL, then deviceTypeVer, then the Config default.
            String url = mEcgInfo.dataUrl;
            if (!TextUtils.isEmpty(mEcgInfo.path)) {
                FileInputStream fis = null;
                try {
                    File file = new File(mEcgInfo.path);
                    fis = new FileInputStream(file);
                    // 获取表头部分
                    byte[] headBytes = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                    fis.read(headBytes);
                    byte[] fileHeadBytes = FileHead.parseHead(headBytes);
                    ECGFileHeadV3 head = new ECGFileHeadV3();
                    head.parse(fileHeadBytes);
                    mSample = (int) head.fEcgSample;
                } catch (Exception e) {
                    XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (!TextUtils.isEmpty(url)) {
                // URLs containing jkc, txj, tx3 or jka give 256 Hz; any other non-empty URL gives
                // 512 Hz.
                if (url.contains("jkc")) {
                    mSample = 256;
                } else if (url.contains("txj")) {
                    mSample = 256;
                } else if (url.contains("tx3") || url.contains("jka")) {
                    mSample = 256;
                } else {
                    mSample = 512;
                }
            }
        }
        // Reached when neither path nor URL produced a rate; jkw maps to 512 Hz and txj, jkc, tx3
        // and jka to 256 Hz.
        if (mSample == 0) {
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")) {
                mSample = 256;
            }
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "jkw")) {
                mSample = 512;
            }
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "jkc")) {
                mSample = 256;
            }
            if (StringUtils.equals(mEcgInfo.deviceTypeVer, "tx3") || StringUtils.equals(mEcgInfo.deviceTypeVer, "jka")) {
                mSample = 256;
            }
        }
        // Last resort when the device type matched none of the known ones.
        if (mSample == 0) {
            mSample = (int) Config.getSampleRatio();
        }
        XJKLog.e("波形异常", "当前采样率13：" + mSample);

        analysisAf();
        // One second of samples, e.g. 512 at 512 Hz, used as the excursion length for AF
        // positions.
        EXCURSION_LEN = mSample * 1;
        long startTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        // Outside chat view the duration is the whole-second difference between end and start; in
        // chat view it is set by the download event.
        if (!isChatView){
            long endTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime();
            mDuration = endTime / 1000 - startTime / 1000;
        }


        // A new presenter is created and started on every initEcg call; its results arrive through
        // onDecode and the other ECGView callbacks.
        mEcgPresenter = applyPresenter(new ECGPresenter(ECGDetailActivity.this, mEcgInfo));
        mEcgPresenter.work(isFilter, isChatView);

        shareFilePath = FileDirUtils.getDirFilePath("share");

        // Hides the AI section when the device config says not to show it, otherwise when
        // Config.isRegister() is true; this runs after the beat loop above, so it overrides that
        // loop's setting it visible.
        final int showForEcg = DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo);
        if (showForEcg == DiseaseDetectConfig.CONFIG_NOT_SHOW) {
            // 无该项配置, AI分析不显示
            llPvc.setVisibility(View.GONE);
        } else {
            if (Config.isRegister()) {
                llPvc.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when analysis equals 1: a non-empty AF list gives the suspected-AF text in
     * semi-transparent red, otherwise the sinus-rhythm text; other values leave the label and
     * mDiseaseStr as they were.
     */
    private void analysisAf() {
        if (mEcgInfo.analysis == 1 && mAfList != null && mAfList.size() > 0) {
            // 房颤
            mTvDisease.setText(getResources().getString(R.string.suspicious_af));
            mTvDisease.setTextColor(0x99FF6664);
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        } else if (mEcgInfo.analysis == 1) {
            // 正常
            mTvDisease.setText(getResources().getString(R.string.sr));
            mTvDisease.setTextColor(0xFF252525);
            mDiseaseStr = getString(R.string.this_ecg_normal);
        }
    }

    /**
     * Updates the fields and persists them, so the next opening of any ECG screen reads the same
     * speed and gain.
     */
    private void setSetting(float walkSpeed, float gain) {
        this.mWalkSpeed = walkSpeed;
        this.mGain = gain;
        SharedUtils.putFloat("ecg_walk_speed", walkSpeed);
        SharedUtils.putFloat("ecg_gain", gain);
    }

    /**
     * Cleared by onDecodeError and checked in onResume to decide whether to decode again.
     */
    private boolean mIsSuccess = true;

    /**
     * Does nothing until onDecode has supplied points.
     */
    private void update() {
        if (mPoints == null) return;

        XJKLog.e("波形异常", "当前采样率14：" + mSample);
        // Samples per block = 50 / walkSpeed * sample, so at 25 mm/s and 256 Hz a block holds 2 *
        // 256 = 512 samples, and at 50 mm/s 256; because each block is a fixed 50 units wide, a
        // faster speed shows less time per block.
        mBlockSize = (int) (50 / mWalkSpeed * mSample);
        // Rounds up so a partial last block is included: 7680 samples in 512-sample blocks give
        // 15, 7700 give 16.
        mBlockCount = (int) Math.ceil(mPoints.length * 1.0f / mBlockSize);

        mAdapter.notifyDataSetChanged();
        // mStartPoint is positive only when an AF segment starts far enough in; posting waits for
        // layout so a first visible item exists to measure.
        if (mStartPoint > 0) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View firstVisibleItem = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                    if (firstVisibleItem != null) {
                        int itemWidth = firstVisibleItem.getWidth();
                        int itemCount = mManager.getItemCount();
                        int realWidth = mRecyclerView.getWidth();
                        // Scrolls to the block before the one holding the first AF start, clamped
                        // at 0, then shifts it left by half a block; e.g. position 5000 with
                        // 512-sample blocks gives 9 - 1 = 8.
                        int startP = ECGActivity.getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        int startPos = startP / mBlockSize - 1;
                        if (startPos < 0) {
                            startPos = 0;
                        }
                        mManager.scrollToPositionWithOffset(startPos, -firstVisibleItem.getWidth() / 2);
                    }
                }
            });
        } else {
            // Without a far-enough AF segment the strip starts at the first block.
            mRecyclerView.scrollToPosition(0);
        }
    }

    private int mStartPoint = 0;

    @Override
    public void onDecode(BaseECGPresenter.DecodedData r) {
        if (r.data.length > 1) {
            mPoints = r.data[1];
        } else {
            mPoints = r.data[0];
        }
        mAllPoints = r.data;
        // mStartPoint is only recomputed when AF is present; otherwise it keeps its previous
        // value, initially 0.
        if (mAfList != null && mAfList.size() > 0) {
            mStartPoint = ECGActivity.getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN) - START_AF_MARGIN;
            mAdapter.setAFList(mAfList);
        }
        if (r.heartResult != null) {
            mEcgHrInfo = ECGHrInfo.from(r.heartResult);
            // Links the heart-rate info to this record's file and id before the expert panel reads
            // it.
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            initDhrResult();
            XJKLog.d(TAG, "*********" + "avg = " + mEcgHrInfo.AVGHr + "   max = " + mEcgHrInfo.maxHr + " min = " + mEcgHrInfo.minHr + " detail = " +
                    (mEcgHrInfo.resultList == null ? "null" : (mEcgHrInfo.resultList.size() + "," + mEcgHrInfo.resultList.get(0).size())));
            mTvAvgHr.setText(String.valueOf(mEcgHrInfo.AVGHr));
            mTvMaxHr.setText(String.valueOf(mEcgHrInfo.maxHr));
            // Warning icons appear for a maximum above 120 bpm or a minimum below 50 bpm.
            ViewUtils.visibleWith(mIvHeartMaxErr, mEcgHrInfo.maxHr > 120);
            mTvMinHr.setText(String.valueOf(mEcgHrInfo.minHr));
            ViewUtils.visibleWith(mIvHeartMinErr, mEcgHrInfo.minHr < 50);
        }

        // The images drawn here come back through onDrawDhrSuccess.
        mEcgPresenter.drawWaveByDhr(mPoints, mSample, mEcgInfo.dhrDisease, mEcgInfo.id);
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCalculateHrSuccess(Txj3HeatResult r) {
        if (r != null) {
            mEcgHrInfo = ECGHrInfo.from(r);
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            initDhrResult();
            XJKLog.d(TAG, "*********" + "avg = " + mEcgHrInfo.AVGHr + "   max = " + mEcgHrInfo.maxHr +
                    " min = " + mEcgHrInfo.minHr + " detail = " + (mEcgHrInfo.resultList == null ? "null"
                    : (mEcgHrInfo.resultList.size() + "," + mEcgHrInfo.resultList.get(0).size())));
            mTvAvgHr.setText(String.valueOf(mEcgHrInfo.AVGHr));
            mTvMaxHr.setText(String.valueOf(mEcgHrInfo.maxHr));
            ViewUtils.visibleWith(mIvHeartMaxErr, mEcgHrInfo.maxHr > 120);
            mTvMinHr.setText(String.valueOf(mEcgHrInfo.minHr));
            ViewUtils.visibleWith(mIvHeartMinErr, mEcgHrInfo.minHr < 50);
        }
    }

    /**
     * The callbacks from here through notifySample have no effect on this screen.
     */
    @Override
    public void waitUploading() {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void onGeneratrOrderFailed(String msg) {
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo orderInfo) {
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    @Override
    public void confirmAfFailure(String errMsg) {

    }

    @Override
    public void confirmAfSuccess(String filePath) {
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String filePath) {

    }

    @Override
    public void notifySample(int sample) {

    }

    @Override
    public void onError(String errMsg) {
        // Not cancelable, with an empty first-button label; confirming closes the screen.
        new ConfirmDialog(this).setTxt(getString(R.string.file_not_exist)).setBtnFirst("").setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog dlg, boolean confirm) {
                        dlg.dismiss();
                        if (confirm) {
                            ECGDetailActivity.this.finish();
                        }
                    }
                }).show();
    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecg, String remark) {
        // Result code 101 with the updated JSON lets the caller refresh the record's remark.
        ToastUtils.show(ECGDetailActivity.this, getString(R.string.add_remake_success));
        mEcgInfo.dataRemark = remark;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecg));
        setResult(101, intent);
    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecg, boolean isCollect) {
        // Result code 102 tells the caller the collect flag changed.
        ToastUtils.show(ECGDetailActivity.this, getString(isCollect ? R.string.collection_success : R.string.cancel_collection));
        mEcgInfo.isCollect = isCollect ? 1 : 0;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecg));
        setResult(102, intent);
    }

    @Override
    public void onCollectError(String errMsg) {
    }

    @Override
    public void queryCounselStatusSuccess(CounselStatusInfo counselStatus) {
        // CounselDoctorUtils decides the next step from the returned status.
        CounselDoctorUtils.turnCounselDoctor(this, counselStatus, mEcgInfo);
    }

    @Override
    public void onDecodeBig(long start, long end, float[] data) {

    }


    @Override
    public void onDecodeError() {
        // Marks the decode as failed so onResume tries again.
        mIsSuccess = false;
    }

    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo aiDataInfo) {
        mPointsPvc = aiDataInfo;
        // The callback may arrive off the main thread, so the block rebuild is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }


    @Override
    public void onDrawDhrSuccess(ArrayList<String> listFiles) {
        mDhrFiles = listFiles;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The diagnosis adapter exists only after initDhrResult created it.
                if (mDiagnosisAdapter != null) {
                    mDiagnosisAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo mECGInfo) {
        XJKLog.i(TAG, "查询ECG信息返回：" + mECGInfo.toString() + "  \r\n" +
                "本地：" + mEcgInfo.toString());
        // Accepts the server record only for the same user and the same id or md5.
        if (StringUtils.equals(mECGInfo.userId, mEcgInfo.userId)
                && (StringUtils.equals(mECGInfo.id, mEcgInfo.id) || StringUtils.equals(mECGInfo.md5, mEcgInfo.md5))) {
            XJKLog.i(TAG, "查询ECG信息返回，更新本地：" + mECGInfo.toString() + " \r\n"
                    + "本地：" + mEcgInfo.toString());
            // An empty start time means the record came from a push, so the server record is
            // adopted and fully initialised, which starts a new decode.
            if (TextUtils.isEmpty(mEcgInfo.startTime)) {
                mEcgInfo = mECGInfo;
                initEcg();
            }
            // Merges server fields into the local record and re-evaluates the AF verdict.
            mEcgInfo = ECGModel.updateLocalEcgInfo(mECGInfo, mEcgInfo);
            analysisAf();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ecg_detail_full:
                if (mEcgInfo == null) return;
                // tx3 and jka records open TXJ3ECGActivity, records of type "group" open
                // BigECGActivityV2, all others ECGActivity; each gets the record JSON and
                // REQUEST_CODE_ECG_TAB.
                if ("tx3".equals(mEcgInfo.deviceTypeVer) || "jka".equals(mEcgInfo.deviceTypeVer)) {
                    Intent intent3 = new Intent(ECGDetailActivity.this, TXJ3ECGActivity.class);
                    intent3.putExtra("key_data", JsonUtils.toJson(mEcgInfo));
                    startActivityForResult(intent3, REQUEST_CODE_ECG_TAB);
                } else {
                    boolean isBigType = StringUtils.equals(mEcgInfo.type, "group");
                    if (isBigType) {
                        Intent intent2 = new Intent(ECGDetailActivity.this, BigECGActivityV2.class);

                        intent2.putExtra("key_data", JsonUtils.toJson(mEcgInfo));

                        startActivityForResult(intent2, REQUEST_CODE_ECG_TAB);
                    } else {
                        Intent intent2 = new Intent(ECGDetailActivity.this, ECGActivity.class);
                        intent2.putExtra("key_data", JsonUtils.toJson(mEcgInfo));
                        startActivityForResult(intent2, REQUEST_CODE_ECG_TAB);
                    }
                }
                break;
            case R.id.tv_setting:
                // Only the two-argument change is acted on: it persists the values, redraws the
                // table with the new gain and recomputes blocks through update.
                new ECGSettingDialog(this).setCheckGain(mGain).setCheckWalkSpeed(mWalkSpeed)
                        .setOnChangeListener(new ECGSettingDialog.OnChangeListener() {
                            public void change(float walkSpeed, float gain) {
                                setSetting(walkSpeed, gain);
                                mEcgTableView.setGain(gain);
                                mEcgTableView.invalidate();
                                update();
                            }

                            @Override
                            public void change(float walkSpeed, float gain, int progress, int yAxisCount) {

                            }
                        }).show();
                break;

            case R.id.btn_back:
                finish();
                break;
            case R.id.ecg_tv_filter_state:
                // Flips filtering and decodes the record again with the new setting.
                isFilter = !isFilter;
                mEcgPresenter.work(isFilter, isChatView);
                break;
            case R.id.ll_remark_click_hint:
            case R.id.iv_ecg_detail_measure_edit:
            case R.id.tag_ecg_detail_remark_group:
                // Editing is refused while a related user's data is being viewed.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                Intent intent = new Intent(this, ModifyRemarkActivity.class);
                intent.putExtra("remark", mEcgInfo.dataRemark);
                intent.putExtra("fileId", mEcgInfo.id);
                intent.putExtra("userId", mEcgInfo.userId);
                intent.putExtra("isCollect", mEcgInfo.isCollect);
                intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                startActivityForResult(intent, RQ_MODIFY_REMAKE);
                break;
            case R.id.tv_consult:
                mEcgPresenter.queryCounselStatus();
                break;
            case R.id.iv_collection:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                // Sends the opposite collect flag: 0 becomes 1 and any other value becomes 0.
                mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId, mEcgInfo.isOwn,
                        mEcgInfo.isCollect == 0 ? 1 : 0,
                        mEcgInfo.dataRemark, false, "");
                break;
        }
    }

    /**
     * Requires decoded data. A single channel uses the page-based create(0, …); several channels
     * set type 1, one gain per channel and use create(data, …). onFinish opens the landscape
     * preview when type is 0 and the portrait preview otherwise.
     */
    private void shareEcgDetail() {
        if (mAllPoints == null || mAllPoints.length == 0) {
            Toast.makeText(ECGDetailActivity.this, R.string.request_data_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        final PDFCreator.DrawData data = new PDFCreator.DrawData();

        if (mAllPoints.length == 1) {
            data.mPoints = mPoints;
            data.mGains = new float[]{mGain};
        } else {
            data.mMultiPoints = mAllPoints;
            data.type = 1;
            data.mGains = new float[mAllPoints.length];
            // Every channel is drawn with the same gain.
            Arrays.fill(data.mGains, mGain);
        }

        data.mSample = mSample;
        data.mWalkSpeed = mWalkSpeed;
        data.mEcgHrInfo = mEcgHrInfo;
        data.mAfResults = mAfResults;
        data.reverse = reverse;
        data.isShowPpg = false;
        // Fixed layout of 5 lines per page and 10 pages.
        data.mSinglePageLines = 5;
        data.mSharePages = 10;
        data.id = mEcgInfo.id;
        data.startTime = mEcgInfo.startTime;

        data.mDuration = mDuration;
        data.mDiseaseStr = mDiseaseStr;
        data.deviceTypeVer = mEcgInfo.deviceTypeVer;
        data.dhrStatus = mEcgInfo.dhrStatus;
        data.dhrDisease = mEcgInfo.dhrDisease;
        PDFCreator.OnPDFCreate callback = new PDFCreator.OnPDFCreate() {
            @Override
            public void onStart() {
                showLoading(getString(R.string.share_data_generation));
            }

            @Override
            public void onFinish(String path) {
                dismissLoading();
                Intent intent = new Intent(ECGDetailActivity.this, data.type == 0 ? sharePdqPreviewActivity.class : sharePdqPortraitPreviewActivity.class);
                intent.putExtra("pdf_path", path);
                startActivity(intent);
            }

            @Override
            public void onFailed() {
                toast(R.string.request_data_failed);
                dismissLoading();
            }

            @Override
            public void onLowMemory() {
                toast(R.string.low_memory_for_ecg);
                showToastDialog(getResources().getString(R.string.low_memory_for_ecg), null);
            }
        };
        if (mAllPoints.length == 1) {
            pdfCreator.create(0, data, callback);
        } else {
            pdfCreator.create(data, callback);
        }
    }

    /**
     * The back key closes the screen before default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches republish result 101 with the updated record, so the screen that opened
        // this one also sees the new remark.
        if (requestCode == RQ_MODIFY_REMAKE && resultCode == 1002) {
            // 修改备注
            mEcgInfo.dataRemark = data.getStringExtra(EXT_ECG_REMAKE);
            setEcgRemark();
            Intent intent = new Intent();
            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
            setResult(101, intent);
        }
        else if (requestCode == REQUEST_CODE_ECG_TAB && resultCode == 101) {
            // Only the remark is taken from a full-screen viewer's result; other fields stay as
            // they are here.
            ECGInfo cur = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            mEcgInfo.dataRemark = cur.dataRemark;
            setEcgRemark();
            Intent intent = new Intent();
            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
            setResult(101, intent);
        }
    }

    /**
     * Each item is one ECGBlockView mUnit * 50 pixels wide and full height, showing mBlockSize
     * samples that start at position * mBlockSize, e.g. position 3 with 512-sample blocks starts
     * at sample 1536.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.HV> {

        @Override
        public HV onCreateViewHolder(ViewGroup parent, int viewType) {
            ECGBlockView view = new ECGBlockView(parent.getContext());
            // AF markers are attached only when a view is created while the map is non-empty;
            // views created while it was empty never receive them here.
            if (mAfResults != null && mAfResults.size() > 0) {
                view.setAfResults(mAfResults);
            }
            view.setUnit(mUnit)
                    .setStartTime(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime())
                    .setLayoutParams(new ViewGroup.LayoutParams((int) (mUnit * 50), ViewGroup.LayoutParams.MATCH_PARENT));
            return new HV(view);
        }

        @Override
        public void onBindViewHolder(HV holder, int position) {
            holder.mView.setGain(mGain).setWalkSpeed(mWalkSpeed).setPointCount(mBlockSize).setPvcData(mPointsPvc)
                    .setData(mPoints, position * mBlockSize, reverse)
            ;
        }

        @Override
        public int getItemCount() {
            return mBlockCount;
        }

        /**
         * Keeps only entries with rhythmDistype 1, storing start as 0 and end as 1 at their
         * excursion points, e.g. {5120:0, 7680:1}; equal positions overwrite earlier entries.
         */
        public void setAFList(List<AFResult> afList) {
            mAfResults.clear();
            if (afList != null && afList.size() > 0) {
                for (AFResult afResult : afList) {
                    if (afResult.rhythmDistype == 1) {
                        mAfResults.put(ECGActivity.getExcursionPoint(afResult.start, EXCURSION_LEN), 0);
                        mAfResults.put(ECGActivity.getExcursionPoint(afResult.end, EXCURSION_LEN), 1);
                    }
                }
            }
        }

        class HV extends RecyclerView.ViewHolder {
            ECGBlockView mView;

            HV(View itemView) {
                super(itemView);
                mView = (ECGBlockView) itemView;
            }
        }
    }

    /**
     * 删除单个文件：
     *
     * @param filePath$Name 要删除的文件的文件名
     * @return 单个文件删除成功返回true, 否则返回false
     */
    private boolean deleteSingleFile(String filePath$Name) {
        File file = new File(filePath$Name);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                XJKLog.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath$Name + "成功！");
                return true;
            } else {
                ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed, filePath$Name));
                return false;
            }
        } else {
            // Directories and missing paths both get the "does not exist" toast.
            ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed_not_exist, filePath$Name));
            return false;
        }
    }

    private void initDhrResult() {
        // Without an expert result the expert panel is hidden, and the AI panel is hidden only
        // when the last device's number is one isHospitolWatch matches.
        if (mEcgInfo.dhrDisease == null) {
            mLlExpertRead.setVisibility(View.GONE);
            boolean hasAF = lastDeviceInfo != null && DiseaseDetectConfig.getInstance().isHospitolWatch(lastDeviceInfo.number);
            ViewUtils.visibleWith(mClAiLayout, !hasAF);
        } else {
            if (mEcgHrInfo != null) {
                mLlExpertRead.setVisibility(View.VISIBLE);
                mClAiLayout.setVisibility(View.GONE);
                // Longest RR interval from the minimum heart rate: 60000 / 50 bpm gives 1200 ms;
                // the last two characters, "ms", are drawn at 10 dp.
                String rr = 60 * 1000 / mEcgHrInfo.minHr + "ms";
                SpannableString spannableString = new SpannableString(rr);
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) DensityUtils.dp2px(this, 10f));
                spannableString.setSpan(absoluteSizeSpan, rr.length() - 2, rr.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mTvMaxRr.setText(spannableString);
                // minTime / mSample turns a sample index into seconds, e.g. 2560 at 256 Hz is 10
                // s, shown as start time plus 10 s minus 1 s.
                mTvMaxRrTime.setText(DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() - 1000 + mEcgHrInfo.minTime / mSample * 1000,
                        5));

                // The count is the size of the first result list; the last character of the
                // formatted text is drawn at 10 dp.
                String s = getString(R.string.time_content, String.valueOf(mEcgHrInfo.resultList.get(0).size()));
                SpannableString countSpannableString = new SpannableString(s);
                AbsoluteSizeSpan countAbsoluteSizeSpan = new AbsoluteSizeSpan((int) DensityUtils.dp2px(this, 10f));
                countSpannableString.setSpan(countAbsoluteSizeSpan, s.length() - 1, s.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mTvCardiacNum.setText(countSpannableString);

                // The diagnosis list is set up only when Config.isRegister() is false, and the
                // wave blocks are refreshed at the same time.
                if (!Config.isRegister()) {
                    mDiagnosisAdapter = new ECGDiagnosisAdapter();
                    mRvEcgDiagnosis.setLayoutManager(new LinearLayoutManager(this));
                    mRvEcgDiagnosis.setAdapter(mDiagnosisAdapter);
                    mAdapter.notifyDataSetChanged();
                }

            }
            // Advice is replaced only when non-empty; the sign date and signature image are always
            // set.
            if (!TextUtils.isEmpty(mEcgInfo.dhrDisease.advise)) {
                mTvDocAdvice.setText(mEcgInfo.dhrDisease.advise);
            }
            mTvSignDate.setText(getString(R.string.date_content, mEcgInfo.dhrDisease.date));
            BitmapUtils.loadXjkPic(BitmapUtils.getImgUrl(mEcgInfo.dhrDisease.dhrSign), this, mIvDocSign, 0, 0, 0, null);
        }
    }

    /**
     * Status 3 uses the expert wording with an AF or normal verdict from dhrDisease; any other
     * status uses the AI wording with mDiseaseStr.
     */
    private String getAnalysisStr() {
        if (mEcgInfo.dhrStatus != 3) {
            return getString(R.string.ai_analysis_content, mDiseaseStr);
        }
        if (DhrDisease.hasAf(mEcgInfo.dhrDisease)) {
            return getString(R.string.expert_read_content, getString(R.string.this_ecg_ysfc));
        }
        return getString(R.string.expert_read_content, getString(R.string.this_ecg_normal));
    }

    private void initGif() {
    }

    /**
     * Rows are the expert diseases followed by the beat results; it is created only when
     * dhrDisease is non-null, which its methods rely on.
     */
    class ECGDiagnosisAdapter extends RecyclerView.Adapter<ECGDiagnosisAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ECGDetailActivity.this).inflate(R.layout.list_item_ecg_diagnosis, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder finalHolder, int position) {
            Object serializable;
            if (mEcgInfo.dhrDisease.diseases != null) {
                // With 2 diseases and 3 beat results, positions 0–1 are diseases and 2–4 map to
                // beat results 0–2.
                if (position >= mEcgInfo.dhrDisease.diseases.size()) {
                    serializable = mEcgInfo.dhrDisease.beatsDisDatas.get(position - mEcgInfo.dhrDisease.diseases.size());
                } else {
                    serializable = mEcgInfo.dhrDisease.diseases.get(position);
                }
            } else {
                serializable = mEcgInfo.dhrDisease.beatsDisDatas.get(position);
            }
            // The default cases leave the row visible with empty text and the GIF view's
            // visibility as it was.
            finalHolder.convertView.setVisibility(View.VISIBLE);
            if (serializable instanceof DhrDiseaseInfo) {
                DhrDiseaseInfo dhrDiseaseResultData = (DhrDiseaseInfo) serializable;
                String symptom = "";
                String symptomDesc = "";
                // Rhythm types 0 to 2 show an animated GIF; types 3 to 7 hide the image.
                switch (dhrDiseaseResultData.rhythmDistype) {
                    case 0:
                        symptomDesc = getString(R.string.sinus_rhythm_desc);
                        symptom = getString(R.string.sinus_rhythm);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        // The asset is opened on a worker thread and handed to the GifView on the
                        // UI thread; an open failure only prints the stack trace.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("normal_ecg.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case 1:
                        symptom = getString(R.string.atrial_fibrillation);
                        symptomDesc = getString(R.string.atrial_fibrillation_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("af_ecg.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case 2:
                        symptom = getString(R.string.VT);
                        symptomDesc = getString(R.string.VT_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("vt_ecg.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case 3:
                        symptom = getString(R.string.short_ventricular_tachycardia);
                        symptomDesc = getString(R.string.short_ventricular_tachycardia_desc);
                        finalHolder.mIvEcg.setVisibility(View.GONE);
                        break;
                    case 4:
                        symptom = getString(R.string.bipartite_law_normal);
                        symptomDesc = getString(R.string.bipartite_law_normal_desc);
                        finalHolder.mIvEcg.setVisibility(View.GONE);

                        break;
                    case 5:
                        symptom = getString(R.string.triad_law);
                        symptomDesc = getString(R.string.triad_law_desc);
                        finalHolder.mIvEcg.setVisibility(View.GONE);

                        break;
                    case 6:
                        symptom = getString(R.string.very_short_coupling_interval);
                        symptomDesc = "测试转用 6 desc ";
                        finalHolder.mIvEcg.setVisibility(View.GONE);

                        break;
                    case 7:
                        symptom = "测试转用 7";
                        symptomDesc = "测试转用 7 desc ";
                        finalHolder.mIvEcg.setVisibility(View.GONE);
                        break;
                    default:
                        finalHolder.convertView.setVisibility(View.VISIBLE);
                        break;
                }

                finalHolder.mTvSymptom.setText(symptom);
                finalHolder.mTvSymptomDesc.setText(symptomDesc);
            } else {
                BeatsDisDataInfo beatsDisData = (BeatsDisDataInfo) serializable;
                String symptom = "";
                String symptomDesc = "";
                // Beat codes N and 0 both map to sinus rhythm with the normal GIF; V, L and R have
                // their own GIFs; !, /, F and Q hide the image.
                switch (beatsDisData.cBeatsDisType) {
                    case "N":
                        symptom = getString(R.string.sinus_rhythm);
                        symptomDesc = getString(R.string.sinus_rhythm_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("normal_ecg.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case "V":
                        symptom = getString(R.string.ventricular_premature_beat);
                        symptomDesc = getString(R.string.pvc_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("pvc_ecg.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case "!":
                        symptom = getString(R.string.ventricular_flutter_wave);
                        symptomDesc = getString(R.string.ventricular_flutter_wave_desc);
                        finalHolder.mIvEcg.setVisibility(View.GONE);
                        break;
                    case "L":
                        symptom = getString(R.string.left_bundle_branch);
                        symptomDesc = getString(R.string.left_bundle_branch_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("left_bundle_branch.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case "R":
                        symptom = getString(R.string.right_bundle_branch);
                        symptomDesc = getString(R.string.right_bundle_branch_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("right_bundle_branch.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case "/":
                        symptom = getString(R.string.pacing_heart_beat);
                        symptomDesc = getString(R.string.pacing_heart_beat_desc);
                        finalHolder.mIvEcg.setVisibility(View.GONE);
                        break;
                    case "0":
                        symptom = getString(R.string.sinus_rhythm);
                        symptomDesc = getString(R.string.sinus_rhythm_desc);
                        finalHolder.mIvEcg.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = getAssets().open("normal_ecg.gif");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalHolder.mIvEcg.setGifStream(in);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        break;
                    case "F":
                        symptom = getString(R.string.fusion_wave);
                        symptomDesc = "测试专用 F desc";
                        finalHolder.mIvEcg.setVisibility(View.GONE);
                        break;
                    case "Q":
                        symptom = "测试专用 Q";
                        symptomDesc = "测试专用 Q desc";
                        finalHolder.mIvEcg.setVisibility(View.GONE);
                        break;
                    default:
                        finalHolder.convertView.setVisibility(View.VISIBLE);
                        break;
                }
                finalHolder.mTvSymptom.setText(symptom);
                finalHolder.mTvSymptomDesc.setText(symptomDesc);

            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            int diseases = mEcgInfo.dhrDisease.diseases == null ? 0 : mEcgInfo.dhrDisease.diseases.size();
            int beatsDisDatas = mEcgInfo.dhrDisease.beatsDisDatas == null ? 0 : mEcgInfo.dhrDisease.beatsDisDatas.size();
            return diseases + beatsDisDatas;
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView mTvSymptom;
            TextView mTvSymptomDesc;
            GifView mIvEcg;
            View convertView;

            public Holder(View itemView) {
                super(itemView);
                mTvSymptom = itemView.findViewById(R.id.tv_symptom);
                mTvSymptomDesc = itemView.findViewById(R.id.tv_symptom_desc);
                mIvEcg = itemView.findViewById(R.id.iv_ecg);
                // convertView is the ll_read_result container whose visibility the bind step sets.
                convertView = itemView.findViewById(R.id.ll_read_result);
            }
        }
    }

    /**
     * Tags come from the comma-separated remark with empty pieces dropped: " a,,b " trims to
     * "a,,b" and yields "a" and "b", while spaces inside a piece such as "a, b" are kept.
     */
    private void setEcgRemark() {
        mTagRemark.removeAllViews();
        String remark = mEcgInfo.dataRemark;
        remark = remark.trim();
        String[] split = remark.split(",");
        ArrayList<String> stringList = new ArrayList<>();
        for (String str : split) {
            if (str != null && !TextUtils.isEmpty(str)) {
                stringList.add(str);
            }
        }

        // With no tags the hint is shown in place of the edit icon, and the other way round when
        // tags exist.
        if (stringList.isEmpty()) {
            ivMeasureEdit.setVisibility(View.GONE);
            mLlClickHint.setVisibility(View.VISIBLE);
        } else {
            ivMeasureEdit.setVisibility(View.VISIBLE);
            mLlClickHint.setVisibility(View.GONE);
            for (String name : stringList) {
                // Each tag is a fresh view inflated without a parent and then added to the tag
                // group.
                TextView texView = (TextView) View.inflate(this, R.layout.item_tag_ecg_detail_remark, null);
                texView.setText(name);
                mTagRemark.addView(texView);
            }
        }
    }
}
