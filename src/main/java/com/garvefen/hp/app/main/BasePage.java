/*
 * Builds one home-page variant and keeps it in step with the hosting activity. create asks the
 * subclass for its view, fills the parent, wires the message and scan buttons, the marquee and the
 * menu grid, then observes the activity lifecycle so the marquee flips only between ON_START and
 * ON_STOP. show and dismiss add and remove the view in a container shared by every page.
 * PageSwitcher creates both variants over the same root and shows the one whose index is chosen.
 * Ad lists feed the marquee, and unread-message, consult and version updates are forwarded to the
 * MenuAdapter.
 */
package com.garvefen.hp.app.main;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.MainPageQRScannerActivity;
import com.garvefen.hp.app.message.MessageCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.event.ConsultNewMessageEvent;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.lanuchmodule.MenuAdapter;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.view.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 公共基础视图
 */
abstract public class BasePage implements View.OnClickListener, GenericLifecycleObserver {
    protected final BaseActivity activity;

    /**
     * Root shared by all pages of a PageSwitcher. Pages appear or vanish only by being added to or
     * removed from it.
     */
    private final ViewGroup container;
    protected View view;

    public BasePage(@NonNull BaseActivity activity, @NonNull ViewGroup root) {
        this.activity = activity;
        this.container = root;
    }

    public void create() {
        // The subclass's view replaces any layout params it had with MATCH_PARENT in both
        // directions.
        view = createView(container);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);

        initView();
        // Registered after initView so mMarqueeTextView is set. An observer added to an already
        // started lifecycle is replayed the missed events, including ON_START, immediately.
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            mMarqueeTextView.startFlipping();
        } else if (event == Lifecycle.Event.ON_STOP) {
            mMarqueeTextView.stopFlipping();
        }
    }

    /**
     * The subclass layout must contain every id used here. A missing id leaves null, and
     * setOnClickListener then throws.
     */
    protected void initView() {
        mMenu = findViewById(R.id.gv_menu);
        findViewById(R.id.iv_message).setOnClickListener(this);
        findViewById(R.id.cl_message).setOnClickListener(this);
        findViewById(R.id.iv_scan).setOnClickListener(this);
        findViewById(R.id.tv_scan).setOnClickListener(this);
        mMarqueeTextView = findViewById(R.id.marquee_view);
        mIvHorn = findViewById(R.id.marquee_view_horn);
        initMenu();
    }

    public static class PageSwitcher {
        public static final int PAGE_NORMAL = 0;
        public static final int PAGE_SAMPLE = 1;

        private final BasePage[] pages;

        public interface OnChange {
            void onChange(BasePage page);
        }

        public PageSwitcher(BaseActivity activity, ViewGroup rootView) {
            // The array order defines the indexes: PAGE_NORMAL 0 is NormalPage and PAGE_SAMPLE 1
            // is SamplePage.
            pages = new BasePage[]{
                    new NormalPage(activity, rootView),
                    new SamplePage(activity, rootView)
            };
        }

        /**
         * Every page is created and registers its own lifecycle observer here, whichever page is
         * later shown.
         */
        public void create() {
            for (BasePage page : pages)
                page.create();
        }

        /**
         * Shows the page at index part and removes the others. For example, part 1 shows
         * SamplePage and removes NormalPage. An out-of-range part removes every page.
         */
        public void switchPage(int part) {
            for (int i = 0; i < pages.length; ++i) {
                if (i == part)
                    pages[i].show();
                else
                    pages[i].dismiss();
            }
        }

        /**
         * Hands each page to the callback in turn, so one update reaches both variants.
         */
        public void change(@NonNull OnChange onChange) {
            for (BasePage page : pages) {
                onChange.onChange(page);
            }
        }

        public void destroy(){
            for (BasePage pa:pages
                 ) {
                pa.release();
            }
        }
    }

    ImageView mIvHorn;
    MarqueeView mMarqueeTextView;
    GridView mMenu;
    MenuAdapter mMenuAdapter;

    private void initMenu() {
        mMenuAdapter = new MenuAdapter(activity, false);
        mMenu.setAdapter(mMenuAdapter);
        mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu clicks do nothing while MainActivity.mIsGuide is false.
                if (!MainActivity.mIsGuide)
                    return;
                LanuchModule.startModule(activity, mMenuAdapter.getData(position));
            }
        });
    }

    protected void initMessageBar(List<AdInfo> mRollingMsgAdInfos) {
        List<AdInfo> mRollingMsgAds = new ArrayList<>();
        // Only ads whose advert location type is 5 go to the marquee. With none left, or with a
        // null or empty list, the horn and marquee are hidden.
        if (mRollingMsgAdInfos != null && mRollingMsgAdInfos.size() > 0) {
            for (AdInfo adInfo : mRollingMsgAdInfos
            ) {
                if (adInfo.getAdvertLocationType() == 5) {
                    mRollingMsgAds.add(adInfo);
                }
            }
            if (mRollingMsgAds.size() > 0) {
                mMarqueeTextView.setVisibility(View.VISIBLE);
                mIvHorn.setVisibility(View.VISIBLE);
                mMarqueeTextView.startWithList(mRollingMsgAds);
            } else {
                mIvHorn.setVisibility(View.GONE);
                mMarqueeTextView.setVisibility(View.GONE);
            }
        } else {
            //没有banner时，隐藏 banner条
            mIvHorn.setVisibility(View.GONE);
            mMarqueeTextView.setVisibility(View.GONE);
        }


        XJKLog.d("BasePage", "resetMenu");
        // resetMenu runs in every branch, including when the bar is hidden.
        resetMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_message:
            case R.id.cl_message:
                Intent intent = new Intent(activity, MessageCenterActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.iv_scan:
            case R.id.tv_scan:
                // The scanner opens only when checkNetWork(false) returns true. It is marked as
                // coming from the main page.
                if (activity.checkNetWork(false)) {
                    Intent openQr = new Intent(activity, MainPageQRScannerActivity.class);
                    openQr.putExtra("ext_is_from_main", true);
                    activity.startActivity(openQr);
                }
                break;
        }
    }

    protected void resetMenu() {
        mMenuAdapter.setFillHeight(false, 0);
    }

    /**
     * 按保存的模块（LanuchModule）重建宫格：“更多”里编辑或“我的”里切换模式后回到首页时
     */
    public void reloadMenu() {
        // Reloads the saved module list, then applies resetMenu, which a subclass may override.
        mMenuAdapter.setData(LanuchModule.getModulesMainPage(activity, true));
        resetMenu();
    }

    public void updateAds(List<AdInfo> rollingMsgAdInfos) {
        // Unlike initMessageBar, a null or empty list here hides the bar without calling
        // resetMenu.
        if (rollingMsgAdInfos != null && rollingMsgAdInfos.size() > 0) {
            initMessageBar(rollingMsgAdInfos);
        } else {
            //没有banner时，隐藏 banner条
            mMarqueeTextView.setVisibility(View.GONE);
            mIvHorn.setVisibility(View.GONE);
        }
    }

    public void menuUpdateNewMessages(UnreadMsgCountInfo body) {
        mMenuAdapter.updateNewMessages(body);
    }

    public void menuUpdate(ConsultNewMessageEvent event) {
        mMenuAdapter.updateConsultNewMessage(event);
        // Invalidates the adapter after its state changes so the grid redraws its items.
        mMenuAdapter.notifyDataSetInvalidated();
    }

    public void menuUpdateNewVersion(boolean flag) {
        mMenuAdapter.updateNewVersion(flag);
        mMenuAdapter.notifyDataSetInvalidated();
    }

    abstract public View createView(ViewGroup parent);

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    public void show() {
        container.addView(view);
    }

    public void dismiss() {
        container.removeView(view);
    }

    /**
     * Releasing only detaches the view from the shared container.
     */
    public void release() {
        dismiss();//释放资源
    }
}
