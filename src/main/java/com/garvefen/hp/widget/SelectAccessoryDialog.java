/*
 * Lets the user pick one accessory from a list and adds an extra "other" row at the end for adding
 * a new accessory. setData takes the caller's list and appends that row, which has no classifyId;
 * the adapter shows a checkbox for rows that have a classifyId and treats the row without one as
 * an "add" action. A tap on a checkbox row stores its position and redraws the list; OK hands the
 * stored row to the listener, or cancels when that row has no classifyId. addAccessoryInfo inserts
 * new entries just before the "other" row.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.bean.response.AccessoryInfo;
import com.garvefen.hp.utils.SingleAdapter;

import java.util.List;

public class SelectAccessoryDialog extends AlertDialog implements View.OnClickListener {
    private OnSelectValueListener mListener;
    private List<AccessoryInfo> mList;
    /**
     * Starts at 0, so the first row is chosen by default; if the list given to setData was empty,
     * row 0 is the "other" row and OK cancels.
     */
    private int mCheckPos = 0;

    public SelectAccessoryDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    public SelectAccessoryDialog setListener(OnSelectValueListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Appends to the caller's own list, so the list must accept add, and each call adds one more
     * "other" row.
     */
    public SelectAccessoryDialog setData(List<AccessoryInfo> list) {
        this.mList = list;
        AccessoryInfo info = new AccessoryInfo();
        info.name = XJKApplication.getInstance().getString(R.string.other);
        mList.add(info);
        return this;
    }

    /**
     * 手动添加Accessory
     *
     * @param info 添加的Accessory
     */
    public void addAccessoryInfo(AccessoryInfo info) {
        // Inserting at size - 1 keeps the "other" row last, e.g. [A, Other] becomes [A, B, Other];
        // needs setData and onCreate first, since adapter is built there.
        mList.add(mList.size() - 1, info);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_accessory);
        init();
    }

    private void init() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        ListView lv = findViewById(R.id.list_view);
        lv.setSelected(true);
        adapter = new Adapter(getContext(), mList);
        lv.setAdapter(adapter);
    }

    private Adapter adapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // OK does not close the dialog when a row is chosen; the listener receives the
                // dialog to close it.
                if (mCheckPos == -1 || TextUtils.isEmpty(mList.get(mCheckPos).classifyId)) {
                    cancel();
                } else {
                    mListener.selected(this, mList.get(mCheckPos));
                }
                break;
            case R.id.tv_cancel:
                cancel();
                break;
        }
    }

    class Adapter extends SingleAdapter<AccessoryInfo> {

        public Adapter(Context context, List<AccessoryInfo> list) {
            super(context, R.layout.item_accessory, list);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, final int position) {
            AccessoryInfo info = getItem(position);
            holder.view(R.id.tv_desc, TextView.class).setText(info.name);
            // A row without classifyId hides its checkbox and asks the listener to add an
            // accessory instead of becoming the choice.
            if (TextUtils.isEmpty(info.classifyId)) {
                holder.view(R.id.cb, CheckBox.class).setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onAddAccessoryInfoClick();
                        }
                    }
                });
            } else {
                holder.view(R.id.cb, CheckBox.class).setVisibility(View.VISIBLE);
                holder.view(R.id.cb, CheckBox.class).setChecked(position == mCheckPos);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redrawing the whole list moves the single check mark to this row and
                        // clears it from the others.
                        mCheckPos = position;
                        Adapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public interface OnSelectValueListener {
        void selected(SelectAccessoryDialog dialog, AccessoryInfo bean);

        void onAddAccessoryInfoClick();

    }
}
