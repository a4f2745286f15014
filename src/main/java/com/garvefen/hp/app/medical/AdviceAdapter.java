/*
 * Binds each AdviceInfo row: the doctor photo, the doctor name, the trimmed advice text, and a
 * short date label whose form depends on how recent the advice is.
 */
package com.garvefen.hp.app.medical;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;

import java.util.Date;
import java.util.List;

public class AdviceAdapter extends BaseQuickAdapter<AdviceInfo> {
    private Context mContext;
    /**
     * An instance is kept because isToday and isYesterday are called on an object, unlike the
     * static parse and format helpers.
     */
    private DateUtils mDateUtils = new DateUtils();

    public AdviceAdapter(int layoutResId, List<AdviceInfo> data, Context context) {
        super(layoutResId, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, AdviceInfo item) {
        // ic_man is passed for both fallback images of the doctor photo.
        BitmapUtils.loadXjkPic(item.doctorPhoto, mContext, (ImageView) helper.getView(R.id.iv_head), R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        helper.setText(R.id.tv_name, item.doctorName);
        helper.setText(R.id.tv_context, item.context.trim());

        // If the time is empty, the date view is cleared.
        if (!TextUtils.isEmpty(item.adviceTime)) {
            // adviceTime is parsed with parse_yyyyMMddHHmmss; a time from today shows format_HHmm,
            // one from yesterday the localized yesterday string, and anything older
            // format_yyyyMMdd.
            Date dateString = DateUtils.parse_yyyyMMddHHmmss(item.adviceTime);
            long dataLong = dateString.getTime();
            String checkTime = "";
            if (mDateUtils.isToday(dataLong)) {
                checkTime = DateUtils.format_HHmm(dataLong);
            } else if (mDateUtils.isYesterday(dataLong)) {
                checkTime = mContext.getResources().getString(R.string.yesterday);
            } else {
                checkTime = DateUtils.format_yyyyMMdd(dataLong);
            }
            helper.setText(R.id.tv_date, checkTime);
        } else {
            helper.setText(R.id.tv_date, "");
        }
    }
}
