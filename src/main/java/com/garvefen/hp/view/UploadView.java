/*
 * Inflates an upload preview (an image plus a delete button) into this frame. Taps on the delete
 * button are passed to the listener set with setOnClickDeleteListener, with this whole view as the
 * argument, so one listener can tell which upload to remove.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvefen.hp.R;

/**
 * 上传自定义view
 */

public class UploadView extends FrameLayout implements View.OnClickListener{

    public static final String TAG = "UploadView";

    private ImageView mImageView;
    private ImageView mDeleteBtn;
    private Context mContext;

    private OnClickListener mOnClickListener;

    public UploadView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public UploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init(){
        // Passing this as the root with attachToRoot true adds the inflated layout straight into
        // this FrameLayout.
        View mContentView = LayoutInflater.from(mContext).inflate(R.layout.layout_upload_file_view, this, true);
        mImageView = mContentView.findViewById(R.id.upload_view);
        mDeleteBtn = mContentView.findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(this);
    }

    public void setOnClickDeleteListener(OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    public ImageView getImageView(){
        return mImageView;
    }

    @Override
    public void onClick(View v) {
        // Only the delete button has this view as its click listener, so only the delete_btn case
        // can be reached.
        switch (v.getId()){
            case R.id.delete_btn:
                if (null != mOnClickListener){
                    // Passes the UploadView itself, not the tapped button, so the caller gets the
                    // item to remove.
                    mOnClickListener.onClick(this);
                }
                break;
        }
    }

}
