package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;

/** 激活会员卡*/
public interface ActivationCardView extends BaseView {

    /** 激活成功*/
    void onActivationSuccess();

}
