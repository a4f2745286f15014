/*
 * First-run guide screen. It pages through four full-screen images with a row of indicator dots,
 * then both buttons record key_guide and open LoginActivity. While the guide shows, onCreate
 * stores the app version name, starts the other SDKs through XJKApplication, and refreshes the
 * locally stored ad list from the server on an IO thread. MyAdapter and the dot builder both read
 * mPagerList, so the images must be added before the dots are built.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;

import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private Button mExperienceBtn;
    private Button mSkipBtn;
    /**
     * Drawable resource IDs for the guide pages; the adapter's count and the number of dots both
     * come from its size.
     */
    private List<Integer> mPagerList = new ArrayList<Integer>();
    private MyAdapter mAdapter;
    /**
     * Container for the indicator dots, rebuilt on every page change.
     */
    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        mLinearLayout = (LinearLayout) findViewById(R.id.line1);
        mExperienceBtn = (Button) findViewById(R.id.experience_btn);
        mSkipBtn = (Button) findViewById(R.id.skip_btn);
        mAdapter = new MyAdapter();
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(this);
        mExperienceBtn.setOnClickListener(this);
        mSkipBtn.setOnClickListener(this);
        // initPager must run before intPoint, because intPoint builds one dot per list entry and
        // an empty list gives no dots.
        initPager();
        intPoint(0);
        // If the package lookup throws, the version name stays null and null is what gets stored.
        String versionName = null;
        try {
            versionName = getVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        XJKApplication.getInstance().setVersionName(versionName);
        XJKApplication.getInstance().initOtherSdk();
        queryAdList();
    }


    private void initPager() {
        mPagerList.add(R.mipmap.img_load_01);
        mPagerList.add(R.mipmap.img_load_02);
        mPagerList.add(R.mipmap.img_load_03);
        mPagerList.add(R.mipmap.img_load_04);
        mAdapter.notifyDataSetChanged();
    }

    private void intPoint(int position) {
        // Dots are only appended here, never cleared, so callers other than onCreate must empty
        // the container first; onPageSelected does this.
        for (int i = 0; i < mPagerList.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.point_load_page_indicator);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Gives 7 px on each side of every dot, since setMargins takes pixels.
            layoutParams.setMargins(7, 0, 7, 0);
            imageView.setLayoutParams(layoutParams);
            // Only the dot at the selected index is enabled; all others are disabled.
            if (position == i) {
                imageView.setEnabled(true);
            } else {
                imageView.setEnabled(false);
            }
            mLinearLayout.addView(imageView);
        }
    }

    /**
     * Builds each page as a fresh ImageView and returns that view as the page key.
     */
    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPagerList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // key.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(WelcomeActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(mPagerList.get(position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the same view that instantiateItem added, so pages the pager drops do not
            // pile up in the container.
            container.removeView((ImageView) object);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Clearing before intPoint keeps exactly one dot per page instead of adding a new row on
        // every swipe.
        mLinearLayout.removeAllViews();
        intPoint(position);
        // With four pages, position 3 is the last: the experience button shows, and the skip
        // button and dots hide; positions 0 to 2 do the opposite.
        boolean isLastPage = mPagerList.size() - 1 == position;
        mExperienceBtn.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
        mSkipBtn.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
        mLinearLayout.setVisibility(!isLastPage ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Both buttons lead to the same exit, so skipping and finishing the guide have the same
        // effect.
        switch (v.getId()) {
            case R.id.experience_btn:
            case R.id.skip_btn:
                handleOk();
                break;
        }
    }

    private String getVersion() throws Exception {
        PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        // The stored version name is the package versionName with XJKApplication.buildTimes
        // appended.
        return packInfo.versionName + XJKApplication.buildTimes;
    }


    private void handleOk() {
        // The guide flag is stored before LoginActivity starts, and finish removes this screen
        // from the back stack.
        SharedUtils.putBoolean("key_guide", true);
        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
        finish();
    }


    private void queryAdList() {
        // With subscribeOn(Schedulers.io()) and no observeOn, onNext runs on an IO thread, so the
        // database work there stays off the main thread.
        HttpEngine.api().queryAdList()
                .subscribeOn(Schedulers.io())
                .subscribe(new ResourceObserver<Result<List<AdInfo>>>() {
                    @Override
                    public void onNext(Result<List<AdInfo>> entityResult) {
                        // The stored ads are cleared on every response, even one with no ads, so
                        // an empty server list empties the local table.
                        DataBaseHelper.getInstance().deleteAll(AdInfo.class);
                        List<AdInfo> bodyAds = null;
                        if (entityResult.result != null && entityResult.result.size() > 0) {
                            bodyAds = entityResult.result;
                            List<AdInfo> list = new ArrayList<AdInfo>();
                            for (int i = 0; i < bodyAds.size(); i++) {
                                // Only ads with location type 1 or 0 are kept; for example, a
                                // response with types 0, 2 and 1 stores the first and third ads.
                                if (bodyAds.get(i).getAdvertLocationType() == 1) {
                                    list.add(bodyAds.get(i));
                                } else if (bodyAds.get(i).getAdvertLocationType() == 0) {
                                    list.add(bodyAds.get(i));
                                }
                            }
                            // Insertion is skipped when no ad passed the filter, which leaves the
                            // table empty after the delete above.
                            if (list != null && list.size() > 0) {
                                DataBaseHelper.getInstance().insertAll(list);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
