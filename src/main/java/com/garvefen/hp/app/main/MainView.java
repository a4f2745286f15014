/*
 * Declares the callback a main-screen view exposes for reporting a success message.
 */
package com.garvefen.hp.app.main;

import com.garvefen.hp.base.BaseView;

interface MainView extends BaseView {
    void onSuccess(String msg);
}
