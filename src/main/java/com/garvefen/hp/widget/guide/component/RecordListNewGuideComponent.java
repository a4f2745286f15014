/*
 * Builds a guide overlay from the new_guide_record_list layout, configured by its constructors and
 * chained setters before getView inflates it. Inflation wires the next and skip buttons to the
 * shared OnBtnClickListener and applies any custom notice text, button label, skip visibility and
 * notice width. The placement values it reports are the same as TopCenterNewGuideComponent's:
 * anchor 2, fit position 32 and y offset -20. Only the x offset varies, and it is taken from the
 * three-argument constructor.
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

public class RecordListNewGuideComponent implements Component {
    /**
     * Listener shared with the other guide components; when null, taps on next and skip do
     * nothing.
     */
    private NewGuideComponent.OnBtnClickListener mListener;

    private String noticeText;
    private String nextButStr;
    /**
     * A positive value is treated as dp and overrides the notice view's width; zero keeps the
     * layout width.
     */
    private int noticeTextWidth;
    /**
     * Any View visibility constant; the default shows the skip button.
     */
    private int skipVisibility = View.VISIBLE;

    private int xOffset = 0;

    public RecordListNewGuideComponent(NewGuideComponent.OnBtnClickListener listener) {
        mListener = listener;
    }

    public RecordListNewGuideComponent(NewGuideComponent.OnBtnClickListener listener, String noticeText) {
        mListener = listener;
        this.noticeText = noticeText;
    }

    public RecordListNewGuideComponent(NewGuideComponent.OnBtnClickListener listener, String noticeText, int xOffset) {
        mListener = listener;
        this.noticeText = noticeText;
        this.xOffset = xOffset;
    }

    @Override
    public View getView(LayoutInflater inflater) {

        // Inflated without a parent, so the consumer that places the view supplies its layout
        // params.
        ConstraintLayout viewLayout = (ConstraintLayout) inflater.inflate(R.layout.new_guide_record_list, null);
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
        // An empty or null string keeps the text set in the layout.
        if (!TextUtils.isEmpty(noticeText)) {
            tvContent.setText(noticeText);
        }
        TextView tvNext = (TextView) viewLayout.findViewById(R.id.tv_next);
        if (!TextUtils.isEmpty(nextButStr)) {
            tvNext.setText(nextButStr);
        }

        TextView tvSkip = (TextView) viewLayout.findViewById(R.id.tv_skip);
        // Set on every inflation, so the field's current value always wins over the layout's
        // setting.
        tvSkip.setVisibility(skipVisibility);

        // Example: a width of 240 becomes 240 dp in pixels at the device density and replaces the
        // content width.
        if (noticeTextWidth > 0) {
            // The cast depends on the notice view being a direct child of the ConstraintLayout
            // root.
            ConstraintLayout.LayoutParams layoutParam= (ConstraintLayout.LayoutParams) tvContent.getLayoutParams();
            layoutParam.width = DpPxUtil.dp2Px(XJKApplication.getInstance(), noticeTextWidth);
            tvContent.setLayoutParams(layoutParam);
        }
        return viewLayout;
    }

    /**
     * Returns this for chaining; later calls do not reach a view that is already inflated.
     */
    public RecordListNewGuideComponent setNoticeTextWidth(int width) {
        this.noticeTextWidth = width;
        return this;
    }

    public RecordListNewGuideComponent setNextButtonText(String next) {
        this.nextButStr = next;
        return this;
    }

    public RecordListNewGuideComponent setSkipVisiblity(int visiblity) {
        this.skipVisibility = visiblity;
        return this;
    }

    @Override
    public int getAnchor() {
        return 2;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public int getXoffset() {
        // Zero unless the caller provided it at construction.
        return xOffset;
    }

    @Override
    public int getYoffset() {
        return -20;
    }
}
