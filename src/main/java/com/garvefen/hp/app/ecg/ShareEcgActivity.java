/*
 * Draws ECG samples passed in the intent as a vertical list of ECGBlockView strips, each showing a
 * fixed-length slice of the point array. onCreate reads the display unit, the stored gain and walk
 * speed, the record JSON, the points and the sample rate, then sizes each slice from walk speed
 * and rate. ECGAdapter binds strip i to the slice starting at i times that size. Any AF boundaries
 * loaded by setAfList are handed to each newly created strip.
 */
package com.garvefen.hp.app.ecg;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShareEcgActivity extends BaseActivity {

    private RecyclerView mRvEcg;

    private DateUtils mDateUtils = new DateUtils();
    private float mUnit;
    private float mGain;
    private float mWalkSpeed;
    private ECGInfo mEcgInfo;
    private int mSample;
    private float[] mPoints;
    private int mBlockSize;
    private ECGAdapter mAdapter;
    /**
     * Offset length passed to ECGActivity.getExcursionPoint when AF boundaries are turned into map
     * keys.
     */
    private static int EXCURSION_LEN = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_ecg);

        mRvEcg = (RecyclerView) findViewById(R.id.rv_ecg);

        mUnit = DensityUtils.getEcgUnit(this);
        // Stored display settings, falling back to gain 10 and walk speed 25 when unset.
        mGain = SharedUtils.getFloat("ecg_gain", 10);
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25);

        String data = getIntent().getStringExtra("key_data");
        mPoints = getIntent().getFloatArrayExtra("point");
        // The sample rate defaults to 0, which makes mBlockSize 0 and leaves the list empty.
        mSample = getIntent().getIntExtra("sample",0);
        mEcgInfo = JsonUtils.fromJson(data, ECGInfo.class);
        // Points per strip are 50 divided by walk speed, times sample rate, truncated to an int.
        // Example: walk speed 25 and rate 250 give 50/25*250 = 500 points per strip.
        mBlockSize = (int) (50f / mWalkSpeed * mSample);

        mRvEcg.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ECGAdapter();
        mRvEcg.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }


    class ECGAdapter extends RecyclerView.Adapter<ECGAdapter.ViewHolder> {
        /**
         * Keys are sorted ascending, so AF start and end marks iterate in position order.
         */
        private Map<Integer, Integer> mAfResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });

        /**
         * Replaces all marks; only entries whose rhythmDistype is 1 are kept, and each adds one
         * start key and one end key.
         */
        public void setAfList(List<AFResult> afList) {
            mAfResults.clear();
            if (afList != null && afList.size() > 0) {
                for (AFResult bean : afList) {
                    if (bean.rhythmDistype == 1) {
                        //key是偏移后的坐标，af段开始位置标记value为0，结束位置标记value为1
                        mAfResults.put(ECGActivity.getExcursionPoint(bean.start, EXCURSION_LEN), 0);
                        mAfResults.put(ECGActivity.getExcursionPoint(bean.end, EXCURSION_LEN), 1);
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            ECGBlockView viewECG = new ECGBlockView(viewGroup.getContext());
            // AF marks are handed to a strip only when it is created and only if the map is
            // non-empty, so strips built earlier show none.
            if (mAfResults != null && mAfResults.size() > 0) {
                viewECG.setAfResults(mAfResults);
            }
            // Strip height is 50 display units, and the start time is parsed from the record, so
            // mEcgInfo and its startTime must be present.
            viewECG.setUnit(mUnit)
                    .setStartTime(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime())
                    .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mUnit * 50)));
            return new ViewHolder(viewECG);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
            // Strip i draws mBlockSize points starting at offset i*mBlockSize. Example: with 500
            // per strip, strip 2 starts at point 1000.
            holder.view.setGain(mGain)
                    .setWalkSpeed(mWalkSpeed)
                    .setPointCount(mBlockSize)
                    .setData(mPoints, i * mBlockSize, false);
        }

        @Override
        public int getItemCount() {
            // Without this guard, a zero block size would make the float division infinite and the
            // count would become 999.
            if (mPoints == null || mBlockSize <= 0) {
                return 0;
            }
            // The row count is the number of slices rounded up, so a partial last slice still gets
            // a strip, and it is capped at 999. Example: 1200 points at 500 each give ceil(2.4) =
            // 3 strips, the last holding 200.
            return Math.min(999, (int) Math.ceil(mPoints.length * 1f / mBlockSize));
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ECGBlockView view;

            public ViewHolder(View view) {
                super(view);
                this.view = (ECGBlockView) view;
            }
        }

    }
}
