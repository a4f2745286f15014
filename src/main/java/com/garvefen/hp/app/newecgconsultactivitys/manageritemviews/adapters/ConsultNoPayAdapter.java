/*
 * Binds unpaid OrderInfo rows into the same item layout that ConsultManagerAdapter uses, and
 * reuses that adapter's OnCheckedChangeListener to report the selection count. Selection is held
 * in itemCheckedDatas, keyed by orderId. itemClicked toggles an entry, checkAll fills or empties
 * the map, getCheckItems reads it only while isEdit is true, and setEdit clears it. getView always
 * styles the enter button as a pay action. Outside edit mode, tapping that button sends the order
 * to onPayClick.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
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
import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能说明：问诊管理器adapter 待支付
 */

public class ConsultNoPayAdapter extends BaseAdapter {


    private static final String TAG = "ConsultNoPayAdapter";
    /**
     * Passed in and replaced as given, without reordering; getCount treats null as empty.
     */
    private List<OrderInfo> data;

    public List<OrderInfo> getData() {
        return data;
    }

    /**
     * Checked state per orderId, where a missing key counts as unchecked; it persists across view
     * recycling.
     */
    private final Map<String, Boolean> itemCheckedDatas = new HashMap<>();

    private final Context mContext;


    private boolean isEdit = false;

    private OnDetailClickListener onDetailClickListener;
    /**
     * Starts at 2, where the close hint shows the order's invalidTime, and changes only through
     * setType.
     */
    private int type = 2;
    private boolean isCheckAll = false;
    private int windowWidth = 0;
    private ConsultManagerAdapter.OnCheckedChangeListener onCheckedChangeListener;

    public ConsultNoPayAdapter(int type, List<OrderInfo> data, Context context) {
        this.mContext = context;
        this.data = data;
        DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
        windowWidth = outMetrics.widthPixels;
    }

    /**
     * Toggles the entry for this orderId: missing or false becomes true, and true becomes false.
     * The view's tag must be a Holder. The listener then receives the checked count, which is 0
     * when not editing.
     */
    public void itemClicked(final View view, final int position) {
        final OrderInfo info = data.get(position);
        isCheckAll = false;
        final Holder holder = (Holder) view.getTag();
        Boolean b = itemCheckedDatas.get(info.orderId);
        if (b == null || !b) {
            itemCheckedDatas.put(info.orderId, true);
        } else {
            itemCheckedDatas.put(info.orderId, false);
        }
        holder.mCbChoose.setChecked(itemCheckedDatas.get(info.orderId));
        if (onCheckedChangeListener != null) {
            final List<OrderInfo> checkItems = getCheckItems();
            final int size = checkItems != null ? checkItems.size() : 0;
            onCheckedChangeListener.changed(size);
        }
    }

    /**
     * Clears the selection and, when checkState is true, marks every current orderId as checked.
     * It then redraws, but does not call the count listener.
     */
    public void checkAll(boolean checkState) {
        isCheckAll = checkState;
        itemCheckedDatas.clear();
        if (checkState) {
            final List<OrderInfo> consultManagers = this.data;
            if (this.data != null && this.data.size() > 0) {
                for (int i = 0; i < this.data.size(); i++) {
                    itemCheckedDatas.put(consultManagers.get(i).orderId, true);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isCheckAll() {
        return isCheckAll;
    }

    public void setCheckAllStatus(boolean checkAllStatus) {
        this.isCheckAll = checkAllStatus;
    }

    public void setOnCheckedChangeListener(final ConsultManagerAdapter.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Does not redraw, so visible checkboxes keep their state until they are bound again.
     */
    public void clearCheckItems() {
        itemCheckedDatas.clear();
    }

    /**
     * Returns the checked orders in list order. Outside edit mode it always returns a new empty
     * list.
     */
    public List<OrderInfo> getCheckItems() {
        if (!isEdit) {
            return new ArrayList<>();
        }
        final List<OrderInfo> ordermanagerInfors = new ArrayList<>();
        for (final OrderInfo info : data) {
            final Boolean b = itemCheckedDatas.get(info.orderId);
            if (b != null && b) {
                ordermanagerInfors.add(info);
            }
        }
        return ordermanagerInfors;
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Any mode change drops the selection and the select-all flag. The caller must redraw to
     * update the checkboxes and row widths.
     */
    public void setEdit(boolean edit) {
        isCheckAll = false;
        this.isEdit = edit;
        itemCheckedDatas.clear();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * getView wires only onPayClick, from the enter button.
     */
    public interface OnDetailClickListener {
        void onPayClick(int type, OrderInfo info);

        void onDetailClick(int type, OrderInfo info);
    }

    public void setOnDetailBenClickListener(final OnDetailClickListener onDetailClickListener) {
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
    public View getView(int position, View convertView, final ViewGroup parent) {

        Holder holder = null;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_consult_new, null);
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final OrderInfo info = data.get(position);

        // For type 2, invalidTime is shown unchanged; any other type hides the hint.
        if (this.type == 2) {
            holder.mTvCloseHint.setVisibility(View.VISIBLE);
            holder.mTvCloseHint.setText(info.invalidTime);
        } else {
            holder.mTvCloseHint.setVisibility(View.GONE);
        }
        // Unlike ConsultManagerAdapter, the button keeps the pay style for every type.
        holder.mBtEnter.setText(R.string.go_pay);
        holder.mBtEnter.setTextColor(Color.WHITE);
        holder.mBtEnter.setBackgroundResource(R.drawable.selector_button_no_pay);
        if (isEdit) {
            holder.mCbChoose.setVisibility(View.VISIBLE);
        } else {
            holder.mCbChoose.setVisibility(View.GONE);
        }

        // doctorLogo goes straight to the loader, with no download prefix added; ic_man is the
        // fallback image.
        final String photoId = info.doctorLogo;

        BitmapUtils.loadXjkPic(photoId, mContext, holder.mIvHead, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        holder.mTvname.setText(info.doctorName);

        if (!TextUtils.isEmpty(info.consultTime)) {
            // Cuts the text at the last ':'. For example, "10:30:15" shows as "10:30".
            holder.mTvTime.setText(info.consultTime.substring(0, info.consultTime.lastIndexOf(":")));
        }

        // Commas in detail become "、" and the result is trimmed. For example, " fever,cough "
        // becomes "fever、cough".
        String str = info.detail == null ? "" : info.detail.replaceAll(",", "、").trim();
        holder.mTvContent.setText(str);

        // Only payStatus 0 changes the state badge, and it leaves the badge hidden.
        if (info.payStatus == 0) {
            holder.mTvState.setVisibility(View.GONE);
            holder.mTvState.setText(R.string.hava_not_pay);
            holder.mTvState.setBackgroundResource(R.drawable.selector_button_no_pay);
        }

        // Detaches the listeners the recycled view had for its previous order.
        holder.mBtEnter.setOnClickListener(null);
        holder.mCbChoose.setOnCheckedChangeListener(null);
        if (!isEdit) {
            // Resets the row to screen width once edit mode ends, if layout params exist.
            if (convertView.getLayoutParams() != null && windowWidth != convertView.getLayoutParams().width) {
                final AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParams.width = windowWidth;
                convertView.setLayoutParams(layoutParams);
            }
            holder.mBtEnter.setTag(info);
            // Reads the order from the button tag and passes it to onPayClick with the current
            // type.
            holder.mBtEnter.setOnClickListener(v -> {
                if (onDetailClickListener != null) {
                    OrderInfo consultInfo = (OrderInfo) v.getTag();
                    onDetailClickListener.onPayClick(this.type, consultInfo);
                }
            });
        } else {
            // Widens the row by 80 dp. The >= test stops a row that is already widened from
            // growing again.
            if (convertView.getLayoutParams() != null && windowWidth >= convertView.getLayoutParams().width) {
                final AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                layoutParams.width = windowWidth + DisplayUtils.dip2px(mContext, 80);
                convertView.setLayoutParams(layoutParams);
            }
            final Boolean b = itemCheckedDatas.get(info.orderId);
            // Clears the checkbox first, so an order with no entry does not show the previous
            // row's check.
            holder.mCbChoose.setChecked(false);
            if (b != null) {
                holder.mCbChoose.setChecked(b);
            }
        }
        return convertView;
    }

    /**
     * Replaces the list and redraws. The selection is kept, so orderIds still present stay
     * checked.
     */
    public void setData(final List<OrderInfo> list) {
        data = list;
        notifyDataSetChanged();
    }

    private String mLastBackConsultId;

    public void setLastBackConsult(final String lastBackConsult) {
        this.mLastBackConsultId = lastBackConsult;
    }

    public String getLastBackConsultId() {
        return mLastBackConsultId;
    }

    /**
     * Caches the row's child views and sets itself as the tag. It is static because it holds no
     * adapter state.
     */
    public static class Holder {
        CheckBox mCbChoose;
        ImageView mIvHead;
        TextView mTvname;
        TextView mTvState;
        Button mBtEnter;
        TextView mTvCloseHint;
        TextView mTvTime;
        TextView mTvContent;
        ConstraintLayout mCsBoxHead;

        Holder(View itemView) {
            mCbChoose = (CheckBox) itemView.findViewById(R.id.cbox);
            mIvHead = (ImageView) itemView.findViewById(R.id.iv_head);
            mTvname = (TextView) itemView.findViewById(R.id.tv_name);
            mTvState = (TextView) itemView.findViewById(R.id.tv_state);
            mBtEnter = (Button) itemView.findViewById(R.id.btn_enter);
            mTvCloseHint = (TextView) itemView.findViewById(R.id.tv_close_hint);
            mTvTime = (TextView) itemView.findViewById(R.id.tv_time);
            mTvContent = (TextView) itemView.findViewById(R.id.tv_content);
            mCsBoxHead = (ConstraintLayout) itemView.findViewById(R.id.box_head);
            itemView.setTag(this);
        }
    }

}
