/*
 * Wraps an image view and a progress bar inflated from a layout, loading a picture for a URL
 * through BitmapUtils.loadXjkPic and switching which of the two is visible. The URL comes from the
 * first styled attribute when inflated, or later from setImgUrl. One listener restores the image
 * view when a load ends.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.BitmapUtils;

/**
 * 显示的图片有可能从网络中加载的。
 */

public class LoadImageView extends RelativeLayout{
    private ImageView imageView;
    private ProgressBar progressBar;
    private BitmapUtils.XjkPicLoad listener;

    private String imgUrl;  //图片加载url
    private Context mContext;

    public LoadImageView(Context context) {
        super(context);
        this.mContext = context;
    }

    public LoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Only this constructor inflates the layout and assigns imageView, progressBar and
        // listener; setImgUrl uses all three, so it needs a view built through here.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadImageView);
        imgUrl = typedArray.getString(0);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.layout_load_image,this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        imageView = (ImageView) findViewById(R.id.iv_image);

        // Success and failure end the same way: spinner hidden, image view shown again.
        listener = new BitmapUtils.XjkPicLoad() {
            @Override
            public void onLoad(Bitmap bitmap) {
                progressBar.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
            }
            @Override
            public void onLoadFail() {
                progressBar.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
            }
        };

        BitmapUtils.loadXjkPic(imgUrl,mContext,imageView,R.mipmap.img_load_default,R.drawable.visit_photo_bg,0,listener);
    }

    public LoadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }


    public void setImgUrl(String url){
        this.imgUrl = url;
        // Drawables from the same resource share a ConstantState, so this checks whether the view
        // still shows one of the two resources passed to the loader; only then is the spinner
        // shown, leaving an already loaded picture visible while the new one loads.
        Drawable.ConstantState state1 = imageView.getDrawable().getCurrent().getConstantState();
        if (state1.equals(ContextCompat.getDrawable(getContext(),R.mipmap.img_load_default).getConstantState())
                || state1.equals(ContextCompat.getDrawable(getContext(),R.drawable.visit_photo_bg).getConstantState())) {
            progressBar.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        }
        BitmapUtils.loadXjkPic(imgUrl,mContext,imageView,R.mipmap.img_load_default,R.drawable.visit_photo_bg,0,listener);
    }
}
