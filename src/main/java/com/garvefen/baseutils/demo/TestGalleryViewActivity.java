/*
 * Demo screen that fills a GalleryView with ten image items, giving each a random opaque
 * background color whenever it is bound.
 */
package com.garvefen.baseutils.demo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uview.gallery.GalleryView;
import com.garvefen.baseutils.R;

public class TestGalleryViewActivity extends Activity {

    private GalleryView galleryView;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.utils_activity_test_gallery_view);
        galleryView = (GalleryView) findViewById(R.id.gallery_view);

        galleryView.setAdapter(new MyAdapter());
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyHolder> {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ImageView imageView = new ImageView(TestGalleryViewActivity.this);
            // 1920x1080 is only a starting size, since GalleryView's measure pass rewrites the
            // width, height and margins of attached children.
            imageView.setLayoutParams(new RecyclerView.LayoutParams(1920,1080));
            return new MyHolder(imageView);
        }

        /**
         * item处理：设置随机背景色
         */
        @Override
        public void onBindViewHolder(MyHolder myHolder, int position) {
            // Each channel is Math.random()*255+1 cast to int, which gives 1 to 255, so a holder's
            // color changes each time it is rebound, such as after scrolling back.
            myHolder.iv.setBackgroundColor(Color.argb(255, (int)(Math.random()*255+1), (int)(Math.random()*255+1), (int)(Math.random()*255+1)));
        }

        @Override
        public int getItemCount() {
            // With a fixed count of ten, positions 0 and 9 are the items GalleryView gives side
            // margins.
            return 10;
        }

        public class MyHolder extends RecyclerView.ViewHolder {
            ImageView iv;
            public MyHolder(View itemView) {
                super(itemView);

                iv = (ImageView)itemView;
            }
        }
    }
}
