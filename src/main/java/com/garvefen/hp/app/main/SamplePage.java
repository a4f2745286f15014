/*
 * A page that inflates its own layout and, when initView runs, loads launch modules into the
 * inherited menu adapter and then sizes the menu items so their rows fill the menu's height.
 * resetMenu reposts one Runnable on the menu every 100 ms until the menu reports a stable, nonzero
 * size, then hands the computed item height to the adapter.
 */
package com.garvefen.hp.app.main;

import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.logger.XJKLog;

public class SamplePage extends BasePage {
    private static final String TAG = "SamplePage";
    private int mMenuTotalHeight;

    @Override
    public View createView(ViewGroup pageContainer) {
        return LayoutInflater.from(pageContainer.getContext())
                .inflate(R.layout.activity_main_sample, pageContainer, false);
    }

    public SamplePage(@NonNull BaseActivity activity, @NonNull ViewGroup pageContainer) {
        super(activity, pageContainer);
    }

    @Override
    protected void initView() {
        super.initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        v.getId();
        super.onClick(v);
    }

    @Override
    public void resetMenu() {
        mMenu.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int totalMenuHeight = mMenu.getHeight();
                    int totalMenuWidth = mMenu.getWidth();
                    // Blocks the posting thread for 50 ms so the second reading can show whether
                    // layout is still changing.
                    Thread.sleep(50);
                    int totalMenuHeight2 = mMenu.getHeight();
                    int totalMenuWidth2 = mMenu.getWidth();

                    // The size counts only if two readings 50 ms apart agree; the height is used. A
                    // changing size gives 0, which schedules another try.
                    if (totalMenuHeight == totalMenuHeight2 && totalMenuWidth == totalMenuWidth2) {
                        mMenuTotalHeight = totalMenuHeight2;
                    } else {
                        mMenuTotalHeight = 0;
                    }

                    // 还没获取到相应的控件大小，继续请求
                    if (mMenuTotalHeight == 0) {
                        mMenu.postDelayed(this, 100);
                        return;
                    }

                    final int numColumns = mMenu.getNumColumns();
                    final int mVerticalSpace = mMenu.getVerticalSpacing();
                    // Rows is a ceiling division of child views by columns: 7 children in 3
                    // columns give 2 + 1 = 3 rows.
                    int rows = mMenu.getChildCount() / numColumns + (mMenu.getChildCount() % numColumns
                                                                              == 0 ? 0 : 1);

                    // The space left after the gaps between rows is split evenly: height 600,
                    // spacing 20 and 3 rows give (600 - 40) / 3 = 186.
                    int menuItemHeightFinal = (mMenuTotalHeight - mVerticalSpace * (rows - 1)) / rows;

                    // A result equal to the whole height while the menu holds more than one row
                    // of items means only one row was counted, so it tries again in 100 ms instead
                    // of giving one item the full height. A menu of one row fills the height.
                    if (menuItemHeightFinal == mMenuTotalHeight && mMenuAdapter.getCount() > numColumns) {
                        mMenu.postDelayed(this, 100);
                        return;
                    }
                    // The adapter gets the height first, then invalidation makes the grid rebuild
                    // its item views so the new height takes effect.
                    mMenuAdapter.setFillHeight(true, menuItemHeightFinal);
                    XJKLog.d(TAG,
                                 "total height = " + mMenuTotalHeight + "verticalSpacing = " + mVerticalSpace
                                         + "MENU ITEM HEIGHT = " + menuItemHeightFinal);

                    mMenuAdapter.notifyDataSetInvalidated();
                } catch (Exception e) {
                    // Any exception is logged and ends the loop, because no further try is posted
                    // from here.
                    XJKLog.i(TAG, "调整高度发生异常：" + Log.getStackTraceString(e));
                }
            }
        }, 100);
    }

    protected void initData() {
        // Modules are initialized before the page list is read from them, and resetMenu comes
        // after setData so the sizing sees the new items.
        LanuchModule.initModulesSample(activity);
        mMenuAdapter.setTextSize(24);
        mMenuAdapter.setData(LanuchModule.getModulesMainPage(activity, 0, true));
        resetMenu();
        XJKLog.d(TAG, "resetMenu");
    }
}
