/*
 * Binds sectioned PPG records for a list. convertHead turns each section's header into a formatted
 * date, and convertItem fills a row from its PPGListItem. The row shows a source-device label and
 * the thumbnail from imgUrl, with ppg_list as both the placeholder and the error image. It also
 * shows an AF or normal label once the record is analysed, plus the start time and duration. A
 * missing device type is derived from the record file and stored back in the database during
 * binding.
 */
package com.garvefen.hp.app.ppg;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uadapter.BaseSectionQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MyPPGSession;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.AFUtils;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.TimeUtils;

import java.util.List;

public class PPGRecordDataAdapter extends BaseSectionQuickAdapter<MyPPGSession> {

    private Context mContext;

    public PPGRecordDataAdapter(int layoutResId, int sectionHeadResId, List<MyPPGSession> data, Context mContext) {
        super(layoutResId, sectionHeadResId, data);
        this.mContext = mContext;
    }

    @Override
    protected void convertItem(BaseViewHolder baseViewHolder, MyPPGSession soaBean) {

    }


    @Override
    protected void convertHead(BaseViewHolder holder, MyPPGSession soaBean) {
        String header = soaBean.header;
        String year;
        String month;
        String day;
        // Manufacturer or production mode shows the raw header. Otherwise characters 0-3, 4-5 and
        // 6-7 become the year, month and day, so the header needs at least eight characters; an
        // empty or "0" header leaves the text unchanged.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            holder.setText(R.id.tv_time, header);
        } else {

            if (!StringUtils.isEmpty(soaBean.header) && !StringUtils.equals("0", header)) {
                day = soaBean.header.substring(6, 8);
                month = soaBean.header.substring(4, 6);
                year = soaBean.header.substring(0, 4);
                holder.setText(R.id.tv_time, XJKApplication.getInstance().getString(R.string.date_year_month_day, year, month, day));
            }

        }
    }

    @Override
    protected void convertItem(BaseViewHolder holder, MyPPGSession basicSection, final int position) {
        PPGListItem last = basicSection.t;
        String name = last.userName;
        String number = last.userPhoneNumber;
        if (!TextUtils.isEmpty(number)) {
            number = StringUtils.security(number, 3, 4);
        }
        //来自设备
        String deviceTypeVer = last.deviceTypeVer;
        // The device number is taken from the grnpath file and mapped to a short code. A type
        // outside the three known ones leaves deviceTypeVer unset, yet the record is still saved,
        // so the derivation repeats on every bind.
        if (TextUtils.isEmpty(deviceTypeVer)) {
            String deviceNumber = FileInfo.getDeviceNumberFromFile(last.grnpath);
            int deviceType = XJKDevice.getDeviceTypeById(deviceNumber);

            if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR)
                deviceTypeVer = "jkw";
            else if (deviceType == XJKDevice.XJK_DEVICE_JKCARE)
                deviceTypeVer = "jkc";
            else if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD)
                deviceTypeVer = "txj";

            last.deviceTypeVer = deviceTypeVer;
            DataBaseHelper.getInstance().insert(last);
        }
        // Cleared first so a reused row never keeps another record's device label. Matching uses
        // contains, tried in the order jkw, jkc, txj, so any stored value holding one of these
        // selects its label.
        holder.setText(R.id.tv_from_user, "");
        if (!TextUtils.isEmpty(deviceTypeVer)) {
            if (deviceTypeVer.contains("jkw")) {
                holder.setText(R.id.tv_from_user, XJKApplication.getInstance().getString(R.string.jkwear));
            } else if (deviceTypeVer.contains("jkc")) {
                holder.setText(R.id.tv_from_user, XJKApplication.getInstance().getString(R.string.jkcare));
            } else if (deviceTypeVer.contains("txj")) {
                holder.setText(R.id.tv_from_user, XJKApplication.getInstance().getString(R.string.ecg_list_device_txj));
            }
        }
        BitmapUtils.loadXjkPic(last.imgUrl, mContext, (ImageView) holder.getView(R.id.img_ecg), R.drawable.ppg_list, R.drawable.ppg_list, 0, null);


        // Unanalysed records show an empty tv_analysis. Only the exact af_brief_ecg_af label
        // counts as AF; every other label is shown as normal.
        holder.setText(R.id.tv_analysis, "");
        // The background is reset along with the text, so a reused row drops the previous red or
        // green colour.
        holder.setBackgroundColor(R.id.tv_analysis, Color.TRANSPARENT);
        if (last.analysis != 0) {
            // The AFUtils text only serves as the comparison key; the normal or AF label always
            // replaces it.
            String ecgAnalysisType = AFUtils.getType(mContext, last);
            holder.setText(R.id.tv_analysis, ecgAnalysisType);

            if (StringUtils.equals(ecgAnalysisType, mContext.getResources().getString(R.string.af_brief_ecg_af))) {
                holder.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c99ff6664));
                holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_af));
            } else {
                holder.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c9945ad86));
                holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_normal));
            }
        }

        // startTime is numeric here. Zero or negative leaves the time and duration fields empty.
        holder.setText(R.id.tv_time, "");
        holder.setText(R.id.tv_duration, "");
        if (last.startTime > 0) {
            // DateUtils formats startTime with mode 1, and TimeUtils gives the span from startTime
            // to endTime with the same argument 5 that the ECG list uses.
            holder.setText(R.id.tv_time, DateUtils.getTimeString(last.startTime, 1));
            holder.setText(R.id.tv_duration, TimeUtils.getFitTimeSpan(last.endTime, last.startTime, 5));
        }
    }

    public void itemClick(int position, View view) {
        PPGListItem item = getItem(position).t;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
    }

    public void setIsChoose(boolean isChoose) {
    }

    public void setIsSingleChoose(boolean choose) {
    }

    int mScrollState;

    public void setScrollState(int state) {
        this.mScrollState = state;
    }

    public interface OnClickListener {
        void persionClick(ECGInfo data);

        void writeClick(ECGInfo data);

        void deleteClick(ECGInfo data, int position);

        void saveClick(ECGInfo ecgInfo, ImageView imageView, int position);

        void analyseClick(ECGInfo data, int position);
    }
}
