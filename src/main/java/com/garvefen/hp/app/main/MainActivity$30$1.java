package com.garvefen.hp.app.main;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;

class MainActivity$30$1 extends ObserverHandler<Result<String>> {
    final MainActivity$30 listener;

    MainActivity$30$1(MainActivity$30 listener, BaseView view) {
        super(view);
        this.listener = listener;
    }

    /**
     * The version upload result needs no handling on success.
     */
    @Override
    public void success(Result<String> result) {
    }
}
