/*
 * Binds each ECG report row to its upload time and opens ECGReportDetailActivity on tap, passing
 * the whole item along.
 */
package com.garvefen.hp.app.ecg;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.ECGReportInfo;
import com.garvefen.hp.utils.SingleRecyclerAdapter;

import java.util.List;

class ECGReportAdapter extends SingleRecyclerAdapter<ECGReportInfo.ECGReportItem> {
    final ECGReportActivity activity;

    ECGReportAdapter(ECGReportActivity activity, Context context, int layoutId, List list) {
        super(context, layoutId, list);
        this.activity = activity;
    }

    @Override
    public void itemSet(@NonNull SingleRecyclerAdapter.SingleViewHolder holder, int position) {
        ECGReportInfo.ECGReportItem item = this.getItem(position);
        holder.view(R.id.tv_date, TextView.class).setText(item.getUploadTime());
        // The item is serialized with Gson under the "data" key, which ECGReportDetailActivity
        // parses back; an empty extra makes that screen finish at once.
        holder.itemView.setOnClickListener(view -> activity.startActivity(new Intent(activity,
                ECGReportDetailActivity.class).putExtra("data", new Gson().toJson(item))));
    }
}
