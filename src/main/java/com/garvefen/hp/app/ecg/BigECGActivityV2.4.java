package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.baseutils.javatools.uother.CheckOtherAppIsInstall;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.event.ProgressEvent;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.NoScrollLinearLayoutManager;
import com.garvefen.hp.widget.WaittingDialog;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BigECGActivityV2 extends BaseActivity implements View.OnClickListener, ECGView {

    private RecyclerView mRecyclerView;
    private int mSample;
    private float[] mPoints;
    private int mBlockSize;
    private int mBlockCount;
    private Adapter mAdapter;
    private boolean reverse = false;
    private float mWalkSpeed;
    private float mGain;
    private JKCBigECGPresenter mEcgPresenter;
    private List<AFResult> mAfList;
    private ECGInfo mEcgInfo;
    private String mCheckUserId;
    private ImageView mIvCollection;
    private ImageView mIvReverse;
    private TextView mTvSetting;
    private NoScrollLinearLayoutManager mManager;
    private TextView mTvYsfc;
    private TextView mTvAvGhr;
    private ECGHrInfo mEcgHrInfo;
    private TextView mTvDuration;
    private String mCurrentTestType;
    private ECGView.AIDataInfo mPointsPvc;
    private ECGTableView mEcgTableView;
    private int mStartPoint = 0;
    private boolean mIsSuccess = true;
    private static int EXCURSION_LEN = 512;
    private boolean dataIsUpdate = false;

    private boolean isFilter = true;
    private Handler mHandler;
    private ProgressBar mProgressBar;
    private String mDiseaseStr;
    long currentTimeSecond;
    int nextTime;

    /**
     * Fills in local file paths for the record when a matching copy exists on the device;
     * otherwise leaves mEcgInfo untouched.
     */
    private void queryLocalData() {
        String timeStamp = "";
        String dataUrl = mEcgInfo.dataUrl;
        if (!TextUtils.isEmpty(dataUrl)) {
            try {
                // Takes the file name between the last slash and the last dot, so ".../abc.dat"
                // gives "abc". If the name has no dot, the second substring throws, and timeStamp
                // keeps the whole last path segment.
                timeStamp = dataUrl.substring(dataUrl.lastIndexOf("/") + 1, dataUrl.length());
                timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf("."));
            } catch (Exception e) {
                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
            }
        }
        if (TextUtils.isEmpty(timeStamp)) {
            XJKLog.i(TAG, "queryLocalData:timeStamp isFail null");
            return;
        }
        // Matches any local row whose path contains that name, for the same user, and only rows
        // still shown.
        QueryBuilder query = new QueryBuilder<>(ECGInfo.class).where("path like ? ", "%" + timeStamp + "%")
                .whereAppendAnd().whereEquals("userId", mEcgInfo.userId)
                .whereAppendAnd().whereEquals("isShow", Boolean.TRUE);
        List<ECGInfo> localEcgList = DataBaseHelper.getInstance().query(query);
        // Only the first match is used; it supplies just the local raw and filtered file paths.
        if (localEcgList != null && localEcgList.size() > 0) {
            ECGInfo localEcg = localEcgList.get(0);
            mEcgInfo.path = localEcg.path;
            mEcgInfo.filterPath = localEcg.filterPath;
        }
    }

    private void analysisAf() {
        // A suspected-AF label needs both a finished analysis (1) and at least one AF segment; a
        // finished analysis with no segments is labelled sinus rhythm. In any other case the label
        // is hidden and mDiseaseStr keeps its earlier value.
        if (mEcgInfo.analysis == 1 && mAfList != null && mAfList.size() > 0) {
            //房颤
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);

        } else if (mEcgInfo.analysis == 1) {
            //正常
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.sr));
            mTvYsfc.setBackgroundColor(ContextCompat.getColor(this, R.color.c9945ad86));
            mDiseaseStr = getString(R.string.this_ecg_normal);
        } else {
            mTvYsfc.setVisibility(View.GONE);
        }
        String mFlavor = "release";
        if ("register".equals(mFlavor)) {
            mTvYsfc.setVisibility(View.GONE);
        }
    }


    @Override
    public void updateView(String showText) {
        // Only this exact text installs the back listener on the loading dialog; any other text is
        // ignored.
        if ("显示请稍后".equals(showText)) {
            setLoadingDialogBackListener(onBackListener);
        }
    }

    WaittingDialog.OnBackListener onBackListener;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveProgressEvent(ProgressEvent event) {
        // Rounded half-up to two places, so 1 of 3 shows "33.33%". total must not be 0: the float
        // result is then infinite or NaN, and BigDecimal rejects that with NumberFormatException.
        float rounds = event.progress * 100f / event.total;
        showLoading(new BigDecimal(rounds).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + "%");
    }

    @Override
    public void onDecodeBig(long start, long end, float[] mPoints) {
        // Drops every pending message and callback on mHandler, so nothing queued before this
        // decode runs against the new points.
        mHandler.removeCallbacksAndMessages(null);
        this.mPoints = mPoints;
        mProgressBar.setVisibility(View.VISIBLE);
        updateBig();
    }

    private void updateBig() {
        //解码完成，计算右边view总长度
        if (mPoints == null) {
            return;
        }
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        // Points per block is 50 / speed * sample rate. At 25 mm/s and 250 samples/s a block holds
        // 500 points, and 1200 points give ceil(1200 / 500) = 3 blocks.
        mBlockSize = (int) ((50.0f / mWalkSpeed) * mSample);
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDecodeError() {
        // Only marks the decode as failed; nothing on screen changes here.
        mIsSuccess = false;
    }

    @Override
    public void onError(String errMsg) {

        // A single-button dialog that cannot be cancelled; confirming closes the screen.
        new ConfirmDialog(this).setTxt(getString(R.string.file_not_exist))
                .setBtnFirst("")
                .setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog confirmDialog, boolean isConfirm) {
                        confirmDialog.dismiss();
                        if (isConfirm) {
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String newRemark) {

        setRemakeText(ecgInfo.id, newRemark);
        mEcgInfo.dataRemark = newRemark;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        // setResult keeps only the last call, so if the collect state changes later in the same
        // visit, code 102 replaces this 101.
        setResult(101, intent);
    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isCollection) {
        ToastUtils.show(this, getString(isCollection ? R.string.collection_success : R.string.cancel_collection));
        mIvCollection.setImageResource(isCollection ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        mEcgInfo.isCollect = isCollection ? 1 : 0;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }


    public void onGetECGHrSuccess(final ECGHrInfo ecgHrInfo) {
        // Posts to the UI thread, so this may be called from any thread. A null result leaves the
        // shown heart rate unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ecgHrInfo != null) {
                    mEcgHrInfo = ecgHrInfo;
                    mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
                    XJKLog.d(TAG, "*********avg = " + ecgHrInfo.AVGHr + "   max = " + ecgHrInfo.maxHr + " min = " + ecgHrInfo.minHr);
                }
            }
        });


    }


    @Override
    public void onAiDataPrepared(AIDataInfo info) {
        // Stored on the caller's thread; the redraw that reads it runs on the UI thread.
        mPointsPvc = info;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {
        // Only device type 3 can fetch the missing file; the event time, formatted yyyyMMddHHmmss,
        // selects the record to download.
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == 3) {
            showLoading();
            String ts = DateUtils.format_yyyyMMddHHmmss(mEcgInfo.txjEventTime);
            //直接调用ecg下载ecg
            TXJEventManager.getInstance().downloadFromTxj(ts);
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {
        // Merges the fetched record into the local one, then refreshes the AF label from the
        // merged analysis state.
        mEcgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, mEcgInfo);
        analysisAf();
    }


    private void update() {
        if (mPoints == null) {
            return;
        }
        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);
        // Same block math as updateBig, redone because a settings change or new AI data can change
        // the speed or the drawing.
        mBlockSize = (int) ((50.0f / mWalkSpeed) * mSample);
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
        if (mStartPoint > 0) {
            // Posted so the scroll runs after the adapter change has been laid out; before that,
            // findViewByPosition can return null and nothing scrolls.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View childAt = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                    if (childAt != null) {
                        int width = childAt.getWidth();
                        mManager.getItemCount();
                        mRecyclerView.getWidth();
                        // Requires a non-empty mAfList whenever mStartPoint is above 0, since
                        // get(0) throws on an empty list.
                        int correspondingX = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        //找到x对应在哪一个pager
                        int pagerIndex = correspondingX / mBlockSize;
                        int correspondingPagerIndex = pagerIndex - 1;
                        correspondingPagerIndex = correspondingPagerIndex < 0 ? 0 : correspondingPagerIndex;
                        mManager.scrollToPositionWithOffset(correspondingPagerIndex, -width / 2);
                    }
                }
            });
        }
    }

    private void setTime(long second) {
        mTvDuration.setText(formatTime(second));

    }

    /**
     * 3725 s gives 1 h 2 min 5 s. Under an hour the hour field is left out of the format.
     */
    private String formatTime(long second) {
        long hour = second / 3600;
        long minute = (second % 3600) / 60;
        long sec = (second % 3600) % 60;
        if (hour != 0) {
            return String.format(Locale.getDefault(), getString(R.string.date_hour_min_second), hour, minute, sec);
        } else {
            return String.format(Locale.getDefault(), getString(R.string.date_min_second), minute, sec);
        }
    }

    private void setSetting(float walkSpeed, float gain) {
        mWalkSpeed = walkSpeed;
        mGain = gain;
        // Stored, so the chosen speed and gain persist after this screen closes.
        SharedUtils.putFloat("ecg_walk_speed", mWalkSpeed);
        SharedUtils.putFloat("ecg_gain", mGain);
        // "##.#" prints 25 as "25" and 12.5 as "12.5"; gain always prints with one decimal.
        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(Locale.getDefault(), "%smm/s %.1fmm/mv", df.format(mWalkSpeed), mGain));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_setting:
                ECGSettingDialog ecgSettingDialog = new ECGSettingDialog(this);
                ecgSettingDialog.setCheckGain(mGain)
                        .setCheckWalkSpeed(mWalkSpeed);
                ecgSettingDialog.setOnChangeListener(new ECGSettingDialog.OnChangeListener() {
                    @Override
                    public void change(float walkSpeed, float gain, int size, int type) {
                        setSetting(walkSpeed, gain);
                        mEcgTableView.setGain(gain);
                        mEcgTableView.invalidate();
                        update();
                    }

                });
                ecgSettingDialog.show();
                break;
            case R.id.iv_share:
                // Sharing needs WeChat installed. A PDF that already exists is shared directly;
                // otherwise the wave is drawn off the main thread.
                if (!CheckOtherAppIsInstall.isInstall(this, "com.tencent.mm")) {
                    toast(R.string.please_install_weichat_first);
                    return;
                }
                String sharePDF = getSharePDF();
                if (!TextUtils.isEmpty(sharePDF)) {
                    sharePic(sharePDF);
                    return;
                }
                showLoading(getString(R.string.share_data_generation));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPoints != null && mPoints.length > 0) {
                            drawWave(0);
                            XJKLog.i(TAG, "drawWave 2222222222");
                        } else {
                            toast(R.string.request_data_failed);
                            dismissLoading();
                        }
                    }
                }).start();
                break;
            case R.id.ecg_tv_create_pdf:
                showCreateDialog();
                break;
            case R.id.ecg_tv_save_pdf:
                saveECGReport();
                break;
            case R.id.iv_gain_stability:
                mCurrentTestType = "增益稳定性";
                createPDFGainStability(isFilter, currentTimeSecond);
                break;
            case R.id.iv_time_veracity:
                mCurrentTestType = "计时准确性";
                createPDFTimeVaracity(isFilter, currentTimeSecond);
                break;
            case R.id.iv_collection:
                // Any non-empty mCheckUserId blocks collect and remark edits.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                // Flips the collect flag: 0 becomes 1, anything else becomes 0.
                mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId, mEcgInfo.isOwn, mEcgInfo.isCollect == 0 ? 1 : 0, mEcgInfo.dataRemark, false, "");
                break;
            case R.id.iv_remake:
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
                startActivityForResult(intent, 1003);
                break;


            case R.id.iv_reverse:
                //反向
                onClickEcgReverse();
                break;
            case R.id.iv_consult:
                Intent intentConsult = new Intent(this, ChooseDoctorActivity.class);
                intentConsult.putExtra("hasData", true);
                intentConsult.putExtra("ecgData", JsonUtils.toJson(mEcgInfo));
                startActivity(intentConsult);
                break;
            case R.id.iv_1min_left:
                // nextTime is in milliseconds, and its sign sets the direction of the jump.
                nextTime = -1000 * 60;
                showNext(false);
                break;
            case R.id.iv_10min_left:
                nextTime = -1000 * 60 * 10;
                showNext(false);
                break;
            case R.id.iv_1s_left:
                nextTime = -1000 * 1;
                showNext(false);
                break;
            case R.id.iv_60min_left:
                nextTime = -1000 * 3600;
                showNext(false);
                break;
            case R.id.iv_1s_right:
                nextTime = 1000 * 1;
                showNext(false);
                break;
            case R.id.iv_10min_right:
                nextTime = 1000 * 60 * 10;
                showNext(false);
                break;
            case R.id.iv_60min_right:
                nextTime = 1000 * 3600;
                showNext(false);
                break;
            case R.id.iv_1min_right:
                nextTime = 1000 * 60;
                showNext(false);
                break;
            case R.id.iv_5min_right:
                nextTime = 1000 * 60 * 5;
                showNext(false);
                break;
            case R.id.iv_5min_left:
                nextTime = -1000 * 60 * 5;
                showNext(false);
                break;
            case R.id.ecg_tv_filter_state:
                // Toggling the filter reloads the current view instead of moving in time.
                isFilter = !isFilter;
                showNext(true);
                break;
            case R.id.ecg_tv_screen_shot:
                screenShot();
                break;
            default:
                break;
        }
    }
    private void createPDFGainStability(boolean isFilter, long historyTime) {
        showLoading();
        mEcgPresenter.createPDFGainStability(isFilter, historyTime);
    }

    private void onClickEcgReverse() {
        // The adapter rebuilds every page to draw the wave inverted; the button gets a faint tint
        // while inversion is on.
        reverse = !reverse;
        mAdapter.notifyDataSetChanged();
        if (reverse) {
            mIvReverse.setBackgroundColor(0x0D000000);
        } else {
            mIvReverse.setBackgroundColor(0X00000000);
        }
    }

}
