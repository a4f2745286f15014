/*
 * Shows the coupons the user can still collect, with account coupons and device coupons in one
 * list, and lets the user fetch each one. On creation the activity styles itself from the stored
 * VIP type, then asks GetCouponsPresenter for both lists. Each response appends to the shared
 * mCouponInfos list and adds to the pending count. A row's fetch button goes through the
 * presenter, whose success callback marks that same list object fetched and lowers the count.
 * Returning from the upgrade screen restyles the page, and leaving hands the pending count back to
 * the caller as a result.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.baseutils.androidtools.udisplay.DisplayUtils;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupon screen that acts as the presenter's view. The adapter is an inner class, so it reads this
 * activity's list, VIP type and presenter directly.
 */
public class GetCouponsActivity extends BaseActivity implements GetCouponsView {
    /**
     * Request code passed to the upgrade screen and checked in onActivityResult to pick out its
     * result.
     */
    private static final int RQ_UPGRADE_VIP = 1350;
    /**
     * Holds CouponInfo and DeviceCouponInfo items together in arrival order, hence the Object
     * type. The adapter chooses how to bind each element by instanceof.
     */
    private ArrayList<Object> mCouponInfos; // 优惠券集合
    private CouponAdapter mAdapter; // 适配器
    private GetCouponsPresenter mPresenter;

    private TextView mTvCouponsNum; // 优惠券数目
    private ImageView mIvBox;
    private RecyclerView mRvCoupon; // 优惠券集合
    private LinearLayout mLlUser;
    private RelativeLayout mRlTitle;
    private DateUtils mDateUtils = new DateUtils();

    /**
     * Count shown in the header and returned on back. It grows by each loaded batch's size and
     * drops by one per successful fetch, never below zero.
     */
    private int mWaitFetchCouponNum; // 待领取优惠券数目
    /**
     * 0 selects the regular-user styling and any other value the VIP styling. The adapter also
     * reads it when colouring unfetched rows.
     */
    private int mVipType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_coupons);
        initView();
        initData();
    }

    /**
     * The title's back arrow calls onBackPressed rather than finish, so the pending count is still
     * set as the result. The upgrade button is routed to onClick below.
     */
    private void initView() {
        title().setTitle(getString(R.string.collect_coupons));
        title().setLeftClick(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
        mTvCouponsNum = findViewById(R.id.tv_coupons_num);
        mRvCoupon = findViewById(R.id.rv_coupons);
        mLlUser = findViewById(R.id.ll_user);
        mRlTitle = findViewById(R.id.rl_title);
        mIvBox = findViewById(R.id.iv_gift_box);
        findViewById(R.id.tv_upgrade).setOnClickListener(this);
    }

    /**
     * The list must exist before the adapter is attached, because getItemCount reads it. The
     * presenter must exist before the two requests are sent.
     */
    private void initData() {
        mAdapter = new CouponAdapter();
        mPresenter = applyPresenter(new GetCouponsPresenter(this));
        mCouponInfos = new ArrayList<>();
        mVipType = SharedUtils.getInt("key_vip_type", 0);
        // A non-zero VIP type hides the user panel and uses the VIP icon and text colour. Zero
        // keeps the panel and switches the title to the blue background.
        if (mVipType != 0) {
            mLlUser.setVisibility(View.GONE);
            mIvBox.setImageResource(R.drawable.member_vippresent_ico);
            mTvCouponsNum.setTextColor(0xFFF4BC6E);
        } else {
            mTvCouponsNum.setTextColor(0xFF5696D6);
            mRlTitle.setBackgroundResource(R.drawable.bg_title_blue_large);
            mIvBox.setImageResource(R.drawable.member_userpresent_ico);
        }
        mRvCoupon.setLayoutManager(new LinearLayoutManager(this));
        mRvCoupon.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Both loads are sent at once without waiting for each other, and the account coupons ask
        // for page 0. Each response appends to the same list.
        mPresenter.getWaitForGetCouponsList(SharedUtils.getString("key_user_id"), SharedUtils.getInt("key_vip_type", 0), 0);
        mPresenter.queryWaitFetchDeviceCouponList();
    }

    @Override
    public void onGetCouponsListSuccess(ArrayList<CouponInfo> couponInfos) {
        // A null result is ignored, leaving the list and the count as they were.
        if (couponInfos != null) {
            mCouponInfos.addAll(couponInfos);
            // The count grows by the size of this batch, so after both responses it is the sum
            // whichever came first, less any coupons already fetched. For example, 3 account
            // coupons and 2 device coupons give 5.
            mWaitFetchCouponNum += couponInfos.size(); // 优惠券总数目
            mTvCouponsNum.setText(getString(R.string.current_coupon_num, mWaitFetchCouponNum));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the very object the adapter handed to the presenter. Flipping its fetched flag
     * changes the list entry in place, and the refresh greys that row out.
     */
    @Override
    public void onFetchCouponSuccess(Object object) {
        if (mCouponInfos != null && object != null) {
            // Anything that is not a CouponInfo is treated as a DeviceCouponInfo, the only other
            // type this activity adds to the list.
            if (object instanceof CouponInfo) {
                ((CouponInfo) object).setFetched(true);
            } else {
                ((DeviceCouponInfo) object).setFetched(true);
            }
            // Decrements with a floor of zero: a count of 1 becomes 0, and a count of 0 stays 0
            // rather than going to -1.
            mWaitFetchCouponNum = mWaitFetchCouponNum - 1 > 0 ? mWaitFetchCouponNum - 1 : 0;
            mAdapter.notifyDataSetChanged();
            mTvCouponsNum.setText(getString(R.string.current_coupon_num, mWaitFetchCouponNum));
        }
    }

    /**
     * The server's reason is shown inside the failure message.
     */
    @Override
    public void onFetchConponFailed(String reason) {
        toast(getString(R.string.collect_coupons_failed_content, reason));
    }

    /**
     * Same merge as the account list: device coupons are appended after whatever is already there
     * and added to the pending count.
     */
    @Override
    public void onGetDeviceWaitFetchCouponListSuccess(List<DeviceCouponInfo> couponInfos) {
        if (couponInfos != null) {
            mCouponInfos.addAll(couponInfos);
            mWaitFetchCouponNum += couponInfos.size(); // 优惠券总数目
            mTvCouponsNum.setText(getString(R.string.current_coupon_num, mWaitFetchCouponNum));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Calls the base handler first, then opens the upgrade screen for a result so the page can
     * restyle when it returns.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_upgrade:
                Intent intent = new Intent(GetCouponsActivity.this, VIPUpgradeActivity.class);
                startActivityForResult(intent, RQ_UPGRADE_VIP);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the upgrade screen counts. The VIP type is read again from
        // storage and the header is restyled to match.
        if (requestCode == RQ_UPGRADE_VIP && resultCode == RESULT_OK) {
            mVipType = SharedUtils.getInt("key_vip_type", 0);
            if (mVipType != 0) {
                mLlUser.setVisibility(View.GONE);
                mTvCouponsNum.setTextColor(0xFFF4BC6E);
                mIvBox.setImageResource(R.drawable.member_vippresent_ico);
            } else {
                mTvCouponsNum.setTextColor(0xFF5696D6);
                mRlTitle.setBackgroundResource(R.drawable.bg_title_blue_large);
                mIvBox.setImageResource(R.drawable.member_userpresent_ico);
            }
            // Rebinds every row so unfetched coupons take the colours of the new VIP type.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The result is set before super so it is in place when the activity finishes. The caller gets
     * the current pending count under ext_coupon_num.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("ext_coupon_num", mWaitFetchCouponNum);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Binds mCouponInfos to coupon rows. Every bind resets colours, text size and texts, because
     * RecyclerView reuses holders that still carry an earlier row's values.
     */
    class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {
        /**
         * Maximum width in pixels for the amount text, converted from 70dp and compared with the
         * measured text width during binding.
         */
        int mNumWidth = DisplayUtils.dip2px(GetCouponsActivity.this, 70);

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent to get its layout params but not attached, since
            // RecyclerView attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_coupons, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Account coupon branch; the else branch binds device coupons.
            if (mCouponInfos.get(position) instanceof CouponInfo) {
                final CouponInfo couponInfo = (CouponInfo) mCouponInfos.get(position);
                // The listener captures this position's coupon object, which comes back to
                // onFetchCouponSuccess after a successful fetch.
                holder.mTvGoAndGet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPresenter.fetchCoupon(SharedUtils.getString("key_user_id"), couponInfo);
                    }
                });

                // Policy type 1 shows the discount with the off unit, 2 shows the deduction amount
                // in yuan, and any other type shows the use count with the second string.
                if (couponInfo.getPolicyType() == 1) {
                    holder.mTvNumber.setText(String.valueOf(couponInfo.getDiscount()));
                    holder.mTvYuan.setText(R.string.off);
                } else if (couponInfo.getPolicyType() == 2) {
                    holder.mTvNumber.setText(String.valueOf(couponInfo.getDeductionAmount()));
                    holder.mTvYuan.setText(R.string.yuan);
                } else {
                    holder.mTvNumber.setText(String.valueOf(couponInfo.getUseNum()));
                    holder.mTvYuan.setText(getString(R.string.second));
                }
                // Fetched takes priority over membership: a fetched coupon is greyed with the
                // disabled background whatever the VIP type.
                if (couponInfo.isFetched()) {
                    holder.mTvNumber.setTextColor(0xffdcdcdc);
                    holder.mTvYuan.setTextColor(0xffdcdcdc);
                    holder.mTvUseFor.setTextColor(0xffdcdcdc);
                    holder.mRvCoupons.setBackgroundResource(R.drawable.member_discountcoupon_bg_disable);
                } else if (mVipType == 0) {
                    holder.mTvNumber.setTextColor(0xFF5696D6);
                    holder.mTvYuan.setTextColor(0xFF5696D6);
                    holder.mTvUseFor.setTextColor(0xFF5696D6);
                    holder.mRvCoupons.setBackgroundResource(R.drawable.member_discountcoupon_bg_user);
                } else {
                    holder.mTvNumber.setTextColor(0xFFC8A06A);
                    holder.mTvYuan.setTextColor(0xFFC8A06A);
                    holder.mTvUseFor.setTextColor(0xFFC8A06A);
                    holder.mRvCoupons.setBackgroundResource(R.drawable.member_discountcoupon_bg);
                }
                // Starts again from 60sp each time, then shrinks by 2px per step until the
                // measured text fits mNumWidth. For example, with a 210px limit (70dp at density
                // 3), text that measures wider keeps shrinking and is measured again after each
                // step.
                holder.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                if (holder.mTvNumber.getPaint().measureText(holder.mTvNumber.getText().toString()) > mNumWidth) {
                    while (holder.mTvNumber.getPaint().measureText(holder.mTvNumber.getText().toString()) > mNumWidth){
                        int textSize = (int) holder.mTvNumber.getTextSize() - 2;
                        holder.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }
                // Types 1, 2 and 3 each get their own label, and any other type falls to the
                // expert-read label.
                if (couponInfo.getType() == 1) {
                    holder.mTvUseFor.setText(R.string.only_user_for_consult);
                } else if (couponInfo.getType() == 2) {
                    holder.mTvUseFor.setText(R.string.only_user_for_ecg_analysis);
                } else if (couponInfo.getType() == 3) {
                    holder.mTvUseFor.setText(R.string.only_user_for_subscription);
                } else {
                    holder.mTvUseFor.setText(R.string.only_user_for_expert_read);
                }
                // Policy type 3 describes a use count, worded by type. Types other than 1, 2 and 4
                // get an empty string, so a reused row does not keep old text. Every other policy
                // type shows the required spending amount.
                if (couponInfo.getPolicyType() == 3) {
                    if (couponInfo.getType() == 1) {
                        holder.mTvUseCondition.setText(getString(R.string.deduction_consult_content, couponInfo.getUseNum()));
                    } else if (couponInfo.getType() == 2) {
                        holder.mTvUseCondition.setText(getString(R.string.deduction_consult_content, couponInfo.getUseNum()));
                    } else if (couponInfo.getType() == 4) {
                        holder.mTvUseCondition.setText(getString(R.string.deduction_expert_read_content, couponInfo.getUseNum()));
                    } else {
                        holder.mTvUseCondition.setText("");
                    }
                } else if (couponInfo.getPolicyType() == 2) {
                    holder.mTvUseCondition.setText(getString(R.string.single_full_reduction_content, couponInfo.getSatisfyAmount()));
                } else {
                    holder.mTvUseCondition.setText(getString(R.string.single_full_reduction_content, couponInfo.getSatisfyAmount()));
                }
                // The expiry timestamp is turned into text by DateUtils.getTimeString with
                // argument 3.
                holder.mTvTermDate.setText(
                        getString(R.string.valid_until_content,
                                DateUtils.getTimeString(couponInfo.getEffectiveEndTimeStamp(), 3)));
            }else {
                // Device coupon branch. Fetching goes through fetchDeviceCoupon, which takes only
                // the coupon, not the user id.
                final DeviceCouponInfo couponInfo = (DeviceCouponInfo) mCouponInfos.get(position);
                holder.mTvGoAndGet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPresenter.fetchDeviceCoupon(couponInfo);
                    }
                });

                // Both policy types show getCouponValue; only the unit differs.
                if (couponInfo.getCouponPolicyType() == 1) {
                    holder.mTvNumber.setText(String.valueOf(couponInfo.getCouponValue()));
                    holder.mTvYuan.setText(R.string.off);
                }else if (couponInfo.getCouponPolicyType() == 2){
                    holder.mTvNumber.setText(String.valueOf(couponInfo.getCouponValue()));
                    holder.mTvYuan.setText(R.string.yuan);
                }
                if (couponInfo.isFetched()) {
                    holder.mTvNumber.setTextColor(0xffdcdcdc);
                    holder.mTvYuan.setTextColor(0xffdcdcdc);
                    holder.mTvUseFor.setTextColor(0xffdcdcdc);
                    holder.mRvCoupons.setBackgroundResource(R.drawable.member_discountcoupon_bg_disable);
                } else if (mVipType == 0) {
                    holder.mTvNumber.setTextColor(0xFF5696D6);
                    holder.mTvYuan.setTextColor(0xFF5696D6);
                    holder.mTvUseFor.setTextColor(0xFF5696D6);
                    holder.mRvCoupons.setBackgroundResource(R.drawable.member_discountcoupon_bg_user);
                } else {
                    holder.mTvNumber.setTextColor(0xFFC8A06A);
                    holder.mTvYuan.setTextColor(0xFFC8A06A);
                    holder.mTvUseFor.setTextColor(0xFFC8A06A);
                    holder.mRvCoupons.setBackgroundResource(R.drawable.member_discountcoupon_bg);
                }
                holder.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                if (holder.mTvNumber.getPaint().measureText(holder.mTvNumber.getText().toString()) > mNumWidth) {
                    while (holder.mTvNumber.getPaint().measureText(holder.mTvNumber.getText().toString()) > mNumWidth){
                        int textSize = (int) holder.mTvNumber.getTextSize() - 2;
                        holder.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }
                // Use conditions 1 to 3 each map to a fixed label, and any other value gets a
                // general label.
                if (couponInfo.getCouponUseConditions() == 1) {
                    holder.mTvUseFor.setText("仅用于购买吉康维尔");
                } else if (couponInfo.getCouponUseConditions() == 2) {
                    holder.mTvUseFor.setText("仅用于购买吉康恺尔");
                } else if (couponInfo.getCouponUseConditions() == 3) {
                    holder.mTvUseFor.setText("仅用于购买贴心集");
                } else {
                    holder.mTvUseFor.setText("仅用于设备购买");
                }
                // The server-supplied description is shown as is.
                holder.mTvUseCondition.setText(couponInfo.getCouponDescribe());
                holder.mTvTermDate.setText(
                        getString(R.string.valid_until_content,
                                DateUtils.getTimeString(couponInfo.getCouponEffectiveEndTime(), 3)));
            }
        }

        @Override
        public int getItemCount() {
            return mCouponInfos.size();
        }

        /**
         * Looks up each row's views once when the holder is created, so binding does not search
         * the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTvGoAndGet; // 去领取
            TextView mTvNumber; // 优惠数
            TextView mTvYuan; // 单位：折/元
            TextView mTvTimes; // 倍数
            TextView mTvUseFor; // 用于
            TextView mTvUseCondition; // 使用条件
            TextView mTvTermDate; // 使用截止日期
            RelativeLayout mRvCoupons; // 优惠券样式

            public ViewHolder(View itemView) {
                super(itemView);
                mTvGoAndGet = itemView.findViewById(R.id.tv_go_and_get);
                mTvNumber = itemView.findViewById(R.id.tv_number);
                mTvYuan = itemView.findViewById(R.id.tv_yuan);
                mTvTimes = itemView.findViewById(R.id.tv_times);
                mTvUseFor = itemView.findViewById(R.id.tv_use_for);
                mTvUseCondition = itemView.findViewById(R.id.tv_use_condition);
                mTvTermDate = itemView.findViewById(R.id.tv_term_date);
                mRvCoupons = itemView.findViewById(R.id.rv_coupons);
            }
        }
    }
}
