/*
 * A no-op IPushLayoutAdapter: each setter ignores its argument, stores nothing and returns this,
 * so chained calls have no effect.
 */
package com.garvefen.hp.jpush;

public class BasePushLayoutAdapter implements IPushLayoutAdapter {
    @Override
    public BasePushLayoutAdapter setLayout(int resId) {
        return this;
    }

    @Override
    public BasePushLayoutAdapter setTitle(String title) {
        return this;
    }

    @Override
    public BasePushLayoutAdapter setContent(String content) {
        return this;
    }

    @Override
    public BasePushLayoutAdapter setIcon(int resId) {
        return this;
    }
}
