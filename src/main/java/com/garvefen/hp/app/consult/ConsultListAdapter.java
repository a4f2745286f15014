/*
 * Binds each consult record to a list row and hands taps on the row's enter button to an optional
 * listener. The owner builds it with a row layout, the data list and a Context. The Context is
 * used to load the doctor photo and to read the status labels. The click handler reads the
 * listener field when a tap happens, so a listener set after rows are bound is still called.
 */
package com.garvefen.hp.app.consult;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.utils.BitmapUtils;

import java.util.List;

public class ConsultListAdapter extends BaseQuickAdapter<ConsultInfo> {
    private Context mContext;

    public ConsultListAdapter(int layoutResId, List<ConsultInfo> data, Context context) {
        super(layoutResId, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, final ConsultInfo item) {
        // The same drawable serves as both placeholder and error image for the doctor photo.
        BitmapUtils.loadXjkPic(item.doctorPhoto, mContext, (ImageView) holder.getView(R.id.iv_head),
                R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        holder.setText(R.id.tv_name, item.doctorName);
        // The time is shown only when present, and the part after the last colon is cut off, so
        // "10:30:45" shows as "10:30".
        if (!TextUtils.isEmpty(item.counselTime)) {
            String time = item.counselTime;
            int lastIndexOf = time.lastIndexOf(":");
            holder.setText(R.id.tv_time, time.substring(0, lastIndexOf));
        }
        holder.setText(R.id.tv_content, item.issue.trim());
        // Only replyStatus 1 gets the unanswered label and button background; any other value is
        // shown as answered.
        if (item.replyStatus == 1) {
            holder.setText(R.id.tv_state, mContext.getString(R.string.unanswered));
            holder.setBackgroundRes(R.id.tv_state, R.drawable.selector_button_medium);
        } else {
            holder.setText(R.id.tv_state, mContext.getString(R.string.recovered));
            holder.setBackgroundRes(R.id.tv_state, R.drawable.shape_c3_f39800);
        }
        holder.setOnClickListener(R.id.btn_enter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (onCliclLookListenter != null) {
                    onCliclLookListenter.checkDetails(item);
                }
            }
        });
    }

    public OnCliclLookListenter onCliclLookListenter;

    public void setOnCliclLookListenter(OnCliclLookListenter onCliclLookListenter) {
        this.onCliclLookListenter = onCliclLookListenter;
    }

    interface OnCliclLookListenter {
        void checkDetails(ConsultInfo item);
    }

}
