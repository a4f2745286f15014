/*
 * Shows a bottom dialog listing three repeat types from RemindInfo in a RecyclerView, and marks
 * the tapped row with an arrow and blue text. The chosen index is kept in mChooseItem. The inner
 * adapter reads it when binding rows and writes it when a row is tapped. Each tap then rebinds
 * every row, so only the new choice stays highlighted. Each tap also reports the type string and
 * its position to the listener, while the dialog stays open.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.entity.RemindInfo;

import java.util.ArrayList;

/**
 * 选择重复类型对话框
 */
public class SelectRepeatTypeDialog extends AlertDialog {
    /**
     * -1 means nothing is chosen yet, so all rows start gray with the arrow hidden.
     */
    private int mChooseItem = -1;
    private RecyclerView mRvRepeatType;
    private Context mContext;
    /**
     * This list is filled in initView and stays null until onCreate has run; the adapter reads it
     * for every count and bind.
     */
    private ArrayList<String> mTypeList;
    private RepeatTypeAdapter mAdapter;
    private OnSelectValueListener mSlelectListen;

    public SelectRepeatTypeDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        this.mContext = context;

    }

    /**
     * The protected constructor lets a subclass supply its own theme instead of AppDialog.
     */
    protected SelectRepeatTypeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // MATCH_PARENT width with bottom gravity lays the dialog as a full-width sheet along the
        // bottom edge of the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;

        window.setAttributes(params);

        setContentView(R.layout.dialog_select_repeat_type);
        initView();

    }

    private void initView() {
        // The list is built before the adapter is attached, because getItemCount reads it as soon
        // as the RecyclerView lays out.
        mTypeList = new ArrayList<>();
        mTypeList.add(RemindInfo.TYPE_ONCE);
        mTypeList.add(RemindInfo.TYPE_EVERYDAY);
        mTypeList.add(RemindInfo.TYPE_WEEKLY);

        mAdapter = new RepeatTypeAdapter();
        mRvRepeatType = (RecyclerView) findViewById(R.id.rv_repeat_type);
        mRvRepeatType.setLayoutManager(new LinearLayoutManager(mContext));
        mRvRepeatType.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    public void setOnSelectListen(OnSelectValueListener listener) {
        this.mSlelectListen = listener;
    }


    class RepeatTypeAdapter extends RecyclerView.Adapter<RepeatTypeAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(mContext).inflate(R.layout.list_item_repeat_type, parent, false);
            return new ViewHolder(inflate);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTvRepeatType;
            ImageView mIvArrow;
            RelativeLayout mLlRepeatType;

            public ViewHolder(View itemView) {
                super(itemView);

                mTvRepeatType = (TextView) itemView.findViewById(R.id.tv_repeat_type);
                mIvArrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
                mLlRepeatType = (RelativeLayout) itemView.findViewById(R.id.ll_repeat_type);

            }
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            holder.mTvRepeatType.setText(mTypeList.get(position));

            holder.mLlRepeatType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the index and then calling notifyDataSetChanged rebinds all rows,
                    // which clears the highlight from the previous choice.
                    mChooseItem = position;
                    notifyDataSetChanged();
                    if (mSlelectListen != null) {
                        mSlelectListen.selected(mTypeList.get(position), position);

                    }
                }
            });
            // While mChooseItem is -1, no position matches, so every row takes the else branch.
            if (mChooseItem >= 0 && mChooseItem == position) {
                holder.mIvArrow.setVisibility(View.VISIBLE);
                holder.mTvRepeatType.setTextColor(0xFF5696D6);
            } else {
                // Recycled rows are reset explicitly, so a reused view cannot keep the arrow or
                // blue text from another position.
                holder.mIvArrow.setVisibility(View.INVISIBLE);
                holder.mTvRepeatType.setTextColor(Color.DKGRAY);
            }
        }

        @Override
        public int getItemCount() {
            return mTypeList.size();
        }
    }


    public interface OnSelectValueListener {
        /**
         * Receives the displayed type string and its index, 0 to 2, in the order the types were
         * added in initView.
         */
        void selected(String s, int position);
    }
}
