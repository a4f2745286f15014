/*
 * Binds a sectioned list of ECG records. Header rows show a date. Item rows show a thumbnail, the
 * source device, start time, duration, an analysis label and the record's buttons, and they also
 * track which records the user picks. Button taps go to the registered OnClickListener, but the
 * analysis label may open a detail or display activity itself. Picks are kept in two structures
 * that must stay in step: mChooseEcgs holds the records and map holds their ids. itemClick changes
 * both, and convertItem reads them back when a row is rebound. Ids passed through the two id-list
 * setters lock their rows as chosen.
 */
package com.garvefen.hp.app.ecg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivatec.lororutil.image.ImageUtil;
import com.garvefen.baseutils.androidtools.uadapter.BaseSectionQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.ECGDetailActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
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

public class ECGRecordDataAdapter extends BaseSectionQuickAdapter<MySession> {

    /**
     * Upper bound on picks. The room left is this minus mChooseEcgSize, so with 2 already chosen
     * elsewhere, 997 more can be picked.
     */
    private static final int MAX_CHOOSE_SIZE = 999;
    private final Context mContext;
    private OnClickListener onClickListener;
    /**
     * When true, convertItem hides each row's function box and favorite button.
     */
    private boolean isChoose;
    /**
     * When true, a click replaces the whole pick with the clicked record instead of toggling it.
     */
    private boolean isSingleChoose;
    /**
     * Ids of uploaded records. Their rows stay marked, and a click on them only shows a notice.
     */
    private ArrayList<String> isChooseEcgIds;
    /**
     * Ids chosen in an earlier pass. They are locked like uploaded ids but get a different notice
     * on click.
     */
    private ArrayList<String> isLastChooseEcgIds;
    /**
     * Records picked in this pass, in click order. getChooseEcgInfo hands out this same list.
     */
    private ArrayList<ECGInfo> mChooseEcgs = new ArrayList<>();
    private boolean mCbIsEnable = true;
    /**
     * Count of records already chosen elsewhere, subtracted from the cap.
     */
    private int mChooseEcgSize;
    int mScrollState;
    /**
     * Keyed by ECG id. On rebind, this map decides whether a row that is not locked shows its
     * selected box; a row without an id is looked up in mChooseEcgs instead.
     */
    private final Map<String, Boolean> map = new HashMap<>();

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ECGRecordDataAdapter(int header, int layout, List<MySession> data, Context mContext) {
        super(header, layout, data);
        this.mContext = mContext;
    }

    public void setIsChoose(boolean isChoose) {
        this.isChoose = isChoose;
    }

    public void setIsSingleChoose(boolean isSingleChoose) {
        this.isSingleChoose = isSingleChoose;
    }

    public void setIsChooseEcgIds(ArrayList<String> isChooseEcgIds) {
        this.isChooseEcgIds = isChooseEcgIds;
    }

    /**
     * Linear search of the uploaded ids by equals. Returns false when no list has been set.
     */
    private boolean checkEcgIsUpload(String id) {
        if (isChooseEcgIds == null)
            return false;
        for (String Id : isChooseEcgIds) {
            if (Id.equals(id))
                return true;
        }
        return false;
    }

    /**
     * Same search over the earlier-pass ids, also false when no list has been set.
     */
    private boolean checkEcgIsLastChoose(String id) {
        if (isLastChooseEcgIds == null)
            return false;
        for (String Id : isLastChooseEcgIds) {
            if (Id.equals(id))
                return true;
        }
        return false;
    }

    /**
     * Compares against 3 minus chooseEcgSize. For example, with chooseEcgSize 1 and two records
     * picked, 2 >= 2 turns mCbIsEnable off. This method never turns it back on.
     */
    public void setChooseEcgSize(int chooseEcgSize) {
        mChooseEcgSize = chooseEcgSize;
        if (mChooseEcgs.size() >= 3 - mChooseEcgSize) {
            mCbIsEnable = false;
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, MySession item) {
        String str = item.header;
        if (Config.isManufacturer() || DebugController.beProducMode) {
            helper.setText(R.id.tv_time, str);
        } else if (!StringUtils.isEmpty(item.header) && !StringUtils.equals("0", str)) {
            String day = item.header.substring(6, 8);
            String month = item.header.substring(4, 6);
            String year = item.header.substring(0, 4);
            helper.setText(R.id.tv_time, XJKApplication.getInstance().getString(R.string.date_year_month_day,
                    year, month, day));
        }
    }

    @Override
    protected void convertItem(BaseViewHolder helper, MySession item, int position) {
        ECGInfo xjkitem = item.t;
        String imgUrl;
        //先判断path，path为空再用filterPath
        imgUrl = xjkitem.path != null ? xjkitem.path : xjkitem.filterPath;
        // Looks for a cached .xjkpic beside the recording by swapping the last extension, so
        // /x/rec.ecg becomes /x/rec.xjkpic. A path without a suffix becomes a blank name that does
        // not exist as a file, which sends control to the network branch.
        if (FileDirUtils.haveSuffixName(imgUrl)) imgUrl = imgUrl.substring(0, imgUrl.lastIndexOf(".")) + ".xjkpic";
        else imgUrl = " ";
        File fl = new File(imgUrl);
        Log.i("xjkpic", position + "：local file：" + fl.getPath());
        if (fl.exists()) {
            BitmapUtils.loadXjkPic(imgUrl, mContext, (ImageView) helper.getView(R.id.img_ecg), R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
            Log.i("xjkpic", "test local file：" + fl.getPath());
        } else {
            // No local picture: falls back to the record's remote image, or shows the download
            // placeholder directly when there is none.
            imgUrl = xjkitem.imgUrl;
            if (TextUtils.isEmpty(imgUrl)) {
                ((ImageView) helper.getView(R.id.img_ecg)).setImageResource(R.drawable.ecglist_download_bg);
                ImageUtil.releaseTag((ImageView) helper.getView(R.id.img_ecg));
            } else
                BitmapUtils.loadXjkPic(imgUrl, mContext, (ImageView) helper.getView(R.id.img_ecg), R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
            Log.i("xjkpic", "test net file：" + imgUrl);
        }
        helper.setOnClickListener(R.id.img_persion, view -> {
            if (onClickListener != null) {
                onClickListener.persionClick(xjkitem);
            }
        });
        helper.setOnClickListener(R.id.img_write, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.writeClick(xjkitem);
                }
            }
        });
        helper.setOnClickListener(R.id.img_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.deleteClick(xjkitem, position);
                }
            }
        });
        // The favorite icon view is handed to saveClick together with the record and its position.
        ImageView collect = helper.getConvertView().findViewById(R.id.img_save);
        helper.setOnClickListener(R.id.img_save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.saveClick(xjkitem, collect, position);
                }
            }
        });
        // Only takes effect for unanalysed records. For analysed ones, the listener set further
        // down replaces it.
        helper.setOnClickListener(R.id.tv_analysis, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.analyseClick(xjkitem, position);
                }
            }
        });
        if (xjkitem.isCollect == 0) {
            helper.setImageResource(R.id.img_save, R.drawable.favorite_unselect_ico);
        } else {
            helper.setImageResource(R.id.img_save, R.drawable.favorite_select_ico);
        }
        // An analysis of 0 shows the analyse prompt. Any other value shows a result: first the
        // AFUtils type text, then normal or AF text over it. With dhrStatus 3, AF is judged from
        // dhrDisease; otherwise it is judged from disease.
        if (xjkitem.analysis == 0) {
            helper.setVisible(R.id.tv_analysis, true);
            helper.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c9bccf5));
            helper.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_analyse));
        } else {
            helper.setVisible(R.id.tv_analysis, true);
            helper.setText(R.id.tv_analysis, AFUtils.getType(mContext, xjkitem));
            if (xjkitem.dhrStatus == 3) {
                if (!DhrDisease.hasAf(xjkitem.dhrDisease)) {
                    helper.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c9945ad86));
                    helper.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_normal));
                } else {
                    helper.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c99ff6664));
                    helper.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_af));
                }
            } else {
                if (!Disease.hasAf(xjkitem.disease)) {
                    helper.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c9945ad86));
                    helper.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_normal));
                } else {
                    helper.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c99ff6664));
                    helper.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.ecg_af));
                }
            }
            // Opens the detail screen with the record serialised to JSON under key_data, using
            // request code 1000. Nothing happens when the context is not an Activity.
            helper.setOnClickListener(R.id.tv_analysis, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ECGDetailActivity.class);
                    intent.putExtra("key_data", JsonUtils.toJson(xjkitem));
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).startActivityForResult(intent, 1000);
                    }
                }
            });
        }
        // The preference defaults to 1 when unset, so the label stays hidden unless it holds
        // another value. Register builds always hide it.
        if (Config.isRegister() || SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
            helper.setVisible(R.id.tv_analysis, false);
        }
        // The report branch depends on the most recently used device, not on the device that made
        // this record. It sets show-report text on the label and also hides it.
        DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        boolean hasShowReport = DiseaseDetectConfig.getInstance().getShowForEcg(lastDeviceInfo) == DiseaseDetectConfig.CONFIG_NOT_SHOW
                || (lastDeviceInfo != null && DiseaseDetectConfig.getInstance().isHospitolWatch(lastDeviceInfo.number));
        if (hasShowReport) {
            helper.setBackgroundColor(R.id.tv_analysis, ContextCompat.getColor(mContext, R.color.c9945ad86));
            helper.setText(R.id.tv_analysis, mContext.getResources().getString(R.string.show_report));
            helper.setVisible(R.id.tv_analysis, false);
            if (xjkitem.analysis == 0) {
                helper.setOnClickListener(R.id.tv_analysis, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // tx3 and jka recordings open TXJ3ECGActivity, and all others open
                        // ECGActivity. Both get the JSON record and request code 1000, and the
                        // cast requires an Activity context.
                        if ("tx3".equals(xjkitem.deviceTypeVer) || "jka".equals(xjkitem.deviceTypeVer)) {
                            Intent intent = new Intent(mContext, TXJ3ECGActivity.class);
                            intent.putExtra("key_data", JsonUtils.toJson(xjkitem));
                            ((Activity) mContext).startActivityForResult(intent, 1000);
                        } else {
                            Intent intent = new Intent(mContext, ECGActivity.class);
                            intent.putExtra("key_data", JsonUtils.toJson(xjkitem));
                            ((Activity) mContext).startActivityForResult(intent, 1000);
                        }
                    }
                });
            }
        }
        // type stays 1000 unless the record's device version is empty. In that case the device
        // number is read from path, or from filterPath when path gives none. It is then mapped to
        // a type and a version, stored on the record and written through DataBaseHelper.insert. A
        // later bind of the same record with a non-empty version takes the else branch.
        int type = 1000;
        String deviceTypeVer = xjkitem.deviceTypeVer;
        if (TextUtils.isEmpty(deviceTypeVer)) {
            String number = FileInfo.getDeviceNumberFromFile(xjkitem.path);
            type = XJKDevice.getDeviceTypeById(TextUtils.isEmpty(number) ? FileInfo.getDeviceNumberFromFile(xjkitem.filterPath) : number);
            deviceTypeVer = XJKDevice.getTypeVerByDeviceType(type);
            xjkitem.deviceTypeVer = deviceTypeVer;
            DataBaseHelper.getInstance().insert(xjkitem);
            helper.setText(R.id.tv_from_device, XJKDevice.getNameByDeviceTypeName(deviceTypeVer, ""));
        } else {
            helper.setText(R.id.tv_from_device, XJKDevice.getNameByDeviceTypeName(deviceTypeVer, ""));
        }
        if (!StringUtils.isEmpty(xjkitem.startTime)) {
            String i = xjkitem.startTime;
            // Drops the seconds by cutting at the last colon, so a start of 12:30:45 is shown as
            // 12:30.
            helper.setText(R.id.tv_time, i.substring(0, i.lastIndexOf(":")));
            // type differs from 1000 only when it was resolved above, so for stored versions this
            // check rests on the jka and tx3 substrings.
            boolean jka = type == XJKDevice.XJK_DEVICE_TXJ3_RXD || !TextUtils.isEmpty(deviceTypeVer) && (deviceTypeVer.contains("jka") || deviceTypeVer.contains("tx3"));
            if (jka) {
                i = TimeUtils.millis2String(TimeUtils.string2Millis(i) - 2000L);//将开始时间往前推2s
            }
            // The duration is measured from the shifted start. For jka or tx3 records it therefore
            // comes out 2 s longer than end minus the shown start.
            if (!TextUtils.isEmpty(xjkitem.endTime)) {
                helper.setText(R.id.tv_duration, TimeUtils.getFitTimeSpan(xjkitem.endTime, i, 5));
            }
        }
        // The whose-data tag shows only for dhrStatus 3, the same state whose AF result comes from
        // dhrDisease.
        if (xjkitem.dhrStatus == 3) {
            helper.setVisible(R.id.tv_whos_data, true);
        } else {
            helper.setVisible(R.id.tv_whos_data, false);
        }
        helper.setImageResource(R.id.ecg_list_counsel_icon, R.drawable.consultdoctor_ico);
        helper.setEnable(R.id.img_persion, true);

        // Choose mode hides the row's function box and favorite button.
        if (isChoose) {
            helper.setVisible(R.id.rl_function_box, false);
            helper.setVisible(R.id.img_save, false);
        }

        FrameLayout frameLayout = (FrameLayout) helper.getView(R.id.fl_selected_box);
        // Locked rows, uploaded or last chosen, always show the box. Other rows show it only when
        // their id is in map, or, without an id, when the record itself is chosen.
        if (checkEcgIsUpload(xjkitem.id) || checkEcgIsLastChoose(xjkitem.id)) {
            helper.setVisible(R.id.fl_selected_box, true);
        } else {
            helper.setVisible(R.id.fl_selected_box, false);
            // Recomputed on every bind against the remaining room. With mChooseEcgSize 2, fewer
            // than 997 picks leaves it enabled.
            if (mChooseEcgs.size() < (MAX_CHOOSE_SIZE - mChooseEcgSize))
                mCbIsEnable = true;
            else {
                mCbIsEnable = false;
            }

            // For records without an id, contains matches by ECGInfo.equals.
            boolean isSelected = map != null && (!TextUtils.isEmpty(xjkitem.id) ? map.containsKey(xjkitem.id) : mChooseEcgs.contains(xjkitem));
            if (isSelected) {
                helper.setVisible(R.id.fl_selected_box, true);
            } else {
                helper.setVisible(R.id.fl_selected_box, false);
            }
        }
    }

    /**
     * Locked rows are refused with a notice, and every toast cast requires an ECGRecord1Activity
     * context. In single mode the pick is replaced and every row is redrawn, so the previously
     * chosen row loses its box. In multi mode the record is toggled and only the box on
     * convertView changes, with no rebind.
     */
    public void itemClick(int position, View convertView) {
        ECGInfo item = getItem(position).t;
        if (item != null) {
            if (checkEcgIsUpload(item.id) || checkEcgIsLastChoose(item.id)) {
                if (checkEcgIsLastChoose(item.id))
                    ((ECGRecord1Activity) mContext).toast(XJKApplication.getInstance().getString(R.string.this_ecg_have_choosed));
                else
                    ((ECGRecord1Activity) mContext).toast(XJKApplication.getInstance().getString(R.string.this_is_his_choose_cannot_cancel));
                return;
            }
            /*
                only for one evaluation ecg
             */
            if (isSingleChoose) {
                // Both structures are cleared first so map and mChooseEcgs end up holding just
                // this record.
                map.clear();
                map.put(item.id, true);
                mChooseEcgs.clear();
                mChooseEcgs.add(item);
                notifyDataSetChanged();
                return;
            }
            // Once the cap is reached, a click on a row that is not chosen only shows the notice.
            if (!isChecked(item) && mChooseEcgs.size() >= (MAX_CHOOSE_SIZE - mChooseEcgSize)) {
                ((ECGRecord1Activity) mContext).toast(XJKApplication.getInstance().getString(R.string.max_choose_ecg_notice, MAX_CHOOSE_SIZE));
                return;
            }
            // Deselect: hides the box on this view and removes the record from both structures.
            // List.remove matches by equals, while isChecked matched by id.
            if (isChecked(item)){
                convertView.findViewById(R.id.fl_selected_box).setVisibility(View.GONE);
                mChooseEcgs.remove(item);
                map.remove(item.id);
            }
            else {
                // Select: addChooseEcg skips a record whose eid is already in the list, but map
                // still receives the id.
                convertView.findViewById(R.id.fl_selected_box).setVisibility(View.VISIBLE);
                addChooseEcg(item);
                map.put(item.id,true);
            }
        }
    }

    /**
     * True only when a picked record has the same non-empty id. A record without an id is never
     * checked, so clicking it always takes the select path. If the list is null, it is created and
     * the answer is false.
     */
    private boolean isChecked(ECGInfo item) {
        boolean isChecked = false;
        if (null == mChooseEcgs) {
            mChooseEcgs = new ArrayList<>();
        } else {
            if (TextUtils.isEmpty(item.id)) {
                XJKLog.w(TAG, "文件未上载，ID信息为空" + item.toString());
            }
            if (!TextUtils.isEmpty(item.id)) {
                for (ECGInfo sInfo : mChooseEcgs) {
                    if (item.id.equals(sInfo.id)) {
                        isChecked = true;
                        break;
                    }
                }
            }
        }
        return isChecked;
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's pick.
     */
    public ArrayList<ECGInfo> getChooseEcgInfo() {
        return mChooseEcgs;
    }

    public void setIsLastChooseEcgIds(ArrayList<String> isLastChooseEcgIds) {
        this.isLastChooseEcgIds = isLastChooseEcgIds;
    }

    public ArrayList<String> getIsLastChooseEcgIds() {
        return isLastChooseEcgIds;
    }

    public void setScrollState(int state) {
        mScrollState = state;
    }

    /**
     * Deduplicates by eid with ==, whereas isChecked compares ids.
     */
    private void addChooseEcg(ECGInfo item) {
        boolean isExist = false;
        if (mChooseEcgs.size() > 0) {
            for (int i = 0; i < mChooseEcgs.size(); i++) {
                if (mChooseEcgs.get(i).eid == item.eid) {
                    isExist = true;
                    break;
                }
            }
        }
        if (!isExist) {
            mChooseEcgs.add(item);
        }
    }

    /**
     * Row button callbacks. position is the value convertItem received when the row was bound.
     */
    public interface OnClickListener {
        public void writeClick(ECGInfo dateInfos);

        public void persionClick(ECGInfo dateInfos);

        public void deleteClick(ECGInfo item, int position);

        public void saveClick(ECGInfo item, ImageView imageView, int position);

        public void analyseClick(ECGInfo item, int position);
    }

    /**
     * Only rebinds the row at pos. convertItem rereads the record from the adapter's data.
     */
    public void updateItemChange(int pos, ECGInfo file) {
        notifyItemChanged(pos);
    }

    /**
     * This two-argument overload binds nothing. Item rows are bound by the three-argument
     * convertItem.
     */
    @Override
    protected void convertItem(BaseViewHolder baseViewHolder, MySession data) {

    }
}
