/*
 * Shows a full-screen, swipeable set of images from the starting intent, opened at a given
 * position with a description and an "n/total" counter. onCreate reads the extras, then initView
 * wires up the pager. Its adapter inflates one page per image and shows a progress bar until the
 * image loads or fails. Paths starting with /storage are used as they are, and other entries go
 * through BitmapUtils.getImgUrl. A tap closes the screen, and a long press offers to save the
 * image.
 */
package com.garvefen.hp.app.record;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图预览页
 */
public class ShowImageActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    /**
     * Text under the images, replaced by the "description" extra, which is null when that extra is
     * absent.
     */
    private String description = "";
    // region 全局变量
    private PhotoView mPhotoview = null;
    // endregion
    private HackyViewPager hackyViewPager = null;
    private TextView tvPicIndex, tvPicTitle, tvPicDescription;
    /**
     * Entries from the "image_list" extra. This same list backs both the adapter and the counter.
     */
    private ArrayList<String> listImagePath = new ArrayList<>();
    /**
     * Page to open first, from the "position" extra, 0 when it is absent.
     */
    private int pagePosition = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image_activity);
        // Extras must be read before initView, which builds the adapter and counter from them.
        getIntentValue();
        initView();
    }

    private void getIntentValue() {
        listImagePath = (ArrayList<String>) getIntent().getSerializableExtra("image_list");
        pagePosition = getIntent().getIntExtra("position", 0);
        description = getIntent().getStringExtra("description");
    }

    private void initView() {
        tvPicIndex = (TextView) findViewById(R.id.tv_pic_index);
        tvPicTitle = (TextView) findViewById(R.id.tv_pic_title);
        tvPicDescription = (TextView) findViewById(R.id.tv_pic_description);
        hackyViewPager = (HackyViewPager) findViewById(R.id.hackyViewPager);
        ImagePagerAdapter ima = new ImagePagerAdapter(listImagePath);
        hackyViewPager.setAdapter(ima);
        // Keeps one page on each side of the current page alive.
        hackyViewPager.setOffscreenPageLimit(1);
        // Called after the adapter is attached and before the listener is added, so onPageSelected
        // does not fire for this first page.
        hackyViewPager.setCurrentItem(pagePosition);
        hackyViewPager.addOnPageChangeListener(this);
        // The first counter is written here for that reason. For example, position 2 of 5 images
        // shows "3/5".
        tvPicIndex.setText((pagePosition + 1) + "/" + listImagePath.size());
        tvPicDescription.setText(description);
    }

    @Override
    public void onClick(View v) {

    }

    // OnPageChangeListener
    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Turns the 0-based position into a 1-based counter, e.g. position 0 of 4 gives "1/4".
        // With no images the description is cleared instead.
        if (listImagePath.size() >= 1) {
            tvPicIndex.setText((position + 1) + "/" + listImagePath.size());
        } else {
            tvPicDescription.setText(R.string.empty);
        }
    }

    /**
     * Each page object is the inflated layout itself, which is why isViewFromObject compares by
     * equality and destroyItem removes that same view.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        List<String> list = null;

        public ImagePagerAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = LayoutInflater.from(ShowImageActivity.this).inflate(
                    R.layout.image_pager_item, container, false);
            final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.photoview);
            final ProgressBar mIvLoading = (ProgressBar) imageLayout.findViewById(R.id.progressbar);
            final ImageView mIvLoadFailed = (ImageView) imageLayout.findViewById(R.id.iv_load_failed);
            FrameLayout ivFrame = (FrameLayout) imageLayout.findViewById(R.id.fl_iv);
            photoView.enable();
            // A page starts with only the spinner visible. The load callbacks below switch it to
            // the image or to the failure icon.
            mIvLoading.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);
            mIvLoadFailed.setVisibility(View.GONE);
            XJKLog.i("xjkpic", "instantiateItem:" + photoView + " id:" + position + " url:" + list.get(position));
            // Entries starting with /storage are treated as local paths. Null, empty and all other
            // entries are turned into a URL by BitmapUtils.getImgUrl.
            final String imgUrl = !TextUtils.isEmpty(list.get(position)) && list.get(position).startsWith("/storage") ?
                    list.get(position) : BitmapUtils.getImgUrl(list.get(position));
            BitmapUtils.loadXjkPic(imgUrl, ShowImageActivity.this, photoView, R.mipmap.img_load_default,
                    R.drawable.img_load_failed, 0, new BitmapUtils.XjkPicLoad() {
                        @Override
                        public void onLoad(Bitmap bitmap) {
                            mIvLoading.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadFail() {
                            mIvLoading.setVisibility(View.GONE);
                            photoView.setVisibility(View.GONE);
                            mIvLoadFailed.setVisibility(View.VISIBLE);
                        }
                    });
            container.addView(imageLayout, 0);
            // Tapping the image, the failure icon or the surrounding frame closes the screen.
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mIvLoadFailed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ivFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // A long press asks whether to save, and Save passes the same resolved URL to
            // BitmapUtils.loadBitmap. Returning true consumes the press, so the tap handler does
            // not also close the screen.
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new CustomDialog(ShowImageActivity.this)
                            .setContent(getString(R.string.is_save_to_album))
                            .setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setSecondButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BitmapUtils.loadBitmap(imgUrl, ShowImageActivity.this, photoView);
                            dialog.dismiss();
                        }
                    }).show();
                    return true;
                }
            });
            return imageLayout;
        }
    }
}
