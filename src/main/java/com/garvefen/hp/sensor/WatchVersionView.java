/*
 * Callback the version presenter calls after the upload succeeds.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.base.BaseView;

interface WatchVersionView extends BaseView {
    void onSuccess();
}
