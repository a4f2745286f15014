/*
 * Callbacks the feedback presenter makes to its screen during uploading and submission.
 */
package com.garvefen.hp.app.set.feedback;

import com.garvefen.hp.base.BaseView;

public interface FeedBackView extends BaseView {

    void onFeedBackSuccess();

    void onUpload(int position, boolean done);

    void onUploadFinished();
}
