/*
 * Builds a guide view entirely in code: a vertical, horizontally centred column holding a finger
 * image, a fixed guide message and an acknowledge button. Every size is given in dp and converted
 * to pixels. It also declares OnBtnClickListener, the callback type that the other guide
 * components in this package reuse for their next and skip buttons. This view fires only onclick,
 * from its button, and has no skip control. Anchor and fit position are constants, and both
 * offsets are zero.
 */
package com.garvefen.hp.widget.guide.component;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.widget.guide.base.Component;

public class NewGuideComponent implements Component {

    private OnBtnClickListener mListener;

    public NewGuideComponent(OnBtnClickListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // The column fills its parent both ways; its children stack top to bottom in the order
        // they are added at the end.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setLayoutParams(layoutParams);

        ImageView imageView = new ImageView(inflater.getContext());
        // The image is 61 by 66 dp; each converted size is cast to int, dropping any fraction of a
        // pixel.
        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) DensityUtils.dp2px(inflater.getContext(), 61), (int) DensityUtils.dp2px(inflater.getContext(), 66)));
        imageView.setImageResource(R.mipmap.connectiowizard_finger_ico);


        TextView textView = new TextView(inflater.getContext());
        // The text is 300 dp wide with wrapping height, so a long message runs onto more lines; it
        // sits 30 dp below the image.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((int) DensityUtils.dp2px(inflater.getContext(), 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, (int) DensityUtils.dp2px(inflater.getContext(), 30), 0, 0);
        textView.setLayoutParams(textParams);
        textView.setText(inflater.getContext().getString(R.string.txt_new_guide));
        textView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white));
        // The single-argument setTextSize uses scaled sp units, so 14 follows the user's font
        // scale.
        textView.setTextSize(14);

        Button button = new Button(inflater.getContext());
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams((int) DensityUtils.dp2px(inflater.getContext(), 180), (int) DensityUtils.dp2px(inflater.getContext(), 50));
        // The 180 by 50 dp button sits 115 dp below the message.
        btnParams.setMargins(0, (int) DensityUtils.dp2px(inflater.getContext(), 115), 0, 0);
        button.setLayoutParams(btnParams);
        button.setText(R.string.i_know);
        button.setBackground(ContextCompat.getDrawable(inflater.getContext(), R.drawable.shape_c3_ed6130));
        button.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white));
        button.setTextSize(12);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the primary callback fires here; nothing in this view triggers onSkipClick.
                mListener.onclick();
            }
        });
        layout.removeAllViews();
        // The order of addView calls fixes the vertical order: image, message, button.
        layout.addView(imageView);
        layout.addView(textView);
        layout.addView(button);
        return layout;
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public int getXoffset() {
        return 0;
    }

    @Override
    public int getYoffset() {
        return 0;
    }

    /**
     * onclick is fired by a next or acknowledge button, and onSkipClick by a skip button in the
     * components that have one.
     */
    public interface OnBtnClickListener {
        void onclick();

        void onSkipClick();
    }
}
