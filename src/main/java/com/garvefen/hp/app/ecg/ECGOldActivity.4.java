package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ppg.PPGActivity;
import com.garvefen.hp.app.ppg.PPGPresenter;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.event.EcgUploadFinishEvent;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.EcgDealDialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for one stored ECG record: draws its waveform in fixed-size blocks, can overlay PPG,
 * shows the AF/sinus label, and returns edits to the caller through result codes.
 */
@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {
    private boolean valueSwitchPhoneShowAd;
    int[] maxAndMin;

    /**
     * 512 points, passed to getExcursionPoint with the AF start.
     */
    private static int EXCURSION_LEN = 64 * 8;

    private RecyclerView.Adapter mAdapter;
    private List<AFResult> mAfList;
    int mBlockCount;
    int mBlockSize;
    private ECGHrInfo mEcgHrInfo;
    ECGInfo mEcgInfo;
    private ECGPresenter mEcgPresenter;
    float mGain;
    private Handler mHandler;
    private ImageView mIvCollection;
    private ImageView mIvPpg;
    private ImageView mIvReverse;
    private LinearLayoutManager mManager;
    float[] mPoints;
    ECGView.AIDataInfo mPointsPvc;
    private int mPpgBlockSize;
    int mPpgPointNumOneLine;
    int[] mPpgPoints;
    float[] mPpgPointsFloat;
    private PPGPresenter mPpgPresenter;
    float mPpgSample;
    float mPpgWalkSpeed;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    int mSample;
    private TextView mTvAvGhr;
    private TextView mTvDuration;
    private TextView mTvSetting;
    private TextView mTvYsfc;
    float mWalkSpeed;
    boolean reverse = false;
    boolean isShowPpg = false;
    private int mStartPoint = 0;
    private boolean mIsSuccess = true;
    private boolean dataIsUpdate = false;
    private boolean isPreparePpg;
    private String mDiseaseStr;
    private int mPointNumOneLine;

    private void analysisAf() {
        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
        // No connected device counts as not a hospital watch.
        boolean isHospitalWatch = device != null && DiseaseDetectConfig.getInstance().isHospitolWatch(device.id);

        if (isHospitalWatch) {
            //医院版不显示疑似房颤
            mTvYsfc.setVisibility(View.GONE);
            return;
        }

        // A doctor's revised result takes priority over the automatic analysis. The red background
        // is used only when it equals the AF string.
        if (!TextUtils.isEmpty(mEcgInfo.doctorReviseResult)) {
            //医生修定结果不为空 显示医生修定结果
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(mEcgInfo.doctorReviseResult);
            if (StringUtils.equals(mEcgInfo.doctorReviseResult, getResources().getString(R.string.af_brief_ecg_af))) {
                mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c99ff6664));
                mDiseaseStr = getString(R.string.this_ecg_ysfc);
            } else {
                mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c9945ad86));
                mDiseaseStr = getString(R.string.this_ecg_normal);
            }
        } else if (mEcgInfo.analysis == 1
                && (DhrDisease.hasAf(mEcgInfo.dhrDisease) || Disease.hasAf(mEcgInfo.disease))) {
            //智能分析结果是房颤或逸博的结果是房颤 显示疑似房颤
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.suspicious_af));
            mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c99ff6664));
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        } else if (mEcgInfo.analysis == 1) {
            //智能分析结果不是房颤都显示窦性心率
            mTvYsfc.setVisibility(View.VISIBLE);
            mTvYsfc.setText(getResources().getString(R.string.sr));
            mTvYsfc.setBackgroundColor(getResources().getColor(R.color.c9945ad86));
            mDiseaseStr = getString(R.string.this_ecg_normal);
        } else {
            //都不是  隐藏
            mTvYsfc.setVisibility(View.GONE);
        }
    }

    private void setTime(long time) {
        mTvDuration.setText(formatTime(time));
    }

    private String formatTime(long time) {
        // Splits seconds into minutes and seconds, for example 125 becomes 2 and 5.
        long m = time / 60;
        long s = time % 60;
        return String.format(Locale.getDefault(), getString(R.string.date_min_second), m, s);
    }

    private void setSetting(float mSpeed, float mGain) {
        this.mWalkSpeed = mSpeed;
        this.mGain = mGain;

        SharedUtils.putFloat("ecg_walk_speed", mSpeed);
        SharedUtils.putFloat("ecg_gain", mGain);

        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(
                Locale.getDefault(), "%smm/s %.1fmm/mv", df.format(this.mWalkSpeed), this.mGain));
        // Points per drawn line: 10 seconds at 25 mm/s and 5 seconds at any other speed. For
        // example, a sample rate of 250 at 25 mm/s gives 2500 points. The float comparison needs
        // exactly 25.
        mPointNumOneLine = (int) (mSample * (mWalkSpeed == 25 ? 10 : 5));
    }

    private void setSetting(float mEcgWalkSpeed, float mGain, int mSinglePageLines, int sharePages) {
        this.mWalkSpeed = mEcgWalkSpeed;
        this.mPpgWalkSpeed = mEcgWalkSpeed;
        this.mGain = mGain;
        SharedUtils.putFloat("ecg_walk_speed", mEcgWalkSpeed);
        SharedUtils.putFloat("ecg_gain", mGain);
        SharedUtils.putInt("key_ecg_single_page_lines", mSinglePageLines);
        SharedUtils.putInt("key_share_pages", sharePages);

        DecimalFormat df = new DecimalFormat("##.#");
        mTvSetting.setText(String.format(
                Locale.getDefault(), "%smm/s %.1fmm/mv", df.format(this.mWalkSpeed), this.mGain));
        mPointNumOneLine = (int) (mSample * (mWalkSpeed == 25 ? 10 : 5));
        mPpgPointNumOneLine = (int) (mPpgSample * (mPpgWalkSpeed == 25 ? 10 : 5));
    }

    private void update() {
        // Fewer than two points cannot be drawn, so block sizes and the adapter are left as they
        // are.
        if (mPoints == null || mPoints.length <= 1) {
            return;
        }

        XJKLog.e("波形异常", "当前采样率14：" + mSample + "ecgId = " + mEcgInfo.id);

        // Each block covers 50 / speed seconds. At 25 mm/s and a sample rate of 250 that is 500
        // points per block, so 7600 points round up to 16 blocks. The last block may be partly
        // filled.
        mBlockSize = (int) ((50f / mWalkSpeed) * mSample);
        mPpgBlockSize = (int) ((50f / mPpgWalkSpeed) * mPpgSample);
        mBlockCount = (int) Math.ceil(mPoints.length * 1f / mBlockSize);
        XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "ecgId = " + mEcgInfo.id);
        mAdapter.notifyDataSetChanged();
        if (mStartPoint > 0) {
            // Posted so the scroll runs after the adapter refresh has laid out children. Before
            // that, the first visible view can be null.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View chileView = mManager.findViewByPosition(mManager.findFirstVisibleItemPosition());
                    if (chileView != null) {
                        int width = chileView.getWidth();
                        int itemCount = mManager.getItemCount();
                        int rvWidth = mRecyclerView.getWidth();
                        int point = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN);
                        // Opens one block before the block that holds the AF start, clamped to 0.
                        // The negative half-width offset then shifts the view back by a further
                        // half item.
                        int position = point / mBlockSize - 1;
                        position = position < 0 ? 0 : position;
                        mManager.scrollToPositionWithOffset(position, -width / 2);
                    }
                }
            });
        }
    }

    private void onClickEcgReverse() {
        reverse = !reverse;
        mAdapter.notifyDataSetChanged();
        if (reverse) {
            // ARGB value with alpha 0x0D marks reverse as on. A fully transparent value marks it
            // off.
            mIvReverse.setBackgroundColor(0x0D000000);
        } else {
            mIvReverse.setBackgroundColor(0x00000000);
        }
    }

    private void onClickPPG() {
        // Turning PPG on needs PPG points. Turning it off is always allowed.
        if (!isShowPpg && (mPpgPoints == null || mPpgPoints.length <= 0)) {
            return;
        }
        isShowPpg = !isShowPpg;
        if (isShowPpg) {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico);
        } else {
            mIvPpg.setImageResource(R.drawable.ecg_ppg_ico_disable);
        }
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {
        if (decodedData.heartResult != null) {
            mEcgHrInfo = ECGHrInfo.from(decodedData.heartResult);
            mEcgHrInfo.path = mEcgInfo.path;
            mEcgHrInfo.ecgId = mEcgInfo.id;
            mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
        }

        float[] floats = decodedData.data[0];
        // Clears every pending callback and message on this handler, not only one kind.
        mHandler.removeCallbacksAndMessages(null);
        mPoints = floats;
        if (mAfList != null && mAfList.size() > 0) {
            // Sets the scroll target 2048 points before the first AF episode's adjusted start.
            // update() only scrolls when this is above zero, so an episode near the start of the
            // recording leaves the list at the top.
            mStartPoint = getExcursionPoint(mAfList.get(0).start, EXCURSION_LEN) - 2048;
            XJKLog.d(TAG, "************************ mStartPoint = " + mStartPoint);
            setAFList(mAfList);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        update();
        // The global Y range is set only when the switch is on and the app is in manufacturer or
        // production mode.
        if(valueSwitchPhoneShowAd){
            if(Config.isManufacturer() || DebugController.beProducMode){
                manufacturerSetGlobleRangeY(floats);
            }
        }
        restoreStateAfter();

        // The file header is read until PPG preparation starts. For non-PPG files it is read again
        // on every decode.
        if (!isPreparePpg) {
            ECGFileHeadV3 ecgFileHeadV3 = new ECGFileHeadV3();
            FileInputStream is = null;
            try {
                File file = new File(mEcgInfo.path);
                // Falls back to the filtered file when the raw path is gone.
                if (!file.exists()) {
                    file = new File(mEcgInfo.filterPath);
                }
                is = new FileInputStream(file);
                byte[] bytes = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                is.read(bytes);
                FileHead fileHead = FileHead.parseHead(bytes);
                //解析文件头信息
                ecgFileHeadV3.parse(fileHead);
            } catch (Exception e) {
                XJKLog.e(TAG, "从文件中读取采样率发生异常：" + e.getLocalizedMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // PPG is prepared only for these four header data types.
            if (ecgFileHeadV3.byDataType == 0x0E
                    || ecgFileHeadV3.byDataType == 0x18
                    || ecgFileHeadV3.byDataType == 0x10
                    || ecgFileHeadV3.byDataType == 0x1A) {
                //PPG数据点准备
                mPpgPresenter.showWaveWithAgr();
                isPreparePpg = true;
            }
        }
    }

    @Override
    public void onDecodeError() {
        mIsSuccess = false;
    }

    @Override
    public void onError(String message) {
        new ConfirmDialog(this)
                .setTxt(getString(R.string.file_not_exist))
                .setBtnFirst("")
                .setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog confirmDialog, boolean ok) {
                        confirmDialog.dismiss();
                        if (ok) {
                            finish();
                        }
                    }
                }).show();
    }

    @Override
    public void onDecodePpg(int[] ppgPoints) {
        mHandler.removeCallbacksAndMessages(null);
        // Drops the first 2 seconds of PPG, for example 50 points at 25 Hz. If the data is no
        // longer than that, any PPG already held stays unchanged.
        int skip = (int) (2f * mPpgSample);
        if (ppgPoints.length <= skip) {
            return;
        }
        mPpgPoints = Arrays.copyOfRange(ppgPoints, skip, ppgPoints.length);
        if (mPpgPoints == null || mPpgPoints.length <= 0) {
            return;
        }

        maxAndMin = PPGActivity.getPpgMaxAndMin(mPpgPoints, mPpgSample, true);
        // Scaled by 10 so the range matches the values in mPpgPointsFloat below.
        maxAndMin[0] = maxAndMin[0] / 10;
        maxAndMin[1] = maxAndMin[1]/10;

        mPpgPointsFloat = new float[mPpgPoints.length];

        for (int i = 0; i < mPpgPoints.length; i++) {
            mPpgPointsFloat[i] = ((float) mPpgPoints[i]) / 10;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        XJKLog.d(TAG, "onDecodePPG success mPPGPoints.size = " + mPpgPoints.length);

        update();
        restoreStateAfter();
    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String newRemark) {
        setRemakeText(ecgInfo.id, newRemark);
        mEcgInfo.dataRemark = newRemark;
        dataIsUpdate = true;
        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        // Result code 101 tells the caller the remark changed. 102 below is used for a collection
        // change.
        setResult(101, intent);
    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isCollection) {
        ToastUtils.show(this, getString(isCollection ? R.string.collection_success : R.string.cancel_collection));
        mIvCollection.setImageResource(
                isCollection ? R.drawable.ecg_collect_ico_disable : R.drawable.ecg_collect_ico_enable);
        mEcgInfo.isCollect = isCollection ? 1 : 0;
        dataIsUpdate = true;

        Intent intent = new Intent();
        intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        setResult(102, intent);
    }

    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo pointsPvc) {
        mPointsPvc = pointsPvc;
        // update() touches the adapter and views, so it is run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == 3) {
            waitUploading();
            String timeStr = DateUtils.format_yyyyMMddHHmmss(mEcgInfo.txjEventTime);
            TXJEventManager.getInstance().downloadFromTxj(timeStr);
        } else {
            toast(getString(R.string.txj_ble_disconnect_ecglist));
        }
    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {
        XJKLog.i(TAG, "查询ECG信息返回：" + ecgInfo.toString() + " \r\n" + "本地：" + mEcgInfo.toString());
        // The server record is merged only for the same user and the same id or md5. Otherwise the
        // local record stays as it is.
        if (StringUtils.equals(ecgInfo.userId, mEcgInfo.userId) &&
                (StringUtils.equals(ecgInfo.id, mEcgInfo.id)
                        || StringUtils.equals(ecgInfo.md5, mEcgInfo.md5))) {
            XJKLog.i(TAG, "查询ECG信息返回，更新本地：" + ecgInfo.toString() + " \r\n" + "本地：" + mEcgInfo.toString());
            mEcgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, mEcgInfo);
            analysisAf();
        }
    }

    @Override
    public void notifySample(int sample) {
        mSample = sample;
    }

    @Override
    public void waitUploading() {
        showDataProcessing();
    }

    EcgDealDialog mEcgDealDialog;

    // 数据处理中的对话框
    private void dismissDataProcessing() {
        if (mEcgDealDialog != null)
            mEcgDealDialog.dismiss();
    }

    private void showDataProcessing() {
        // The listener is attached only when the dialog is first created here.
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
            mEcgDealDialog.setOnButtonClickListen(new EcgDealDialog.ButtonClickListener() {
                @Override
                public void onConfirmClickListen() {
                }

                @Override
                public void onCancelClickListen() {
                    finish();
                }
            });
        }

        mEcgDealDialog.setContent(getString(R.string.data_processing), false);
        mEcgDealDialog.show();
    }

    // 数据处理完成后的对话框
    private void changeDataProcessing() {
        if (mEcgDealDialog == null) {
            mEcgDealDialog = new EcgDealDialog(this);
        }
        // The listener is replaced on every call, so confirm now generates an order.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgUploadFinished(EcgUploadFinishEvent event) {
        XJKLog.d(TAG, "文件发送完成 ------");
        // The event is matched to this screen by file path.
        if (event.mEcgInfo != null && event.mEcgInfo.path.equals(mEcgInfo.path)) {
            XJKLog.d(TAG, "文件发送完成 ------配对成成功");
            mEcgInfo = ECGModel.updateLocalEcgInfo(event.mEcgInfo, mEcgInfo);
            // The merged record is stored before the user is asked whether to save.
            DataBaseHelper.getInstance().insert(mEcgInfo);
            changeDataProcessing();
        }
    }

}
