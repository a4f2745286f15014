/*
 * Callbacks through which DialogStyleConnectionPresenter reports the server's connection-status
 * update.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseView;

public interface DialogStyleConnectionView extends BaseView {
    void onUpdateConnectionDeviceInfoSuccess(String result);

    void onUpdateConnectionDeviceInfoFailed(String message);
}
