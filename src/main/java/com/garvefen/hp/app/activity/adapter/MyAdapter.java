/*
 * Builds each watch-face card in code, with an image filling the spare height above a name. It
 * binds the WatchBean resId and name by position. Card width is fixed at creation as 60% of the
 * parent's width, or of the screen width when the parent has not been measured yet.
 */
package com.garvefen.hp.app.activity.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.app.set.watchset.bean.WatchBean;

import java.util.List;

/**
 * 表盘卡片列表：每张卡片显示表盘图片和名称，卡片宽度为列表宽度的 60%，两侧露出相邻卡片。
 * 居中与缩放由 CardScaleHelper 处理。
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    private static final float CARD_WIDTH_RATIO = 0.6f;

    private final Context mContext;
    /**
     * 调用方的列表，按引用保存
     */
    private final List<WatchBean> mList;

    public MyAdapter(Context context, List<WatchBean> list) {
        this.mContext = context;
        this.mList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Before the RecyclerView has a width, the screen width is used instead; 1080 px gives 648
        // px cards.
        int parentWidth = parent.getWidth() > 0 ? parent.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;

        LinearLayout card = new LinearLayout(mContext);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setLayoutParams(new RecyclerView.LayoutParams((int) (parentWidth * CARD_WIDTH_RATIO),
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(mContext);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 lets the image take whatever height the card has left after the
        // name.
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        card.addView(image, imageLp);

        TextView name = new TextView(mContext);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(0xff252525);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 10 dp to pixels; density 3 gives a 30 px gap.
        nameLp.topMargin = (int) (10 * density);
        card.addView(name, nameLp);
        return new ViewHolder(card, image, name);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WatchBean bean = mList.get(position);
        holder.image.setImageResource(bean.resId);
        holder.name.setText(bean.name);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. Because the list is kept by reference, changes to it show
        // only after the caller notifies the adapter.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Holds the image and name views so binding does not need to search the card.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView, ImageView image, TextView name) {
            super(itemView);
            this.image = image;
            this.name = name;
        }
    }
}
