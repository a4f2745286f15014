/*
 * RecyclerView adapter that shows a list of news entries built from AdInfo objects. setData copies
 * the given list into the adapter's own list and refreshes the whole view. Each bound row shows
 * the description, a type label, a formatted creation date and an image loaded from the entry's
 * URL with a default placeholder.
 */
package com.garvefen.hp.app.main.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class HealthNewsAdapter extends RecyclerView.Adapter<HealthNewsAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;

    public HealthNewsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Owned copy of the data: the caller's list is not kept, so later changes to it don't reach
     * the adapter until setData is called again.
     */
    private final List<AdInfo> messages = new ArrayList<>();

    public void setData(ArrayList<AdInfo> data) {
        messages.clear();
        messages.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_health_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AdInfo info = messages.get(position);
        holder.mTvNewsContent.setText(info.getAdvertDesc());
        holder.mTvnewsTitle.setText(info.getNewsTypeStr(info.getNewsType()));
        // The creation time is passed to DateUtils in milliseconds with its format 9, and a null
        // creation time would throw here.
        holder.mTvNewsDate.setText(DateUtils.getTimeString(info.getCreateTime().getTime(), 9));
        BitmapUtils.loadXjkPic(info.getAdvertUrl(), context, holder.mIvNewImg, R.mipmap.img_load_default,
                               R.mipmap.img_load_default, 0, null);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Looks up the four views once per holder, so binding a row does no repeated findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mIvNewImg;
        TextView mTvNewsContent;
        TextView mTvnewsTitle;
        TextView mTvNewsDate;

        public ViewHolder(View itemView) {
            super(itemView);
            mIvNewImg = itemView.findViewById(R.id.iv_news_img);
            mTvNewsContent = itemView.findViewById(R.id.tv_news_content);
            mTvnewsTitle = itemView.findViewById(R.id.tv_news_title);
            mTvNewsDate = itemView.findViewById(R.id.tv_news_date);
        }
    }
}
