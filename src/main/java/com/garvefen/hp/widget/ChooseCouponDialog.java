/*
 * Shows a full-width dialog at the bottom of the screen that lists the coupons passed to the
 * constructor in a RecyclerView and lets the user pick one. The inner adapter reads the shared
 * list and the vip type. When a card is tapped, it stores that coupon in mChooseCoupon and rebinds
 * every row, so only the picked card shows the selected background. Confirm hands mChooseCoupon to
 * the registered OnConfirmClickListener and dismisses; cancel only dismisses. Register the
 * listener before the user can press confirm.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 选择优惠券 弹出框
 */

public class ChooseCouponDialog extends AlertDialog implements View.OnClickListener {

    private Context mContext;

    /**
     * A value of 0 selects the ordinary-user blue text and backgrounds in the adapter; any other
     * value selects the vip gold ones.
     */
    private int mVipType;
    /**
     * 选中的优惠券
     */
    private CouponInfo mChooseCoupon;
    /**
     * 可使用的优惠券
     */
    private ArrayList<CouponInfo> mCouponList;

    private RecyclerView mRvCoupon;
    private MyCouponsAdapter mAdapter;

    private OnConfirmClickListener mConfirmClickListener;

    /**
     * The list reference is stored as given, and the adapter indexes into it directly. It must not
     * be null, and later changes to it appear on the next rebind.
     */
    public ChooseCouponDialog(Context context, ArrayList<CouponInfo> couponInfos, int vipType) {

        super(context, R.style.AppDialog);
        mContext = context;
        mVipType = vipType;
        mCouponList = couponInfos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window attributes are set before setContentView so the dialog spans the screen width,
        // takes its content's height and sits at the bottom edge.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_choose_coupon);
        // initView must run before initData, because initData configures mRvCoupon, which initView
        // looks up.
        initView();
        initData();
    }

    private void initView() {
        mRvCoupon = findViewById(R.id.rv_coupon);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    private void initData() {

        mAdapter = new MyCouponsAdapter();
        mRvCoupon.setLayoutManager(new LinearLayoutManager(mContext));
        mRvCoupon.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_confirm:
                // With no coupon chosen, a toast asks for one, but the flow carries on: the
                // listener is still called with null and the dialog closes. Listeners must
                // therefore accept a null coupon.
                if (mChooseCoupon == null)
                    ToastUtils.show(mContext, mContext.getString(R.string.please_choose_use_coupon));
                if (mConfirmClickListener != null)
                    mConfirmClickListener.onConfirmClick(mChooseCoupon);
                dismiss();
                break;
        }
    }


    class MyCouponsAdapter extends RecyclerView.Adapter<MyCouponsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.list_item_my_coupons, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

            // Position i indexes mCouponList directly, matching the size returned by getItemCount.
            final CouponInfo couponInfo = mCouponList.get(i);

            // The policy type decides what the large number shows. Type 1 shows the discount with
            // the off label, type 2 the deduction amount with the yuan label, and any other value
            // the use count with the second label. For example, a type-2 coupon with deduction 20
            // shows 20 followed by the yuan string.
            if (couponInfo.getPolicyType() == 1) {
                viewHolder.mTvNumber.setText(String.valueOf(couponInfo.getDiscount()));
                viewHolder.mTvYuan.setText(mContext.getString(R.string.off));

            } else if (couponInfo.getPolicyType() == 2) {
                viewHolder.mTvNumber.setText(String.valueOf(couponInfo.getDeductionAmount()));
                viewHolder.mTvYuan.setText(mContext.getString(R.string.yuan));

            } else{
                viewHolder.mTvNumber.setText(String.valueOf(couponInfo.getUseNum()));
                viewHolder.mTvYuan.setText(mContext.getString(R.string.second));

            }


            // Text colours depend only on mVipType. The card background chosen here is set again
            // further down by the selection check.
            if (mVipType == 0) {//普通用户
                viewHolder.mTvNumber.setTextColor(0xFF5696D6);
                viewHolder.mTvYuan.setTextColor(0xFF5696D6);
                viewHolder.mTvUseFor.setTextColor(0xFF5696D6);
                viewHolder.mLlCoupon.setBackgroundResource(R.drawable.member_mycoupon_user_bg_selected);
            } else {  //vip用户
                viewHolder.mTvNumber.setTextColor(0xFFC8A06A);
                viewHolder.mTvYuan.setTextColor(0xFFC8A06A);
                viewHolder.mTvUseFor.setTextColor(0xFFC8A06A);
                viewHolder.mLlCoupon.setBackgroundResource(R.drawable.member_mycoupon_vip_bg_selected);
            }

            // The coupon type decides the usage-scope line. Types 1, 2 and 3 each map to their own
            // string, and any other value falls back to the expert-read string.
            if (couponInfo.getType() == 1) {
                viewHolder.mTvUseFor.setText(R.string.only_user_for_consult);
            } else if (couponInfo.getType() == 2) {
                viewHolder.mTvUseFor.setText(R.string.only_user_for_ecg_analysis);
            } else if(couponInfo.getType() == 3){
                viewHolder.mTvUseFor.setText(R.string.only_user_for_subscription);

            }else {
                viewHolder.mTvUseFor.setText(R.string.only_user_for_expert_read);

            }


            // Tapping a card records it as the choice and rebinds all rows, which moves the
            // selected background from the previous card to this one. Tapping the chosen card
            // again keeps it chosen.
            viewHolder.mLlCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mChooseCoupon = couponInfo;
                    notifyDataSetChanged();
                }
            });

            // Selection is matched by couponId with equals rather than by object identity, so the
            // chosen coupon's id must not be null. Each row then gets either the selected or the
            // plain background for the current vip type.
            if (mChooseCoupon != null && mChooseCoupon.getCouponId().equals(couponInfo.getCouponId())) {
                viewHolder.mLlCoupon.setBackgroundResource(
                        mVipType == 0 ? R.drawable.member_mycoupon_user_bg_selected :
                                R.drawable.member_mycoupon_vip_bg_selected);
            } else {

                viewHolder.mLlCoupon.setBackgroundResource(
                        mVipType == 0 ? R.drawable.member_mycoupon_user_bg :
                                R.drawable.member_mycoupon_vip_bg);
            }


            // Usage condition text: policy 3 with type 1 or 2 uses the consult deduction string
            // filled with the use count, and type 4 uses the expert-read string. Other types under
            // policy 3 clear the text. Every other policy shows the full-reduction string filled
            // with the satisfy amount.
            if (couponInfo.getPolicyType() == 3) {
                if (couponInfo.getType() == 1) {

                    viewHolder.mTvUseCondition.setText(mContext.getString(R.string.deduction_consult_content,
                            couponInfo.getUseNum()));

                } else if (couponInfo.getType() == 2) {

                    viewHolder.mTvUseCondition.setText(mContext.getString(R.string.deduction_consult_content,
                            couponInfo.getUseNum()));
                } else if(couponInfo.getType() == 4){

                    viewHolder.mTvUseCondition.setText(mContext.getString(R.string.deduction_expert_read_content,
                            couponInfo.getUseNum()));
                } else {
                    viewHolder.mTvUseCondition.setText("");
                }

            } else if (couponInfo.getPolicyType() == 2) {
                viewHolder.mTvUseCondition.setText(mContext.getString(R.string.
                        single_full_reduction_content, couponInfo.getSatisfyAmount()));
            } else {
                viewHolder.mTvUseCondition.setText(mContext.getString(R.string.
                        single_full_reduction_content, couponInfo.getSatisfyAmount()));
            }

            new DateUtils();

            // The expiry line passes the coupon's end timestamp and the format argument 3 to
            // DateUtils.getTimeString, then fills the valid-until string with the result.
            viewHolder.mTvTermDate.setText(mContext.getString(R.string.
                    valid_until_content, DateUtils.getTimeString(couponInfo.getEffectiveEndTimeStamp(), 3)));
        }

        @Override
        public int getItemCount() {
            return mCouponList.size();
        }

        /**
         * Holds the six views of one coupon card, so each bind reuses them instead of looking them
         * up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView mTvNumber;
            TextView mTvUseFor;
            TextView mTvUseCondition;
            TextView mTvTermDate;
            TextView mTvYuan;
            LinearLayout mLlCoupon;

            public ViewHolder(View view) {
                super(view);

                mTvNumber = view.findViewById(R.id.tv_number);
                mTvUseFor = view.findViewById(R.id.tv_use_for);
                mTvUseCondition = view.findViewById(R.id.tv_use_condition);
                mTvTermDate = view.findViewById(R.id.tv_term_date);
                mTvYuan = view.findViewById(R.id.tv_yuan);
                mLlCoupon = view.findViewById(R.id.ll_coupon);

            }
        }

    }


    /**
     * Only one listener is kept: a later call replaces the earlier one, and with null the confirm
     * button just dismisses.
     */
    public void setOnConfirmClickListener(OnConfirmClickListener confirmClickListener) {
        mConfirmClickListener = confirmClickListener;
    }

    public interface OnConfirmClickListener {

        void onConfirmClick(CouponInfo couponInfo);
    }
}
