/*
 * Builds a guide overlay from the new_guide_record_delete layout for a Component consumer. A
 * listener, plus optional notice text and x offset, comes in through a constructor. Chained
 * setters then fix the notice width, the next button label and the skip visibility, and getView
 * reads all of these when it inflates. The next and skip buttons forward to onclick and
 * onSkipClick. The placement values differ from its siblings: anchor 4, fit position 48 and y
 * offset 10 are fixed, while the x offset is the caller's.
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

public class RecordDelNewGuideComponent implements Component {
    /**
     * May be null; the click handlers check it before calling.
     */
    private NewGuideComponent.OnBtnClickListener mListener;

    private String noticeText;
    /**
     * Width in dp; any value of zero or below leaves the layout width untouched.
     */
    private int noticeTextWidth;
    private String nextButStr;

    /**
     * Defaults to visible and is pushed to the skip button on each inflation.
     */
    private int skipVisibility = View.VISIBLE;

    private int xOffset = 0;

    public RecordDelNewGuideComponent(NewGuideComponent.OnBtnClickListener listener) {
        mListener = listener;
    }

    public RecordDelNewGuideComponent(NewGuideComponent.OnBtnClickListener listener, String noticeText) {
        mListener = listener;
        this.noticeText = noticeText;
    }

    public RecordDelNewGuideComponent(NewGuideComponent.OnBtnClickListener listener, String noticeText, int xOffset) {
        mListener = listener;
        this.noticeText = noticeText;
        this.xOffset = xOffset;
    }

    @Override
    public View getView(LayoutInflater inflater) {


        // No parent is passed, so the root's layout params are left for the consumer to supply.
        ConstraintLayout viewLayout = (ConstraintLayout) inflater.inflate(R.layout.new_guide_record_delete, null);
        viewLayout.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onclick();
                }
            }
        });
        viewLayout.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSkipClick();
                }
            }
        });
        TextView tvContent = (TextView) viewLayout.findViewById(R.id.tv_notice_content);
        // Null or empty notice text keeps the layout's own text.
        if (!TextUtils.isEmpty(noticeText)) {
            tvContent.setText(noticeText);
        }
        TextView tvNext = (TextView) viewLayout.findViewById(R.id.tv_next);
        // Without a custom label, the next button keeps its label from the layout.
        if (!TextUtils.isEmpty(nextButStr)) {
            tvNext.setText(nextButStr);
        }

        TextView tvSkip = (TextView) viewLayout.findViewById(R.id.tv_skip);
        // Takes a View visibility constant; passing View.GONE removes the skip button from the
        // layout flow.
        tvSkip.setVisibility(skipVisibility);

        // Example: a width of 180 is converted from dp to pixels through the application instance,
        // so the result depends on screen density.
        if (noticeTextWidth > 0) {
            // Requires tv_notice_content to sit directly inside the inflated ConstraintLayout for
            // this cast to succeed.
            ConstraintLayout.LayoutParams layoutParam= (ConstraintLayout.LayoutParams) tvContent.getLayoutParams();
            layoutParam.width = DpPxUtil.dp2Px(XJKApplication.getInstance(), noticeTextWidth);
            tvContent.setLayoutParams(layoutParam);
        }

        return viewLayout;
    }

    /**
     * Chainable; it takes effect only if called before getView.
     */
    public RecordDelNewGuideComponent setNoticeTextWidth(int width) {
        this.noticeTextWidth = width;
        return this;
    }

    public RecordDelNewGuideComponent setNextButtonText(String next) {
        this.nextButStr = next;
        return this;
    }

    public RecordDelNewGuideComponent setSkipVisiblity(int visiblity) {
        this.skipVisibility = visiblity;
        return this;
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 48;
    }

    @Override
    public int getXoffset() {
        // Zero unless the three-argument constructor supplied it.
        return xOffset;
    }

    @Override
    public int getYoffset() {
        return 10;
    }
}
