/*
 * Lists the user's coupons in one RecyclerView and lets the user open a screen to claim coupons
 * that are waiting. The list mixes CouponInfo and DeviceCouponInfo objects, and the adapter picks
 * a layout branch by checking each item's runtime type. The stored VIP type picks the styling: 0
 * gives the blue look, and any other value gives the golden look, for both the header and every
 * row. Presenter callbacks replace the shared mCouponInfos list, and the adapter reads that same
 * list. A RESULT_OK return from GetCouponsActivity runs the queries again.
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

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MyCouponsActivity extends BaseActivity implements MyCouponsView {
    private RelativeLayout mRlTitle;
    private RecyclerView mRvCoupons;
    private LinearLayout mLlCoupons;
    private ImageView mIvBox;
    private TextView mTvCouponsNum;

    private MyCouponsPresenter mPresenter;
    /**
     * Never read in this class; the date text comes from the static DateUtils.getTimeString.
     */
    private DateUtils mDateUtils = new DateUtils();
    /**
     * Read once in initData from SharedUtils and reused by the adapter on every bind, so the row
     * colours stay the same until the activity is recreated.
     */
    private int mVipType;
    private static final int RQ_GET_COUPONS = 0x666;
    /**
     * Backing list shared with mAdapter; it holds only CouponInfo and DeviceCouponInfo items,
     * because onBindViewHolder casts anything that is not a CouponInfo to DeviceCouponInfo.
     */
    private ArrayList<Object> mCouponInfos;
    private MyCouponsAdapter mAdapter;
    /**
     * Stays null until the first non-null onQueryCouponListSuccess, so onClick must check it for
     * null.
     */
    private MyCouponsInfo mCoupon;
    /**
     * Combined size of the last waiting-coupon list; it starts at 0, so the banner does nothing
     * until that list arrives.
     */
    private int mWaitFetchCouponSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupons);
        // initView must run first because initData styles the views it finds.
        initView();
        initData();
    }

    private void initView() {
        title().setTitle(getString(R.string.my_coupon));
        mRlTitle = findViewById(R.id.rl_title);
        mRvCoupons = findViewById(R.id.rv_coupons);
        mLlCoupons = findViewById(R.id.ll_coupon);
        mIvBox = findViewById(R.id.iv_box);
        mTvCouponsNum = findViewById(R.id.tv_coupons_num);
        mLlCoupons.setOnClickListener(this);
    }

    private void initData() {
        // The presenter attaches this view in its constructor, so the callbacks below can reach
        // the activity.
        mPresenter = applyPresenter(new MyCouponsPresenter(this));
        mVipType = SharedUtils.getInt("key_vip_type", 0);
        if (mVipType == 0) {
            mRlTitle.setBackgroundResource(R.drawable.bg_title_blue_large);
            mLlCoupons.setBackgroundResource(R.drawable.bg_normal_coupon);
            mIvBox.setImageResource(R.drawable.member_userpresent_ico);
        } else {
            mRlTitle.setBackgroundResource(R.drawable.bg_title_golden_large);
            mLlCoupons.setBackgroundResource(R.drawable.bg_svip_coupon);
            mIvBox.setImageResource(R.drawable.member_vippresent_ico);
        }
        // The adapter and its list are created before any query starts, so a callback never sees a
        // null mCouponInfos.
        mAdapter = new MyCouponsAdapter();
        mCouponInfos = new ArrayList<>();
        mRvCoupons.setLayoutManager(new LinearLayoutManager(this));
        mRvCoupons.setAdapter(mAdapter);
        // Flag -1 and page 0 are passed to the user-coupon request, and the presenter merges that
        // result with the device coupons before it calls onGetMyCouponsSuccess.
        mPresenter.queryMyCoupons(SharedUtils.getString("key_user_id"),-1,mVipType,0);
        mPresenter.queryWaitFetchCouponList();
    }

    @Override
    public void onQueryCouponListSuccess(MyCouponsInfo couponInfoList) {
        if (couponInfoList != null){
            // Kept so onClick can read getWfCouponCount. The list itself is filled by onGetMyCouponsSuccess.
            mCoupon = couponInfoList;
        }
    }

    @Override
    public void onQueryUserDeviceCouponSuccess(List<DeviceCouponInfo> deviceCouponInfos) {
        if (deviceCouponInfos != null) {
            // Replaces the whole list with device coupons only, so any user coupons shown before
            // this call are dropped; a null list leaves the screen unchanged.
            mCouponInfos.clear();
            mCouponInfos.addAll(deviceCouponInfos);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGetMyCouponsSuccess(List<Object> list) {
        if (list != null) {
            // Clearing before adding makes each result a full replacement, so repeated refreshes
            // never duplicate rows; the presenter puts device coupons first, then user coupons.
            mCouponInfos.clear();
            mCouponInfos.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGetDeviceWaitFetchCouponListSuccess(List<Object> waitFetchCoupons) {
        if (waitFetchCoupons != null) {
            // The size counts device and user waiting coupons together; for example, 2 device and
            // 3 user coupons show 5.
            mTvCouponsNum.setText(getString(R.string.current_coupon_num, waitFetchCoupons.size()));
            mWaitFetchCouponSize = waitFetchCoupons.size();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_coupon:
                // Either source is enough to open the claim screen; for example, a waiting size of
                // 0 with getWfCouponCount() of 2 still opens it, and when both are 0 the tap does
                // nothing.
                boolean b = mWaitFetchCouponSize > 0 || (mCoupon != null && mCoupon.getWfCouponCount() > 0);
                if (b) {
                    startActivityForResult(new Intent(this, GetCouponsActivity.class), RQ_GET_COUPONS);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only after the fetch screen returns RESULT_OK. Only the merged query
        // replaces the list; the others refresh the waiting-coupon counts.
        if (requestCode == RQ_GET_COUPONS && resultCode == RESULT_OK) {
            mPresenter.queryUserCouponList(SharedUtils.getString("key_user_id"), -1, mVipType, 0);
            mPresenter.queryWaitFetchCouponList();
            mPresenter.queryMyCoupons(SharedUtils.getString("key_user_id"),-1,mVipType,0);
        }
    }

    class MyCouponsAdapter extends RecyclerView.Adapter<MyCouponsAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_coupons, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder vh, int position) {
            if (mCouponInfos.get(position) instanceof CouponInfo){
                CouponInfo couponInfo = (CouponInfo) mCouponInfos.get(position);
                // Each branch sets both the text size and the text because rows are recycled; a
                // row that last showed a cash coupon at 40sp must be set back to 60sp.
                if (couponInfo.getPolicyType() == 1){    //折扣卷
                    vh.mTvNumber.setText(String.valueOf(couponInfo.getDiscount()));
                    vh.mTvYuan.setText(R.string.off);
                    vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,60);
                }else if (couponInfo.getPolicyType() == 2){  //现金券
                    vh.mTvNumber.setText(String.valueOf(couponInfo.getDeductionAmount()));
                    vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
                    vh.mTvYuan.setText(R.string.yuan);
                }else {
                    vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,60);
                    vh.mTvNumber.setText(String.valueOf(couponInfo.getUseNum()));
                    vh.mTvYuan.setText(R.string.second);
                }
                // Colours and background are set on every bind, for the same recycling reason as
                // the sizes above.
                if (mVipType == 0) {
                    vh.mTvNumber.setTextColor(0xff5696d6);
                    vh.mTvYuan.setTextColor(0xff5696d6);
                    vh.mTvUseFor.setTextColor(0xff5696d6);
                    vh.mLlCoupon.setBackgroundResource(R.drawable.member_mycoupon_user_bg_selected);
                } else {
                    vh.mTvNumber.setTextColor(0xffc8a06a);
                    vh.mTvYuan.setTextColor(0xffc8a06a);
                    vh.mTvUseFor.setTextColor(0xffc8a06a);
                    vh.mLlCoupon.setBackgroundResource(R.drawable.member_mycoupon_vip_bg_selected);
                }
                //服务类型（1.问诊 2.ECG分析  3.订阅  4.专家报告解读 ）
                if (couponInfo.getType() == 1)
                    vh.mTvUseFor.setText(R.string.only_user_for_consult);
                else if (couponInfo.getType() == 2)
                    vh.mTvUseFor.setText(R.string.only_user_for_ecg_analysis);
                else if (couponInfo.getType() == 3)
                    vh.mTvUseFor.setText(R.string.only_user_for_subscription);
                else vh.mTvUseFor.setText(R.string.only_user_for_expert_read);
              // Policy type 3 fills the condition with the use count; types 1 and 2 share the
              // consult string, type 4 uses the expert-read string, and any other type clears the
              // text so a recycled row does not keep old text.
              if (couponInfo.getPolicyType() == 3){
                  if (couponInfo.getType() == 1)
                      vh.mTvUseCondition.setText(getString(R.string.deduction_consult_content,couponInfo.getUseNum()));
                  else if (couponInfo.getType() == 2)
                      vh.mTvUseCondition.setText(getString(R.string.deduction_consult_content,couponInfo.getUseNum()));
                  else if (couponInfo.getType() == 4)
                      vh.mTvUseCondition.setText(getString(R.string.deduction_expert_read_content,couponInfo.getUseNum()));
                  else
                      vh.mTvUseCondition.setText("");
              }else if (couponInfo.getPolicyType() == 2){ //现金卷
                  vh.mTvUseCondition.setText(getString(R.string.single_full_reduction_content,couponInfo.getSatisfyAmount()));    //单笔满减
              }else {
                  // Policy types other than 2 and 3, including the discount type 1, also show the
                  // minimum spend.
                  vh.mTvUseCondition.setText(getString(R.string.single_full_reduction_content,couponInfo.getSatisfyAmount()));
              }
                vh.mTvTermDate.setText(getString(R.string.valid_until_content, DateUtils.getTimeString(couponInfo.getEffectiveEndTimeStamp(),3)));
            }else {
                // This branch handles every non-CouponInfo item, which is why mCouponInfos must
                // hold only the two coupon types.
                DeviceCouponInfo couponInfo = (DeviceCouponInfo) mCouponInfos.get(position);
                if (couponInfo.getCouponPolicyType() == 1){    //折扣券
                    vh.mTvNumber.setText(String.valueOf(couponInfo.getCouponValue()));
                    vh.mTvYuan.setText(R.string.off);
                    vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,60);
                }else if (couponInfo.getCouponPolicyType() == 2){  //现金券
                    // Cash values whose text is longer than three characters shrink to 30sp; for
                    // example, "1000" gets 30sp and "500" gets 40sp.
                    if (String.valueOf(couponInfo.getCouponValue()).length() > 3){
                        vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
                    }else {
                        vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
                    }
                    vh.mTvNumber.setText(String.valueOf(couponInfo.getCouponValue()));
                    vh.mTvYuan.setText(R.string.yuan);
                }else {
                    vh.mTvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,60);
                    vh.mTvNumber.setText(String.valueOf(couponInfo.getCouponValue()));
                    // The unit label is cleared so a recycled row does not keep "off" or "yuan"
                    // from an earlier item.
                    vh.mTvYuan.setText("");
                }
                if (mVipType == 0) {
                    vh.mTvNumber.setTextColor(0xff5696d6);
                    vh.mTvYuan.setTextColor(0xff5696d6);
                    vh.mTvUseFor.setTextColor(0xff5696d6);
                    vh.mLlCoupon.setBackgroundResource(R.drawable.member_mycoupon_user_bg_selected);
                } else {
                    vh.mTvNumber.setTextColor(0xffc8a06a);
                    vh.mTvYuan.setTextColor(0xffc8a06a);
                    vh.mTvUseFor.setTextColor(0xffc8a06a);
                    vh.mLlCoupon.setBackgroundResource(R.drawable.member_mycoupon_vip_bg_selected);
                }
                // Use conditions 1 to 3 map to fixed product texts, and any other value falls back
                // to the general device-purchase text.
                if (couponInfo.getCouponUseConditions() == 1)
                    vh.mTvUseFor.setText("仅用于购买吉康维尔");
                else if (couponInfo.getCouponUseConditions() == 2)
                    vh.mTvUseFor.setText("仅用于购买吉康恪尔");
                else if (couponInfo.getCouponUseConditions() == 3)
                    vh.mTvUseFor.setText("仅用于购买贴心集");
                else
                    vh.mTvUseFor.setText("仅用于设备购买");
                // Device coupons take their condition text straight from the server description
                // rather than building it from a string resource.
                vh.mTvUseCondition.setText(couponInfo.getCouponDescribe());
                vh.mTvTermDate.setText(getString(R.string.valid_until_content, DateUtils.getTimeString(couponInfo.getCouponEffectiveEndTime(),3)));
            }
        }

        @Override
        public int getItemCount() {
            return mCouponInfos.size();
        }

        /**
         * Looks up the row's views once, when the holder is created, so binding does not search
         * the view tree again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTvNumber, mTvUseFor, mTvUseCondition, mTvTermDate, mTvYuan;
            LinearLayout mLlCoupon;

            public ViewHolder(View itemView) {
                super(itemView);
                mTvNumber = itemView.findViewById(R.id.tv_number);
                mTvUseFor = itemView.findViewById(R.id.tv_use_for);
                mTvUseCondition = itemView.findViewById(R.id.tv_use_condition);
                mTvTermDate = itemView.findViewById(R.id.tv_term_date);
                mTvYuan = itemView.findViewById(R.id.tv_yuan);
                mLlCoupon = itemView.findViewById(R.id.ll_coupon);
            }
        }
    }
}
