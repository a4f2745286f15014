package com.garvefen.hp.app.ecg;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.ui.ECGPPGBlockView;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.SingleRecyclerAdapter;

import java.util.List;

/**
 * One item per ECG block. The item count comes from activity.mBlockCount, not from the backing
 * list.
 */
class ECGOldActivity$4 extends SingleRecyclerAdapter<Void> {
    final ECGOldActivity activity;

    ECGOldActivity$4(ECGOldActivity activity, Context context, int layoutId, List list) {
        super(context, layoutId, list);
        this.activity = activity;
    }

    @Override
    public void itemSet(@NonNull SingleRecyclerAdapter.SingleViewHolder holder, int position) {
        int ppgMin;
        int ppgMax = 0;
        // Initial setup of the block view when it is first created
        ((ECGPPGBlockView) holder.view(R.id.ecg_ppg_block, ECGPPGBlockView.class, view -> {
            // AF results are only pushed when present, so a null or empty list leaves the view as
            // it was.
            if (activity.mAfResults != null && activity.mAfResults.size() > 0) {
                view.setAfResults(activity.mAfResults);
            }
            // The block width is mUnit * 50, so mUnit 10 gives 500 px. A height of -1 is
            // MATCH_PARENT.
            view.setUnit(activity.mUnit).setSampleRate(activity.mSample)
                    .setStartTime(DateUtils.parse_yyyyMMddHHmmss(activity.mEcgInfo.startTime).getTime())
                    .setLayoutParams(new ConstraintLayout.LayoutParams((int) (activity.mUnit * 50.0F), -1));
        })).setGain(activity.mGain).setSampleRate(activity.mSample).setWalkSpeed(activity.mWalkSpeed).setPointCount(activity.mBlockSize).setPvcData(activity.mPointsPvc).setLastDeviceinfo(activity.lastDeviceInfo).setData(activity.mPoints, activity.mBlockSize * position, activity.reverse);
        int defaultMin = 0;
        // maxAndMin holds max at index 0 and min at index 1. Without it, the PPG range is 0..0.
        if(activity.maxAndMin != null) {
            ppgMax = activity.maxAndMin[0];
            ppgMin = activity.maxAndMin[1];
        }
        else {
            ppgMin = defaultMin;
        }

        // The point count is the difference of two truncated start offsets, so neighbouring blocks
        // tile the PPG data with no gap or overlap. With walk speed 25 and sample rate 100, block
        // 1 spans offsets 200 to 400, which is 200 points.
        ECGPPGBlockView blockView = holder.view(R.id.ecg_ppg_block, ECGPPGBlockView.class).setPpgRange(ppgMax, ppgMin).setPpgSampleRate(activity.mPpgSample).setPpgWalkSpeed(activity.mPpgWalkSpeed).setPpgPointCount(((int)(50f * (((float)(position + 1))) / activity.mPpgWalkSpeed * activity.mPpgSample)) - ((int)((50f * ((float)position)) / activity.mPpgWalkSpeed * activity.mPpgSample)));
        // A hidden PPG passes an empty array, so the block draws no PPG trace.
        float[] ppgData = !activity.isShowPpg ? new float[0] : activity.mPpgPointsFloat;
        // The start offset uses the same formula as the lower bound above.
        blockView.setPpgData(ppgData, ((int)((50f * ((float)position)) / activity.mPpgWalkSpeed * activity.mPpgSample)), activity.reverse);
        XJKLog.e("波形异常", "mBlockSize = " + activity.mBlockSize + "mBlockCount = " + activity.mBlockCount + "mSample = " + activity.mSample + "ecgId = " + activity.mEcgInfo.id);
    }

    @Override
    public int getItemCount() {
        return activity.mBlockCount;
    }
}
