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
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.ui.ECGPPGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.ppg.PPGPresenter;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Older ECG viewer, kept for reference. It shows one recording as horizontally scrolling blocks,
 * with an optional PPG trace, PDF export and AF marks.
 */
@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView,
        View.OnClickListener {

    private static int EXCURSION_LEN = 512;

    private TextView mTvDate, mTvSetting, mTvDuration, mTvYsfc, mTvFilterState , mTvAvGhr;

    private Button mBtnSet;

    private long mSettingPdfTime;

    private LinearLayout mllSavePdf;

    private LinearLayoutManager mManager;

    private RecyclerView.Adapter mAdapter;

    private ProgressBar mProgressBar;
    private ImageView mIvConsult;
    private ImageView mIvReverse;
    private ImageView mIvCollection;
    private MarqueeTextView mTvMarkHint;

    private long mDuration;

    ECGInfo mEcgInfo;

    DeviceInfo lastDeviceInfo;

    private ECGTableView mEcgTableView;
    /**
     * 病症相关
     */
    private List<AFResult> mAfList;

    private RecyclerView mRecyclerView;

    private PPGPresenter mPpgPresenter;
    private ECGPresenter mEcgPresenter;
    private ConstraintLayout container;
    private boolean disableConsult = false;

    boolean isShowPpg = false;//控制是否显示ppg视图
    private ImageView mIvPpg;

    private boolean isPreparePpg;

    private boolean isFilter = true;

    //每份多少页
    private int mSharePages;
    //每页多少行
    private int mSinglePageLines;
    private boolean isChatView = false;
    private String mCheckUserId;
    private int mValidIndex;
    float mUnit;
    float mGain;
    float mWalkSpeed;
    float mPpgWalkSpeed;
    float mPpgSample;
    int mSample;
    private int mPointNumOneLine;
    int mPpgPointNumOneLine;
    private boolean valueSwitchPhoneShowAd;
    private View mPdfTriger;
    private String shareFilePath;

    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mTvSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvSetting.getPaint().setAntiAlias(true);
        mTvSetting.setOnClickListener(this);
        mBtnSet = (Button) findViewById(R.id.btn_set);
        mllSavePdf = (LinearLayout) findViewById(R.id.ecg_ll_out_pdf);
        mPdfTriger = findViewById(R.id.pdf_triger);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);
        mTvYsfc = (TextView) findViewById(R.id.tv_ysfc);
        mTvFilterState = (TextView) findViewById(R.id.ecg_tv_filter_state);
        mIvReverse = (ImageView) findViewById(R.id.iv_reverse);
        mIvPpg = (ImageView) findViewById(R.id.iv_PPG);
        mIvCollection = (ImageView) findViewById(R.id.iv_collection);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        setSetting(mWalkSpeed, mGain, mSinglePageLines, mSharePages);
        mEcgTableView = (ECGTableView) findViewById(R.id.ecg_table);
        mEcgTableView.setUnit(mUnit);
        mEcgTableView.setGain(mGain);
        mTvMarkHint = (MarqueeTextView) findViewById(R.id.tv_mark_hint);

        container = (ConstraintLayout) findViewById(R.id.container);

        mTvAvGhr = (TextView) findViewById(R.id.tv_avg_hr);
        mIvConsult = (ImageView) findViewById(R.id.iv_consult);

        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.ecg_tv_create_pdf).setOnClickListener(this);
        findViewById(R.id.ecg_tv_screen_shot).setOnClickListener(this);
        findViewById(R.id.ecg_tv_save_pdf).setOnClickListener(this);
        findViewById(R.id.iv_remake).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_consult).setOnClickListener(this);
        if (isShowPpg) {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico);
        } else {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico_disable);
        }
        mIvReverse.setOnClickListener(this);
        mIvPpg.setOnClickListener(this);
        mIvConsult.setOnClickListener(this);
        mManager = new LinearLayoutManager(this);
        mTvFilterState.setOnClickListener(this);
        mManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new CommonAdapter<String>(this,
                R.layout.item_ecg_ppg_block, null) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                // The millivolt row is shown only when the switch is on and the app is in
                // manufacturer or production mode.
                if (valueSwitchPhoneShowAd
                        && (Config.isManufacturer() || DebugController.beProducMode)
                        ) {
                    holder.setVisible(R.id.ll_millivolt, true);
                } else {
                    holder.setVisible(R.id.ll_millivolt, false);
                }
                ECGPPGBlockView view = holder.getView(R.id.ecg_ppg_block);
                view.setPointNumOneLine(mPointNumOneLine);
                view.setmPpgPointNumOneLine(mPpgPointNumOneLine);
                // Range of 65536.
                view.setRange(1 << 16);
                // ECG start index of this block. Block 0 starts at sample 0, and every later block
                // is shifted by mValidIndex. For example, at 256 Hz and 25 mm/s, block 2 starts at
                // 2*2560 + 7680 = 12800.
                view.setEcgWaveFrame(mEcgInfo.path, position * mPointNumOneLine + (position > 0 ? mValidIndex : 0),
                        position * mPpgPointNumOneLine + (position > 0 ? (int) (mValidIndex * mPpgSample) : 0),
                        mWalkSpeed, mGain, isFilter, mValidIndex, isShowPpg, mPpgWalkSpeed);

            }
        };
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int itemIndex = mManager.findFirstVisibleItemPosition();
                View first = mManager.findViewByPosition(itemIndex);
                int width = first.getWidth();
                // Assumes all blocks have the same width. For example, width 1000, first visible
                // item 3 and left -200 give 3200 px scrolled.
                int totleScroll = width * itemIndex - first.getLeft();

                int maxScroll = width * mManager.getItemCount() - mRecyclerView.getWidth();
                // Progress is scaled to 0..1000 of the total scrollable width.
                mProgressBar.setProgress(totleScroll * 1000 / maxScroll);
                if (valueSwitchPhoneShowAd && (Config.isManufacturer() || DebugController.beProducMode)) {
                    int lastItemIndex = mManager.findLastVisibleItemPosition();
                    int left = first.getLeft();
                    int right = first.getRight();

                    // Threshold is 0.3 of the screen width, so 324 px on a 1080 px screen.
                    double width_20 = getResources().getDisplayMetrics().widthPixels * 0.3;
                    int currentIndex = 0;
                    // The next block is selected only when another block is visible.
                    if (right < width_20 && itemIndex < lastItemIndex) {
                        //第一个条目大部分已滑出屏幕，选中下一个
                        currentIndex = itemIndex + 1;
                    } else {
                        currentIndex = itemIndex;
                    }

                    // Only the selected block shows its start and end cursors. Its Y range is
                    // passed on for the manufacturer display.
                    for (int i = itemIndex; i <= lastItemIndex; i++) {
                        View inneritem = mManager.findViewByPosition(i);
                        View startCursor = inneritem.findViewById(R.id.img_start);
                        View endCursor = inneritem.findViewById(R.id.img_end);
                        if (currentIndex == i) {
                            startCursor.setVisibility(View.VISIBLE);
                            endCursor.setVisibility(View.VISIBLE);

                            float maxY = ((ECGPPGBlockView) inneritem.findViewById(R.id.ecg_ppg_block)).getMaxY();
                            float minY = ((ECGPPGBlockView) inneritem.findViewById(R.id.ecg_ppg_block)).getMinY();
                            manufacturerSetCurrentRangeY(maxY, minY);
                            XJKLog.i(TAG, "visible:" + i + " maxY:" + maxY + " minY:" + minY);
                        } else {
                            startCursor.setVisibility(View.GONE);
                            endCursor.setVisibility(View.GONE);
                        }

                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        //8秒内连续长按三次，显示导出PDF入口
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The tag counts long presses per view. The first press sets the tag to 0 and
                // starts the 8 s window. The third press, made while the tag is 1, shows the PDF
                // panel and clears the tag. The start time is shared by both views.
                Object tag = view.getTag();
                if (tag == null) {
                    view.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - mSettingPdfTime < 8 * 1000) {
                        int time = (int) tag;
                        view.setTag(time + 1);
                        if (time == 1) {
                            mllSavePdf.setVisibility(View.VISIBLE);
                            view.setTag(null);
                        }
                    } else {
                        // A press after the window only clears the count. It does not start a new
                        // window; the next press does that.
                        view.setTag(null);
                    }
                }
                return true;
            }
        };

        mTvSetting.setOnLongClickListener(onLongClickListener);
        mPdfTriger.setOnLongClickListener(onLongClickListener);
        mIvCollection.setOnClickListener(this);
    }

    private void initData() {
        String data = getIntent().getStringExtra("key_data");
        // In chat view the record belongs to the related user, so that user's id is kept.
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        disableConsult = getIntent().getBooleanExtra("disableConsult", false);
        if (isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }
        // Empty data shows a toast and returns before anything else is set up.
        if (TextUtils.isEmpty(data)) {
            toast(R.string.data_abnormal);
            return;
        }
        mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);
        //查询本地同名文件是否存在
        if (mEcgInfo != null) {
            // No local path yet, so the database is searched for a copy of the same file.
            if (TextUtils.isEmpty(mEcgInfo.path)) {
                queryLocalData();
            }
        }

        // Records with dhrStatus 3 take their marks from dhrDisease. All other records parse the
        // disease field.
        if (mEcgInfo.dhrStatus != 3) {
            if (mEcgInfo != null && mEcgInfo.disease != null) {
                // All double quotes are stripped from the serialized disease before it is parsed
                // into AF results.
                mAfList = JsonUtils.getAfList(JsonUtils.toJson(mEcgInfo.disease).replaceAll("\"", ""));
            }
        } else {
            if (mEcgInfo != null && mEcgInfo.dhrDisease != null) {
                ArrayList<DhrDiseaseInfo> diseases = mEcgInfo.dhrDisease.diseases;
                if (diseases != null) {
                    mAfList = new ArrayList<>();
                    for (DhrDiseaseInfo dhrDiseaseInfo : diseases) {
                        //只保留房颤
                        if (dhrDiseaseInfo.rhythmDistype == 1) {
                            AFResult temp = new AFResult();
                            temp.rhythmDistype = dhrDiseaseInfo.rhythmDistype;
                            temp.start = dhrDiseaseInfo.start;
                            temp.end = dhrDiseaseInfo.end;
                            mAfList.add(temp);
                        }

                    }
                }
            }
        }
        // If the header cannot be read, the failure is only logged. The rate fallbacks below then
        // apply as long as the rate is still zero.
        ECGFileHeadV3 ecgFileHead = new ECGFileHeadV3();
        FileInputStream ecgFileInputStream = null;
        try {
            File ecgFile = new File(mEcgInfo.path);
            // Falls back to the filtered file when the raw file is missing.
            if (!ecgFile.exists()) {
                ecgFile = new File(mEcgInfo.filterPath);
            }
            ecgFileInputStream = new FileInputStream(ecgFile);
            byte[] fileHeadBuffer = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
            ecgFileInputStream.read(fileHeadBuffer);
            FileHead fileHead = FileHead.parseHead(fileHeadBuffer);
            ecgFileHead.parse(fileHead);

        } catch (Exception e) {
            XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
        } finally {
            if (ecgFileInputStream != null) {
                try {
                    ecgFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String mDeviceTypeVer = mEcgInfo.dataUrl;

        //从文件中读取采样率
        if (!TextUtils.isEmpty(mEcgInfo.path)) {
            mSample = (int) ecgFileHead.fEcgSample;
            mPpgSample = ecgFileHead.fPpgGreenSample;
        }

        // The ECG rate is chosen in order: file header, then dataUrl text, then deviceTypeVer,
        // then Config. Any non-empty dataUrl sets a rate here, with 512 for unmatched text. So the
        // device-type check below runs only when dataUrl is empty.
        if (mSample == 0) {
            //据字符串判断
            if (!TextUtils.isEmpty(mDeviceTypeVer)) {
                //通过后台的文字判断
                if (mDeviceTypeVer.contains("jkc")) {
                    mSample = 256;
                } else if (mDeviceTypeVer.contains("txj")) {
                    mSample = 256;
                } else {
                    mSample = 512;
                }
            }
        }

        if (mSample == 0) {
            //据设备类型判断
            mDeviceTypeVer = mEcgInfo.deviceTypeVer;
            if (StringUtils.equals(mDeviceTypeVer, "txj")) {
                mSample = 256;
            }
            if (StringUtils.equals(mDeviceTypeVer, "jkw")) {
                mSample = 512;
            }
            if (StringUtils.equals(mDeviceTypeVer, "jkc")) {
                mSample = 256;
            }
        }

        if (mSample == 0) {
            mSample = (int) Config.getSampleRatio();
        }

        // A PPG rate of zero, or one outside the open range 24..28, is replaced by 25.6. A rate of
        // 26 is kept, and 30 becomes 25.6.
        if (mPpgSample > -0.0000001f && mPpgSample < 0.0000001f) {
            mPpgSample = 25.6f;
        } else if (mPpgSample >= 28 || mPpgSample <= 24) {
            mPpgSample = 25.6f;
        }

        // A line holds 10 s of samples at exactly 25 mm/s and 5 s at any other speed. For example,
        // 256 Hz gives 2560 or 1280 points.
        mPointNumOneLine = mSample * (mWalkSpeed == 25 ? 10 : 5);
        mPpgPointNumOneLine = (int) (mPpgSample * (mPpgWalkSpeed == 25 ? 10 : 5));
        // Thirty seconds of samples, so 7680 at 256 Hz. Every block after the first is shifted by
        // this amount.
        mValidIndex = 30 * mSample;
        XJKLog.e("波形异常", "当前采样率13：" + mSample);
        // This field is static, so the last opened recording sets it for every instance. It holds
        // one second of samples.
        EXCURSION_LEN = 1 * mSample;
        analysisAf();
        long startTimeLong = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        if (!isChatView) {
            // Duration is in whole seconds. In chat view it is not computed here, and mDuration
            // keeps its current value.
            mDuration = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime() / 1000 - startTimeLong / 1000;
        }
        setTime(mDuration);

        mTvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTimeLong));

        setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);

        // The PPG presenter is created first because the ECG presenter takes it as an argument.
        mPpgPresenter = applyPresenter(new PPGPresenter(this, mEcgInfo));
        mEcgPresenter = applyPresenter(new ECGPresenter(this, mEcgInfo, mPpgPresenter));
        mEcgPresenter.work(isFilter, isChatView);
        int dataType = ecgFileHead.byDataType;
        // Only these four data types enable the PPG wave. Any other type leaves isPreparePpg
        // false.
        if (dataType == 14 || dataType == 24
                || dataType == 16 || dataType == 26) {
            mPpgPresenter.showWaveWithAgr();
            isPreparePpg = true;
        } else {
            isPreparePpg = false;
        }
        // isCollect == 1 selects the disabled collect icon. Any other value selects the enabled
        // one.
        mIvCollection.setImageResource(mEcgInfo.isCollect == 1 ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        shareFilePath = FileDirUtils.getDirFilePath("share");

        if (DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) != DiseaseDetectConfig.CONFIG_NOT_SHOW && Config.isRegister()) {
        }
        mEcgPresenter.downLoadFileByType(mEcgInfo);

    }

    /**
     * 数据库缓存在本地的數據
     */
    private void queryLocalData() {
        String timeStamp = "";
        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(dataUrl)) {
            try {
                // Keeps the last path segment without its extension, so "files/12345.dat" becomes
                // "12345". If there is no dot, the second substring throws and the whole segment
                // is kept.
                timeStamp = dataUrl.substring((dataUrl.lastIndexOf("/") + 1), dataUrl.length());
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }
        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp is null");
            return;
        }
        // Matches any cached record whose path contains that stem, for the same user and with
        // isShow true. Only the first row found is used.
        QueryBuilder localDataBuilder = new QueryBuilder(ECGInfo.class)
                .where("path like ? ", "%" + timeStamp + "%")
                .whereAppendAnd()
                .whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd()
                .whereEquals("isShow", true);
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(localDataBuilder);
        if (ecgInfos != null && ecgInfos.size() > 0) {
            ECGInfo localEcgInfo = ecgInfos.get(0);
            mEcgInfo.path = localEcgInfo.path;
            mEcgInfo.filterPath = localEcgInfo.filterPath;
        }
    }

}
