/*
 * Describes a guide-overlay step for the follow-up upload screen. getView inflates that layout,
 * applies the stored notice text, button text, skip visibility and width, and forwards next and
 * skip taps to the listener. Unlike the consult and expert-history steps, it anchors to the bottom
 * with a y offset of +20, keeping a centered fit and a caller-chosen x offset. Fields are read
 * only when getView runs, so the setters must be called first.
 */
package com.garvefen.hp.widget.guide.component;

import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivatec.lororutil.convert.DpPxUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.widget.guide.base.Component;

public class FollowUploadDataComponent implements Component {
    /**
     * Can be null, in which case both buttons ignore taps.
     */
    private NewGuideComponent.OnBtnClickListener mListener;
    private String noticeText;
    private String nextButStr;
    private int skipVisibility = View.VISIBLE; //默认显示跳过
    /**
     * Zero or negative keeps the width from the layout.
     */
    private int noticeTextWidth;                               //设置提示文本的宽度
    /**
     * Set only by the three-argument constructor and returned unchanged by getXoffset.
     */
    private int xOffset=0;

    public FollowUploadDataComponent(NewGuideComponent.OnBtnClickListener listener) {
        this.mListener = listener;
    }

    public FollowUploadDataComponent(NewGuideComponent.OnBtnClickListener listener, String text) {
        this.mListener = listener;
        this.noticeText = text;
    }

    public FollowUploadDataComponent(NewGuideComponent.OnBtnClickListener listener, String text,int xoffset) {
        this.mListener = listener;
        this.noticeText = text;
        this.xOffset =xoffset;
    }
    @Override
    public View getView(LayoutInflater inflater) {
        // No parent is passed; a new detached root is created on each call.
        ConstraintLayout ll = (ConstraintLayout) inflater.inflate(
                R.layout.new_guide_follow_upload, null);
        ll.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onclick();
                }
            }
        });
        ll.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSkipClick();
                }
            }
        });
        TextView tv = (TextView) ll.findViewById(R.id.tv_notice_content);
        // Only non-empty text replaces the layout's default; a null or empty value leaves it as it
        // is.
        if (!TextUtils.isEmpty(noticeText)) {
            tv.setText(noticeText);
        }
        TextView tv_next = (TextView) ll.findViewById(R.id.tv_next);
        if(!TextUtils.isEmpty(nextButStr)){
            tv_next.setText(nextButStr);
        }
        TextView tv_skip = (TextView)ll.findViewById(R.id.tv_skip);
        // Takes whatever visibility constant was stored, VISIBLE unless setSkipVisiblity changed
        // it.
        tv_skip.setVisibility(skipVisibility);
        if(noticeTextWidth > 0){
            // The cast requires the notice TextView's parent to be a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)tv.getLayoutParams();
            // The field goes through DpPxUtil.dp2Px with the application instance before being set
            // as the width.
            layoutParams.width = DpPxUtil.dp2Px(XJKApplication.getInstance(),noticeTextWidth);
            tv.setLayoutParams(layoutParams);
        }
        return ll;
    }

    @Override
    public int getAnchor() {
        // A bottom anchor, paired with the positive y offset below.
        return ANCHOR_BOTTOM;
    }

    @Override
    public int getFitPosition() {
        return FIT_CENTER;
    }

    @Override
    public int getXoffset() {
        return xOffset;
    }

    @Override
    public int getYoffset() {
        return 20;
    }

    /**
     * The setters return this for chaining and affect only views built by later getView calls.
     */
    public FollowUploadDataComponent setNoticeTextWidth(int noticeTextWidth) {
        this.noticeTextWidth = noticeTextWidth;
        return this;
    }

    public FollowUploadDataComponent setNextButtonText(String nextButtonText) {
        this.nextButStr = nextButtonText;
        return this;
    }

    public FollowUploadDataComponent setSkipVisiblity(int skipVisiblity) {
        this.skipVisibility = skipVisiblity;
        return this;
    }

}
