package com.garvefen.hp.app.ecg;

import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.NoScrollLinearLayoutManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Full-screen ECG viewer: a horizontally paged waveform list with time-jump buttons, filter and
 * reverse toggles, favourites, consultation and a PDF export row that is hidden until unlocked by
 * long presses.
 */
public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    private Button mBtnSet;
    private TextView mTvSetting;
    private LinearLayout mllSavePdf;
    private View mPdfTriger;
    private TextView mTvDate;
    private TextView mTvDuration;
    private TextView mTvYsfc;
    private TextView mTvFilterState;
    private ImageView mIvReverse;
    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    private NoScrollLinearLayoutManager mManager;
    private ECGTableView mEcgTableView;
    private JKCBigECGPresenter mEcgPresenter;
    private ECGInfo mEcgInfo;
    private int mSample;
    private float mUnit;
    private float mGain;
    private float mWalkSpeed;
    private long mDuration;
    private MarqueeTextView mTvMarkHint;
    private ConstraintLayout container;
    private List<AFResult> mAfList;
    private ProgressBar mProgressBar;
    private static int EXCURSION_LEN = 512;
    private TextView mTvAvGhr;
    private String mCheckUserId;
    private ImageView mIvConsult;
    private int mPointNumOneLine;
    private TextView iv60MinLeft;
    private TextView iv60MinRight;
    private TextView ivTimeVeracity;
    private TextView ivGainStability;

    private String shareFilePath;
    private long mSettingPdfTime;
    private int mValidIndex;
    private boolean isFilter = true;
    private ImageView mIvCollection;
    private boolean isChatView = false;
    private boolean disableConsult = false;

    private boolean valueSwitchPhoneShowAd;

    long currentTimeSecond ;
    int nextTime ;

    /**
     * Binds views and listeners. setSetting and the table view read mWalkSpeed, mGain and mUnit as
     * they stand, so those fields need their values before this runs.
     */
    private void initView() {

        mProgressBar = findViewById(R.id.progress_bar);
        mTvDate = (TextView) findViewById(R.id.tv_date);

        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvSetting.getPaint().setAntiAlias(true);
        mTvSetting.setOnClickListener(this);
        mBtnSet = (Button) findViewById(R.id.btn_set);
        mllSavePdf = findViewById(R.id.ecg_ll_out_pdf);
        mPdfTriger = findViewById(R.id.pdf_triger);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);
        mTvYsfc = (TextView) findViewById(R.id.tv_ysfc);
        mTvFilterState = (TextView) findViewById(R.id.ecg_tv_filter_state);
        mIvReverse = (ImageView) findViewById(R.id.iv_reverse);
        mIvCollection = (ImageView) findViewById(R.id.iv_collection);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        setSetting(mWalkSpeed, mGain);
        mEcgTableView = findViewById(R.id.ecg_table);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);
        mTvMarkHint = findViewById(R.id.tv_mark_hint);
        container = findViewById(R.id.container);
        mTvAvGhr = findViewById(R.id.tv_avg_hr);

        mIvConsult = findViewById(R.id.iv_consult);

        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.ecg_tv_create_pdf).setOnClickListener(this);
        findViewById(R.id.ecg_tv_screen_shot).setOnClickListener(this);
        findViewById(R.id.ecg_tv_save_pdf).setOnClickListener(this);
        findViewById(R.id.iv_remake).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_consult).setOnClickListener(this);

        iv60MinLeft = findViewById(R.id.iv_60min_left);
        iv60MinLeft.setOnClickListener(this);
        iv60MinRight = findViewById(R.id.iv_60min_right);
        iv60MinRight.setOnClickListener(this);
        findViewById(R.id.iv_1s_left).setOnClickListener(this);
        findViewById(R.id.iv_1s_right).setOnClickListener(this);
        findViewById(R.id.iv_1min_left).setOnClickListener(this);
        findViewById(R.id.iv_1min_right).setOnClickListener(this);
        findViewById(R.id.iv_5min_left).setOnClickListener(this);
        findViewById(R.id.iv_5min_right).setOnClickListener(this);
        findViewById(R.id.iv_10min_left).setOnClickListener(this);
        findViewById(R.id.iv_10min_right).setOnClickListener(this);
        ivTimeVeracity = findViewById(R.id.iv_time_veracity);
        ivGainStability = findViewById(R.id.iv_gain_stability);
        ivTimeVeracity.setOnClickListener(this);
        ivGainStability.setOnClickListener(this);

        mIvReverse.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);
        mTvFilterState.setOnClickListener(this);
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);
        mManager = new NoScrollLinearLayoutManager(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first = mManager.findFirstVisibleItemPosition();
                View firstView = mManager.findViewByPosition(first);
                // Scrolled offset in pixels, assuming every page has the first visible page's
                // width, e.g. width 1000, first 3, left -200 gives 3200.
                int totalDistance = firstView.getWidth() * first - firstView.getLeft();
                int itemCount = mManager.getItemCount();
                int allDistance = firstView.getWidth() * itemCount - mRecyclerView.getWidth();
                // Scaled to thousandths of the scrollable range, e.g. 3200 of 9000 gives 355.
                int scal = totalDistance * 1000 / allDistance;
                mProgressBar.setProgress(scal);

                if (valueSwitchPhoneShowAd && ("release".equals("manufacturer") ||  DebugController.beProducMode)) {

                    int last = mManager.findLastVisibleItemPosition();
                    int left = firstView.getLeft();
                    int right = firstView.getRight();
                    int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
                    //屏幕宽度的30%
                    int target = first;
                    // The highlight moves to the next page once the first page's right edge is
                    // left of 30% of the screen, e.g. below 324 px on a 1080 px screen.
                    if (right < mScreenWidth * 0.3 && first < last) {
                        target = first + 1;
                    }

                    // Only the target page shows its start and end markers and supplies the Y
                    // range; every other visible page has them hidden.
                    for (int visible = first; visible <= last; visible++) {
                        View view = mManager.findViewByPosition(visible);
                        View startView = view.findViewById(R.id.img_start);
                        View endView = view.findViewById(R.id.img_end);
                        if (target == visible) {
                            startView.setVisibility(View.VISIBLE);
                            endView.setVisibility(View.VISIBLE);
                            float maxY = ((ECGBlockView) view.findViewById(R.id.ecg_block)).getMaxY();
                            float minY = ((ECGBlockView) view.findViewById(R.id.ecg_block)).getMinY();
                            manufacturerSetCurrentRangeY(maxY, minY);
                            XJKLog.i(TAG, "visible:" + visible + " maxY:" + maxY + " minY:" + minY);
                        } else {
                            startView.setVisibility(View.GONE);
                            endView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Hidden unlock: the first long press starts an 8 second window with tag 0, the second
        // sets tag 1, and the third within the window shows the PDF row and clears the tag. Each
        // view keeps its own count, but both share mSettingPdfTime.
        View.OnLongClickListener lcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Object tag = v.getTag();
                if (tag == null) {
                    v.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else {//8秒内
                    if (System.currentTimeMillis() - mSettingPdfTime < 8000) {
                        Integer t = (Integer) tag;
                        v.setTag(t + 1);
                        if (t == 1) {
                            mllSavePdf.setVisibility(View.VISIBLE);
                            v.setTag(null);
                        }
                    } else {
                        v.setTag(null);
                    }
                }
                return true;
            }
        };
        mTvSetting.setOnLongClickListener(lcl);
        mPdfTriger.setOnLongClickListener(lcl);
        mIvCollection.setOnClickListener(this);
    }

    /**
     * Loads the record from the intent JSON, refreshes it from the local database, works out the
     * sample rate and starts the first page load.
     */
    private void initData() {
        String json = getIntent().getStringExtra("key_data");
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        disableConsult = getIntent().getBooleanExtra("disableConsult", false);
        if(isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }
        if (TextUtils.isEmpty(json)) {
            toast(R.string.data_abnormal);
            return;
        }
        mEcgInfo = JsonUtils.fromJson(json, ECGInfo.class);
        if (mEcgInfo != null && TextUtils.isEmpty(mEcgInfo.path)) {
            queryLocalData();
        }
        // Keeps the intent copy because the database row below replaces mEcgInfo but lacks the
        // current disease and analysis values.
        ECGInfo tempInfo = mEcgInfo;

        //重新查询本地数据
        QueryBuilder<ECGInfo> builder = new QueryBuilder<>(ECGInfo.class);
        builder.whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd()
                .whereIn("md5", mEcgInfo.md5);

        List<ECGInfo> query = DataBaseHelper.getInstance().query(builder);
        if (query.size() > 0) {
            mEcgInfo = query.get(0);
            mEcgInfo.disease = tempInfo.disease;
            // Analysis is carried over only when nonzero, so a zero from the intent never
            // overwrites the stored value.
            if (tempInfo.analysis != 0) {
                mEcgInfo.analysis = tempInfo.analysis;
            }
        }
        //拿到af数据
        if (mEcgInfo != null && mEcgInfo.disease != null) {
            // All double quotes are stripped from the JSON before the AF list is parsed.
            String afListStr = JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", "");
            mAfList = JsonUtils.getAfList(afListStr);
        }

        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(mEcgInfo.path)) {
            FileInputStream fis = null;
            try {
                File file = new File(mEcgInfo.path);
                fis = new FileInputStream(file);
                // Only the V3 header is read. On any failure mSample stays 0 and the fallbacks
                // below decide the rate.
                byte b[] = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                fis.read(b);
                byte[] fileBytes = FileHead.parseHead(b);
                ECGFileHeadV3 head = new ECGFileHeadV3();
                head.parse(fileBytes);
                mSample = (int) head.fEcgSample;
            } catch (Exception e) {
                XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sample rate fallback order: file header, then a marker in dataUrl, then deviceTypeVer,
        // then the configured default.
        if (mSample == 0 && !TextUtils.isEmpty(dataUrl)) {
            if (dataUrl.contains("jkc")) {
                mSample = 256;
            } else if (dataUrl.contains("txj")) {
                mSample = 256;
            } else {
                mSample = 512;
            }
        }
        if (mSample == 0){
            if(StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")){
                mSample = 256;
            }
            if(StringUtils.equals(mEcgInfo.deviceTypeVer, "jkw")){
                mSample = 512;
            }
            if(StringUtils.equals(mEcgInfo.deviceTypeVer, "jkc")){
                mSample = 256;
            }
        }
        if (mSample == 0) {
            mSample = (int) Config.getSampleRatio();
        }
        // One line holds 10 seconds and the valid index sits at 30 seconds, e.g. 2560 and 7680
        // points at 256 Hz.
        mPointNumOneLine = mSample * 10;
        mValidIndex = mSample * 30;

        XJKLog.e("波形异常","当前采样率13："+mSample);

        // Static, so the value is shared by every instance. It is one second of samples and must
        // be set before analysisAf runs.
        EXCURSION_LEN = mSample * 1;
        analysisAf();

        long startTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        if (!isChatView){
            // Each timestamp is cut to whole seconds before subtracting. mDuration is not computed
            // here in chat view.
            mDuration = (DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime()) / 1000
                    - (startTime / 1000); //结束时间-开始时间
        }

        setTime(mDuration);
        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTime));

        setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        mEcgPresenter = applyPresenter(new JKCBigECGPresenter(this, mEcgInfo));
        List<ECGHrInfo> ecgHrInfos = mEcgPresenter.checkEcgHrInfo();
        if (ecgHrInfos != null && ecgHrInfos.size() > 0) {
            // The average heart rate comes from the first entry only.
            ECGHrInfo ecgHrInfo = ecgHrInfos.get(0);
            mTvAvGhr.setText(String.valueOf(ecgHrInfo.AVGHr));
        } else {
            if (!TextUtils.isEmpty(mEcgInfo.filterPath)) {
                File filterFile = new File(mEcgInfo.filterPath);
                filterFile.exists();
            }
        }
        // isCollect == 1 selects the disabled icon, and any other value selects the enabled one.
        mIvCollection.setImageResource(mEcgInfo.isCollect == 1 ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);

        if (mEcgInfo.counselStatus != 1) {
            int counselStatus = mEcgInfo.counselStatus;
        }
        shareFilePath = FileDirUtils.getDirFilePath("share");

        //首次加载数据
        currentTimeSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        nextTime = 0 ;
        // The first page loads from the record start with offset 0 and the filter on.
        mEcgPresenter.showNext(false, isFilter, currentTimeSecond, nextTime);
    }
}
