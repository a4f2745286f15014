/*
 * Base RxJava Observer for Result items: onSubscribe may show a loading view, onNext routes each
 * item to success or failed by isSuccess, and onError toasts a message chosen by exception type
 * and then calls error. The view is held weakly, and each callback does nothing once it is gone.
 * withLoading and withLoadingText must be set before subscribing, since onSubscribe reads them.
 */
package com.garvefen.hp.http.handler;

import com.garvefen.hp.Cache;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.http.ErrorMap;
import com.garvefen.hp.http.XJKHttpException;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;

public abstract class ObserverHandler<T extends Result<?>> implements Observer<T> {

    private static final String TAG = "ObserverHandler";

    /**
     * Weak so a pending call does not keep the view alive; get() is re-read each time since it can
     * turn null at any point.
     */
    private WeakReference<BaseView> mRef;

    private boolean mIsLoad = true;
    private String mLoadText = "";

    /**
     * @param presenter 请求的视图
     */
    public ObserverHandler(BasePresenter presenter) {
        mRef = new WeakReference<>(presenter.view());
    }

    public ObserverHandler(BaseView baseView) {
        mRef = new WeakReference<>(baseView);
    }

    /**
     * 是否需要显示加载条
     */
    public ObserverHandler<T> withLoading(boolean isLoad) {
        this.mIsLoad = isLoad;
        return this;
    }

    public ObserverHandler<T> withLoadingText(String loadText) {
        this.mLoadText = loadText;
        return this;
    }

    @Override
    public void onSubscribe(@NonNull Disposable d) {
        // cancelLoad tests the same flag, so keep mIsLoad unchanged after subscribing to keep show
        // and dismiss paired.
        if (mIsLoad && mRef.get() != null) {
            mRef.get().showLoading(mLoadText);
        }
    }

    @Override
    public final void onNext(@NonNull T t) {
        // With the view gone the item is dropped: neither success nor failed runs and no dismiss
        // is attempted.
        if (mRef.get() == null) {
            XJKLog.d("ConsultChatPresenter", "onNext failed");
            return;
        }
        if (t.isSuccess()) {
            success(t);
        } else {
            failed(t);
        }
        cancelLoad();
    }

    /**
     * 服务器反馈失败，可自行扩展
     *
     * @param t 数据
     */
    public void failed(@NonNull T t) {
        if (mRef.get() == null) {
            return;
        }
        // Codes split three ways. Re-login codes show a dialog only when neither
        // Config.isManufacturer nor DebugController.beProducMode holds.
        if (ErrorMap.isNeedReLogin(t.code)) {
            if (!Config.isManufacturer() && !DebugController.beProducMode)
                mRef.get().showErrorDialog(t.code);
        } else if (ErrorMap.isFreshAccessTokenError(t.code)) {
            FreshAccessTokenErrorEvent freshAccessTokenErrorEvent = new FreshAccessTokenErrorEvent();
            freshAccessTokenErrorEvent.code = t.code;
            // The event carries the failing code and the stored refresh token for a listener on
            // the default EventBus.
            freshAccessTokenErrorEvent.freshAccessToken = SharedUtils.getString
                    ("key_fresh_access_token");
            EventBus.getDefault().post(freshAccessTokenErrorEvent);
        } else {
            if (displayError())
                mRef.get().toast(t.reason);                           //显示后台返回的错误提示
            // Clears the cached timestamp for code 10052 even when no toast was shown.
            if (t.code == 10052) {
                Cache.put("timestamp", null);
            }
        }

    }

    /**
     * 是否自行显示网络连接异常的提示
     *
     * @return true                         提示，false 不提示
     */
    public boolean displayError() {
        BaseView baseActivity = mRef.get();
        if (baseActivity == null) {
            return false;
        }
        // Returns false both when the view is gone and when it is a MainActivity, so those screens
        // get no toasts from this class.
        return !(baseActivity instanceof MainActivity);
    }

    /**
     * 服务器反馈异常，可自行扩展
     *
     * @param e 服务器异常，网络不在线等
     */
    @Override
    public final void onError(@NonNull Throwable e) {
        if (mRef.get() == null) {
            return;
        }
        XJKLog.i(TAG, e.getMessage() != null ? e.getMessage() : "null");
        if (displayError()) {
            if (e instanceof XJKHttpException) {
                // Only an XJKHttpException whose message is "-2" gets the network_abnormal text;
                // every other message falls to the generic connection error.
                switch (((XJKHttpException) e).getMessage()) {
                    case "-2":
                        mRef.get().toast(R.string.network_abnormal);
                        break;
                    default:
                        mRef.get().toast(XJKApplication.getInstance().getString(R.string.network_connection_error));
                        break;
                }
            } else if (e instanceof ConnectException) {
                mRef.get().toast(R.string.net_cant_connect);
            } else if (e instanceof SocketTimeoutException) {
                mRef.get().toast(R.string.net_time_out);
            } else {
                mRef.get().toast(XJKApplication.getInstance().getString(R.string.network_connection_error));
                e.printStackTrace();
            }
        }
        XJKLog.d(TAG, "-----网络连接错误 exception = " + e.getMessage());
        // error runs whether or not a toast was shown, but not when the view is gone, because that
        // case returned above.
        error(e);
        cancelLoad();
    }

    private void cancelLoad() {
        if (mIsLoad && mRef.get() != null) {
            mRef.get().dismissLoading();
        }
    }

    /**
     * Final and empty: loading is dismissed in onNext or onError, not here.
     */
    @Override
    public final void onComplete() {

    }

    public void error(@Nullable Throwable t) {
    }

    public abstract void success(@NonNull T t);
}
