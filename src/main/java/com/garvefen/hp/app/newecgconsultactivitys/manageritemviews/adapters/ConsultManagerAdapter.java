/*
 * Backs a list of consultation rows by binding each ConsultInfo to a recycled item view through
 * the Holder stored in that view's tag. Selection lives in itemCheckedDatas, keyed by counselId,
 * so it survives view recycling. itemClicked toggles one entry, checkAll fills or empties the map,
 * and getCheckItems reads it back only while edit mode is on. Because setEditing clears the
 * selection, a caller must enter edit mode before selecting. In edit mode getView widens each row
 * and shows its checkbox; otherwise it restores the screen width and routes the enter button to
 * OnDetailClickListener.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.baseutils.androidtools.udisplay.DisplayUtils;
import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.R;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能说明：问诊管理器adapter
 */

public class ConsultManagerAdapter extends BaseAdapter {


    private static final String TAG = "ConsultManagerAdapter";
    /**
     * getCount treats a null list as empty.
     */
    private List<ConsultInfo> data;

    public List<ConsultInfo> getData() {
        return data;
    }

    /**
     * Checked state per counselId, where a missing key counts as unchecked. Keying by id instead
     * of position means that items sharing a counselId toggle together.
     */
    private Map<String, Boolean> itemCheckedDatas = new HashMap<>();

    private Context mContext;

    /**
     * Edit mode controls checkbox visibility and row width in getView, and whether getCheckItems
     * returns anything.
     */
    private boolean isEditing = false;

    private OnDetailClickListener onDetailClickListener;
    /**
     * Picks the row style in getView: 2 gives the pay styling with the close hint, and any other
     * value gives the detail styling. It starts at 1 and changes only through setType.
     */
    private int type = 1;
    /**
     * Set by checkAll and reset to false by any single toggle or edit-mode switch, so it only
     * reflects the last bulk action.
     */
    private boolean isCheckAll = false;
    /**
     * Screen width in pixels, read once at construction; getView uses it as the base row width.
     */
    private int windowWidth = 0;
    private OnCheckedChangeListener onCheckedChangeListener;

    public ConsultManagerAdapter(int type, List<ConsultInfo> data, Context context) {
        this.mContext = context;
        this.data = sortData(data);
        DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
        windowWidth = outMetrics.widthPixels;
    }

    /**
     * A missing or false entry becomes true, and a true entry becomes false. The view must come
     * from getView, because its tag is cast to Holder. Only this row's checkbox is updated, with
     * no full redraw. The listener then gets the checked count, which is 0 outside edit mode
     * because getCheckItems returns empty there.
     */
    public void itemClicked(View view, int position) {
        ConsultInfo info = data.get(position);
        isCheckAll = false;
        Holder holder = (Holder) view.getTag();
        Boolean b = itemCheckedDatas.get(info.counselId);
        if (b != null && b) {
            itemCheckedDatas.put(info.counselId, false);
        } else {
            itemCheckedDatas.put(info.counselId, true);
        }
        holder.mCbChoose.setChecked(itemCheckedDatas.get(info.counselId));
        if (onCheckedChangeListener != null) {
            List<ConsultInfo> checkItems = getCheckItems();
            int size = checkItems != null ? checkItems.size() : 0;
            onCheckedChangeListener.changed(size);
        }
    }

    /**
     * Clears the selection and, when checkState is true, marks every current item's counselId as
     * checked. It then redraws so the visible checkboxes follow. It does not call
     * onCheckedChangeListener.
     */
    public void checkAll(boolean checkState) {
        isCheckAll = checkState;
        itemCheckedDatas.clear();
        if (checkState) {
            List<ConsultInfo> consultManagers = this.data;
            if (this.data != null && this.data.size() > 0) {
                for (int i = 0; i < this.data.size(); i++) {
                    itemCheckedDatas.put(consultManagers.get(i).counselId, true);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isCheckAll() {
        return isCheckAll;
    }

    /**
     * Sets only the flag and leaves the selection map untouched.
     */
    public void setCheckAllStatus(boolean checkAllStatus) {
        this.isCheckAll = checkAllStatus;
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Does not redraw, so visible checkboxes keep their old state until they are bound again.
     */
    public void clearCheckItems() {
        itemCheckedDatas.clear();
    }

    /**
     * Walks data in order and keeps the items whose counselId maps to true. For example, ids
     * mapped to true, absent and false yield only the first item.
     */
    public List<ConsultInfo> getCheckItems() {
        if (!isEditing) {
            return new ArrayList<>();
        }
        List<ConsultInfo> ordermanagerInfors = new ArrayList<>();
        for (ConsultInfo info : data) {
            Boolean b = itemCheckedDatas.get(info.counselId);
            if (b != null && b) {
                ordermanagerInfors.add(info);
            }
        }
        return ordermanagerInfors;
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Switching in either direction drops the selection and the select-all flag. There is no
     * redraw here, so the caller must call notifyDataSetChanged to refresh the checkboxes and row
     * widths.
     */
    public void setEditing(boolean editing) {
        isCheckAll = false;
        this.isEditing = editing;
        itemCheckedDatas.clear();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public interface OnCheckedChangeListener {
        void changed(int size);
    }


    public interface OnDetailClickListener {
        void onDetailClick(int type, ConsultInfo consultInfo);
    }

    /**
     * This listener only receives enter-button clicks made outside edit mode.
     */
    public void setOnDetailBenClickListener(OnDetailClickListener onDetailClickListener) {
        this.onDetailClickListener = onDetailClickListener;
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_consult_new, null);
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ConsultInfo info = this.data.get(position);

        // Each branch sets the text, text colour and background, so a recycled view never keeps
        // the other style.
        if (this.type == 2) {
            holder.mTvCloseHint.setVisibility(View.VISIBLE);
            holder.mBtEnter.setText(R.string.go_pay);
            holder.mBtEnter.setTextColor(Color.WHITE);
            holder.mBtEnter.setBackgroundResource(R.drawable.selector_button_no_pay);
        } else {
            holder.mTvCloseHint.setVisibility(View.GONE);
            holder.mBtEnter.setText(R.string.check_detail);
            holder.mBtEnter.setTextColor(-13202207);
            holder.mBtEnter.setBackgroundResource(R.drawable.shape_blue);
        }

        if (isEditing) {
            holder.mCbChoose.setVisibility(View.VISIBLE);
        } else {
            holder.mCbChoose.setVisibility(View.GONE);
        }

        // An http URL is used as it is. Any other non-empty value is treated as a file id and
        // appended to the download endpoint under HttpConfig.URL. An empty photo passes an empty
        // string, with ic_man given as both fallback images.
        String photoId = "";

        if (!TextUtils.isEmpty(info.doctorPhoto)) {
            if (info.doctorPhoto.startsWith("http")) {
                photoId = info.doctorPhoto;
            } else {
                photoId = HttpConfig.URL + "download?fileId=" + info.doctorPhoto;
            }
        }

        BitmapUtils.loadXjkPic(photoId, mContext, holder.mIvHead, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        holder.mTvname.setText(info.doctorName);

        if (!TextUtils.isEmpty(info.counselTime)) {
            holder.mTvTime.setText(info.counselTime);
        } else {
            holder.mTvTime.setText("");
        }

        // Symptom names are joined with "、", followed by two spaces and the trimmed issue. For
        // example, symptoms A and B with issue " cough " show "A、B  cough".
        String symptomString = null;
        if (info.syList != null) {
            symptomString = ZpwStringUtils.compoundStringByObject(info.syList, "、", mappingFunction -> mappingFunction.name);
        }

        String str = StringUtils.isEmpty(symptomString) ? "" : symptomString;
        str += "  ";
        str += info.issue == null ? "" : info.issue.trim();
        holder.mTvContent.setText(str);
        // The badge is made visible first, so that a view hidden for an earlier item can show
        // again.
        holder.mTvState.setVisibility(View.VISIBLE);
        // 咨询状态
        boolean isFinished = info.status >= 1 && info.status <= 3 || info.status == 9;
        // Status 1, 2, 3 or 9 counts as finished. Status 1 shows "not evaluated" unless
        // close_reason is 3 or 5, which hides the badge. Status 3 shows "complaints", and 2 and 9
        // hide the badge. An unfinished consult shows the "recovered" badge only when replyStatus
        // is 1.
        if (isFinished) {
            if (info.status == 1) {
                if (info.close_reason == 3 || info.close_reason == 5) {
                    holder.mTvState.setVisibility(View.GONE);
                } else {
                    holder.mTvState.setText(R.string.have_not_evaluate);
                }
            } else if (info.status == 3) {
                holder.mTvState.setText(R.string.have_complaints);
            } else {
                holder.mTvState.setVisibility(View.GONE);
            }
            holder.mTvState.setBackgroundResource(R.drawable.selector_button_closed);
        } else {
            if (info.replyStatus == 1) {
                holder.mTvState.setVisibility(View.VISIBLE);
                holder.mTvState.setText(R.string.recovered);
                holder.mTvState.setBackgroundResource(R.drawable.shape_c3_f39800);
            } else {
                holder.mTvState.setVisibility(View.GONE);
            }
        }
        // The unread count shows only when it is above zero. The consult matching
        // mLastBackConsultId is always hidden.
        boolean b2 = info.counselUnReadNum <= 0 ? false : true;
        if (!TextUtils.isEmpty(mLastBackConsultId) && mLastBackConsultId.equals(info.counselId)) {
            b2 = false;
        }
        if (b2) {
            holder.mTvUnRead.setVisibility(View.VISIBLE);
            holder.mTvUnRead.setText(String.valueOf(info.counselUnReadNum));
        } else {
            holder.mTvUnRead.setVisibility(View.GONE);
        }

        // Clears the old listeners before rebinding, so a recycled view cannot fire for the item
        // it showed before.
        holder.mBtEnter.setOnClickListener(null);
        holder.mCbChoose.setOnCheckedChangeListener(null);
        if (!isEditing) {
            // Back to screen width once edit mode ends. The change only applies when the row
            // already has layout params, which are cast to AbsListView.LayoutParams.
            if (convertView.getLayoutParams() != null && windowWidth != convertView.getLayoutParams().width) {
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParams.width = windowWidth;
                convertView.setLayoutParams(layoutParams);
            }
            holder.mBtEnter.setTag(info);
            // Takes the item from the tag, zeroes its unread count and redraws so the badge
            // disappears. It then passes the current type and item to the listener.
            holder.mBtEnter.setOnClickListener(v -> {
                if (onDetailClickListener != null) {
                    ConsultInfo consultInfo = (ConsultInfo) v.getTag();
                    consultInfo.counselUnReadNum = 0;
                    notifyDataSetChanged();
                    onDetailClickListener.onDetailClick(this.type, consultInfo);
                }
            });
        } else {
            // Widens the row by 80 dp. The >= test means a row is widened only once. At 1080 px
            // and density 3 the row becomes 1320, and the next bind sees 1080 >= 1320 as false and
            // skips.
            if (convertView.getLayoutParams() != null && windowWidth >= convertView.getLayoutParams().width) {
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParams.width = windowWidth + DisplayUtils.dip2px(mContext, 80);
                convertView.setLayoutParams(layoutParams);
            }
            Boolean b = itemCheckedDatas.get(info.counselId);
            // Resets the checkbox first, so an id with no entry does not inherit the previous
            // row's check.
            holder.mCbChoose.setChecked(false);
            if (b != null) {
                holder.mCbChoose.setChecked(b);
            }
        }
        return convertView;
    }

    /**
     * Replaces the list and redraws, keeping the selection, so ids still present remain checked.
     */
    public void setData(List<ConsultInfo> list) {
        data = sortData(list);
        notifyDataSetChanged();
    }

    private List<ConsultInfo> sortData(List<ConsultInfo> data) {
        return data;
    }

    /**
     * True when counselId appears in RYIMManager's new-message list, and false when that list is
     * null or empty.
     */
    private boolean checkConsultIdExit(String counselId) {
        ArrayList<String> newMessageConsults = RYIMManager.getManager().getNewMessageConsults();
        if (newMessageConsults != null && newMessageConsults.size() > 0) {
            for (String consultId : newMessageConsults) {
                if (consultId.equals(counselId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * getView hides the unread badge of the consult with this id.
     */
    private String mLastBackConsultId;

    public void setLastBackConsult(String lastBackConsult) {
        this.mLastBackConsultId = lastBackConsult;
    }

    public String getLastBackConsultId() {
        return mLastBackConsultId;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Caches the row's child views and sets itself as the row's tag, so getView and itemClicked
     * can recover it without new lookups.
     */
    public class Holder {
        CheckBox mCbChoose;
        ImageView mIvHead;
        TextView mTvname;
        TextView mTvState;
        Button mBtEnter;
        TextView mTvCloseHint;
        TextView mTvTime;
        TextView mTvContent;
        TextView mTvUnRead;

        Holder(View itemView) {
            mCbChoose = (CheckBox) itemView.findViewById(R.id.cbox);
            mIvHead = (ImageView) itemView.findViewById(R.id.iv_head);
            mTvname = (TextView) itemView.findViewById(R.id.tv_name);
            mTvState = (TextView) itemView.findViewById(R.id.tv_state);
            mBtEnter = (Button) itemView.findViewById(R.id.btn_enter);
            mTvCloseHint = (TextView) itemView.findViewById(R.id.tv_close_hint);
            mTvTime = (TextView) itemView.findViewById(R.id.tv_time);
            mTvContent = (TextView) itemView.findViewById(R.id.tv_content);
            mTvUnRead = (TextView) itemView.findViewById(R.id.tv_unread);
            itemView.setTag(this);
        }
    }

}
