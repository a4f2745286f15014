/*
 * Callbacks through which MyBarCodePresenter returns the outcome of the related-code request.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;

public interface MyBarCodeView extends BaseView{
    void onQrCodeFailed();
    void onQrCode(String qrCode);
}
