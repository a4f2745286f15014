/*
 * Lets the user pick whether the relationship is "self" (type 0) or "family" (type 1) and hands
 * the chosen type to a listener on confirm. The type can be preset before the dialog is created,
 * which only stores it, or afterwards, which also repaints the two icons and labels. initView
 * colors the current choice, disables confirm when the preset type is negative, and gives each
 * icon a click handler that selects its type, updates the confirm text and enables confirm again.
 * Confirm reports the type and closes the dialog only when a listener is set.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;

public class RelationalChooseDialog extends AlertDialog {

    protected RelationalChooseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public RelationalChooseDialog(Context context) {
        this(context, R.style.AppDialog);
    }

    private ImageView mIvSelf;
    private ImageView mIvFamily;
    private TextView mTvFamily, mTvSure, mTvMySelf;
    private OnSureClickListener mSureClickListener;

    /**
     * A negative value means no choice yet; initView then disables the confirm button until an
     * icon is tapped.
     */
    private int mChooseRelationType = 0;//0表示是自己、1表示是非自己

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relational_choose);
        initView();
    }

    /**
     * Before onCreate the view fields are still null, so only the value is stored and initView
     * applies it later; values other than 0 and 1 change no visuals.
     */
    public void setChooseRelationType(int chooseRelationType) {
        mChooseRelationType = chooseRelationType;
        if (mIvSelf != null) {
            if (chooseRelationType == 0) {//和你的关系是自己
                mIvSelf.setImageResource(R.drawable.self_checked);
                mIvFamily.setImageResource(R.drawable.folk_unchecked);
                // The first color marks the chosen option's label and the second marks the other
                // one, in every branch below.
                mTvMySelf.setTextColor(0xFF80B1FF);
                mTvFamily.setTextColor(0xFF565656);
            } else if (chooseRelationType == 1) {
                mIvSelf.setImageResource(R.drawable.self_unchecked);
                mIvFamily.setImageResource(R.drawable.folk_checked);
                mTvMySelf.setTextColor(0xFF565656);
                mTvFamily.setTextColor(0xFF80B1FF);
            }
        }
    }

    private void initView() {
        mTvMySelf = findViewById(R.id.tv_my_self);
        mTvFamily = findViewById(R.id.tv_my_family);
        mIvSelf = findViewById(R.id.iv_my_self);
        mIvFamily = findViewById(R.id.iv_my_family);
        mTvSure = findViewById(R.id.tv_sure);
        // Only a negative preset disables confirm; after any icon tap it stays enabled.
        if (mChooseRelationType < 0) {
            mTvSure.setEnabled(false);
        }
        if (mChooseRelationType == 0) {//和你的关系是自己
            mIvSelf.setImageResource(R.drawable.self_checked);
            mIvFamily.setImageResource(R.drawable.folk_unchecked);
            mTvMySelf.setTextColor(0xFF80B1FF);
            mTvFamily.setTextColor(0xFF565656);
        } else if (mChooseRelationType == 1) {
            mIvSelf.setImageResource(R.drawable.self_unchecked);
            mIvFamily.setImageResource(R.drawable.folk_checked);
            mTvMySelf.setTextColor(0xFF565656);
            mTvFamily.setTextColor(0xFF80B1FF);
        }
        mIvSelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvSelf.setImageResource(R.drawable.self_checked);
                mIvFamily.setImageResource(R.drawable.folk_unchecked);
                mTvMySelf.setTextColor(0xFF80B1FF);
                mTvFamily.setTextColor(0xFF565656);
                // The confirm text follows the choice, so the "self" and "family" labels differ on
                // the same button.
                mTvSure.setText(R.string.self_login);
                mTvSure.setEnabled(true);
                mChooseRelationType = 0;
            }
        });
        mIvFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvSelf.setImageResource(R.drawable.self_unchecked);
                mIvFamily.setImageResource(R.drawable.folk_checked);
                mTvMySelf.setTextColor(0xFF565656);
                mTvFamily.setTextColor(0xFF80B1FF);
                mTvSure.setText(R.string.friends_login);
                mTvSure.setEnabled(true);
                mChooseRelationType = 1;
            }
        });
        mTvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing and the dialog stays open.
                if (mSureClickListener != null) {
                    mSureClickListener.onSureClick(mChooseRelationType);
                    dismiss();
                }
            }
        });
    }

    public void setOnSureClickListener(OnSureClickListener listener) {
        mSureClickListener = listener;
    }


    public interface OnSureClickListener {
        void onSureClick(int chooseRelationType);
    }
}
