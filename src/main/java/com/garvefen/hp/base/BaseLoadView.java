package com.garvefen.hp.base;

/**
 * The indicator shown by onLoad stays visible after onFinished(false) until dismissLoading is
 * called.
 */
public interface BaseLoadView extends BaseView {
    /**
     * 当加载多项数据时，提供统一的加载指示
     */
    void onLoad();

    /**
     * 对加载多项数据时的加载结束回调，只有在 {@link #onLoad()}之后才有效
     * 注意，当finish为false时不会隐藏加载状态，请另外手动调用 {@link #dismissLoading()}
     *
     * @param finish 加载是否完成
     */
    void onFinished(boolean finish);

    /**
     * 数据刷新回调
     */
    void onRefresh();

    /**
     * 用于展示空白布局，通常这时不需要隐藏loading布局
     */
    void onEmpty(boolean show);

    void onError();

    /**
     * 用于通知出现加载异常
     */
    void onLoadError();
}
