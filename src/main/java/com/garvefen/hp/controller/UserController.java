/*
 * Logs the user out. Slow cleanup runs on a new thread: device info, relation type, stored
 * preferences, cached UserInfo rows and the push service. The calling thread meanwhile clears
 * activities, posts LoginOutEvent and WatchNewVersion(false), and starts LoginActivity. The
 * singleton holds no state, and init does nothing.
 */
package com.garvefen.hp.controller;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.LoginOutEvent;
import com.garvefen.hp.event.WatchNewVersion;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class UserController {

	public static final String TAG = UserController.class.getSimpleName();

	private static class Create {
		private static final UserController INSTANCE = new UserController();
	}

	public static UserController getInstance() {
		return Create.INSTANCE;
	}

	private UserController() {
	}

	public void init() {

	}

	/**
	 * 用户退出
	 */
	@SuppressLint("CheckResult")
	public void exit() {
		// The 1 ms timer and newThread scheduler move the cleanup off the caller, so it can still
		// be running after LoginActivity starts.
		Observable.timer(1, TimeUnit.MILLISECONDS)
				.observeOn(Schedulers.newThread())
				.subscribe(new SampleObserver<Long>() {
					@Override
					public void onNext(Long aLong) {
						LocalModel.clearAllDeviceInfo();
						LocalModel.clearRelationType();//退出重置关系类型
						clearShared();
						DataBaseHelper.getInstance().deleteAll(UserInfo.class);
						JPushController.getInstance().stop();
					}
				});
		ActivityController.getInstance().clearAll();
		EventBus.getDefault().post(new LoginOutEvent());
		EventBus.getDefault().post(new WatchNewVersion(false));
		Intent intent = new Intent(XJKApplication.getInstance(), LoginActivity.class);
		// The start comes from the application context, not an Activity, so Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		XJKApplication.getInstance().startActivity(intent);
		XJKApplication.isInitJPushSuccess = false;
		RYIMManager.getManager().delAllNewMessage();
	}

	/**
	 * Synchronized on the singleton so two cleanups cannot interleave. Most string keys are set to
	 * null, key_pedometer to an empty string, and boolean keys to false.
	 */
	private synchronized void clearShared() {
		SharedUtils.putString("key_user_id", null);
		SharedUtils.putString("key_phone", null);
		SharedUtils.putString("key_secret", null);
		SharedUtils.putString("ecg_gain", null);
		SharedUtils.putString("ecg_walk_speed", null);
		SharedUtils.putString("related_user", null);
		SharedUtils.putBoolean("netWatch", false);
		SharedUtils.putString("pwd256", null);
		SharedUtils.putString("last_bind_device", null);
		SharedUtils.putString("last_unbind_device", null);
		SharedUtils.putString("key_pedometer", "");
		WatchUpgradeManager.getInstance().forceResetUpdate();//恢复升级状态为未升级

		SharedUtils.putString("switch_phone_debug", null);
		SharedUtils.putString("switch_phone_show_ad", null);
		SharedUtils.putString("switch_phone_unbind_old_device", null);
		SharedUtils.putString("switch_watch_debug", null);
		SharedUtils.putString("switch_ecg_offline", null);
		SharedUtils.putString("switch_auto_sreenoff", null);
		SharedUtils.putString("switch_pacemaker", null);
		SharedUtils.putString("switch_measure_ecg_screenoff", null);

		XJKLog.d(TAG, "修改手表升级状态为"+false);
		SharedUtils.putBoolean("watch_has_new_version", false);
		SharedUtils.putBoolean("txj_has_new_version", false);
		SharedUtils.putString("watch_ota_user_choose", null);//用户对手表新版本选择归位为空

		SharedUtils.putBoolean("key_sync_time_of_phone", false);
	}

}
