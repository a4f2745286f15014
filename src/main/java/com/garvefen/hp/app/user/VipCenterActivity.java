/*
 * Shows the user's membership screen: a header styled by membership type, a list of membership
 * benefits, a coupon count, and an activation-card entry tied to a watch. onCreate builds the
 * localized benefit strings, then initView binds the views and initData picks a watch, loads
 * membership status from an intent extra or the local database, and asks the presenter for coupons
 * and fresh status. Presenter callbacks and the results of the upgrade and activation screens
 * repaint the page through dealViewWithData, which restyles the header, toggles the activation
 * card and rebuilds the benefit list. mStatusInfo must be set before the list is filled or bound,
 * because both read its vipType.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.HtmlUtils;
import com.garvefen.hp.view.LinearProgress;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.TopCenterNewGuideComponent;

import java.util.ArrayList;
import java.util.List;

public class VipCenterActivity extends BaseActivity implements VipCenterView {

	/**
	 * Request codes that tell onActivityResult which child screen has returned.
	 */
	private static final int RQ_ACTIVATION_CARD = 291;
	private static final int RQ_RENEW_VIP = 292;
	private static final int RQ_GET_COUPONS = 293;

	/**
	 * EXT_COUPON_NUM is read from the coupon screen's result; EXT_VIP_TYPE is sent to the upgrade
	 * screen.
	 */
	public static final String EXT_COUPON_NUM = "ext_coupon_num";
	public static final String EXT_VIP_TYPE = "ext_vip_type";
	private ImageView mIvCrown;
	private TextView mTvVipLevel;
	private TextView mTvEquity;
	private TextView mTvLimitTime;
	private TextView mTvOverplusTime;
	private LinearProgress mLinearProgress;
	private RecyclerView mRvVipEquity;
	private LinearLayout mLlHead;
	private LinearLayout mLlCoupons;
	private RelativeLayout mRlHead;
	private ImageView mIvCouponBox;
	private TextView mTvCouponNum;
	private TextView mTvActivationNow;
	private ImageView mIvCard;
	private RelativeLayout mRvActivationCard;
	private TextView mTvUpgradeVip;

	private VipCenterPresenter mPresenter;
	private EquityAdapter mAdapter;
	private VipStatusInfo mStatusInfo;
	/**
	 * Rows shown by EquityAdapter; fillEquityData clears and refills this list.
	 */
	private ArrayList<EquityInfo> mEquitys;
	/**
	 * equityName and equityContent are parallel arrays, so index i gives row i's name and content;
	 * they hold ten entries against eleven icons, so only the first ten icons are used.
	 */
	private String[] equityName;
	private String[] equityContent;
	/**
	 * Set only when the presenter returns a non-null coupon list; the coupon click checks that it
	 * is non-empty.
	 */
	private ArrayList<Object> mCouponList;
	/**
	 * The watch whose activateVipStatus decides whether the activation card shows; mWatchInfoStr
	 * is its JSON form, sent to the activation screen.
	 */
	private BTInfo mWatchInfo;
	/**
	 * Both ids come from the launching intent and are forwarded to child screens only when both
	 * are non-empty.
	 */
	private String mOrderId;
	private String mEcgId;
	private NestedScrollView mScVipCenter;
	/**
	 * Non-null once the guide has been created, which stops showNewGuide from building a second
	 * one.
	 */
	private Guide mGuide;
	private String mWatchInfoStr;

	/**
	 * One benefit row: a drawable resource id, a name and a description.
	 */
	static class EquityInfo {
		int logo;
		String name;
		String content;
	}

	/**
	 * Icons for members (vipType other than 0), indexed in step with equityName.
	 */
	private static final int[] EQUITY_LOGO_VIP = {
			R.drawable.member_rights_heart_vip,
			R.drawable.member_rights_hearthistory_vip,
			R.drawable.member_rights_counseling_vip,
			R.drawable.member_rights_visit_vip,
			R.drawable.member_rights_heartstore_vip,
			R.drawable.member_rights_heartai_vip,
			R.drawable.member_rights_heartstatistical_vip,
			R.drawable.member_rights_anomaly_vip,
			R.drawable.member_rights_arichive_vip,
			R.drawable.member_rights_reports_vip,
			R.drawable.member_rights_remind_vip};

	/**
	 * Icons for plain users (vipType 0), in the same order as EQUITY_LOGO_VIP.
	 */
	private static final int[] EQUITY_LOGO = {R.drawable.member_rights_heart_user,
			R.drawable.member_rights_hearthistory_user,
			R.drawable.member_rights_counseling_user,
			R.drawable.member_rights_visit_user,
			R.drawable.member_rights_heartstore_user,
			R.drawable.member_rights_heartai_user,
			R.drawable.member_rights_heartstatistical_user,
			R.drawable.member_rights_anomaly_user,
			R.drawable.member_rights_arichive_user,
			R.drawable.member_rights_resports_user,
			R.drawable.member_rights_remind_user};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of these strings must match the icon arrays, because fillEquityData pairs them
		// by index.
		equityName = new String[]{
				XJKApplication.getInstance().getString(R.string.real_ecg_recording_and_diaplay),
				XJKApplication.getInstance().getString(R.string.ecg_his_record_query),
				XJKApplication.getInstance().getString(R.string.pci_and_txt_consult),
				XJKApplication.getInstance().getString(R.string.health_follow_up),
				XJKApplication.getInstance().getString(R.string.ecg_unlimited_stroage),
				XJKApplication.getInstance().getString(R.string.heart_rate_statistics),
				XJKApplication.getInstance().getString(R.string.abnormal_rhythm_statistics),
				XJKApplication.getInstance().getString(R.string.unlimited_record_save_and_check),
				XJKApplication.getInstance().getString(R.string.health_report),
				XJKApplication.getInstance().getString(R.string.plan_and_remind_func),
		};
		equityContent = new String[]{
				XJKApplication.getInstance().getString(R.string.you_can_reocrd_ecg_any_where),
				XJKApplication.getInstance().getString(R.string.you_can_check_his_record_any_where),
				XJKApplication.getInstance().getString(R.string.send_data_to_doc_consult_online),
				XJKApplication.getInstance().getString(R.string.after_the_operation_doc_make_a_follow_up_plan_for_u),
				XJKApplication.getInstance().getString(R.string.vip_unlimited_ecg_save_storage),
				XJKApplication.getInstance().getString(R.string.statistics_hr_and_show_you_doc_can_check),
				XJKApplication.getInstance().getString(R.string.algorithm_analysis_hr),
				XJKApplication.getInstance().getString(R.string.case_and_data_upload_service),
				XJKApplication.getInstance().getString(R.string.recent_situation_generate_report),
				XJKApplication.getInstance().getString(R.string.help_you_from_habits),
		};
		setContentView(R.layout.activity_vip_center);
		Window window = getWindow();
		// On Lollipop and later the layout runs under a transparent status bar, so the header
		// background shows behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			//设置状态栏底色颜色
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			//如果是Android5.0以上的手机 直接设置状态栏颜色为透明色
			window.setStatusBarColor(Color.TRANSPARENT);
		}
		// initView must run first, because initData and dealViewWithData use the bound views.
		initView();
		initData();
	}

	private void initView() {
		title().setTitle(getString(R.string.vip_center));
		mIvCrown = findViewById(R.id.iv_crown);
		mTvVipLevel = findViewById(R.id.tv_vip_level);
		mTvEquity = findViewById(R.id.tv_equity);
		mTvLimitTime = findViewById(R.id.tv_limit_time);
		mTvOverplusTime = findViewById(R.id.tv_overplus_time);
		mLinearProgress = findViewById(R.id.iv_progress);
		mRvVipEquity = findViewById(R.id.rv_vip_equity);
		mLlCoupons = findViewById(R.id.ll_coupon);
		mRlHead = findViewById(R.id.rl_head);
		mIvCouponBox = findViewById(R.id.iv_coupon_box);
		mTvCouponNum = findViewById(R.id.tv_coupon_num);
		mTvActivationNow = findViewById(R.id.tv_activation_now);
		mIvCard = findViewById(R.id.iv_card);
		mRvActivationCard = findViewById(R.id.rl_activation_card);
		mTvUpgradeVip = findViewById(R.id.tv_upgrade_vip);
		mScVipCenter = findViewById(R.id.sc_vip_center);

		// All three clickable views route to this activity's onClick.
		mLlCoupons.setOnClickListener(this);
		mTvUpgradeVip.setOnClickListener(this);
		findViewById(R.id.rl_activation_card).setOnClickListener(this);
	}

	private void initData() {
		mPresenter = applyPresenter(new VipCenterPresenter(this));

		// Prefers the connected device, looking up its stored info by name, and falls back to the
		// last device record.
		WatchInfoPacket currentDevice = BTController.getInstance().getCurrentDevice();
		if (currentDevice != null) {
			mWatchInfo = LocalModel.getLocalInfo(currentDevice.name);
			mWatchInfoStr = new Gson().toJson(mWatchInfo);
		} else {
			DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
			if (deviceInfo != null) {
				mWatchInfo = DeviceInfo.getBtInfo(deviceInfo);
				mWatchInfoStr = new Gson().toJson(mWatchInfo);
			}
		}
		mEcgId = getIntent().getStringExtra("ext_ecg_id");
		mOrderId = getIntent().getStringExtra("ext_order_id");
		// If neither source gave a watch, takes the first bound watch whose type is 0; the loop
		// stops at the first match.
		if (mWatchInfo == null){
			List<BTInfo> allBoundWatches = LocalModel.getAllBoundWatches();
			if (allBoundWatches != null && allBoundWatches.size() > 0){
				for (int i = 0; i < allBoundWatches.size(); i++) {
					if (allBoundWatches.get(i).type == 0){
						mWatchInfo = allBoundWatches.get(i);
						mWatchInfoStr = new Gson().toJson(mWatchInfo);
						break;
					}
				}
			}
		}
		// A status passed in as JSON lets the page render at once, without the database lookup or
		// network call.
		String vipStatusStr = getIntent().getStringExtra("ext_vip_status");
		if (!TextUtils.isEmpty(vipStatusStr)) {
			mStatusInfo = new Gson().fromJson(vipStatusStr, VipStatusInfo.class);
		}
		mEquitys = new ArrayList<>();
		mAdapter = new EquityAdapter();
		// This layout manager never scrolls vertically, so scrolling is left to the enclosing
		// view.
		mRvVipEquity.setLayoutManager(new LinearLayoutManager(this) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		});
		mRvVipEquity.setAdapter(mAdapter);
		// Coupon request uses the stored user id and vip type, which onGetStatusSuccess keeps
		// current.
		mPresenter.getWaitForGetCouponsList(
				SharedUtils.getString("key_user_id"),
				SharedUtils.getInt("key_vip_type", 0),
				0);
		mPresenter.queryWaitFetchCouponList();
		// With no status in the intent, a cached database row for this user is shown first if one
		// exists, then a server query always follows; with no cache the header stays unstyled
		// until onGetStatusSuccess arrives.
		if (mStatusInfo == null) {
			String userId = SharedUtils.getString("key_user_id");
			List query = DataBaseHelper.getInstance().query(
					new QueryBuilder(VipStatusInfo.class).whereEquals("userId", userId)
			);
			if (query != null && query.size() > 0){
				mStatusInfo = (VipStatusInfo) query.get(0);
				dealViewWithData(mStatusInfo);
			}
			mPresenter.queryVipStatus(SharedUtils.getString("key_user_id"));
		} else {
			dealViewWithData(mStatusInfo);
		}
	}

	@Override
	public void onGetStatusSuccess(VipStatusInfo status) {
		if (status == null){
			toast(getString(R.string.reque_vip_status_error_please_retry));
			finish();
			return;
		}
		mStatusInfo = status;
		dealViewWithData(status);
		SharedUtils.putInt("key_vip_type", status.vipType);
	}

	@Override
	public void onGetStatusFailed(String msg) {
		toast(msg);
	}

	@Override
	public void onGetDeviceWaitFetchCouponListSuccess(List<DeviceCouponInfo> deviceCouponInfoList) {
	}

	@Override
	public void onGetCouponsListSuccess(ArrayList<CouponInfo> couponInfoList) {
	}

	/**
	 * A null list shows a count of 0 but leaves mCouponList untouched, so the coupon click stays
	 * disabled if it was never set.
	 */
	@Override
	public void onGetAllCouponsListSuccess(List<Object> objectList) {
		if (objectList != null){
			mCouponList = new ArrayList<>();
			mCouponList.addAll(objectList);
			mTvCouponNum.setText(getString(R.string.current_coupon_num, objectList.size()));
		} else {
			mTvCouponNum.setText(getString(R.string.current_coupon_num, 0));
		}

	}

	/**
	 * vipType 0 is a plain user, 1 a paid member and 2 a trial member; any other value leaves the
	 * header as it was but still updates the card and the list.
	 */
	private void dealViewWithData(VipStatusInfo info) {
		if (info != null) {
			switch (info.vipType) {
				case 0:
					mRlHead.setBackgroundResource(R.drawable.bg_title_blue_large);
					mIvCrown.setImageResource(R.drawable.member_userbadge_ico);
					mTvVipLevel.setText(R.string.normal_user);
					mTvVipLevel.setTextColor(0xffd4e8fc);
					mTvEquity.setTextColor(0xff295f94);
					// Plain users are told they have 4 benefits, which matches the adapter greying
					// out every row after index 3.
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_equity_num_normal, 4), mTvEquity);
					mTvLimitTime.setTextColor(0xffffffff);
					mTvLimitTime.setText(getString(R.string.vip_limit_time_normal, "一直有效"));
					mTvOverplusTime.setVisibility(View.GONE);
					mLinearProgress.setProgressPercent(0f);
					mLlCoupons.setBackgroundResource(R.drawable.bg_normal_coupon);
					mIvCouponBox.setImageResource(R.drawable.member_userpresent_ico);
					mTvActivationNow.setBackgroundResource(R.drawable.bg_user_activation);
					mIvCard.setImageResource(R.drawable.member_uservipcard_ico);
					mTvUpgradeVip.setBackgroundColor(0xff5696d6);
					mTvUpgradeVip.setText(R.string.upgrade_to_svip);
					break;
				case 1:
					mRlHead.setBackgroundResource(R.drawable.bg_title_golden_large);
					mIvCrown.setImageResource(R.drawable.member_vipbadge_ico);
					mTvVipLevel.setText(R.string.svip);
					mTvVipLevel.setTextColor(0xfffef2d4);
					mTvEquity.setTextColor(0xffbf7a12);
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_equity_num, 11), mTvEquity);
					mTvLimitTime.setTextColor(0xfff6e6c0);
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_limit_time,
							DateUtils.getTimeString(info.vipEndTime, 2)), mTvLimitTime);
					mTvOverplusTime.setVisibility(View.VISIBLE);
					// remaining and total membership days
					int overplusTime = (int) ((info.getRealTime(info.vipEndTime) - info.getRealTime(System
							.currentTimeMillis())) / 86400000L);
					int totalTime = (int) ((info.getRealTime(info.vipEndTime) - info.getRealTime(info.vipStartTime)) /
							86400000L);
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_overplus_time, overplusTime),
							mTvOverplusTime);
					mLlCoupons.setBackgroundResource(R.drawable.bg_svip_coupon);
					mIvCouponBox.setImageResource(R.drawable.member_vippresent_ico);
					mTvActivationNow.setBackgroundResource(R.drawable.bg_vip_activation);
					mIvCard.setImageResource(R.drawable.member_vipcard_ico);
					// The progress bar shows the remaining fraction of the membership span.
					mLinearProgress.setProgressPercent(overplusTime / (float) totalTime);
					mTvUpgradeVip.setBackgroundColor(0xffd9a65c);
					mTvUpgradeVip.setText(R.string.renew_svip);
					break;
				case 2:
					mRlHead.setBackgroundResource(R.drawable.bg_title_golden_large);
					mIvCrown.setImageResource(R.drawable.member_vipbadge_ico);
					mTvVipLevel.setText(R.string.experience_vip);
					mTvVipLevel.setTextColor(0xfffef2d4);
					mTvEquity.setTextColor(0xffbf7a12);
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_equity_desc), mTvEquity);
					mTvLimitTime.setTextColor(0xfff6e6c0);
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_limit_time,
							DateUtils.getTimeString(info.vipEndTime, 2)), mTvLimitTime);
					mTvOverplusTime.setVisibility(View.VISIBLE);
					// The same arithmetic as the paid case; only the level label and benefit text
					// differ.
					int overplusTime2 = (int) ((info.getRealTime(info.vipEndTime) - info.getRealTime(System
							.currentTimeMillis())) / 86400000L);
					int totalTime2 = (int) ((info.getRealTime(info.vipEndTime) - info.getRealTime(info.vipStartTime)) /
							86400000L);
					HtmlUtils.setHtmlSourceToTextView(getString(R.string.vip_overplus_time, overplusTime2),
							mTvOverplusTime);
					mLlCoupons.setBackgroundResource(R.drawable.bg_svip_coupon);
					mIvCouponBox.setImageResource(R.drawable.member_vippresent_ico);
					mTvActivationNow.setBackgroundResource(R.drawable.bg_vip_activation);
					mIvCard.setImageResource(R.drawable.member_vipcard_ico);
					mLinearProgress.setProgressPercent(overplusTime2 / (float) totalTime2);
					mTvUpgradeVip.setBackgroundColor(0xffd9a65c);
					mTvUpgradeVip.setText(R.string.renew_svip);
					break;
			}
		}
		// The activation card shows only when a watch is known and its activateVipStatus is 0; the
		// guide is posted so it runs after layout, when the card has a position to highlight.
		if (mWatchInfo != null) {
			if (mWatchInfo.activateVipStatus == 0) {
				mRvActivationCard.setVisibility(View.VISIBLE);
				findViewById(R.id.view_empty_card).setVisibility(View.VISIBLE);
				mRvActivationCard.post(new Runnable() {
					@Override
					public void run() {
						showNewGuide();
					}
				});
			} else {
				mRvActivationCard.setVisibility(View.GONE);
				findViewById(R.id.view_empty_card).setVisibility(View.GONE);
			}
		} else {
			mRvActivationCard.setVisibility(View.GONE);
			findViewById(R.id.view_empty_card).setVisibility(View.GONE);
		}
		// The list is rebuilt on every repaint because its icons depend on vipType.
		fillEquityData();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads mStatusInfo.vipType, so callers must have a non-null status first.
	 */
	private void fillEquityData() {
		if (mEquitys == null) {
			mEquitys = new ArrayList<>();
		}
		mEquitys.clear();
		for (int i = 0; i < equityName.length; i++) {
			EquityInfo equityInfo = new EquityInfo();
			if (mStatusInfo.vipType == 0) {
				equityInfo.logo = EQUITY_LOGO[i];
			} else {
				equityInfo.logo = EQUITY_LOGO_VIP[i];
			}
			equityInfo.name = equityName[i];
			equityInfo.content = equityContent[i];
			mEquitys.add(equityInfo);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_upgrade_vip:
				// While the watch still has a free membership to activate, upgrading is blocked: a
				// toast shows, and 2 seconds later the page scrolls back to the top.
				if (mWatchInfo != null && mWatchInfo.activateVipStatus == 0) {
					toast(getString(R.string.the_device_have_free_vip_please_click_activation));
					mScVipCenter.postDelayed(new Runnable() {
						@Override
						public void run() {
							mScVipCenter.scrollTo(0, 0);
						}
					}, 2000);
				} else if (mStatusInfo != null) {
					Intent intent = new Intent(this, VIPUpgradeActivity.class);
					intent.putExtra(EXT_VIP_TYPE, mStatusInfo.vipType);
					// The ecg and order ids are forwarded only as a pair.
					if (!TextUtils.isEmpty(mEcgId) && !TextUtils.isEmpty((mOrderId))) {
						intent.putExtra("ext_ecg_id", mEcgId);
						intent.putExtra("ext_order_id", mOrderId);
					}
					startActivityForResult(intent, RQ_RENEW_VIP);
				}
				break;
			case R.id.rl_activation_card:
				//激活会员卡
				Intent intent = new Intent(this, ActivationCardActivity.class);
				// mWatchInfoStr can be null here if initData found no watch.
				intent.putExtra("ext_watch_info", mWatchInfoStr);
				if (!TextUtils.isEmpty(mEcgId) && !TextUtils.isEmpty((mOrderId))) {
					intent.putExtra("ext_ecg_id", mEcgId);
					intent.putExtra("ext_order_id", mOrderId);
				}
				startActivityForResult(intent, RQ_ACTIVATION_CARD);
				break;
			case R.id.ll_coupon:
				// The coupon screen opens only when at least one coupon was loaded.
				if (mCouponList != null && mCouponList.size() > 0) {
					startActivityForResult(new Intent(this, GetCouponsActivity.class), RQ_GET_COUPONS);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After activation, the returned watch replaces mWatchInfo and the status is fetched
		// again; an empty watch extra skips the refetch, but the OK result is still passed back to
		// this screen's caller.
		if (requestCode == RQ_ACTIVATION_CARD && resultCode == RESULT_OK) {
			String watchInfo = data.getStringExtra("ext_watch_info");
			//激活会员卡成功
			//查询vip状态--更新页面信息
			if (!TextUtils.isEmpty(watchInfo)) {
				mWatchInfo = new Gson().fromJson(watchInfo, BTInfo.class);
				mPresenter.queryVipStatus(SharedUtils.getString("key_user_id"));
			}
			setResult(RESULT_OK);
		} else if (requestCode == RQ_RENEW_VIP && resultCode == RESULT_OK) {
			//升级会员成功/续费会员成功
			//查询vip状态--更新页面信息
			mPresenter.queryVipStatus(SharedUtils.getString("key_user_id"));
			setResult(RESULT_OK);
		} else if (requestCode == RQ_GET_COUPONS && resultCode == RESULT_OK) {
			// The coupon screen reports the new count; a missing extra shows 0.
			int couponNum = data.getIntExtra(EXT_COUPON_NUM, 0);
			mTvCouponNum.setText(getString(R.string.current_coupon_num, couponNum));

		}
	}

	/**
	 * Binds mEquitys to the list and reads the outer mStatusInfo to decide the text colors.
	 */
	class EquityAdapter extends RecyclerView.Adapter<EquityAdapter.ViewHolder> {

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_vip_equity, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			EquityInfo equityInfo = mEquitys.get(position);
			holder.mIvLogo.setImageResource(equityInfo.logo);
			holder.mTvName.setText(equityInfo.name);
			holder.mTvContent.setText(equityInfo.content);
			// For plain users, rows at positions 4 to 9 are greyed out; the first four stay in
			// normal colors.
			if (position > 3 && mStatusInfo.vipType == 0){
				holder.mTvName.setTextColor(0xffbcbcbc);
				holder.mTvContent.setTextColor(0xffdcdcdc);
			} else {
				holder.mTvName.setTextColor(0xff555555);
				holder.mTvContent.setTextColor(0xff787878);
			}
		}

		@Override
		public int getItemCount() {
			return mEquitys.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			ImageView mIvLogo;
			TextView mTvName;
			TextView mTvContent;

			public ViewHolder(View itemView) {
				super(itemView);
				mIvLogo = itemView.findViewById(R.id.iv_equity_logo);
				mTvName = itemView.findViewById(R.id.tv_equity_name);
				mTvContent = itemView.findViewById(R.id.tv_equity_detail);
			}
		}
	}

	/**
	 * Shows the activation-card guide at most once per activity (mGuide) and at most once overall,
	 * using the guide flag stored under key 8.
	 */
	private void showNewGuide() {
		if (mGuide != null) {
			return;
		}
		boolean guideStatus = SharedUtils.getNewGuideStatus(8);
		if (guideStatus) {
			//new v引导已显示
			return;
		}
		// set Guide attribute
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(mRvActivationCard)
				.setAlpha(200)
				.setHighTargetCorner(20)
				.setHighTargetPadding(5)
				.setOverlayTarget(false)
				.setOutsideTouchable(true);
		// Both the main button and the skip button close the guide the same way.
		builder.addComponent(new TopCenterNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
			@Override
			public void onclick() {
				dismissNewGuide();
			}

			@Override
			public void onSkipClick() {
				dismissNewGuide();
			}
		}, getString(R.string.click_here_immediate_activation)));
		// create guide
		mGuide = builder.createGuide();
		mGuide.setShouldCheckLocInWindow(true);
		mGuide.show(this);
	}

	/**
	 * Dismissing saves the shown flag, so later visits skip the guide.
	 */
	private void dismissNewGuide() {
		if (mGuide != null) {
			mGuide.dismiss();
			SharedUtils.setNewGuideStatus(true, 8);
		}
	}

}
