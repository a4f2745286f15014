package com.garvefen.hp.app.main;

import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;

class MainActivity$6 extends SampleObserver<String> {
    final MainActivity mainActivity;

    MainActivity$6(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onNext(String orgCash) {
        XJKLog.i(mainActivity.TAG, "主页获取token完成");
    }
}
