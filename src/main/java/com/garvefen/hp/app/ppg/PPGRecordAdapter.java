/*
 * Binds sectioned ECG record rows for a list and tracks which records the user picks. convertHead
 * renders each section's header string as a date, and convertItem fills a record row with the
 * thumbnail, analysis label and its tap target, start time and duration, source device, and the
 * selection overlay. Row button taps go to the registered ECGRecordDataAdapter.OnClickListener.
 * itemClick changes the shared selection state, the mChooseEcgs list and the map keyed by record
 * id. convertItem reads that map, along with the uploaded and previously chosen id lists, whenever
 * a row is rebound.
 */
package com.garvefen.hp.app.ppg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uadapter.BaseSectionQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.ECGDetailActivity;
import com.garvefen.hp.app.ecg.adapter.ECGRecordDataAdapter;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.AFUtils;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPGRecordAdapter extends BaseSectionQuickAdapter<MySession> {
    /**
     * Receives the row button taps; every forwarding handler checks it for null, so taps do
     * nothing until setOnClickListener is called.
     */
    private ECGRecordDataAdapter.OnClickListener onClickListener;
    /**
     * Used for resources, colours and starting activities; itemClick casts it to
     * ECGRecord1Activity and the report tap casts it to Activity, so on those paths it must be
     * that kind of context.
     */
    private Context mContext;

    /**
     * When true, convertItem hides the function box and the save icon so rows act only as
     * selection targets.
     */
    private boolean isChoose;
    /**
     * When true, itemClick keeps at most one selected record, replacing any earlier choice.
     */
    private boolean isSingleChoose;
    /**
     * Records picked in this adapter, deduplicated by eid on add and matched by id on toggle;
     * getChooseEcgInfo hands out this same list.
     */
    private ArrayList<ECGInfo> mChooseEcgs = new ArrayList<ECGInfo>();
    //已上传的心电
    private ArrayList<String> isChooseEcgIds;
    /**
     * Count of records already chosen elsewhere; it lowers the number still allowed here, e.g.
     * with MAX_CHOOSE_SIZE 999 and a size of 4, itemClick refuses new picks once 995 are held.
     */
    private int mChooseEcgSize ;
    /**
     * Ids chosen in an earlier pass; their rows always show the selected overlay and itemClick
     * refuses to toggle them.
     */
    private ArrayList<String> isLastChooseEcgIds;
    private boolean mCbIsEnable = true;
    /**
     * Selected record ids that convertItem checks to restore the overlay on rebound rows;
     * itemClick keeps it in step with mChooseEcgs.
     */
    private Map<String, Boolean> map = new HashMap<>();
    private static final int MAX_CHOOSE_SIZE = 999;


    public PPGRecordAdapter(int layoutResId, int sectionHeadResId, List<MySession> data, Context mContext) {
        super(layoutResId, sectionHeadResId, data);
        this.mContext = mContext;
    }

    /**
     * Row binding is done in the overload that also receives the position.
     */
    @Override
    protected void convertItem(BaseViewHolder baseViewHolder, MySession soaBean) {

    }

    public void setOnClickListener(ECGRecordDataAdapter.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setIsChoose(boolean isChoose) {
        this.isChoose = isChoose;
    }

    public void setIsSingleChoose(boolean isSingleChoose) {
        this.isSingleChoose = isSingleChoose;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show up on the next
     * check.
     */
    public void setIsChooseEcgIds(ArrayList<String> isChooseEcgIds) {
        this.isChooseEcgIds = isChooseEcgIds;
    }
    /**
     * Linear scan of the uploaded ids; a null list means nothing counts as uploaded, and a null id
     * matches nothing because equals is called on the list entry.
     */
    private boolean checkEcgIsUpload(String id){
        if(isChooseEcgIds == null){
            return false;
        }
        for (String checkId : isChooseEcgIds){
            if(checkId.equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan against isLastChooseEcgIds; a null list returns false.
     */
    private boolean checkEcgIsLastChoose(String id){
        if(isLastChooseEcgIds == null){
            return false;
        }
        for (String checkId : isLastChooseEcgIds){
            if(checkId.equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Clears mCbIsEnable when local picks already reach 3 minus the external count, e.g. size 1
     * with 2 picks gives 2 >= 2. It never sets the flag back; convertItem recomputes it.
     */
    public void setChooseEcgSize(int size){
        this.mChooseEcgSize = size;

        if (mChooseEcgs.size() >= (3 - mChooseEcgSize)) {
            mCbIsEnable = false;
        }
    }

    @Override
    protected void convertHead(BaseViewHolder holder, MySession soaBean) {
        String year;
        String month;
        String day;
        String header = soaBean.header;
        //生产模式
        if(Config.isManufacturer() || DebugController.beProducMode){
            holder.setText(R.id.tv_time, header);
        }else{
            // The header is read by position: characters 0-3 are the year, 4-5 the month and 6-7
            // the day, so it needs at least eight characters. An empty or "0" header leaves
            // tv_time with whatever text it already had.
            if (!StringUtils.isEmpty(soaBean.header) && !StringUtils.equals("0", header)) {
                day = soaBean.header.substring(6, 8);
                month = soaBean.header.substring(4, 6);
                year = soaBean.header.substring(0, 4);
                holder.setText(R.id.tv_time, XJKApplication.getInstance().getString(R.string.date_year_month_day, year, month, day));
            }
        }
    }

    @Override
    protected void convertItem(final BaseViewHolder holder, MySession soaBean, final int position) {
        final ECGInfo ecgInfo = soaBean.t;

        String ecgSavePath = ecgInfo.path;
        String xjkPicPath;
        // For a path like rec/a.dat the thumbnail is looked for at rec/a.xjkpic beside it. Without
        // a suffix a placeholder path is used, so the remote imgUrl is loaded when no file is
        // found there.
        if(FileDirUtils.haveSuffixName(ecgSavePath)){
            xjkPicPath = ecgSavePath.substring(0,ecgSavePath.lastIndexOf("."))+".xjkpic";
        }else {
            xjkPicPath = " ";
        }
        File xjkPicFile = new File(xjkPicPath);
        if (xjkPicFile.exists()) {
            BitmapUtils.loadXjkPic(xjkPicPath, mContext, (ImageView)holder.getView(R.id.img_ecg),
                    R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg,0,null);
            Log.i("xjkpic", "test local file：" + xjkPicFile.getPath());
        }else{
            String ecgImgUrl = ecgInfo.imgUrl;
            BitmapUtils.loadXjkPic(ecgImgUrl, mContext,(ImageView) holder.getView(R.id.img_ecg),
                    R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg,0,null);
            Log.i("xjkpic", "test net file：" + ecgImgUrl);
        }

        // Each button hands the bound record, and the position where the callback takes one, to
        // onClickListener; position is captured at bind time.
        holder.setOnClickListener(R.id.img_persion, view -> {
            if (onClickListener != null) {
                onClickListener.persionClick(ecgInfo);
            }
        });

        holder.setOnClickListener(R.id.img_write, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.writeClick(ecgInfo);
                }
            }
        });

        holder.setOnClickListener(R.id.img_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.deleteClick(ecgInfo, position);
                }
            }
        });

        // The save icon view is captured so the listener receives the icon itself along with the
        // record.
        final ImageView imageView = holder.getConvertView().findViewById(R.id.img_save);
        holder.setOnClickListener(R.id.img_save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.saveClick(ecgInfo, imageView, position);
                }
            }
        });


        holder.setOnClickListener(R.id.tv_analysis, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.analyseClick(ecgInfo, position);
                }
            }
        });

        // isCollect 0 shows the unselected favourite icon; any other value shows the selected one.
        if(ecgInfo.isCollect == 0){
            holder.setImageResource(R.id.img_save,R.drawable.favorite_unselect_ico);
        }else {
            holder.setImageResource(R.id.img_save,R.drawable.favorite_select_ico);
        }

        // Unanalysed records (analysis 0) show the analyse prompt and keep the analyseClick
        // handler set above. Analysed ones get a colour and label from the AF check, and a tap
        // opens ECGDetailActivity with the record as JSON under key_data.
        if (ecgInfo.analysis == 0) {
            holder.setVisible(R.id.tv_analysis,true);
            holder.setBackgroundColor(R.id.tv_analysis,ContextCompat.getColor(mContext, R.color.c9bccf5));
            holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_analyse));
        } else {
            holder.setVisible(R.id.tv_analysis,true);

            // The AFUtils text set here is always replaced by the normal or AF label in the
            // branches below.
            String ecgAnalysisType = AFUtils.getType(mContext, ecgInfo);
            holder.setText(R.id.tv_analysis, ecgAnalysisType);

            // dhrStatus 3 switches the AF check from disease to dhrDisease; the same status also
            // shows tv_whos_data further down.
            if (ecgInfo.dhrStatus != 3) {
                if (!Disease.hasAf(ecgInfo.disease)) {
                    holder.setBackgroundColor(R.id.tv_analysis,ContextCompat.getColor(mContext, R.color.c9945ad86));
                    holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_normal));
                } else {
                    holder.setBackgroundColor(R.id.tv_analysis,ContextCompat.getColor(mContext, R.color.c99ff6664));
                    holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_af));
                }
            } else {
                if (!DhrDisease.hasAf(ecgInfo.dhrDisease)) {
                    holder.setBackgroundColor(R.id.tv_analysis,ContextCompat.getColor(mContext, R.color.c9945ad86));
                    holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_normal));
                } else {
                    holder.setBackgroundColor(R.id.tv_analysis,ContextCompat.getColor(mContext, R.color.c99ff6664));
                    holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_af));
                }
            }

            holder.setOnClickListener(R.id.tv_analysis, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ECGDetailActivity.class);
                    intent.putExtra("key_data", JsonUtils.toJson(ecgInfo));
                    mContext.startActivity(intent);
                }
            });
        }

        // Registration mode hides the analysis label; the report step below changes its text and
        // colour but not its visibility.
        if(Config.isRegister()){
            holder.setVisible(R.id.tv_analysis,false);
        }

        // Report mode is on when getShowForEcg returns CONFIG_NOT_SHOW, or otherwise when the
        // device info is non-null and isHospitolWatch accepts its number. It overrides the label
        // with show_report. Only unanalysed records get a new tap target, ECGActivity started for
        // result with request code 1000; analysed ones keep the detail-screen handler.
        boolean showReport = false;
        DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        int showState = DiseaseDetectConfig.getInstance().getShowForEcg(deviceInfo);
        if(showState == DiseaseDetectConfig.CONFIG_NOT_SHOW){
            showReport = true;
        }else if (deviceInfo != null) {
            if (DiseaseDetectConfig.getInstance().isHospitolWatch(deviceInfo.number)) {
                showReport = true;
            }
        }

        if(showReport){
            holder.setBackgroundColor(R.id.tv_analysis,ContextCompat.getColor(mContext,R.color.c9945ad86));
            holder.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.show_report));
            if (ecgInfo.analysis == 0) {
                holder.setOnClickListener(R.id.tv_analysis, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ECGActivity.class);
                        intent.putExtra("key_data", JsonUtils.toJson(ecgInfo));
                        ((Activity) mContext).startActivityForResult(intent, 1000);
                    }
                });
            }
        }

        String startTimeString = null;
        // startTime is cut at its last colon, e.g. 08:15:42 becomes 08:15, so a non-empty value
        // must contain a colon. An empty startTime leaves both the time and duration views as they
        // were.
        if (!StringUtils.isEmpty(ecgInfo.startTime)) {
            startTimeString = ecgInfo.startTime.substring(0, ecgInfo.startTime.lastIndexOf(":"));
            holder.setText(R.id.tv_time, startTimeString);
            holder.setText(R.id.tv_duration, TimeUtils.getFitTimeSpan(ecgInfo.endTime,ecgInfo.startTime,5));
        }
        //来自设备
        String deviceTypeVer = ecgInfo.deviceTypeVer;
        // A record without deviceTypeVer gets one derived from the device number in its file path,
        // and it is written back through DataBaseHelper.insert so later binds reuse it. If this
        // still yields nothing, the source device view is left unchanged.
        if(TextUtils.isEmpty(deviceTypeVer)){
            String deviceNumber = FileInfo.getDeviceNumberFromFile(ecgInfo.path);
            int deviceType = XJKDevice.getDeviceTypeById(deviceNumber);
            deviceTypeVer = XJKDevice.getTypeVerByDeviceType(deviceType);
            ecgInfo.deviceTypeVer = deviceTypeVer;
            DataBaseHelper.getInstance().insert(ecgInfo);
        }
        if(!TextUtils.isEmpty(deviceTypeVer)){
            String nameByDeviceType = XJKDevice.getNameByDeviceTypeName(deviceTypeVer,"");
            holder.setText(R.id.tv_from_device,nameByDeviceType);
        }
        if(ecgInfo.dhrStatus == 3){
            holder.setVisible(R.id.tv_whos_data,true);
        }else{
            holder.setVisible(R.id.tv_whos_data,false);
        }

        //咨询医生按钮可用
        holder.setImageResource(R.id.ecg_list_counsel_icon, R.drawable.consultdoctor_ico);
        holder.setEnable(R.id.img_persion,true);

        //选择网络心电功能
        if (isChoose) {
            holder.setVisible(R.id.rl_function_box, false);
            holder.setVisible(R.id.img_save, false);
        }

        FrameLayout frLayout = (FrameLayout) holder.getView(R.id.fl_selected_box);
        // Uploaded or previously chosen records always show the overlay. Other rows show it only
        // when their id is in map; this keeps a rebound row correct after itemClick toggled the
        // overlay directly. mCbIsEnable is recomputed here against MAX_CHOOSE_SIZE minus
        // mChooseEcgSize.
        if(checkEcgIsUpload(ecgInfo.id) || checkEcgIsLastChoose(ecgInfo.id)){
            holder.setVisible(R.id.fl_selected_box,true);
        }else {
            holder.setVisible(R.id.fl_selected_box,false);
            if(mChooseEcgs.size() < (MAX_CHOOSE_SIZE - mChooseEcgSize)){
                mCbIsEnable = true;
            }else {
                mCbIsEnable = false;
            }
            if (map != null && map.containsKey(ecgInfo.id)) {
                holder.setVisible(R.id.fl_selected_box,true);
            } else {
                holder.setVisible(R.id.fl_selected_box,false);
            }
        }


    }



    /**
     * Order matters. Locked records are refused with a toast. Single choice then replaces the
     * whole selection and refreshes every row. Otherwise the limit is checked, and the record is
     * toggled in both mChooseEcgs and map while the overlay on the tapped view is flipped in
     * place.
     */
    public void itemClick(int position, View view) {
        ECGInfo info = getItem(position).t;
        if (info != null) {
            boolean isUpload = checkEcgIsUpload(info.id);
            if(isUpload || checkEcgIsLastChoose(info.id)){
                // Both checks can match; the previously chosen message takes precedence over the
                // uploaded one.
                if(checkEcgIsLastChoose(info.id)){
                    ((ECGRecord1Activity)mContext).toast(XJKApplication.getInstance().getString(R.string.this_ecg_have_choosed));
                }else {
                    ((ECGRecord1Activity)mContext).toast(XJKApplication.getInstance().getString(R.string.this_is_his_choose_cannot_cancel));
                }
                return;
            }

            if (isSingleChoose) {
                map.clear();
                map.put(info.id, true);
                mChooseEcgs.clear();
                mChooseEcgs.add(info);
                this.notifyDataSetChanged();
                return;
            }

            // With 999 and mChooseEcgSize 0, the pick that brings the count to 999 is accepted and
            // the next tap is refused.
            if (mChooseEcgs.size() >=(MAX_CHOOSE_SIZE - mChooseEcgSize)) {
                ((ECGRecord1Activity)mContext).toast(XJKApplication.getInstance().getString(R.string.max_choose_ecg_notice,MAX_CHOOSE_SIZE));
                return;
            }

            // isChecked matches by id while addChooseEcg deduplicates by eid; a record with an
            // empty id is never seen as checked, so each tap on it goes to the add branch.
            if (isChecked(info)) {
                view.findViewById(R.id.fl_selected_box).setVisibility(View.GONE);
                mChooseEcgs.remove(info);
                map.remove(info.id);
            } else {
                view.findViewById(R.id.fl_selected_box).setVisibility(View.VISIBLE);
                addChooseEcg(info);
                map.put(info.id, true);
            }
        }
    }


    /**
     * Reports whether a record with the same non-empty id is already selected; an empty id logs a
     * warning and returns false.
     */
    private boolean isChecked(ECGInfo ecgInson) {
        if (mChooseEcgs == null) {
            mChooseEcgs = new ArrayList<>();
            return false;
        }
        if(TextUtils.isEmpty(ecgInson.id)){
            XJKLog.w(TAG,"文件未上载，ID信息为空" + ecgInson.toString());
        }

        if(!TextUtils.isEmpty(ecgInson.id)) {
            for (ECGInfo info : mChooseEcgs) {
                if (ecgInson.id.equals(info.id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the live list, so callers see later picks and their own edits change this adapter's
     * selection.
     */
    public ArrayList<ECGInfo> getChooseEcgInfo() {
        return mChooseEcgs;
    }

    /**
     * Stored by reference; convertItem and itemClick read it on each call.
     */
    public void setIsLastChooseEcgIds(ArrayList<String> ids) {
        this.isLastChooseEcgIds = ids;
    }

    public ArrayList<String> getIsLastChooseEcgIds() {
        return this.isLastChooseEcgIds;
    }
    int mScrollState;
    public void setScrollState(int state) {
        this.mScrollState = state;
    }

    /**
     * Appends unless a held record has an equal eid (compared with ==); an empty list skips the
     * scan.
     */
    private void addChooseEcg(ECGInfo info){
        boolean isExist = false;
        if(mChooseEcgs.size() > 0){
            for (int i = 0; i <mChooseEcgs.size() ; i++) {
                if(mChooseEcgs.get(i).eid == info.eid){
                    isExist = true;
                    break;
                }
            }
        }
        if(!isExist){
            mChooseEcgs.add(info);
        }
    }

    /**
     * Refreshes only the row at position, so convertItem rebinds it from the current selection
     * state.
     */
    public void updateItemChange(int position,ECGInfo info){
        this.notifyItemChanged(position);
    }

    /**
     * Row action callbacks; setOnClickListener takes ECGRecordDataAdapter.OnClickListener, not
     * this nested type.
     */
    public interface OnClickListener {
        void persionClick(ECGInfo data);

        void writeClick(ECGInfo data);

        void deleteClick(ECGInfo data, int position);

        void saveClick(ECGInfo ecgInfo, ImageView imageView, int position);

        void analyseClick(ECGInfo data, int position);

    }

}
