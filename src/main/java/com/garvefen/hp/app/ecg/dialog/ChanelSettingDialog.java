/*
 * Bottom-aligned dialog that shows one row per TXJ3ItemData in the given list, where the user can
 * toggle visibility and step color and gain. Edits change the list's objects in place. The inner
 * Adapter rebuilds every row inside container when display() runs, which happens in onStart and
 * after "all on". Each row's click handlers change that row's data and then re-run onHolder to
 * refresh only that row. Tapping ok passes the same list, now edited, to OnSelectChanel and closes
 * the dialog.
 */
package com.garvefen.hp.app.ecg.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.data.TXJ3ItemData;
import com.garvefen.hp.base.BaseDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 通道设置dialog实现类
 */
public class ChanelSettingDialog extends BaseDialog implements View.OnClickListener {
    @Find
    ViewGroup container;
    @Find
    View allOn, ok;

    private List<TXJ3ItemData> itemDataList;
    private Adapter adapter;
    private OnSelectChanel onSelectChanel;

    public ChanelSettingDialog(@NonNull Context context, List<TXJ3ItemData> deviceChannelDataList, OnSelectChanel onSelectChanel) {
        super(context);
        this.itemDataList = deviceChannelDataList;
        this.onSelectChanel = onSelectChanel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chanel_setting);
        // Runs after setContentView, because the ok and allOn views used below come from this
        // layout.
        ViewUtil.find(this);
        // The adapter is created here because onStart calls display() on it, and onCreate always
        // runs before onStart.
        adapter = new Adapter(getContext());
        ok.setOnClickListener(this);
        allOn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        // Rebuilds the rows each time the dialog starts, so they reflect the current state of the
        // shared data objects.
        adapter.display();
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v == ok) {
            // With no listener, tapping ok does nothing and the dialog stays open.
            if (onSelectChanel != null) {
                onSelectChanel.onSelect(itemDataList);
                dismiss();
            }
        } else {
            // Only ok and allOn have this class as their listener, so this branch is the "all on"
            // action: it turns every channel on and redraws.
            for (TXJ3ItemData data : itemDataList) {
                data.setOn(true);
            }
            adapter.display();
        }
    }

    @Override
    public void show() {
        super.show();
        showAtBottom();
    }

    public interface OnSelectChanel {
        void onSelect(List<TXJ3ItemData> deviceChannelDataList);
    }

    public class Adapter {
        private LayoutInflater inflater;
        private Resources resources;

        public Adapter(Context context) {
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
        }

        public View getItemView(LayoutInflater inflater, int i) {
            // The row is inflated against container so it gets matching layout params, but it is
            // not attached; display() adds it.
            View view = inflater.inflate(R.layout.item__chanel_setting, container, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            ViewUtil.find(holder, view);
            onHolder(holder, i);
            return view;
        }

        public void onHolder(ItemViewHolder holder, int i) {
            TXJ3ItemData data = itemDataList.get(i);
            holder.ecgChannelLead.setText(resources.getString(R.string.channel_lead, data.getLeedsName()));
            // The channel label uses the list position i, counted from zero, not
            // getChannelIndex().
            holder.ecgChannel.setText(resources.getString(R.string.channel_number, String.valueOf(i)));
            holder.ecgColorText.setText(data.getColor());
            holder.itemView.setBackgroundResource(data.isOn() ? R.drawable.bg_border_blue : R.drawable.bg_border_light_gray);
            holder.ecgEye.setImageResource(data.isOn() ? R.drawable.ecg_eye_enable_ico : R.drawable.ecg_eye_disable_ico);
            // The color 0 is fully transparent, which hides the line when the channel is off.
            holder.line.setBackgroundColor(data.isOn() ? ContextCompat.getColor(getContext(), R.color.c1476d9) : 0);
            holder.ecgColorLeft.setBackgroundColor(data.getColorResource());
            holder.ecgColorRight.setBackgroundColor(data.getColorResource());
            holder.ecgColorText.setBackgroundColor(data.getColorResource());
            // Whole gains print without decimals, so 10.0 shows as "10"; other gains print with
            // two decimals, so 2.5 shows as "2.50".
            String gainValue = data.getGain() == (int) data.getGain() ? String.valueOf((int) data.getGain()) : new DecimalFormat("#0.00").format(new BigDecimal(data.getGain()));
            holder.ecgGainText.setText(gainValue + "mm/mv");
            // Each handler captures this row's data, holder and i. Re-running onHolder redraws the
            // row and replaces these same listeners.
            holder.ecgColorLeft.setOnClickListener(view -> {
                data.colorLeft();
                onHolder(holder, i);
            });
            holder.ecgColorRight.setOnClickListener(view -> {
                data.colorRight();
                onHolder(holder, i);
            });
            holder.ecgGainMinus.setOnClickListener(view -> {
                data.gainMinus();
                onHolder(holder, i);
            });
            holder.ecgGainAdd.setOnClickListener(view -> {
                data.gainAdd();
                onHolder(holder, i);
            });
            ((View) holder.ecgEye.getParent()).setOnClickListener(view -> {
                // The whole parent of the eye icon is the tap target that toggles visibility.
                data.setOn(!data.isOn());
                onHolder(holder, i);
            });
        }

        public int getCount() {
            return itemDataList.size();
        }

        public void display() {
            // Clearing first stops rows from piling up on repeated calls to display().
            container.removeAllViews();
            for (int i = 0; i < getCount(); i++) {
                container.addView(getItemView(inflater, i));
            }
        }

        public class ItemViewHolder {
            @Find
            TextView ecgChannelLead, ecgChannel, ecgGainText, ecgColorText;
            @Find
            View ecgColorLeft, ecgColorRight;
            @Find
            View ecgGainMinus, ecgGainAdd;
            @Find
            View line;
            @Find
            ImageView ecgEye;
            /**
             * The row's root view, passed in through the constructor rather than found, so the
             * selection border can be set on the whole row.
             */
            View itemView;

            public ItemViewHolder(View itemView) {
                this.itemView = itemView;
            }
        }
    }
}
