/*
 * Pager adapter that turns each AdInfo in the list it was given into a banner page. A page shows a
 * bundled image when the ad has a positive local image id, and otherwise loads the poster URL.
 * Tapping opens FuncWebActivity: mode 11 for local-image ads, mode 12 plus the ad's URL for the
 * others, and nothing when that URL is empty. The adapter adds and removes page views itself, and
 * each view is its own key.
 */
package com.garvefen.hp.app.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.hp.R;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.view.loopbanner.RoundImageView;

import java.util.List;

public class MyAdapter extends PagerAdapter {
    /**
     * Held by reference, not copied, so getCount reads the list's current size.
     */
    private List<AdInfo> mMiddleAds;
    private Context context;

    public MyAdapter(Context context, List<AdInfo> middleAds) {
        super();
        this.context = context;
        mMiddleAds = middleAds;
    }

    @Override
    public int getCount() {
        return mMiddleAds.size();
    }

    //即将显示的view
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.banner_item_padding, container, false);
        RoundImageView imageView = (RoundImageView) view.findViewById(R.id.banner_image);
        final AdInfo ad = mMiddleAds.get(position);
        if (ad.getLocalImg() > 0) {
            imageView.setImageResource(ad.getLocalImg());
        } else {
            BitmapUtils.loadXjkPic(ad.getPosterUrl(), container.getContext(), imageView, 0, 0, 0, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same positive-id test used for the image picks the page to open, so a local
                // ad never needs a URL.
                if (ad.getLocalImg() > 0) {
                    Intent intent = new Intent(context, FuncWebActivity.class);
                    intent.putExtra("key_data", 11);
                    context.startActivity(intent);
                } else {
                    if (!TextUtils.isEmpty(ad.getAdvertUrl())) {
                        Intent intent = new Intent(context, FuncWebActivity.class);
                        intent.putExtra("key_data", 12);
                        intent.putExtra("ext_custom_url", ad.getAdvertUrl());
                        context.startActivity(intent);
                    }
                }
            }
        });
        // The inflate call did not attach the view, so it is added here and returned as the page
        // key that isViewFromObject compares.
        container.addView(view);
        return view;
    }

    //要销毁的view
    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
