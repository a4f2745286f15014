/*
 * Shared base for the app's activities: it logs each lifecycle step, tracks whether the app has
 * gone to the background, and owns the loading, progress and confirm dialogs that subclasses and
 * presenters drive through the BaseView methods. Presenters registered with applyPresenter and
 * RxJava streams wrapped by applyDestroyEvent are shut down in onDestroy, together with any dialog
 * still showing. An inner EventBus subscriber created in onCreate reacts to app-wide events
 * (forced update, IM logout, token errors) by refreshing the access token synchronously or by
 * clearing the session and showing a re-login dialog. Helpers swap cached no-data and empty views
 * into a LinearLayout, check network and Bluetooth, and run work behind a permission request.
 */
package com.garvefen.hp.base;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.garvefen.baseutils.androidtools.uactivity.ActivityQuickFunction;
import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.controller.UserController;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.event.MustUpdateFinishActivity;
import com.garvefen.hp.event.RYTokenError;
import com.garvefen.hp.http.ErrorMap;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AccessTokenInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.msgentity.LoginoutEntity;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.WaittingDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.Call.Response;

public class BaseActivity extends AppCompatActivity implements BaseView, View.OnClickListener {
    /**
     * Built from the runtime class, so log lines carry the concrete subclass name rather than
     * BaseActivity.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Cleared in onResume and recomputed in onStop; every change is copied into XJKApplication so
     * the app-wide flag follows the activity that changed last.
     */
    public boolean isRunBackGround = false;
    /**
     * Together with isLoginActivity, exempts an activity from being finished by the forced-update
     * event.
     */
    public boolean isMain = false;
    public boolean isLoginActivity = false;
    /**
     * Static and replaced by every onCreate, so all activities share whichever main-looper handler
     * was created last; posts always land on the main thread.
     */
    public static Handler mSuperHandler;  // 静态控制父类handle
    public final static String KEY_DATA = "key_data";
    public final static String KEY_TMP_PICK_PATH = "key_tmp_pick_path";
    public final static String DEVICE_TYPE_DATA = "deviceType";
    /**
     * One subscriber per activity instance, registered in onCreate and unregistered in onDestroy.
     */
    private BaseEventListenerClass baseEventListenerClass;
    private PresenterInject presenterInject;
    /**
     * Filled by applyPresenter; onDestroy calls onDestroy on each entry in registration order.
     */
    private final List<BasePresenter> mPresenters = new ArrayList<>();
    /**
     * Used only by showLoadingDialog and hideLoadingDialog, and kept apart from mProgressDialog,
     * so the two loading dialogs can be shown and hidden independently.
     */
    private WaittingDialog loadingDialog;
    protected WaittingDialog mProgressDialog;
    protected ProgressDialog mHorizontalProgress;
    /**
     * Shared by showErrorDialog and showToastDialog, so showing one kind of message replaces a
     * visible dialog of the other kind.
     */
    private ConfirmDialog mDialog;
    protected final int PERMISSON_REQUEST = 120;
    private ImageView imgInfo;
    private RelativeLayout layoutTips;
    private TextView title;
    private RelativeLayout mEptAdd;
    private ImageView mImgTip;

    /**
     * Inflated once and shared by both getNoDataView overloads; later calls only update its text,
     * image and visibility.
     */
    private View noDataLayout;
    private View mEmptyView;
    LinearLayout tvRefresh;
    private TextView mNodataTips;

    /**
     * The transformer runs the upstream on the io scheduler, delivers on the main thread and
     * completes it as soon as mLifeSubject emits; because the filter accepts every value, the
     * single emission made in onDestroy ends every stream composed with it.
     */
    public <T> ObservableTransformer<T, T> applyDestroyEvent() {
        if (mLifeSubject == null) {
            mLifeSubject = BehaviorSubject.create();
        }
        // 取消订阅
        final Observable<Integer> filter = mLifeSubject.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer event) throws Exception {
                return true;
                //这里注意，指定具体取消表达式，不要用true
            }
        });
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(@NonNull Observable<T> upstream) {
                // BehaviorSubject replays its latest value to new subscribers, so a stream
                // composed after onDestroy has emitted ends right after it subscribes.
                return upstream.takeUntil(filter)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }


    /**
     * Created lazily by applyDestroyEvent; if no stream ever used it, it stays null and onDestroy
     * emits nothing.
     */
    private BehaviorSubject<Integer> mLifeSubject;

    /**
     * Returns its argument so a subclass can register and assign a presenter in one expression.
     */
    protected <T extends BasePresenter> T applyPresenter(T presenter) {
        mPresenters.add(presenter);
        return presenter;
    }

    protected void destroyPresenters() {
        Iterator iterator = this.mPresenters.iterator();
        while (iterator.hasNext()) {
            BasePresenter presenter = (BasePresenter) iterator.next();
            presenter.onDestroy();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        XJKLog.i(TAG, "onCreate=>lifeCycle");
        super.onCreate(savedInstanceState);
        // Registration with EventBus happens here, so this activity receives app-wide events from
        // creation until onDestroy unregisters it.
        baseEventListenerClass = new BaseEventListenerClass(this);
        mSuperHandler = new Handler(Looper.getMainLooper());
        // useTransparent returns true by default, so every subclass draws behind the status bar
        // unless it overrides that method.
        if (useTransparent()) {
            transparentAndFull();
        }
    }

    private void transparentAndFull() {
        Window window = getWindow();
        // Below Lollipop nothing changes and the window keeps its normal status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //全透明实现
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // LAYOUT_FULLSCREEN lets content extend under the status bar and LAYOUT_STABLE keeps
            // the insets fixed; the transparent bar colour set below then shows that content
            // through the bar.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //原生 5.x
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        XJKLog.i(TAG, "onResume=>lifeCycle");
        // Coming back to the foreground always clears the flag, even when onStop skipped its check
        // because the guide flag was not set.
        isRunBackGround = false;
        XJKApplication.getInstance().isRunBackGround = isRunBackGround;
        super.onResume();
    }

    @Override
    protected void onStart() {
        XJKLog.i(TAG, "onStart=>lifeCycle");
        super.onStart();
    }

    @Override
    protected void onPause() {
        XJKLog.i(TAG, "onPause=>lifeCycle");
        //隐藏软键盘
        hiddenSoft();
        super.onPause();
    }

    private void hiddenSoft() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        XJKLog.i(TAG, "onStop=>lifeCycle");
        super.onStop();
        // Background tracking only starts once "key_guide" is stored as true; before that, onStop
        // leaves both flags unchanged.
        if (SharedUtils.getBoolean("key_guide")) {
            if (isBackground(this)) {
                isRunBackGround = true;
                XJKLog.d(TAG, "app切换到后台运行");
                XJKApplication.getInstance().isRunBackGround = isRunBackGround;
            } else {
                XJKApplication.getInstance().isRunBackGround = false;
                isRunBackGround = false;
            }
        }
    }

    /**
     * Looks up this package's process among the running processes: any importance other than
     * IMPORTANCE_FOREGROUND counts as background, and when no process matches the package name the
     * method reports foreground.
     */
    public boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInf = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInf) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    XJKLog.i(context.getPackageName(), "后台" + appProcess.processName);
                    return true;
                } else {
                    XJKLog.i(context.getPackageName(), "前台" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        XJKLog.i(TAG, "onDestroy=>lifeCycle");
        // Teardown order: stop receiving events, destroy presenters, end Rx streams, then cancel
        // each dialog that is still showing so none outlives the activity's window.
        baseEventListenerClass.unregister();
        destroyPresenters();
        if (mLifeSubject != null) {
            // The value itself is ignored by the always-true filter; any emission ends the
            // streams.
            mLifeSubject.onNext(0);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        if (mHorizontalProgress != null && mHorizontalProgress.isShowing()) {
            mHorizontalProgress.cancel();
        }
        if (mDialog != null && mDialog.isShowing()) {
            XJKLog.d(TAG, "mDialogDismiss");
            mDialog.cancel();
        }
        // An exception from the framework's onDestroy is logged and swallowed instead of crashing
        // the teardown.
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "onDestroy:" + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        XJKLog.i(TAG, "onNewIntent=>lifeCycle");
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        XJKLog.i(TAG, "onConfigurationChanged=>lifeCycle");
        // A non-default font scale triggers getResources, which resets the scale to 1 before the
        // framework applies the new configuration.
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Forces fontScale back to 1.0 on every lookup, so text ignores the system font-size
        // setting; for example a user scale of 1.3 is overwritten with 1.0 and the resources are
        // updated before being returned.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            res.getConfiguration().fontScale = 1.0f;
            res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void showLoading() {
        // Chains to showLoading("") and then showLoading("", true): empty hint, and the back key
        // can cancel the dialog.
        showLoading("");
    }

    @Override
    public void showLoading(boolean enableBack) {
        XJKLog.d(TAG, "showLoading");
        showLoading("", enableBack);
    }

    /**
     * Only reaches a dialog that already exists, so it does nothing before the first showLoading
     * call.
     */
    public void setLoadingDialogBackListener(WaittingDialog.OnBackListener listener) {
        if (mProgressDialog != null) {
            mProgressDialog.setBackListener(listener);
        }
    }

    @Override
    public void showLoading(String reason) {
        XJKLog.i(TAG, "showLoading,reason=" + reason);
        showLoading(reason, true);
    }

    @Override
    public void showLoading(String reason, boolean enableBack) {
        // No dialog is shown for an activity that is already finishing.
        if (ActivityQuickFunction.activityIsFinishing(this)) {
            return;
        }
        if (null == mProgressDialog) {
            // Created once with the please-wait text; later calls reuse it and change only the
            // hint and whether back cancels it.
            mProgressDialog = new WaittingDialog(this, getString(R.string.please_wait));
        }
        mProgressDialog.setHint(reason);
        mProgressDialog.setCancelable(enableBack);
        mProgressDialog.show();
    }

    /**
     * max is applied only when positive, so passing 0 keeps whatever maximum the reused dialog had
     * before.
     */
    public void showProgress(String title, boolean cancel, int max) {
        if (mHorizontalProgress == null) {
            mHorizontalProgress = new ProgressDialog(this);
            mHorizontalProgress
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置样式为水平滚动
        }
        if (max > 0) {
            mHorizontalProgress.setMax(max);
        }
        mHorizontalProgress.setMessage(title);
        mHorizontalProgress.setCancelable(cancel);
        mHorizontalProgress.show();
    }

    public void setProgressNum(int num) {
        // Values of 0 or less are ignored, as are calls while the dialog is hidden, so this method
        // cannot reset the bar to zero.
        if (num > 0)
            if (mHorizontalProgress != null && mHorizontalProgress.isShowing())
                mHorizontalProgress.setProgress(num);
    }

    public void dismissProgress() {
        XJKLog.i(TAG, "dismiss ProgressBar");
        if (mHorizontalProgress != null && mHorizontalProgress.isShowing())
            mHorizontalProgress.dismiss();
    }

    @Override
    public void dismissLoading() {
        XJKLog.i(TAG, "dismissLoading");
        // Dismissed rather than released, so the next showLoading reuses the same dialog.
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }

    }

    @Override
    public void toast(final String msg) {
        // Null or empty messages are dropped; posting to the UI thread lets callers toast from
        // background threads.
        if (!StringUtils.isEmpty(msg))
            runOnUiThread(() -> ToastUtils.show(this, msg));
    }

    @Override
    public void toast(int id) {
        toast(getString(id));
    }

    @Override
    public void showErrorDialog(int id) {
        // Codes that ErrorMap marks as needing re-login are passed on as id 0, which pins the
        // dialog; the text comes from ErrorMap, falling back to the generic re-login message.
        showErrorDialog(ErrorMap.isNeedReLogin(id) ? 0 : id
                , ErrorMap.get(id, getString(R.string.unkown_error_please_reloginin)));
    }

    @Override
    public void showErrorDialog(int id, String desc) {
        // A visible dialog is dismissed and refilled, so the newest message replaces the one on
        // screen.
        if (null != mDialog) {
            mDialog.dismiss();
        } else {
            mDialog = new ConfirmDialog(this);
        }
        // Id 0 also blocks dismissal by touching outside; setCancel(false) in the chain below
        // applies to every id.
        if (id == 0) {
            mDialog.setMmCanceledOnTouchOutside(false);
            mDialog.setCancel(false);
        }
        mDialog.setTxt(desc)
                .setBtnFirst("")
                .setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog dialog, boolean first) {
                        dialog.dismiss();
                        // When the listener reports first as true, the session is torn down: user
                        // exit, JPushController user id and tags cleared, IM logout.
                        if (first) {
                            UserController.getInstance().exit();
                            JPushController.getInstance().clearUserId();
                            JPushController.getInstance().clearTag();
                            RYIMManager.getManager().loginOut();
                        }
                    }
                }).show();
        XJKLog.d(TAG, "errorDialog show");
    }


    @Override
    public void showToastDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // Returns early so no dialog is attached to a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (null != mDialog) {
            mDialog.dismiss();
        } else {
            mDialog = new ConfirmDialog(this);
        }
        mDialog
                .setTxt(message)
                .setBtnFirst("")
                .setCancel(false)
                .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void confirm(ConfirmDialog dialog, boolean first) {
                        dialog.dismiss();
                        try {
                            // The caller's listener receives 0 as the button index; an Exception
                            // it throws is logged instead of propagating out of the dialog
                            // callback.
                            if (onClickListener != null) {
                                onClickListener.onClick(dialog, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            XJKLog.i(TAG, "showToastDialog:" + e.getLocalizedMessage());
                        }
                    }
                }).show();
    }

    /**
     * The layout must contain a TitleLayout with id R.id.title, otherwise findViewById yields
     * null; its left button finishes this activity and the TitleLayout is returned for further
     * chaining.
     */
    protected TitleLayout title() {
        return ((TitleLayout) findViewById(R.id.title)).setLeftClick(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * The click listener is wired only when the layout is first inflated, so listeners passed on
     * later calls are ignored; a null toastStr keeps the previous text and isShowTips toggles the
     * tips area.
     */
    public View getNoDataView(String toastStr, boolean isShowTips, final View.OnClickListener listener) {
        if (noDataLayout == null) {
            noDataLayout = LayoutInflater.from(this).inflate(R.layout.layout_no_data, null);
            layoutTips = noDataLayout.findViewById(R.id.layout_no_data_tips);
            LinearLayout refreshLayout = noDataLayout.findViewById(R.id.tv_title_no_data_click_refresh);
            title = noDataLayout.findViewById(R.id.tv_title_no_data_tips);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            noDataLayout.setLayoutParams(lp);
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            });
        }

        if (toastStr != null) {
            title.setText(toastStr);
        }
        layoutTips.setVisibility(isShowTips ? View.VISIBLE : View.GONE);
        return noDataLayout;
    }
    /**
     * Uses the same cached layout, but rebinds the refresh click to the given listener on every
     * call when isShowTips is true and clears it otherwise; the image changes only together with
     * the text, when toastStr is non-null.
     */
    public View getNoDataView(String toastStr,int img, boolean isShowTips, final View.OnClickListener listener) {
        if (noDataLayout == null) {
            noDataLayout = LayoutInflater.from(this).inflate(R.layout.layout_no_data, null);
            layoutTips = noDataLayout.findViewById(R.id.layout_no_data_tips);
           imgInfo = noDataLayout.findViewById(R.id.img_info);
            tvRefresh = noDataLayout.findViewById(R.id.tv_title_no_data_click_refresh);
            title = noDataLayout.findViewById(R.id.tv_title_no_data_tips);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            noDataLayout.setLayoutParams(lp);
        }
        if (isShowTips) {
            tvRefresh.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            });
        }else {
            tvRefresh.setOnClickListener(null);

        }
        if (toastStr != null) {
            title.setText(toastStr);
            imgInfo.setImageResource(img);
        }
        layoutTips.setVisibility(isShowTips ? View.VISIBLE : View.GONE);
        return noDataLayout;
    }

    /**
     * Cached like the no-data view; isShowAdd toggles the add area, and a null toastStr keeps the
     * previous text.
     */
    public View getEmptyView(String toastStr, int imgRes, boolean isShowAdd) {
        if (null == mEmptyView) {
            mEmptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty, null);
            mImgTip = (ImageView) mEmptyView.findViewById(R.id.img_info);
            mNodataTips = (TextView) mEmptyView.findViewById(R.id.nodata_tips);
            mEptAdd = (RelativeLayout) mEmptyView.findViewById(R.id.rl_ept_add);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mEmptyView.setLayoutParams(lp);
        }
        mEptAdd.setVisibility(isShowAdd ? View.VISIBLE : View.GONE);
        if (toastStr != null) {
            mNodataTips.setText(toastStr);
        }
        return mEmptyView;
    }

    /**
     * Ends both states so the spinner stops whichever gesture started it.
     */
    public void finishRefreshAndLoadMore(@android.support.annotation.NonNull SmartRefreshLayout refreshLayout) {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }

    /**
     * Removes both placeholders and the content view; ViewGroup.removeView does nothing for a view
     * that is not a child, so callers need not know which one is currently attached.
     */
    private void removeView(LinearLayout layout, View show, View noData, View nEmpty) {
        if (noData != null) {
            layout.removeView(noData);
        }
        if (nEmpty != null) {
            layout.removeView(nEmpty);
        }
        layout.removeView(show);
    }

    public void toError(String errorText, int resId, LinearLayout layout, View content) {
        try {
            // Passing this as the listener routes refresh clicks to this activity's onClick, which
            // subclasses override; the empty view is fetched only so it can be removed.
            View noData = getNoDataView(errorText, resId, true, this);
            removeView(layout, content, noData, getEmptyView(errorText, resId, false));
            // Appended at the end of the layout; an exception such as adding a view that still has
            // another parent is printed and swallowed.
            layout.addView(noData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toEmpty(String noDataText, int resId, LinearLayout layout, View content, boolean isShowAdd) {
        try {
            View empty = getEmptyView(noDataText, resId, isShowAdd);
            // noDataLayout is null until getNoDataView has run once; removeView skips null
            // placeholders.
            removeView(layout, content, noDataLayout, empty);
            layout.addView(empty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showContentView(String errorText, int resId, boolean isShowTips, LinearLayout parent, View child) {
        try {
            // Both placeholders are obtained, and built if needed, only so they can be removed
            // before the content view is made visible and re-added at the end.
            View noData = getNoDataView(errorText, resId, false, this);
            View emptyView = getEmptyView(errorText, resId, false);
            removeView(parent, child, noData, emptyView);
            child.setVisibility(View.VISIBLE);
            parent.addView(child);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingDialog(boolean canCancel) {
        // Any showing instance is hidden first so repeated calls don't stack; cancelability is set
        // only when the dialog is created, so canCancel on later calls has no effect.
        hideLoadingDialog();
        if (null == loadingDialog) {
            loadingDialog = new WaittingDialog(this, "");
            loadingDialog.setCanceledOnTouchOutside(canCancel);
            loadingDialog.setCancelable(canCancel);
        }
        loadingDialog.show();
    }

    public void showLoadingDialog() {
        showLoadingDialog(true);
    }

    public void hideLoadingDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    public boolean checkNetworkState() {
        boolean flag = false;
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        // No active network yields false; otherwise the result follows that network's
        // availability.
        if (manager.getActiveNetworkInfo() != null) {
            flag = manager.getActiveNetworkInfo().isAvailable();
        }
        return flag;
    }

    public void dismissMmDialog() {
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public final void onData(int code, Object data) {
        if (this.presenterInject == null) {
            this.presenterInject = new PresenterInject(this);
        }
        this.presenterInject.distribute(code, data);
    }

    /**
     * A non-static inner class, so its handlers can call finish and showErrorDialog on the owning
     * activity; since each activity registers its own instance, one posted event reaches every
     * live activity.
     */
    public class BaseEventListenerClass {
        Context context;

        public BaseEventListenerClass(Context context) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
            this.context = context;
        }

        public void unregister() {
            context = null;
            EventBus.getDefault().unregister(this);
        }

        /**
         * 强制升级
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void mustUpdateCloseOtherActivity(MustUpdateFinishActivity t) {
            // Every activity not flagged as main or login closes itself when the forced-update
            // event is posted.
            if (!isMain && !isLoginActivity) {
                finish();
            }
        }

        /**
         * im连接中间出错了
         *
         */
        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void rmLoginOut(LoginoutEntity t) {
            // Runs on an EventBus background thread because getAccessToken blocks on a network
            // call; its boolean result is not used here.
            getAccessToken();
        }

        /**
         * Sends the stored token, user id, secret, user type and registration id in a synchronous
         * request; true only when the body has a result and reports success, while codes 10117 or
         * 10067 trigger a session teardown and any other failure or exception returns false with
         * no UI change.
         */
        private boolean getAccessToken() {
            XJKLog.d("getAccessToken", "调用accessToken 一次");
            String oldAccessToken = SharedUtils.getString("key_fresh_access_token");
            String userId = SharedUtils.getString("key_user_id");
            String secret = SharedUtils.getString("key_secret");
            int userType = SharedUtils.getInt("key_login_user_type", 0);
            String registrationId = SharedUtils.getString("key_registration_id");
            try {
                Call<Result<AccessTokenInfo>> accessToken = HttpEngine.api().freshAccessToken(oldAccessToken, userId, secret, userType, registrationId);
                Response<Result<AccessTokenInfo>> response = accessToken.execute();
                Result<AccessTokenInfo> result = response.body();
                // Example: a body with code 10117 and no result fails the success test, freshError
                // is true, and the teardown is posted to the UI thread.
                boolean freshError = (result != null && (result.code == 10117 || result.code == 10067));
                if (result != null &&
                        result.result != null &&//接口成功
                        result.isSuccess()) { //请求刷新accessToken成功
                    return true;
                } else if (freshError) {
                    // Posted to the UI thread because this method runs on a background thread; it
                    // clears push and IM state, releases the device, Bluetooth and event managers,
                    // and marks the session inactive before showing the pinned dialog.
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XJKLog.d(TAG, "showdailog");
                            JPushController.getInstance().clearUserId();
                            JPushController.getInstance().clearTag();
                            RYIMManager.getManager().loginOut();
                            XJKDeviceManager.getManager().releaseCurrentDevice();
                            TXJEventManager.getInstance().destory();
                            BLEController.getController().destory();
                            XJKApplication.getInstance().setSessionStatus(false);
                            // The runnable runs later, so the activity may have finished in the
                            // meantime.
                            if (!isFinishing() && !isDestroyed()) {
                                showErrorDialog(0, getString(R.string.you_account_login_in_other_device_please_check));
                            }
                        }
                    });
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * 融云im token失效
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void imTokenError(RYTokenError t) {
            // 10105 goes through the ErrorMap lookup in showErrorDialog(int), which picks the text
            // and decides whether the dialog is pinned.
            showErrorDialog(10105);
        }

        /**
         * 刷新token发生错误
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public synchronized void freshAcressTokenError(FreshAccessTokenErrorEvent event) {
            // Push and IM state are cleared on every event, but the dialog appears only while
            // "shown_kickout" is false; once it is stored true, later events in any activity skip
            // the dialog.
            JPushController.getInstance().clearUserId();
            JPushController.getInstance().clearTag();
            RYIMManager.getManager().loginOut();
            if (!SharedUtils.getBoolean("shown_kickout", false)) {
                showErrorDialog(0, getString(R.string.you_account_login_overtime_please_relogin));
                SharedUtils.putBoolean("shown_kickout", true);
            }
        }

    }

    /**
     * Empty default that receives clicks from bindClick and from the refresh area set up by
     * toError; subclasses override it.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Ids not found in the current layout are logged and skipped rather than failing.
     */
    protected void bindClick(int... ids) {
        for (int id :
                ids) {
            View view = findViewById(id);
            if (null == view) {
                XJKLog.d(TAG, "绑定控件失败:" + id);
            } else {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Unlike the id version, there is no null check, so every view passed must exist.
     */
    protected void bindClick(View... views) {
        for (View view :
                views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Read once in onCreate; a subclass returns false to keep the normal status bar.
     */
    protected boolean useTransparent() {
        return true;
    }

    /**
     * Uses the translucent-status flag from KitKat on, the older alternative to the full
     * transparency set up in onCreate.
     */
    protected void transParentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置屏幕常亮
     */
    protected void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void fullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 改变背景透明度
     *
     * @param b 0.0(全透明)-1.0(不透明)
     */
    public void backgroundAlpha(float b) {
        // The alpha applies to the whole window, and FLAG_DIM_BEHIND is added on every call
        // without being cleared here.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = b;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }


    /**
     * 检测网络
     *
     * @return true网络正常 false网络有问题，会弹出提示框
     */
    public boolean checkNetWork(final boolean isNeedFinish) {
        // Without network it shows the dialog and returns false at once; the button chosen later
        // does not change the result, and the settings button also finishes the activity when
        // isNeedFinish is true.
        if (!NetworkUtils.isWork()) {
            final BaseActivity activity = BaseActivity.this;
            new CustomDialog(BaseActivity.this).setContent(getString(R.string.this_func_need_network_please_open))
                    .setFirstButton(getString(R.string.i_know), (dialog, v) -> {
                        dialog.dismiss();
                    })
                    .setSecondButton(getString(R.string.go_set), (dialog, v) -> {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        if (isNeedFinish) {
                            activity.finish();
                        }
                    }).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检测蓝牙状态
     */
    protected boolean checkBluetooth() {
        // When Bluetooth is off it toasts, asks Utils.enableBluetooth to turn it on and returns
        // false without waiting, so callers must check again later.
        boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!enabled) {
            toast(getString(R.string.bt_disabled));
            Utils.enableBluetooth(BaseActivity.this);
            return false;
        }
        return true;
    }

    // 权限申请
    private String[] permissions;
    private String permissionNotice;

    /**
     * Stores the defaults used by runWithPermissions(Runnable).
     */
    public void setPermissions(String[] permissions, String permissionNotice) {
        this.permissions = permissions;
        this.permissionNotice = permissionNotice;
    }

    /**
     * Relies on setPermissions or an earlier three-argument call having stored the permissions and
     * notice.
     */
    protected void runWithPermissions(final Runnable runnable) {
        runWithPermissions(permissions, permissionNotice, runnable);
    }

    protected void runWithPermissions(String[] permissions, final String permissionNotice, final Runnable runnable) {
        // Overwrites the stored defaults, so later single-argument calls repeat this request.
        this.permissions = permissions;
        this.permissionNotice = permissionNotice;
        PermissionUtil.requestPermission(this, permissions, new PermissionUtil.CallBack() {
            @Override
            public void granted() {
                // The runnable runs only on grant; a refusal shows the settings dialog instead.
                runnable.run();
            }

            @Override
            public void refuse(int requestCode) {
                // The dialog is built once with the first notice text, so later refusals reuse
                // that text even when a different notice is passed; it is not shown again while
                // already visible.
                if (noticeSettingDialog == null) {
                    noticeSettingDialog = new CustomDialog(BaseActivity.this).setContent(permissionNotice)
                            .setFirstButton(getString(R.string.go_set), ((dialog, v) -> {
                                dialog.dismiss();
                                // Opens the system permission settings through the base context.
                                PermissionUtil.showSysPermissionSetting(BaseActivity.this.getBaseContext());
                            }));
                }
                if (!noticeSettingDialog.isShowing()) {
                    noticeSettingDialog.show();
                }
            }
        });
    }

    /**
     * Created on the first refusal in runWithPermissions and reused afterwards.
     */
    CustomDialog noticeSettingDialog;


}
