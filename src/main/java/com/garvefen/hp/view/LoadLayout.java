/*
 * Footer for loading more items, holding a label and a progress bar in the same space with one of
 * them shown at a time. setState moves between four states, updating clickability, which child is
 * visible and the label text, then notifies the listener. Clicking the footer asks for the loading
 * state, and the footer starts invisible in STATE_INVALID.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.DensityUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 底部加载更多布局
 */

public class LoadLayout extends FrameLayout {
    public static final int STATE_LOAD_IDLE = 0; //加载前
    public static final int STATE_LOADING = 1;   //加载中...
    public static final int STATE_LOAD_FINISHED = 2; //加载完成
    public static final int STATE_INVALID = 3;   //隐藏底部加载

    /**
     * Source-only annotation so lint checks that callers pass one of the four constants.
     */
    @IntDef({LoadLayout.STATE_LOAD_IDLE,LoadLayout.STATE_LOADING,LoadLayout.STATE_LOAD_FINISHED,LoadLayout.STATE_INVALID})
    @Retention(RetentionPolicy.SOURCE)
    @interface State{}

    /**
     * Starts as STATE_INVALID to match the invisible footer set up in init, so an early setInvalid
     * call does nothing.
     */
    private @State int mState = STATE_INVALID;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private OnStateChangeListener mListener;

    public LoadLayout(@NonNull Context context) {
        super(context);
        init();
    }


    private void init() {
        mTextView = new TextView(getContext());
        mTextView.setText(R.string.click_to_load_more);
        mTextView.setTextColor(Color.parseColor("#aaaaaa"));
        mTextView.setTextSize(18);
        mTextView.setGravity(Gravity.CENTER);
        // Both children get the same height and overlap in the frame, so toggling their visibility
        // swaps them in place.
        int height = (int) this.getContext().getResources().getDimension(R.dimen.txt_height);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,height);
        addView(mTextView,layoutParams);

        mProgressBar = new ProgressBar(getContext());
        int padding = (int) DensityUtils.dp2px(getContext(),10);
        mProgressBar.setPadding(padding,padding,padding,padding);
        mProgressBar.setVisibility(INVISIBLE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT,height);
        addView(mProgressBar,progressParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading();
            }
        });
        setVisibility(INVISIBLE);
    }

    public void setLoading() {
        setState(STATE_LOADING);
    }

    public void setFinished() {
        setState(STATE_LOAD_FINISHED);
    }

    public void setIdle() {
        setState(STATE_LOAD_IDLE);
    }

    public void setInvalid() {
        setState(STATE_INVALID);
    }

    public void setState(@State int state) {
        // Repeating the current state changes nothing and does not notify the listener.
        if (state == mState) {
            return;
        }

        switch (state) {
            case STATE_LOAD_IDLE: {
                setClickable(true);
                mProgressBar.setVisibility(INVISIBLE);
                mTextView.setVisibility(VISIBLE);
                mTextView.setText(R.string.click_to_load_more);
                setVisibility(VISIBLE);
            }break;
            case STATE_LOADING: {
                // Once finished, a loading request returns before the listener and mState are
                // touched, so the end text stays; only another state such as idle leaves finished.
                if (mState == LoadLayout.STATE_LOAD_FINISHED) {
                    return;
                }
                setClickable(false);
                mProgressBar.setVisibility(VISIBLE);
                mTextView.setVisibility(INVISIBLE);
                setVisibility(VISIBLE);
            }break;
            case STATE_LOAD_FINISHED:{
                setClickable(false);
                mProgressBar.setVisibility(INVISIBLE);
                mTextView.setVisibility(VISIBLE);
                mTextView.setText(R.string.in_the_end);
                setVisibility(VISIBLE);
            }break;
            // Hides the whole footer but leaves children and clickability as they were.
            case STATE_INVALID:
                setVisibility(INVISIBLE);
                break;
            default:
                break;
        }
        // Runs before mState is updated, so during the callback mState still holds the previous
        // state; a value outside the four constants falls through default and is still reported
        // and stored.
        if (mListener != null) {
            mListener.onChanged(state);
        }
        mState = state;
    }

    public void setListener(OnStateChangeListener listener) {
        this.mListener = listener;
    }

    public interface OnStateChangeListener {
        void onChanged(@State int state);
    }
}
