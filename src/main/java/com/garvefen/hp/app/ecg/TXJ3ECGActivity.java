/*
 * Shows a recorded multi-lead ECG as a horizontally scrolling strip of blocks. The record comes
 * either from ECGInfo JSON in the intent or from a local file path. initData picks the source and
 * asks TXJ3ECGPresenter to decode it. The presenter answers through the @PresenterData methods;
 * onDecode builds one TXJ3ItemData per lead from the saved ChannelSetting, then showWave builds a
 * RecyclerView adapter over the decoded points. The adapter reads shared fields (itemDataList,
 * mPoints, mSample, mWalkSpeed, gains, mAfResults) each time it binds a block, so gain, speed and
 * channel changes update those fields and then redraw. Menus cover PDF sharing, collecting,
 * remarks, consultation and a hidden PDF/screenshot panel.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.data.ChannelSetting;
import com.garvefen.hp.app.ecg.data.PDFCreator;
import com.garvefen.hp.app.ecg.data.Screen;
import com.garvefen.hp.app.ecg.data.TXJ3ItemData;
import com.garvefen.hp.app.ecg.dialog.ChanelSettingDialog;
import com.garvefen.hp.app.ecg.dialog.MorePopup;
import com.garvefen.hp.app.ecg.dialog.MultiECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGPPGMultiBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.main.TXJ3BTMac;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.base.PresenterData;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.DhrDiseaseInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.stream.StreamList;
import com.garvefen.hp.txj3.mark.BluetoothMarkController;
import com.garvefen.hp.txj3.mark.MarkController;
import com.garvefen.hp.txj3.utils.LeedsPolesUtils;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.CompareUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.EcgDealDialog;
import com.garvefen.hp.widget.RenameDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements blockView's scale and scroll callbacks: scroll moves the progress bar, and scale is
 * turned into whole gain steps in onScale.
 */
public class TXJ3ECGActivity extends BaseActivity implements ECGPPGMultiBlockView.OnScaleListener, ECGPPGMultiBlockView.OnScrollListener {
    public static final int CODE_FILTER_COLLECT = 100;
    public static final int CODE_FILTER_UN_PAY = 101;
    public static final int CODE_FILTER_ORDER_CREATE = 102;

    /**
     * Number of points subtracted from each AF start and end index by getExcursionPoint before
     * they are stored in mAfResults.
     */
    private static final int EXCURSION_LEN = 256;
    private RecyclerView.Adapter<?> adapter;
    /**
     * Defaults to 256 until onDecode replaces it with the file header's fEcgSample; together with
     * mUnit and mWalkSpeed it sets the horizontal length of one sample.
     */
    int mSample = 256;
    /**
     * Display unit from DensityUtils. showWave treats mUnit * mWalkSpeed as the length of one
     * second of waveform and also uses 4 * mUnit as the first block's left margin.
     */
    float mUnit;
    float mWalkSpeed;
    ECGInfo mEcgInfo;
    private TXJ3ECGPresenter mEcgPresenter;

    /**
     * Decoded samples, one row per channel, indexed through TXJ3ItemData.getChannelIndex. Null
     * until the first onDecode, and sharing returns early while it is null.
     */
    private float[][] mPoints;
    /**
     * Last whole scale step applied by onScale, so each new event only applies the difference;
     * reset to 0 by the 255 sentinel.
     */
    private int lastScale;
    private MultiECGSettingDialog multiEcgSettingDialog;
    private String filePath;
    private boolean filter = true;
    /**
     * Seconds into the file at which decoding starts. The time buttons shift it and clamp it at 0,
     * and it is also added to each block's start timestamp.
     */
    int offsetTime;
    private long startTime;
    /**
     * Record length in seconds from the decoded data; converted to milliseconds as the PDF
     * duration.
     */
    private int totalTime;
    /**
     * Displayed duration in seconds, computed in onDecode.
     */
    private long mDuration;
    /**
     * Time of the first long press in the hidden-panel unlock sequence; later presses must fall
     * within 8 seconds of it.
     */
    private long mSettingPdfTime;
    private ECGHrInfo mEcgHrInfo;
    private MorePopup morePopup;
    /**
     * AF episodes taken from either disease source in initData; onDecode turns them into
     * mAfResults.
     */
    private List<AFResult> mAfList;
    BluetoothMarkController markController;
    /**
     * Passed to MorePopup each time it is shown.
     */
    private boolean disableConsult;
    private EcgDealDialog mEcgDealDialog;
    /**
     * Set only in chat view. When it is non-empty, the remark-edit and collect actions are
     * refused.
     */
    private String mCheckUserId;
    private boolean isChatView;
    /**
     * Summary sentence chosen by analysisAf and passed into the PDF; stays null when the badge is
     * hidden.
     */
    private String mDiseaseStr;
    /**
     * Keys are sample indices sorted ascending; value 0 marks an AF start and 1 an end. The same
     * map is handed to every block view and to the PDF.
     */
    final Map<Integer, Integer> mAfResults = new TreeMap<>((o1, o2) -> o1 - o2);
    /**
     * Pages per shared PDF, persisted under key_share_pages with a default of 5.
     */
    private int mSharePages;
    private PDFCreator pdfCreator;
    /**
     * One entry per displayed lead, in the order given by LeedsPolesUtils. This list object is
     * created once and cleared and refilled on each decode, so dialogs holding it see later
     * decodes.
     */
    private List<TXJ3ItemData> itemDataList;
    private ChanelSettingDialog chanelSettingDialog;


    @Find
    ProgressBar progressBar;
    @Find
    TextView tvDate;
    @Find
    TextView tvDuration;
    @Find
    RecyclerView blockList;
    @Find
    ECGTableView ecgTable;
    @Find
    ECGPPGMultiBlockView blockView;
    @Find
    ImageButton btnBack;
    @Find
    View ivSetting;
    @Find
    LinearLayout ecgLlOutPdf;
    @Find
    View ivMore;
    @Find
    View ivShare;
    @Find
    View ecgTime1sm;
    @Find
    View ecgTime1sa;
    @Find
    View ecgTime1mm;
    @Find
    View ecgTime1ma;
    @Find
    View ecgTime5mm;
    @Find
    View ecgTime5ma;
    @Find
    View ecgTime10mm;
    @Find
    View ecgTime10ma;
    @Find
    View ecgTime1hm;
    @Find
    View ecgTime1ha;
    @Find
    View ecgTime;
    @Find
    View ecgGain;
    @Find
    TextView ecgGainAdd;
    @Find
    TextView ecgGainMinus;
    @Find
    TextView tvSetting;
    @Find
    TextView ecgTvFilterState;
    @Find
    TextView ecgTvCreatePdf;
    @Find
    TextView ecgTvScreenShot;
    @Find
    TextView ecgTvSavePdf;
    @Find
    TextView tvYsfc;
    @Find
    MarqueeTextView tvMarkHint;
    @Find
    TextView tvAvgHr;
    @Find
    View pdfTriger;
    @Find
    TextView tvFilterStatus;

    /**
     * Created only when the record comes as JSON. It stays null in file mode, where the report,
     * screenshot and save-PDF buttons do nothing.
     */
    private Screen screen;

    /**
     * Order matters: views must be inflated before initView binds them, and initView must run
     * before initData writes to tvSetting and tvYsfc. EventBus registration lets onTXJ3BTMac
     * receive device addresses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txj3_ecg);
        isChatView = getIntent().getBooleanExtra("isChatView", false);
        pdfCreator = new PDFCreator(this);
        mUnit = DensityUtils.getEcgUnit(this);
        mSharePages = SharedUtils.getInt("key_share_pages", 5);
        initView();
        initData();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Binds views, routes clicks to onClick, forwards blockView scrolling to onScroll and installs
     * the long-press unlock for the hidden PDF panel.
     */
    private void initView() {
        ViewUtil.find(this);
        bindClick(btnBack, ivSetting, ivMore, ivShare, ecgTime1sm, ecgTime1sa, ecgTime1mm, ecgTime1ma, ecgTime5mm, ecgTime5ma, ecgTime10mm,
                ecgTime10ma, ecgTime1hm, ecgTime1ha, ecgTime, ecgGain,
                ecgGainAdd, ecgGainMinus, tvSetting, ecgTvFilterState,
                ecgTvCreatePdf, ecgTvScreenShot, ecgTvSavePdf);
        blockView.setOnScrollListener(this);

        //长按setting按钮开启PDF导出功能
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Object tag = v.getTag();
                if (tag == null) {
                    v.setTag(0);
                    mSettingPdfTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - mSettingPdfTime < 8 * 1000) {
                        int time = (int) tag;
                        v.setTag(time + 1);
                        if (time == 1) {
                            ecgLlOutPdf.setVisibility(View.VISIBLE);
                            tvFilterStatus.setVisibility(View.VISIBLE);
                            v.setTag(null);
                        }
                    } else {
                        v.setTag(null);
                    }
                }
                return true;
            }
        };
        // Both views share this listener. Each keeps its own count in its tag, but they share
        // mSettingPdfTime.
        tvSetting.setOnLongClickListener(longClickListener);
        pdfTriger.setOnLongClickListener(longClickListener);
    }

    /**
     * Reads the intent extras and starts one of two decode paths, then derives the AF episodes,
     * badge, remark and walk speed from the record info.
     */
    private void initData() {
        showLoading();
        Intent intent = getIntent();
        String data = intent.getStringExtra("key_data");
        isChatView = intent.getBooleanExtra("isChatView", false);
        filePath = intent.getStringExtra("filePath");
        disableConsult = intent.getBooleanExtra("disableConsult", false);
        offsetTime = intent.getIntExtra("offsetTime", 0);
        if (isChatView) {
            mCheckUserId = SharedUtils.getString("related_user");
        }
        // JSON path: queryLocalData fills in local path, filterPath and endTime before the
        // presenter is constructed with this record, then work decodes it.
        if (data != null) {
            mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);
            screen = new Screen(this, mEcgInfo);
            queryLocalData();
            mEcgPresenter = applyPresenter(new TXJ3ECGPresenter(mEcgInfo, this));
            mEcgPresenter.work(filter, false);
        } else {
            // File path: on an empty or missing path the method returns with a toast, leaving
            // itemDataList null, which the setting handlers check.
            if (TextUtils.isEmpty(filePath)) {
                toast(R.string.data_abnormal);
                return;
            }
            if (!new File(filePath).exists()) {
                toast(R.string.file_not_exist);
                return;
            }
            // Builds a minimal record from the file header's start and end times, shows the row of
            // time-jump buttons, and decodes from offsetTime with no record attached to the
            // presenter.
            mEcgInfo = new ECGInfo();
            ECGFileHeadV3 head = ECGFileHeadV3.fromFile(filePath);
            mEcgInfo.startTime = DateUtils.format_yyyyMMddHHmmss(head.startTime);
            mEcgInfo.endTime = DateUtils.format_yyyyMMddHHmmss(head.endTime);

            ((View) ecgTime1sm.getParent()).setVisibility(View.VISIBLE);
            mEcgPresenter = applyPresenter(new TXJ3ECGPresenter(null, this));
            mEcgPresenter.decodeFile(filePath, offsetTime, filter);
        }
        if (mEcgInfo != null) {
            // When dhrStatus is not 3, AF episodes are parsed from the disease object serialized
            // to JSON with all double quotes stripped. When it is 3, only dhrDisease entries with
            // rhythmDistype 1 are copied.
            if (mEcgInfo.dhrStatus != 3) {
                if (mEcgInfo.disease != null) {
                    mAfList = JsonUtils.getAfList(JsonUtils.toJson(mEcgInfo.disease)
                            .replaceAll("\"", ""));
                }
            } else if (mEcgInfo.dhrDisease != null) {
                ArrayList<DhrDiseaseInfo> diseases = mEcgInfo.dhrDisease.diseases;
                if (diseases != null) {
                    mAfList = new ArrayList<>();
                    for (DhrDiseaseInfo dhrDiseaseInfo : diseases) {
                        if (dhrDiseaseInfo.rhythmDistype == 1) {
                            AFResult afResult = new AFResult();
                            afResult.rhythmDistype = dhrDiseaseInfo.rhythmDistype;
                            afResult.start = dhrDiseaseInfo.start;
                            afResult.end = dhrDiseaseInfo.end;
                            mAfList.add(afResult);
                        }
                    }
                }
            }
            analysisAf();
            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        }

        itemDataList = new ArrayList<>();
        // Walk speed comes from ChannelSetting keyed by record id, or "-1" without a record;
        // onDecode and saveChannelSetting use the same key.
        mWalkSpeed = ChannelSetting.get(mEcgInfo != null ? mEcgInfo.id : "-1").walkingSpeed;
        tvSetting.setText(mWalkSpeed + "mm/s");
    }

    /**
     * The adapter reads this field at bind time rather than showWave's local copy, so changeGain
     * can replace it and rebind.
     */
    float[] gains;

    /**
     * Gathers the rows, colours, gains and lead names of the switched-on items, then splits the
     * waveform into fixed-width blocks. Each block shows two seconds of samples.
     */
    private void showWave() {
        List<TXJ3ItemData> show = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        float[][] mShows = new float[show.size()][];
        int[] colors = new int[show.size()];
        float[] gains = new float[show.size()];
        String[] leedsNames = new String[show.size()];
        for (int i = 0; i < show.size(); i++) {
            TXJ3ItemData itemData = show.get(i);
            // Each entry refers to a row of mPoints; the arrays are shared, not copied.
            mShows[i] = mPoints[itemData.getChannelIndex()];
            colors[i] = itemData.getColorResource();
            gains[i] = itemData.getGain();
            leedsNames[i] = itemData.getLeedsName();
        }

        ecgTable.setUnit(mUnit).setChanelCount(mShows.length).setLeedsNames(leedsNames).setGain(gains);
        this.gains = gains;

        // Example: mUnit 10, speed 25, mSample 256 gives eachX ≈ 0.977, so blockWidth = 2 * 10 *
        // 25 = 500 px whatever the sample rate. 10000 samples give totalPoint 9765 and count
        // (int)(19.53 + 1) = 20. If the remainder is 0, e.g. 1000 / 500, count is 2.
        float eachX = mUnit * mWalkSpeed / mSample;
        int totalPoint = 0;
        // Total width is measured on channel 0's length.
        if (mPoints != null && mPoints.length != 0) {
            totalPoint = (int) (mPoints[0].length * eachX);
        }
        float blockWidth = mSample * eachX * 2;
        int count = (int) (totalPoint / blockWidth + (totalPoint % blockWidth == 0 ? 0 : 1));
        int blockSampleCount = 2 * mSample;
        // The adapter has no data list; getItemCount returns the block count computed above.
        adapter = new SingleRecyclerAdapter<Void>(this, R.layout.item_ecg_ppg_multi_block, null) {
            @Override
            public void itemSet(@NonNull SingleViewHolder holder, int position) {
                // Each block's clock starts 2 seconds before the record start, shifted by
                // offsetTime seconds.
                ECGPPGMultiBlockView view = holder.view(R.id.ecg_ppg_block,
                        ECGPPGMultiBlockView.class, view1 -> view1.setUnit(mUnit)
                                .setSampleRate(mSample)
                                .setStartTime(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime() - 2 * 1000
                                        + offsetTime * 1000)
                                .setNoTouch(true));

                // Height -1 is MATCH_PARENT. Only the first block gets a 4 * mUnit left margin.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((int) blockWidth, -1);
                layoutParams.leftToLeft = ConstraintSet.PARENT_ID;
                layoutParams.rightToRight = ConstraintSet.PARENT_ID;
                layoutParams.topToTop = ConstraintSet.PARENT_ID;
                if (position == 0) {
                    layoutParams.leftMargin = (int) (4 * mUnit);
                } else {
                    layoutParams.leftMargin = 0;
                }
                view.setLayoutParams(layoutParams);
                // Every block receives all channel rows; the block index and pixel offset pick its
                // slice. With the numbers above, position 3 starts at sample 1536 and offset 1500
                // px.
                view.setGain(TXJ3ECGActivity.this.gains)
                        .setWaveColor(colors)
                        .setSampleRate(mSample)
                        .setWalkSpeed(mWalkSpeed)
                        .setUseSettingBlockIndex(true)
                        .setBlockIndex(position * blockSampleCount)
                        .setOffset(position * blockWidth).setData(mShows);
                // AF markers are drawn only outside register mode, the same condition that gates
                // them in onDecode.
                if (!Config.isRegister())
                    view.setAfResults(mAfResults);
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
        blockList.setAdapter(adapter);
        LinearLayoutManager layoutManager = (LinearLayoutManager) blockList.getLayoutManager();
        // Progress runs from 0 to 1000. Example: first visible block 2, width 500, left -120 gives
        // currentScrollX 1120; 20 blocks in a 1080-wide list give total 8920, so progress is 1120
        // * 1000 / 8920 = 125 in integer arithmetic.
        blockList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int pos = layoutManager.findFirstVisibleItemPosition();
                View first = layoutManager.findViewByPosition(pos);
                int childWidth = first.getWidth();
                int currentScrollX = pos * childWidth - first.getLeft();
                int totalScrollX = layoutManager.getItemCount() * childWidth - blockList.getWidth();
                progressBar.setProgress(currentScrollX * 1000 / totalScrollX);
            }
        });
    }

    @Override
    public void onScroll(float currentScrollX) {
        int totalScrollX = blockView.getTotalWidth() - blockView.getWidth();
        progressBar.setProgress((int) (1000 * currentScrollX / totalScrollX));
    }

    @Override
    public void onScale(float scale)
    {
        if (scale == 255f) {
            lastScale = 0;
            return;
        }
        if (scale < 1) {
            scale = -1 / scale;
        }
        int currentScale = (int) (1.6 * scale);
        if (lastScale == currentScale) {
            return;
        }
        int gap = currentScale - lastScale;
        lastScale = currentScale;
        changeGain(gap);
    }

    /**
     * Matches this record to a locally stored ECGInfo by file-name stem. Example: a dataUrl of
     * a/b/abc123.ecg gives abc123.
     */
    private void queryLocalData() {
        String timeStamp = "";

        String string = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(string)) {
            try {
                // If the name has no ".", the second substring throws; the exception is logged and
                // timeStamp keeps the part after the last slash.
                timeStamp = string.substring(string.lastIndexOf("/") + 1);
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }

        // Ids containing "txm" take the stem from the local path instead of dataUrl. Other records
        // without a stem skip the query.
        if (mEcgInfo.id.contains("txm")) {//需要取文件名
            timeStamp = mEcgInfo.path;
            if (!TextUtils.isEmpty(timeStamp)) {
                try {
                    timeStamp = timeStamp.substring(timeStamp.lastIndexOf("/") + 1);
                    timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
                } catch (Exception e) {
                    XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
                }
            }
        } else if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp is null");
            return;
        }

        // Takes the first local row whose path contains the stem, for the same user and with
        // isShow true, and copies its path, filterPath and endTime.
        QueryBuilder<ECGInfo> builder = new QueryBuilder<>(ECGInfo.class)
                .where("path like ? ", "%" + timeStamp + "%").whereAppendAnd()
                .whereEquals("userId", mEcgInfo.userId).whereAppendAnd()
                .whereEquals("isShow", true);
        List<ECGInfo> ecgInfoList = DataBaseHelper.getInstance().query(builder);
        if (ecgInfoList != null && ecgInfoList.size() > 0) {
            ECGInfo info = ecgInfoList.get(0);
            mEcgInfo.path = info.path;
            mEcgInfo.filterPath = info.filterPath;
            mEcgInfo.endTime = info.endTime;
        }
    }

    /**
     * The badge is hidden in register mode, when key_is_show_analysis_result is 1 (also its
     * default), or for a hospital watch. Otherwise the doctor's revised result takes precedence
     * over automatic analysis, which needs analysis == 1. The same branch sets mDiseaseStr for the
     * PDF.
     */
    private void analysisAf() {
        if (Config.isRegister() || SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
            tvYsfc.setVisibility(View.GONE);
            return;
        }
        WatchInfoPacket watchInfo = XJKDeviceManager.getManager().getCurrentDevice();
        boolean isHospitalWatch = watchInfo != null && DiseaseDetectConfig.getInstance().isHospitolWatch(watchInfo.id);
        if (isHospitalWatch) {
            tvYsfc.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(mEcgInfo.doctorReviseResult)) {
            tvYsfc.setVisibility(View.VISIBLE);
            String result = mEcgInfo.doctorReviseResult;
            tvYsfc.setText(result);
            // Only an exact match with the AF brief string gets the AF colour and sentence; any
            // other revised text is treated as normal.
            if (StringUtils.equals(mEcgInfo.doctorReviseResult, getResources().getString(R.string.af_brief_ecg_af))) {
                tvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
                mDiseaseStr = getString(R.string.this_ecg_ysfc);
            } else {
                tvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
                mDiseaseStr = getString(R.string.this_ecg_normal);
            }
        } else if (mEcgInfo.analysis == 1 && (DhrDisease.hasAf(mEcgInfo.dhrDisease) || Disease.hasAf(mEcgInfo.disease))) {
            tvYsfc.setVisibility(View.VISIBLE);
            tvYsfc.setText(getResources().getString(R.string.suspicious_af));
            tvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        } else if (mEcgInfo.analysis == 1) {
            tvYsfc.setVisibility(View.VISIBLE);
            tvYsfc.setText(getResources().getString(R.string.sr));
            tvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
            mDiseaseStr = getString(R.string.this_ecg_normal);
        } else {
            tvYsfc.setVisibility(View.GONE);
        }
    }

    /**
     * Clears first, so repeated decodes do not pile up markers. Only rhythmDistype 1 entries
     * count. A start and an end that map to the same point overwrite each other, and the later put
     * wins.
     */
    public void setAfList(List<AFResult> afList) {
        mAfResults.clear();
        if (afList == null || afList.size() <= 0) return;
        for (AFResult result : afList) {
            if (result.rhythmDistype == 1) {
                mAfResults.put(getExcursionPoint(result.start, EXCURSION_LEN), 0);
                mAfResults.put(getExcursionPoint(result.end, EXCURSION_LEN), 1);
            }
        }
    }

    /**
     * Splits seconds into minutes and remainder. Example: 125 becomes 2 and 5.
     */
    private String formatTime(long time) {
        long min = time / 60;
        long second = time % 60;
        return String.format(Locale.getDefault(),
                getString(R.string.date_min_second), min, second);
    }

    /**
     * A locally stored offline remark for this file id wins over the server's remark.
     */
    private void setRemakeText(String fileId, String dataRemark) {
        List<OffLineRemakeInfo> offLineRemakeInfoList = DataBaseHelper.getInstance()
                .query(new QueryBuilder<>(OffLineRemakeInfo.class)
                        .whereEquals("fileId", fileId));
        if (offLineRemakeInfoList != null && offLineRemakeInfoList.size() > 0) {
            tvMarkHint.setText(offLineRemakeInfoList.get(0).getDataRemark());
        } else {
            tvMarkHint.setText(dataRemark);
        }
    }

    @Deprecated
    @PresenterData(thread = 1)
    public void onDownLoadSuccess(final String path) {
        mEcgPresenter.decodeFile(path, offsetTime, filter);
    }

    @PresenterData(filter = CODE_FILTER_UN_PAY, thread = 1)
    public void unPay() {
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
        }
        mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
            @Override
            public void onConfirmClickListen() {
                mEcgPresenter.generateOrder(SharedUtils.getString("key_user_id"), mEcgInfo.id);
            }

            @Override
            public void onCancelClickListen() {
                finish();
            }
        });
        mEcgDealDialog.setContent(getString(R.string.data_deal_finish_is_save), true);
        mEcgDealDialog.show();
    }

    @PresenterData(filter = CODE_FILTER_ORDER_CREATE, thread = 1)
    public void onGenerateOrderSuccess(GeneratorOrderInfo info) {
        Intent intent = new Intent(this, ConfirmPayActivity.class);
        intent.putExtra("ext_order_info", new Gson().toJson(info));
        intent.putExtra("ext_operation_type", String.valueOf(2));
        intent.putExtra("ext_pay_for_type", 1);
        intent.putExtra("ext_ecg_info", new Gson().toJson(mEcgInfo));
        QueryBuilder<SensorFileInfo> builder = new QueryBuilder<>(SensorFileInfo.class)
                .whereEquals("ECGMd5", mEcgInfo.md5).whereAppendOr()
                .whereEquals("md5", mEcgInfo.md5).whereAppendOr()
                .whereEquals("path", mEcgInfo.path);
        List<SensorFileInfo> query = DataBaseHelper.getInstance()
                .query(builder);
        if (query != null && query.size() > 0) {
            SensorFileInfo sensorFileInfo = query.get(0);
            intent.putExtra("ext_sensorfile_info", new Gson().toJson(sensorFileInfo));
        }
        startActivity(intent);
        XJKLog.i("ECGActivity", "关闭ECG:生成订单成功");
    }

    @PresenterData(filter = 1, thread = 1)
    public void onError(String errorString) {
        new ConfirmDialog(this).setTxt(errorString).setBtnFirst("").setCancel(false)
                .setOnConfirmListener((dialog, finish) -> {
                    dialog.dismiss();
                    if (finish) {
                        finish();
                    }
                }).show();
    }

    @PresenterData(thread = 1)
    public void onDecode(BaseECGPresenter.DecodedData data) {
        dismissLoading();
        itemDataList.clear();
        byte[] leeds = LeedsPolesUtils.getShowLeeds(data.leedsPoles);
        List<ChannelSetting.ItemSetting> itemSettings =
                ChannelSetting.get(mEcgInfo != null ? mEcgInfo.id : "-1").itemSettings;
        for (int i = 0; i < leeds.length; i++) {
            ChannelSetting.ItemSetting itemSetting = itemSettings.get(i);
            TXJ3ItemData data1 = new TXJ3ItemData();
            data1.setOn(itemSetting.on);
            data1.setGain(itemSetting.gain);
            data1.setColor(itemSetting.color);
            data1.setLeeds(leeds[i]);
            // Without leedsPoles, item i reads channel row i; otherwise it reads the row where its
            // lead byte sits in leedsPoles.
            data1.setChannelIndex(data.leedsPoles == null ? i :
                    ArrayUtils.search(data.leedsPoles, leeds[i]));
            itemDataList.add(data1);
        }

        // The table header lists only switched-on leads, in item order.
        List<String> leedsName =
                StreamList.of(StreamList.of(itemDataList).filter(TXJ3ItemData::isOn)).map(TXJ3ItemData::getLeedsName);
        ecgTable.setLeedsNames(leedsName.toArray(new String[0]));

        if (!Config.isRegister() && mAfList != null && mAfList.size() > 0) {
            setAfList(mAfList);
        }
        // Heart-rate data is saved to the database only when record info exists. The average is
        // shown only from 25 to 300, otherwise "--".
        if (data.heartResult != null) {
            mEcgHrInfo = ECGHrInfo.from(data.heartResult);
            if (mEcgInfo != null) {
                mEcgHrInfo.path = mEcgInfo.path;
                mEcgHrInfo.ecgId = mEcgInfo.id;
                DataBaseHelper.getInstance().insert(mEcgHrInfo);
            }
            XJKLog.d(TAG, "*********avg = " + mEcgHrInfo.AVGHr +
                    "   max = " + mEcgHrInfo.maxHr +
                    " min = " + mEcgHrInfo.minHr +
                    " detail = " + (mEcgHrInfo.resultList == null ? "null" :
                    mEcgHrInfo.resultList.size() + "," + mEcgHrInfo.resultList.get(0).size()));
            tvAvgHr.setText(mEcgHrInfo.AVGHr >= 25 && mEcgHrInfo.AVGHr <= 300 ?
                    String.valueOf(mEcgHrInfo.AVGHr) : "--");
        }
        // Record times are used unless in chat view or without record info; then header times are
        // used, with 1000 ms taken off the end.
        long start = 0;
        long end = 0;
        if (mEcgInfo != null) {
            if (!isChatView) {
                start = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
                end = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime();
            } else {
                start = data.headV3.startTime;
                end = data.headV3.endTime - 1000;
            }
        } else {
            start = data.headV3.startTime;
            end = data.headV3.endTime - 1000;
        }
        // Each side is truncated to seconds before subtracting, then 2 is added. Example: start
        // 1000500 ms, end 1060200 ms gives 1060 - 1000 + 2 = 62, shown as 1 minute 2 seconds.
        mDuration = (end / 1000) - (start / 1000) + 2;
        tvDuration.setText(formatTime(mDuration));
        tvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(start));

        mPoints = data.data;
        // The header's float sample rate is truncated; showWave must run after it is set.
        mSample = (int) data.headV3.fEcgSample;
        startTime = data.headV3.startTime;
        totalTime = data.totalTime;
        progressBar.setVisibility(View.VISIBLE);
        showWave();
    }

    @PresenterData(filter = CODE_FILTER_COLLECT, thread = 1)
    public void onCollectResult(ECGInfo ecgInfo) {
        toast(getString(ecgInfo.isCollect == 1 ? R.string.collection_success : R.string.cancel_collection));
        mEcgInfo.isCollect = ecgInfo.isCollect;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            onBackPressed();
        } else if (v == ivSetting) {
            if (itemDataList == null) {
                toast(getResources().getString(R.string.ecg_loading));
                return;
            }
            // The dialog is built once around the shared itemDataList; confirming persists the
            // settings and rebuilds the blocks.
            if (chanelSettingDialog == null) {
                chanelSettingDialog = new ChanelSettingDialog(this, itemDataList, data -> {
                    saveChannelSetting();
                    showWave();
                });
            }
            chanelSettingDialog.show();
        } else if (v == ivMore) {
            if (morePopup == null) {
                // Mode 1 opens doctor selection with the record, mode 2 edits the remark under
                // request 1003, mode 3 toggles collection through the presenter, answered in
                // onCollectResult. A refused mode 2 or 3 returns before dismiss, so the popup
                // stays open.
                morePopup = new MorePopup(this, mode -> {
                    switch (mode) {
                        case 1:
                            Intent chooseDoctor = new Intent(this,
                                    ChooseDoctorActivity.class);
                            chooseDoctor.putExtra("hasData", true);
                            chooseDoctor.putExtra("ecgData", JsonUtils.toJson(mEcgInfo));
                            startActivity(chooseDoctor);
                            break;
                        case 2:
                            if (!StringUtils.isEmpty(mCheckUserId)) {
                                toast(R.string.current_account_havenot_permission_control_data);
                                return;
                            }
                            Intent modifyRemark = new Intent(this, ModifyRemarkActivity.class);
                            modifyRemark.putExtra("remark", mEcgInfo.dataRemark);
                            modifyRemark.putExtra("fileId", mEcgInfo.id);
                            modifyRemark.putExtra("userId", mEcgInfo.userId);
                            modifyRemark.putExtra("isCollect", mEcgInfo.isCollect);
                            modifyRemark.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                            startActivityForResult(modifyRemark, 1003);
                            break;
                        case 3:
                            if (!StringUtils.isEmpty(mCheckUserId)) {
                                toast(R.string.current_account_havenot_permission_control_data);
                                return;
                            }
                            mEcgPresenter.updateEcgInfo(mEcgInfo,
                                    mEcgInfo.id, mEcgInfo.userId,
                                    mEcgInfo.isOwn,
                                    mEcgInfo.isCollect == 0 ? 1 : 0,
                                    mEcgInfo.dataRemark);
                            break;
                        default:
                    }
                    morePopup.dismiss();
                });
            }
            morePopup.setDisableConsult(disableConsult);
            morePopup.setCollected(mEcgInfo.isCollect == 1);
            morePopup.show(v);
        } else if (v == ivShare) {
            if(mPoints==null){
                return;
            }
            // Builds PDF draw data from the switched-on leads only. The heart-rate clone gets a
            // fresh resultList holding just those channels' rows, in the same order as mShows.
            List<TXJ3ItemData> show = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
            float[][] mShows = new float[show.size()][];
            byte[] leeds = new byte[mShows.length];
            float[] gains = new float[mShows.length];
            ECGHrInfo hrInfo = null;
            if (mEcgHrInfo != null) {
                try {
                    hrInfo = mEcgHrInfo.clone();
                    hrInfo.resultList = mEcgHrInfo.resultList == null ? null : new ArrayList<>();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < mShows.length; i++) {
                //这里会发生越界吗
                mShows[i] = mPoints[show.get(i).getChannelIndex()];
                leeds[i] = show.get(i).getLeeds();
                gains[i] = show.get(i).getGain();
                if (hrInfo != null && hrInfo.resultList != null) {
                    hrInfo.resultList.add(mEcgHrInfo.resultList.get(show.get(i).getChannelIndex()));
                }
            }
            PDFCreator.DrawData drawData = new PDFCreator.DrawData();

            drawData.type = 1;
            drawData.mMultiPoints = mShows;
            drawData.leedsPoles = leeds;
            drawData.mSample = mSample;
            drawData.mWalkSpeed = mWalkSpeed;
            drawData.maxAndMin = hrInfo != null ?
                    new int[]{hrInfo.maxHr, hrInfo.minHr} : null;
            drawData.mEcgHrInfo = hrInfo;
            drawData.mAfResults = mAfResults;
            drawData.mGains = gains;
            drawData.isShowPpg = false;
            drawData.mSharePages = mSharePages;
            drawData.id = mEcgInfo.id;
            // Start time comes from the header in milliseconds; the duration converts totalTime
            // seconds to milliseconds.
            drawData.startTime = DateUtils.format_yyyyMMddHHmmss(new Date(startTime));
            drawData.mDuration = totalTime * 1000L;
            drawData.mDiseaseStr = mDiseaseStr;
            drawData.leedsPoles = leeds;
            // onStart shows progress, onFinish opens the preview with the generated PDF path, and
            // failure or low memory show a toast; low memory also shows a dialog.
            pdfCreator.create(drawData, new PDFCreator.OnPDFCreate() {
                @Override
                public void onStart() {
                    showLoading(getString(R.string.share_data_generation));
                }

                @Override
                public void onFinish(String path) {
                    dismissLoading();
                    Intent intent = new Intent(TXJ3ECGActivity.this,
                            sharePdqPortraitPreviewActivity.class);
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
                    showToastDialog(getResources().getString(R.string.low_memory_for_ecg),
                            null);
                }
            });
        } else if (CompareUtils.isOneOf(v, ecgTime1sm, ecgTime1sa, ecgTime1mm,
                ecgTime1ma, ecgTime5mm, ecgTime5ma, ecgTime10mm, ecgTime10ma,
                ecgTime1hm, ecgTime1ha)) {
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            String seconds = String.valueOf(v.getTag());
            try {
                offsetTime = Integer.parseInt(seconds) + offsetTime;
                if (offsetTime < 0) {
                    toast("已经到起始位置~");
                    offsetTime = 0;
                }
                showLoading();
                mEcgPresenter.decodeFile(filePath, offsetTime, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v == tvSetting) {
            if (itemDataList == null) {
                toast(getResources().getString(R.string.ecg_loading));
                return;
            }
            // Built once with the speed and pages current at first use; confirming persists both,
            // updates the label and rebuilds the blocks at the new width.
            if (multiEcgSettingDialog == null) {
                multiEcgSettingDialog = new MultiECGSettingDialog(this,
                        mWalkSpeed, mSharePages, (speed, pages) -> {
                    setSetting(speed, pages);
                    tvSetting.setText(speed + "mm/s");
                    showWave();
                });
            }
            multiEcgSettingDialog.show();
        } else if (v == ecgTvFilterState) {
            // Flips filtering and redecodes: JSON mode asks the presenter to work again; file mode
            // decodes again from the current offset.
            filter = !filter;
            tvFilterStatus.setText(filter ? "已滤波" : "未滤波");
            if (TextUtils.isEmpty(filePath)) {
                mEcgPresenter.work(filter, isChatView);
            } else {
                showLoading();
                mEcgPresenter.decodeFile(filePath, offsetTime, filter);
            }
        } else if (v == ecgTvCreatePdf) {
            if (screen != null) {
                showCreateDialog();
            }
        } else if (v == ecgTvScreenShot) {
            if (screen != null) {
                screen.screenShot();
            }
        } else if (v == ecgTvSavePdf) {
            if (screen != null) {
                screen.saveEcgReport();
            }
        } else if (v == ecgGainAdd) {
            changeGain(1);
        } else if (v == ecgGainMinus) {
            changeGain(-1);
        }
    }

    /**
     * Persists on, gain and colour per item in list order under the record key, alongside the
     * current walk speed. onDecode reads them back by the same index.
     */
    private void saveChannelSetting() {
        List<ChannelSetting.ItemSetting> itemSettings = StreamList.of(itemDataList).map(data2 -> {
            ChannelSetting.ItemSetting setting = new ChannelSetting.ItemSetting();
            setting.on = data2.isOn();
            setting.gain = data2.getGain();
            setting.color = data2.getColor();
            return setting;
        });
        ChannelSetting.save(mEcgInfo != null ? mEcgInfo.id : "-1",
                mWalkSpeed, itemSettings);
    }

    /**
     * Applies the step to every item, including switched-off ones, but sends only the switched-on
     * gains to the views. Replacing the gains field before notifyDataSetChanged makes rebound
     * blocks use the new values.
     */
    private void changeGain(int gap) {
        for (int i = 0; i < itemDataList.size(); i++) {
            itemDataList.get(i).gainChange(gap);
        }
        List<TXJ3ItemData> show = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        float[] gains = new float[show.size()];
        for (int i = 0; i < show.size(); i++) {
            gains[i] = show.get(i).getGain();
        }
        saveChannelSetting();
        blockView.setGain(gains).invalidate();
        ecgTable.setGain(gains).invalidate();
        if (adapter != null) {
            TXJ3ECGActivity.this.gains = gains;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only one report at a time: if the screen already holds a document, the user is asked to save
     * it first. The report name arrives in the clicked view's tag.
     */
    private void showCreateDialog() {
        if (screen.getDocument() != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }
        RenameDialog dialog = new RenameDialog(this, R.style.AppTheme).setTiltle(getString(R.string.please_input_report_title))
                .setSaveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = (String) v.getTag();
                        //create report;
                        screen.createEcgReportWithName(name);
                    }
                });
        dialog.show();
        dialog.inputFocus();
    }

    /**
     * Speed is stored through ChannelSetting, page count through SharedUtils.
     */
    private void setSetting(float speed, int pages) {
        mWalkSpeed = speed;
        mSharePages = pages;
        saveChannelSetting();
        SharedUtils.putInt("key_share_pages", mSharePages);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003 && resultCode == 1002) {
            ECGInfo info = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            mEcgInfo.dataRemark = info.dataRemark;
            Intent intent = new Intent();
            intent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
            setResult(101, intent);
            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        } else if (requestCode == Screen.RQ_SCREEN_CAPTURE) {
            screen.onCaptureScreen(requestCode, data);
        }
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {
        int deviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
        if (deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            waitUploading();
            markController = new BluetoothMarkController();
            markController.downFileFromEcgList(mEcgInfo.jkaStartTimeInDevice);
            markController.setOnReceiveMarkData(new MarkController.OnReceiveMarkData() {
                @Override
                public void onDataFinish(String type, ECGInfo ecgInfo) {
                    mEcgInfo.path = ecgInfo.path;
                    mEcgInfo.endTime = ecgInfo.endTime;
                    mEcgPresenter.refreshEcgInfo(mEcgInfo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDataProcessing();
                            mEcgPresenter.work(filter, isChatView);
                        }
                    });
                }

                @Override
                public void onDataStop() {

                }

                @Override
                public void onDataReceive(byte[] marks) {
                }
            });
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    private void dismissDataProcessing() {
        if (mEcgDealDialog != null) {
            mEcgDealDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTXJ3BTMac(TXJ3BTMac txj3BTMac) {
        if (markController != null) {
            markController.setDeviceMac(txj3BTMac.mac);
        }
    }

    public void waitUploading() {
        showDataProcessing();
    }

    /**
     * Cancel on the processing dialog closes the screen.
     */
    private void showDataProcessing() {
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
            mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
                @Override
                public void onCancelClickListen() {
                    finish();
                }

                @Override
                public void onConfirmClickListen() {

                }
            });
        }
        mEcgDealDialog.setContent(getString(R.string.data_processing), false);
        mEcgDealDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shifts an index back by allPoint; negative results become 2. Example with 256: 1000 gives
     * 744, 256 gives 0, 100 gives 2.
     */
    public static int getExcursionPoint(int realPoint, int allPoint) {
        realPoint = realPoint - allPoint;
        return realPoint < 0 ? 2 : realPoint;
    }
}
