/*
 * Shows doctor advice entries in a ListView through BaseEditAdapterStyle1, which calls getViewEx
 * for each row. setDatas fills the list and addDatas appends to it; both ignore null or empty
 * input and otherwise redraw the list. Each row reuses a Holder stored in its view tag, and the
 * entry's read state sets the tag background and the unread label.
 */
package com.garvefen.hp.app.followup.mainfragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.view.BaseEditAdapterStyle1;
import com.garvefen.baseutils.javatools.uother.ObjectQuickFunction;

import java.util.ArrayList;

public class FollowMainAdviceAdapter extends BaseEditAdapterStyle1 {
    /**
     * Starts empty, so getCount returns 0 until data arrives.
     */
    private ArrayList<AdviceInfo> datas = new ArrayList<>();

    public FollowMainAdviceAdapter(Context context, ListView listView) {
        super(context, listView);
    }


    /**
     * Keeps the caller's list rather than a copy, so later addDatas calls grow that same list; an
     * empty list leaves the old rows in place.
     */
    public void setDatas(ArrayList<AdviceInfo> r) {
        if (r != null && r.size() > 0) {
            datas = r;
            this.notifyDataSetChanged();
        }
    }

    public void addDatas(ArrayList<AdviceInfo> r) {
        if (r != null && r.size() > 0) {
            datas.addAll(r);
            this.notifyDataSetChanged();
        }
    }


    @Override
    public void itemCheckedChange(int position, boolean isChecked) {

    }

    /**
     * Returns the live list, so changes made through it show after the next notifyDataSetChanged.
     */
    public ArrayList<AdviceInfo> getDatas() {
        return datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getViewEx(int position, View convertView, ViewGroup parent) {

        AdviceInfo info = datas.get(position);

        Holder holder = null;
        // A row is inflated and given a new Holder only when no recycled view is passed in;
        // otherwise the Holder comes from the recycled view's tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_advice_new, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }
        if (holder == null) {
            holder = (Holder) convertView.getTag();
        }
        BitmapUtils.loadXJKPIC(info.doctorPhoto, getContext(), holder.ivHead, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        holder.tvName.setText(info.doctorName);
        holder.tvAdvice.setText(info.context.trim());
        // Hospital and department share one line, separated by a tab.
        holder.tvHospital.setText(ObjectQuickFunction.strEmpty(info.hospital) + "\t" + ObjectQuickFunction.strEmpty(info.department));

        // A readFlag of 1 marks the advice as read; any other value, such as 0, shows the unread
        // label and the unread tag background.
        if (info.readFlag == 1) {
            holder.tvIsRead.setVisibility(View.GONE);
            holder.tvTag.setBackgroundResource(R.drawable.advice_tag_back_read);
        } else {
            holder.tvIsRead.setVisibility(View.VISIBLE);
            holder.tvTag.setBackgroundResource(R.drawable.advice_tag_back);
        }

        return convertView;
    }

    public class Holder {
        ImageView ivHead;
        TextView tvTag;
        TextView tvName;
        TextView tvHospital;
        TextView tvAdvice;
        TextView tvIsRead;

        public Holder(View convertView) {
            tvTag = convertView.findViewById(R.id.tv_tag);
            tvName = convertView.findViewById(R.id.tv_name);
            tvHospital = convertView.findViewById(R.id.tv_hospital);
            tvAdvice = convertView.findViewById(R.id.tv_advice);
            tvIsRead = convertView.findViewById(R.id.tv_is_read);
            ivHead = convertView.findViewById(R.id.iv_head);

        }
    }
}
