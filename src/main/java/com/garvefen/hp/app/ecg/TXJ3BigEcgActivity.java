/*
 * Shows a long multi-lead ECG recording that a presenter downloads, merges and filters from the
 * ECGInfo list passed in the intent. The user can scroll, seek, change gain, walking speed and
 * channel settings, correct the start time and export PDFs. The presenter reports back through the
 * TXJ3BigFileView callbacks, each of which moves its work onto the UI thread.
 * onMakeUpAllFileSuccess reads the merged file's header, builds one TXJ3ItemData per shown lead
 * from the saved channel settings, and hands the file to the scrollable block view. Setting
 * changes are saved through ChannelSetting and redrawn, and PDF export creates one PDF per offset
 * in a fixed list before opening a list screen with the results.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.data.ChannelSetting;
import com.garvefen.hp.app.ecg.data.PDFCreator;
import com.garvefen.hp.app.ecg.data.TXJ3ItemData;
import com.garvefen.hp.app.ecg.dialog.ChanelSettingDialog;
import com.garvefen.hp.app.ecg.dialog.MorePopup;
import com.garvefen.hp.app.ecg.dialog.MultiECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGPPGMultiBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.ecg.ui.ScrollableTXJ3ECGPPGBlockView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.base.PresenterData;
import com.garvefen.hp.db.bean.ChannelSettingBean;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.stream.StreamList;
import com.garvefen.hp.txj3.utils.LeedsPolesUtils;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.MarqueeTextView;
import com.garvefen.hp.widget.ChooseTime24hDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TXJ3BigEcgActivity extends BaseActivity implements TXJ3BigFileView, ECGPPGMultiBlockView.OnScrollListener {
    public static final String EXT_ECG_INFOS = "ext_ecg_infos";
    //    Walking speed
    private float mWalkSpeed;
    /**
     * Header of the merged file, read in onMakeUpAllFileSuccess; it stays null until then, and
     * makeItemFile refuses to export while it is null.
     */
    private ECGFileHeadV3 ecgFileHeadV3;
    /**
     * Recordings received from the intent; the same list is passed to the presenter again whenever
     * the filter flag or the corrected start time changes.
     */
    private List<ECGInfo> ecgInfos;

    /**
     * Drawing unit from DensityUtils, shared by the table view and the block view so that both use
     * the same scale.
     */
    private float mUnit;
    /**
     * Created on first use and reused afterwards; it is built with the itemDataList reference, so
     * later reloads that clear and refill that list are seen by the dialog.
     */
    private ChanelSettingDialog chanelSettingDialog;

    @Find
    ImageButton btnBack;
    @Find
    View ivSetting;
    @Find
    View ivMore;
    @Find
    View ivShare;
    @Find
    TextView tvDate;
    //    00:13:02
    @Find
    TextView tvDuration;
    //    Table view
    @Find
    ECGTableView ecgTable;
    //    Waveform view
    @Find
    ScrollableTXJ3ECGPPGBlockView blockView;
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
    ProgressBar progressBar;
    @Find
    MarqueeTextView tvMarkHint;
    //        Setting the walking speed
    @Find
    TextView tvSetting;
    //    Time correction
    @Find
    TextView resetStartTime;

    @Find
    LinearLayout ecgLlOutPdf;

    @Find
    TextView ecgTvFilterState;

    @Find
    TextView ecgTvCreatePdf;
    @Find
    TextView ecgTvScreenShot;
    @Find
    TextView ecgTvSavePdf;

    @Find
    View pdfTriger;

    @Find
    TextView tvAvgHr;
    @Find
    TextView tvYsfc;
    @Find
    TextView tvFilterStatus;

    /**
     * Gains of the shown channels; only updated in changeGain when adapter is set.
     */
    private float[] gains;
    /**
     * One entry per shown lead, in the order returned by LeedsPolesUtils.getShowLeeds; each entry
     * holds its on flag, gain, color and its column in the decoded point arrays.
     */
    private List<TXJ3ItemData> itemDataList;
    private RecyclerView.Adapter<?> adapter;
    private PDFCreator pdfCreator;
    /**
     * Decoded samples per channel, set only in onDecode.
     */
    private float[][] mPoints;
    /**
     * Recording length in seconds, shown in tvDuration.
     */
    private long mDuration;
    private MorePopup morePopup;
    /**
     * Collects the results of one PDF export run; it is replaced at the start of each run and
     * filled by onFinish.
     */
    private ArrayList<BigFilePdfInfo> makePdfList;
    /**
     * Kept until onDecode or a merged-file load reads the rate from the file header.
     */
    private int mSample = 256;

    /**
     * Time of the first long click on pdfTriger; later long clicks count only within 8000 ms of
     * it.
     */
    private long mSettingPdfTime;
    /**
     * Filter flag sent to the presenter; it starts true and is flipped by the filter button.
     */
    private boolean filter = true;
    private TextView mTvProgress;
    //            Custom reset start time
    private long mSpecialSetTime = -1;
    /**
     * Milliseconds added to the header times, computed from mSpecialSetTime; it keeps its value
     * across reloads, so a correction stays applied when the filter is toggled.
     */
    private long startTimedifference = 0;
    /**
     * Set only in onDecode; onMakeUpAllFileSuccess uses a local of the same name instead.
     */
    private long startTime;//            Actual start time
    /**
     * Taken from the decoded data and used, times 1000, as the PDF duration.
     */
    private int totalTime;//    Total time
    private TXJ3BigEcgPresenter mPresenter;

    //    Offsets in seconds for the time accuracy PDFs
    private int[] timeAccuracyList = new int[]{0, 60 * 60, 60 * 60 * 8, 60 * 60 * 23};
    /**
     * Offsets in seconds for the time stability PDFs: 32 entries, from 0 through 45 minutes and
     * then every hour up to 24 hours.
     */
    private int[] timeStabilityList = new int[]{0, 60, 60 * 2, 60 * 5, 60 * 10, 60 * 20, 60 * 30, 60 * 45, 60 * 60, 60 * 60 * 2, 60 * 60 * 3, 60 * 60 * 4, 60 * 60 * 5, 60 * 60 * 6, 60 * 60 * 7, 60 * 60 * 8, 60 * 60 * 9, 60 * 60 * 10, 60 * 60 * 11, 60 * 60 * 12, 60 * 60 * 13, 60 * 60 * 14, 60 * 60 * 15, 60 * 60 * 16, 60 * 60 * 17, 60 * 60 * 18, 60 * 60 * 19, 60 * 60 * 20, 60 * 60 * 21, 60 * 60 * 22, 60 * 60 * 23, 60 * 60 * 24};
    /**
     * A single zero offset, so a normal share makes one PDF at the current position.
     */
    private int[] normalShareList = new int[]{0};
    private int makeIndex = 0;

    //    Displayed start time, including any manual correction
    private long mStartTime = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // initView runs before initData because initData writes to tvSetting, one of the views
        // bound in initView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txj3_big_ecg);
        initView();
        initData();
    }

    private void initView() {
        // Looked up by hand because it is not one of the @Find fields.
        this.mTvProgress = (TextView) findViewById(R.id.down_load_progress);
        ViewUtil.find(this);
        // Every view listed here routes its clicks to onClick below.
        bindClick(btnBack, ivSetting, ivMore, ivShare, ecgTime1sm, ecgTime1sa, ecgTime1mm, ecgTime1ma, ecgTime5mm, ecgTime5ma, ecgTime10mm, ecgTime10ma, ecgTime1hm, ecgTime1ha, ecgTime, ecgGain, ecgGainAdd, ecgGainMinus, resetStartTime, tvSetting, ecgTvFilterState, ecgTvCreatePdf, ecgTvScreenShot, ecgTvSavePdf);
        // Repeated long clicks within 8 seconds toggle the PDF output panel
        pdfTriger.setOnLongClickListener(v -> {
            // The tag counts long clicks: null means no run has started, 0 means one click, 1
            // means two. The third long click within 8 seconds of the first toggles the panel and
            // clears the tag.
            Object o = v.getTag();
            if (o == null) {
                v.setTag(0);
                mSettingPdfTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - mSettingPdfTime < 8000) {
                int i = (int) o;
                v.setTag(i + 1);
                if (i == 1) {
                    if (ecgLlOutPdf.getVisibility() == View.VISIBLE) {
                        ecgLlOutPdf.setVisibility(View.GONE);
                        tvFilterStatus.setVisibility(View.GONE);
                    } else {
                        ecgLlOutPdf.setVisibility(View.VISIBLE);
                        tvFilterStatus.setVisibility(View.VISIBLE);
                    }
                    v.setTag(null);
                }
            } else {
                // A click after the 8-second window only clears the count, so the click after that
                // starts a new run.
                v.setTag(null);
            }
            return true;
        });
    }

    private void initData() {
        // initData needs the views bound in initView; the presenter is started here, and its
        // results arrive later through the callbacks below.
        mUnit = DensityUtils.getEcgUnit(this);
        itemDataList = new ArrayList<>();

        ecgInfos = (List<ECGInfo>) getIntent().getSerializableExtra(EXT_ECG_INFOS);
        mPresenter = new TXJ3BigEcgPresenter(this);
        mPresenter.downLoadAndFliterAllFile(ecgInfos, 1, true);
        pdfCreator = new PDFCreator(this);

        // Channel settings are read and saved under the key "-1" throughout this class.
        mWalkSpeed = ChannelSetting.get("-1").walkingSpeed;
        tvSetting.setText(mWalkSpeed + "mm/s");

    }

    @Override
    public void downLoadProgress(String mergeFilePath, int fileCount, int curnetFile) {
        runOnUiThread(() -> {
            // Shows the path with the current file number and count appended, for example a path
            // followed by "3/10".
            mTvProgress.setText(mergeFilePath + curnetFile + "/" + fileCount);

        });
    }

    @Override
    public void downLoadSuccess() {
        runOnUiThread(() -> {
            mTvProgress.setVisibility(View.GONE);
        });
    }

    @Override
    public void onFilterStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
    }

    @Override
    public void onFilterSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onMakeUpAllFileSuccess(String filterQRSAllFilePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (itemDataList != null) {
                    // Cleared because this callback runs again after a filter toggle or a start
                    // time correction, and the list is rebuilt below.
                    itemDataList.clear();
                }
                dismissLoading();
                mTvProgress.setVisibility(View.GONE);
                File file = new File(filterQRSAllFilePath);
                // With no merged file, the loading indicators are already hidden and nothing is
                // drawn.
                if (!file.exists()) {
                    return;
                }
                ecgFileHeadV3 = ECGFileHeadV3.fromFile(filterQRSAllFilePath);
                byte[] leedsPoles = new byte[0];
                if (ecgFileHeadV3 != null && ecgFileHeadV3.byElectrodeIndex != null) {
                    // firstEmpty marks the first zero electrode index. If the first entry is zero,
                    // or none is zero, it stays 0 and the default leads are used.
                    int firstEmpty = 0;
                    for (int i = 0; i < ecgFileHeadV3.byElectrodeIndex.length; i++) {
                        if (ecgFileHeadV3.byElectrodeIndex[i] == 0) {
                            firstEmpty = i;
                            break;
                        }
                    }
                    if (firstEmpty > 0) {
                        // The electrode indices before the first zero are copied and three fixed
                        // bytes appended. For example {5, 7, 9, 0, 0} gives firstEmpty 3 and a
                        // 6-byte array holding 5, 7, 9 and then the three bytes.
                        leedsPoles = new byte[firstEmpty + 3];
                        System.arraycopy(ecgFileHeadV3.byElectrodeIndex, 0, leedsPoles, 0, firstEmpty);
                        leedsPoles[firstEmpty] = (byte) 0xAA;
                        leedsPoles[firstEmpty + 1] = (byte) 0xAB;
                        leedsPoles[firstEmpty + 2] = (byte) 0xAC;
                    }
                }
                if (leedsPoles.length == 0) {
                    leedsPoles = ECGConfig.DEFAULT_LEEDS;
                }
                long startTime = 0;
                long endTime = 0;
                if (ecgFileHeadV3 != null) {
                    // A corrected start time replaces the header's start time by a shift. For
                    // example, a header start of 1000000 ms and a chosen time of 1003000 ms give a
                    // difference of 3000 ms, which is added to both start and end.
                    if (mSpecialSetTime > 0) {
                        startTimedifference = mSpecialSetTime - ecgFileHeadV3.startTime;
                    }
                    startTime = ecgFileHeadV3.startTime + startTimedifference;
                    endTime = ecgFileHeadV3.endTime + startTimedifference;

                    mStartTime = startTime;
                    mSample = (int) ecgFileHeadV3.fEcgSample;
                    // Whole seconds between start and end plus 2. For example, a start of 10000 ms
                    // and an end of 70500 ms give 70 - 10 + 2 = 62 seconds.
                    mDuration = (endTime / 1000) - (startTime / 1000) + 2;
                    tvDuration.setText(formatTime(mDuration));
                    tvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTime));
                }
                byte[] showLeeds = LeedsPolesUtils.getShowLeeds(leedsPoles);
                ChannelSettingBean channelSetting = ChannelSetting.get("-1");
                mWalkSpeed = channelSetting.walkingSpeed;

                List<ChannelSetting.ItemSetting> itemSettings = channelSetting.itemSettings;
                for (int i = 0; i < showLeeds.length; i++) {
                    // Settings are matched to leads by position, so the saved list must have at
                    // least as many entries as there are shown leads, or get(i) throws.
                    ChannelSetting.ItemSetting itemSetting = itemSettings.get(i);
                    TXJ3ItemData itemData = new TXJ3ItemData();
                    itemData.setOn(itemSetting.on);
                    itemData.setGain(itemSetting.gain);
                    itemData.setColor(itemSetting.color);
                    itemData.setLeeds(showLeeds[i]);
                    // The channel index is where this lead sits in leedsPoles; makeItemFile uses
                    // it to pick the matching row of the PDF points.
                    itemData.setChannelIndex(leedsPoles == null ? i : ArrayUtils.search(leedsPoles, showLeeds[i]));
                    itemDataList.add(itemData);
                }

                List<TXJ3ItemData> shows = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);

                // The arrays are sized by the number of channels switched on; points is only used
                // for its length.
                float[][] points = new float[shows.size()][];
                int[] colors = new int[shows.size()];
                float[] gain = new float[shows.size()];
                String[] leedsNames = new String[shows.size()];
                for (int i = 0; i < shows.size(); i++) {
                    TXJ3ItemData itemData = shows.get(i);
                    colors[i] = itemData.getColorResource();
                    gain[i] = itemData.getGain();
                    leedsNames[i] = itemData.getLeedsName();
                }
                ecgTable.setUnit(mUnit).setChanelCount(points.length).setLeedsNames(leedsNames).setGain(gain);

                // The block view gets the shifted start and end times, so its time axis follows
                // any start time correction.
                blockView.setUnit(mUnit).setWaveColor(colors).setGain(gain)
                        .setDrawMode(1).setWalkSpeed(mWalkSpeed).setLeedsPoles(leedsPoles).setFile(new File(filterQRSAllFilePath), startTime, endTime)
                        .setShows(shows);

            }
        });
    }

    @Override
    @PresenterData(thread = 1)
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvProgress.setVisibility(View.GONE);
                dismissLoading();
                // Builds the lead list the same way as onMakeUpAllFileSuccess, but from the
                // decoded data, and appends to itemDataList.
                byte[] leedsPoles = decodedData.leedsPoles;
                byte[] showLeeds = LeedsPolesUtils.getShowLeeds(leedsPoles);
                ChannelSettingBean channelSetting = ChannelSetting.get("-1");
                mWalkSpeed = channelSetting.walkingSpeed;

                List<ChannelSetting.ItemSetting> itemSettings = channelSetting.itemSettings;
                for (int i = 0; i < showLeeds.length; i++) {
                    ChannelSetting.ItemSetting itemSetting = itemSettings.get(i);
                    TXJ3ItemData itemData = new TXJ3ItemData();
                    itemData.setOn(itemSetting.on);
                    itemData.setGain(itemSetting.gain);
                    itemData.setColor(itemSetting.color);
                    itemData.setLeeds(showLeeds[i]);
                    itemData.setChannelIndex(leedsPoles == null ? i : ArrayUtils.search(leedsPoles, showLeeds[i]));
                    itemDataList.add(itemData);
                }

                List<String> leedsNames = StreamList.of(StreamList.of(itemDataList).filter(TXJ3ItemData::isOn)).map(TXJ3ItemData::getLeedsName);
                ecgTable.setLeedsNames(leedsNames.toArray(new String[0]));

                long startTime = decodedData.headV3.startTime;
                // The end time is taken one second earlier here before the same duration formula
                // is applied.
                long endTime = decodedData.headV3.endTime - 1000;
                mDuration = (endTime / 1000) - (startTime / 1000) + 2;
                tvDuration.setText(formatTime(mDuration));
                tvDate.setText(DateUtils.format_ch_yyyyMMddHHmm(startTime));

                mPoints = decodedData.data;
                mSample = (int) decodedData.headV3.fEcgSample;
                TXJ3BigEcgActivity.this.startTime = decodedData.headV3.startTime;
                totalTime = decodedData.totalTime;
                progressBar.setVisibility(View.VISIBLE);
                showWave();
            }
        });
    }

    /**
     * Splits seconds into hours, minutes and seconds; for example 3725 gives minuteTotal 62,
     * second 5, hour 1 and minute 2.
     */
    private String formatTime(long sec) {
        long minuteTotal = sec / 60;//Used to calculate minutes and should be divided by 60.
        long second = sec % 60;//Remainder calculation in seconds, with a fixed value of 60.
        long hour = (minuteTotal / 60);//Used to calculate hours.
        long minute = minuteTotal % 60;//Remainder calculation in minutes, with a value of 60.
        return String.format(Locale.getDefault(), getString(R.string.date_hour_min_second), hour, minute, second);
    }

    /**
     * Redraws with the current on/off, color and gain of each item; it is called after channel or
     * walking speed changes, which do not reload the file.
     */
    private void showWave() {
        List<TXJ3ItemData> shows = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        float[][] points = new float[shows.size()][];
        int[] colors = new int[shows.size()];
        float[] gain = new float[shows.size()];
        String[] leedsNames = new String[shows.size()];
        for (int i = 0; i < shows.size(); i++) {
            TXJ3ItemData itemData = shows.get(i);
            colors[i] = itemData.getColorResource();
            gain[i] = itemData.getGain();
            leedsNames[i] = itemData.getLeedsName();
        }
        ecgTable.setUnit(mUnit).setChanelCount(points.length).setLeedsNames(leedsNames).setGain(gain);
        blockView.setUnit(mUnit).setWaveColor(colors).setGain(gain)
                .setDrawMode(1).setWalkSpeed(mWalkSpeed)
                .setShows(shows);
    }

    @Override
    public void onScroll(float v) {
        // Maps the scroll offset onto 0 to 1000 over the scrollable width. For example, a total
        // width of 5000 and a view width of 1000 give 4000, and an offset of 2000 gives 500.
        int width = blockView.getTotalWidth() - blockView.getWidth();
        int secondPx = (int) (1000f * v / width);
        progressBar.setProgress(secondPx);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every branch except the early return in the settings branch falls through to
            // super.onClick at the end.
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.iv_setting:
                if (itemDataList == null) {
                    toast(getResources().getString(R.string.ecg_loading));
                    return;
                }
                if (chanelSettingDialog == null) {
                    chanelSettingDialog = new ChanelSettingDialog(this, itemDataList, list -> {
                        // Each confirmed change in the dialog is saved first and then redrawn.
                        saveChannelSetting();
                        showWave();
                    });
                }
                chanelSettingDialog.show();
                break;
            case R.id.iv_share:
                makePdfList = new ArrayList<>();
                // A normal share makes one PDF at the current position (normalShareList has one
                // offset).
                makeItemFile(4, 0);
                break;
            case R.id.iv_more:
                if (morePopup == null) {
                    morePopup = new MorePopup(this, which -> {
                        morePopup.dismiss();
                    });
                }
                morePopup.show(v);
                break;
            case R.id.ecg_time1sm:
                // The first argument of seek is a span in seconds (1, 60, 300, 600, 3600), and the
                // second tells each button pair apart.
                blockView.seek(1, 1);
                break;
            case R.id.ecg_time1sa:
                blockView.seek(1, 2);
                break;
            case R.id.ecg_time1mm:
                blockView.seek(60, 1);
                break;
            case R.id.ecg_time1ma:
                blockView.seek(60, 2);
                break;
            case R.id.ecg_time5mm:
                blockView.seek(300, 1);
                break;
            case R.id.ecg_time5ma:
                blockView.seek(300, 2);
                break;
            case R.id.ecg_time10mm:
                blockView.seek(600, 1);
                break;
            case R.id.ecg_time10ma:
                blockView.seek(600, 2);
                break;
            case R.id.ecg_time1hm:
                blockView.seek(3600, 1);
                break;
            case R.id.ecg_time1ha:
                blockView.seek(3600, 2);
                break;
            case R.id.ecg_time:
                makePdfList = new ArrayList<>();
                // Time accuracy export: up to four PDFs, at 0, 1, 8 and 23 hours from the current
                // position.
                makeItemFile(2, 0);
                break;

            case R.id.reset_start_time:
                // The dialog starts from the displayed start time, which includes any earlier
                // correction.
                showEditTimeDialog(mStartTime);
                break;
            case R.id.ecg_gain_add:
                changeGain(1);
                break;
            case R.id.ecg_gain_minus:
                changeGain(-1);
                break;
            case R.id.ecg_gain:
                makePdfList = new ArrayList<>();
                // Time stability export: up to 32 PDFs, one for each offset in timeStabilityList.
                makeItemFile(3, 0);
                break;
            case R.id.tv_setting:
                if (multiEcgSettingDialog == null) {
                    // Created once with the walking speed at that moment; later openings reuse the
                    // same dialog.
                    multiEcgSettingDialog = new MultiECGSettingDialog(this, mWalkSpeed, 5, (walkSpeed, posision) -> {
                        setSetting(walkSpeed, posision);
                        tvSetting.setText(walkSpeed + "mm/s");
                        showWave();
                    });
                }
                multiEcgSettingDialog.show();
                break;
            case R.id.ecg_tv_filter_state:
                // Reruns the presenter's download and filter with the new flag; the label on the
                // status view follows the flag.
                filter = !filter;
                tvFilterStatus.setText(filter ? "\u5df2\u6ee4\u6ce2" : "\u672a\u6ee4\u6ce2");
                mPresenter.downLoadAndFliterAllFile(ecgInfos, 1, filter);
                break;
        }
        super.onClick(v);
    }

    private MultiECGSettingDialog multiEcgSettingDialog;

    private void changeGain(int add) {
        // Gain is stepped on every item, including channels switched off, so their gain is saved
        // too; the views then get only the gains of shown channels.
        for (int i = 0; i < itemDataList.size(); i++) {
            TXJ3ItemData oneData = itemDataList.get(i);
            oneData.gainChange(add);
        }
        List<TXJ3ItemData> shows = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        float[] gain = new float[shows.size()];
        for (int i = 0; i < shows.size(); i++) {
            TXJ3ItemData itemData = shows.get(i);
            gain[i] = itemData.getGain();
        }
        saveChannelSetting();
        blockView.setGain(gain).invalidate();
        ecgTable.setGain(gain).invalidate();
        if (adapter != null) {
            gains = gain;
        }
    }

    private void setSetting(float walkSpeed, int sharePageSize) {
        // The speed is stored before saving, because saveChannelSetting writes mWalkSpeed together
        // with the items.
        mWalkSpeed = walkSpeed;
        saveChannelSetting();
        SharedUtils.putInt("key_share_pages", 5);
    }

    private void saveChannelSetting() {
        // One ItemSetting per item, in the same order that onMakeUpAllFileSuccess and onDecode
        // read them back by position.
        List<ChannelSetting.ItemSetting> itemSettings = StreamList.of(itemDataList).map(itemData -> {
            ChannelSetting.ItemSetting itemSetting = new ChannelSetting.ItemSetting();
            itemSetting.on = itemData.isOn();
            itemSetting.gain = itemData.getGain();
            itemSetting.color = itemData.getColor();
            return itemSetting;
        });
        ChannelSetting.save("-1", mWalkSpeed, itemSettings);
    }

    /**
     * @param type  2: time accuracy; 3: time stability; 4: normal share
     * @param type0 index into the offset list of the given type
     */
    private void makeItemFile(int type, int type0) {
        // Offset in seconds from the current position, taken from the list of the given type
        int ofsetTime = 0;
        if (type == 2) {
            ofsetTime = timeAccuracyList[type0];
        } else if (type == 3) {
            ofsetTime = timeStabilityList[type0];
            XJKLog.d(TAG, "timeStabilityList result = " + timeStabilityList[type0] + " index = " + type0 + " ofsetTime = " + ofsetTime);

        } else if (type == 4) {
            ofsetTime = normalShareList[type0];
        }
        List<TXJ3ItemData> shows = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        float[][] points = new float[shows.size()][];
        byte[] leeds = new byte[points.length];
        float[] gain = new float[points.length];
        if (ecgFileHeadV3 == null) {
            toast(getResources().getString(R.string.ecg_loading));
            return;
        }
        // The sample index is divided by the rate in long arithmetic, so it is cut to whole
        // seconds. For example, index 5120 at 256 Hz gives 20 s, or 20000 ms, plus the header
        // start, the correction and the offset in milliseconds.
        long stratTime = (long) blockView.getGlobleStartPointIndex() / (long) ecgFileHeadV3.fEcgSample * 1000 + ecgFileHeadV3.startTime + startTimedifference + ofsetTime * 1000L;
        XJKLog.d(TAG, " timeStabilityList stratTime = " + stratTime);
        // The points start at the current sample plus the offset in samples; for example, 3600 s
        // at 256 Hz adds 921600. Time accuracy asks for 35 units of data, and the other types ask
        // for 7.
        float[][] pointss = mPresenter.getPDFPoints(blockView.getGlobleStartPointIndex() + (int) (ofsetTime * ecgFileHeadV3.fEcgSample), ecgFileHeadV3, blockView.getLeedsPoles(), type == 2 ? 35 : 7);
        // A null result ends the run early; any PDFs already made are still shown in the list
        // screen.
        if (pointss == null) {
            dismissLoading();
            if (makePdfList.size() > 0) {
                Intent intent = new Intent(this, TXJ3BigFilePDFListActivity.class);
                intent.putExtra("ext_pdf_list", new Gson().toJson(makePdfList));
                startActivity(intent);
            }
            return;
        }
        for (int i = 0; i < points.length; i++) {
            // Each shown channel takes the row at its channel index, so the index must fall within
            // the rows returned.
            points[i] = pointss[shows.get(i).getChannelIndex()];
            leeds[i] = shows.get(i).getLeeds();
            gain[i] = shows.get(i).getGain();
        }
        PDFCreator.DrawData drawData = new PDFCreator.DrawData();
        drawData.type = 1;
        drawData.mMultiPoints = points;
        drawData.leedsPoles = leeds;
        drawData.mSample = mSample;
        drawData.mWalkSpeed = mWalkSpeed;
        drawData.mGains = gain;
        drawData.isShowPpg = false;
        // Gives 5 pages for time accuracy (35 / 7) and 1 page for the others.
        drawData.mSharePages = (type == 2 ? 35 : 7) / 7;
        // The id joins the user id, the formatted start time and the requested length, so each
        // offset in a run gets its own name.
        drawData.id = SharedUtils.getString("key_user_id") + DateUtils.getTimeString(stratTime, 6) + "_duration" + (type == 2 ? 35 : 7);
        drawData.startTime = DateUtils.format_yyyyMMddHHmmss(new Date(stratTime));
        XJKLog.d(TAG, " timeStabilityList drawData stratTime = " + stratTime);

        drawData.mDuration = totalTime * 1000L;
        drawData.mDiseaseStr = "";
        drawData.leedsPoles = leeds;
        pdfCreator.create(drawData, new PDFCreator.OnPDFCreate() {
            @Override
            public void onStart() {
                showLoading(getString(R.string.share_data_generation));
            }

            @Override
            public void onFinish(String path) {
                BigFilePdfInfo bigFilePdfInfo = new BigFilePdfInfo();
                // The start time is read back from the formatted string, so it keeps whole seconds
                // only.
                bigFilePdfInfo.startTime = DateUtils.parse_yyyyMMddHHmmss(drawData.startTime).getTime();
                XJKLog.d(TAG, " timeStabilityList drawData stratTime = " + drawData.startTime + " info.stratTime = " + bigFilePdfInfo.startTime);
                bigFilePdfInfo.path = path;
                makePdfList.add(bigFilePdfInfo);
                // Each finished PDF starts the next offset of the same type, so PDFs are made one
                // at a time. The list screen opens only after the last offset.
                if (type == 2) {
                    if (type0 < timeAccuracyList.length - 1) {
                        makeItemFile(type, type0 + 1);
                        return;
                    }
                } else if (type == 3) {
                    if (type0 < timeStabilityList.length - 1) {
                        makeItemFile(type, type0 + 1);
                        return;
                    }
                } else if (type == 4) {
                    if (type0 < normalShareList.length - 1) {
                        makeItemFile(type, type0 + 1);
                        return;
                    }
                }
                dismissLoading();
                Intent intent1 = new Intent(TXJ3BigEcgActivity.this, TXJ3BigFilePDFListActivity.class);
                intent1.putExtra("ext_pdf_list", new Gson().toJson(makePdfList));
                startActivity(intent1);
            }

            @Override
            public void onFailed() {
                // A failure stops the chain; PDFs made earlier in this run are not shown.
                toast(R.string.request_data_failed);
                dismissLoading();
            }

            @Override
            public void onLowMemory() {
                toast(R.string.low_memory_for_ecg);
                showToastDialog(getResources().getString(R.string.low_memory_for_ecg), null);
            }
        });

    }

    private void showEditTimeDialog(long time) {
        ChooseTime24hDialog dialog = new ChooseTime24hDialog(this);
        // A time of zero or less, as before any file has loaded, starts the dialog at the current
        // time.
        dialog.setSelectTime(time <= 0 ? System.currentTimeMillis() : time);
        dialog.setIsAdd(false);
        dialog.setConfirmClickListen((iscance, select_time) -> {
            // Only a confirmed choice stores the time and reloads; onMakeUpAllFileSuccess then
            // turns it into startTimedifference.
            if (iscance) {
                mSpecialSetTime = select_time;
                mPresenter.downLoadAndFliterAllFile(ecgInfos, 1, filter);
            }
        });
        dialog.show();
    }

    /**
     * Path and start time of one created PDF; a list of these is sent to the list screen as Gson
     * JSON under "ext_pdf_list".
     */
    class BigFilePdfInfo implements Serializable {

         String path;
         long startTime;
    }
}
