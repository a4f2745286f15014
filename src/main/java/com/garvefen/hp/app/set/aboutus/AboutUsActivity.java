/*
 * Runs the about screen: it shows the app version, links to information pages, checks for an app
 * update and offers hidden debug entries. On create it wires the title, binds clicks, fetches app
 * info to show a per-device version text, and runs an update check without toasts or a loading
 * indicator. The check-update row runs the same check with a loading indicator and feedback. Six
 * taps on the title open the register debug screen, and two long presses on the head image turn on
 * DebugController.beDebug, show the debug entries and write a detailed version string.
 */
package com.garvefen.hp.app.set.aboutus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.activity.DebugSetActivity;
import com.garvefen.hp.app.activity.DebugSetActivityForRegister;
import com.garvefen.hp.app.activity.DebugVerActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AppInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.utils.UpdateManager;

import io.reactivex.annotations.NonNull;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set on the first long press of the head image; nothing in this class reads it.
     */
    private long mSettingStartTime;
    private long mStartTime;

    private View tvDebugSet;
    private View tvDebugVer;
    private UpdateManager mUpdateManager;
    //判断是不是强制更新
    private int mAppForceUpdate;
    private ImageView mIvRedCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpdateManager = new UpdateManager(this);
        setContentView(R.layout.activity_about_us);

        title().setTitle(getString(R.string.set_about_us));
        title().setLeftClick(new Runnable() {
            @Override
            public void run() {
               finish();
            }
        });
        // Each title tap increments count, declared near the end of the class; the sixth tap opens
        // DebugSetActivityForRegister and resets the counter to zero.
        title().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                count++;
                if (count >= 6) {
                    startActivity(new Intent(AboutUsActivity.this, DebugSetActivityForRegister.class));
                    count = 0;
                }
            }
        });

        initListener();


        // Fetches app info on open; only a successful result updates the version text, and other
        // outcomes leave the layout's text in place.
        HttpEngine.api().appVersion().compose(applyDestroyEvent()).subscribe(new SampleObserver<Result<AppInfo>>() {
            @Override
            public void onNext(@NonNull Result<AppInfo> appInfoResult) {
                if (appInfoResult.isSuccess()) {
                    showAppInfo(appInfoResult.result);
                }
            }
        });
        // Runs the update check without a toast or loading indicator, so on open only the red dot
        // and the stored flags reflect the outcome.
        checkNewestVersion(false);
    }

    private void showAppInfo(AppInfo info) {
        if (null == info) {
            return;
        }
        final DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        // With no recorded device, 1000 is used as the type. Any type not matched below falls to
        // default and leaves the version text unchanged.
        int deviceType = null != deviceInfo ? XJKDevice.getDeviceTypeById(deviceInfo.number) : 1000;
        switch (deviceType) {
            // Each known device type shows its own version string from the Android part of the app
            // info.
            case XJKDevice.XJK_DEVICE_JKWEAR:
                ((TextView) findViewById(R.id.tv_version)).setText(info.getAndroid().getJKW());
                break;
            case XJKDevice.XJK_DEVICE_JKCARE:
                ((TextView) findViewById(R.id.tv_version)).setText(info.getAndroid().getJKC());
                break;
            case XJKDevice.XJK_DEVICE_TXJ_RXD:
                ((TextView) findViewById(R.id.tv_version)).setText(info.getAndroid().getTXJ());
                break;
            case XJKDevice.XJK_DEVICE_TXJ3_RXD:
                ((TextView) findViewById(R.id.tv_version)).setText((info.getAndroid().getJKA()));
                break;
            default:
                break;
        }

    }

    private void initListener() {
        mIvRedCircle = (ImageView) findViewById(R.id.iv_red_circle);
        findViewById(R.id.iv_set_head).setOnLongClickListener(this);
        // The head image is also bound to onClick, where its case does nothing; its behaviour
        // comes from the long-click listener.
        bindClick(R.id.tv_check_update, R.id.tv_function_intro, R.id.tv_company_info,
                R.id.tv_privacy_policy, R.id.tv_question_naire, R.id.iv_set_head);
        tvDebugSet = findViewById(R.id.tv_debug_set);
        tvDebugVer = findViewById(R.id.tv_debug_ver);
        bindClick(tvDebugSet, tvDebugVer);
        // Debug entries are shown for manufacturer builds, or when debug or production mode is on;
        // otherwise they keep the visibility set in the layout.
        if (Config.isManufacturer() || DebugController.beDebug || DebugController.beProducMode) {
            tvDebugSet.setVisibility(View.VISIBLE);
            tvDebugVer.setVisibility(View.VISIBLE);
        }
        // In register builds this decision overrides the one above. The entries stay visible only
        // when the stored flag is 0 and one of the debug conditions holds; otherwise they are
        // hidden.
        if (Config.isRegister()) {
            boolean enable = SharedUtils.getInt("key_l1_show_analysis_result_flag", 0) == 0
                    && (Config.isManufacturer() || DebugController.beDebug || DebugController.beProducMode);
            if (enable) {
                tvDebugSet.setVisibility(View.VISIBLE);
                tvDebugVer.setVisibility(View.VISIBLE);
            } else {
                tvDebugSet.setVisibility(View.GONE);
                tvDebugVer.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The four information rows open FuncWebActivity and differ only in the int passed under
        // "key_data" (1, 2, 3 and 6).
        switch (v.getId()) {
            case R.id.tv_function_intro:
                Intent introIntent = new Intent(this, FuncWebActivity.class);
                introIntent.putExtra("key_data", 1);
                startActivity(introIntent);
                break;
            case R.id.tv_company_info:
                Intent companyIntent = new Intent(this, FuncWebActivity.class);
                companyIntent.putExtra("key_data", 2);
                startActivity(companyIntent);
                break;
            case R.id.tv_privacy_policy:
                Intent protocolIntent = new Intent(this, FuncWebActivity.class);
                protocolIntent.putExtra("key_data", 3);
                startActivity(protocolIntent);
                break;
            case R.id.tv_question_naire:
                Intent questionNaireIntent = new Intent(this, FuncWebActivity.class);
                questionNaireIntent.putExtra("key_data", 6);
                startActivity(questionNaireIntent);
                break;
            case R.id.tv_debug_set:
                // Opened for a result so that onActivityResult can hide the debug entries when
                // this screen returns RESULT_OK.
                startActivityForResult(new Intent(this, DebugSetActivity.class), 0);
                break;
            case R.id.tv_debug_ver:
                startActivity(new Intent(this, DebugVerActivity.class));
                break;
            case R.id.tv_check_update:
                // A user-started check passes true, which turns on the loading indicator and gives
                // a toast or update dialog as feedback.
                checkNewestVersion(true);
                break;
            case R.id.iv_set_head:
                break;
        }
    }


    private void showVersion() {
        String version = "V2.1.0.0";
        // The build time is appended only while XJKApplication.showDetail is set, which the debug
        // long press turns on and onStop turns off.
        if (XJKApplication.showDetail) {
            version = "V2.1.0.0" + XJKApplication.buildTimes;
        }
        // Manufacturer and production builds add a " test" suffix, register and release builds
        // show the plain string, and other builds append XJKApplication.testVersion.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            ((TextView) findViewById(R.id.tv_version)).setText(version + " test");
        } else {
            if (Config.isRegister()) {
                ((TextView) findViewById(R.id.tv_version)).setText(version);
            } else {
                if (!Config.isRelease()) {
                    ((TextView) findViewById(R.id.tv_version)).setText(version + XJKApplication.testVersion);
                } else {
                    ((TextView) findViewById(R.id.tv_version)).setText(version);
                }
            }
        }

    }


    public void showUpdate(SyncDataInfo appVersionInfo) {
        // Ignores update info for any appId other than the one this screen requests. Otherwise it
        // stores the current time under "today_dot_hint_up" and hands the info to UpdateManager.
        if (!StringUtils.equals(appVersionInfo.appId, "YOUR_APP_ID"))
            return;
        SharedUtils.putString("today_dot_hint_up", System.currentTimeMillis() + "");
        mUpdateManager.showUpdate(appVersionInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // UpdateManager is asked to restore its state each time this screen comes back to the
        // foreground.
        mUpdateManager.reStoreApp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the detail flag on leaving, so the build-time suffix from the debug long press
        // does not persist past this screen.
        XJKApplication.showDetail = false;
    }

    private void checkNewestVersion(final boolean toast) {
        // Manufacturer, production and register builds return before any request; with toast set
        // they still tell the user why no check happened.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            XJKLog.i(TAG, "checkAPPVersion:生产版本不需要这个功能");
            if (toast) {
                toast(getString(R.string.product_version_not_check_upgrade));
            }
            return;
        } else if (Config.isRegister()) {
            XJKLog.i(TAG, "checkAPPVersion:送检版本不需要这个功能");
            if (toast) {
                toast(getString(R.string.current_version_is_newest));
            }
            return;
        }

        String type = "android";
        String appId = "YOUR_APP_ID";

        String version = "V2.1.0.0";
        // The library type sent is 106, or 104 when XJKApplication.debugUpgrade is set.
        int libType = 106;
        if (XJKApplication.debugUpgrade) {
            libType = 104;
        }
        ObserverHandler<Result<SyncDataInfo>> observer = new ObserverHandler<Result<SyncDataInfo>>(AboutUsActivity.this) {
            @Override
            public void success(Result<SyncDataInfo> result) {
                // Every successful response records the check time. A non-null result means a
                // newer version: the flag is set, the force-update value is kept and the red dot
                // is shown.
                SharedUtils.putString("upgrade_time", System.currentTimeMillis() + "");
                if (null != result.result) {
                    SharedUtils.putBoolean("app_has_new_version", true);
                    mAppForceUpdate = result.result.forceUpdate;
                    // The update dialog is shown only for a check the user started; the silent
                    // check on open only sets the dot and the flags.
                    if (toast) {
                        showUpdate(result.result);
                    }
                    setHasNewVersion(result);
                } else {
                    // A null result means no update: the stored flag is cleared and, for a
                    // user-started check, the user is told they have the newest version.
                    SharedUtils.putBoolean("app_has_new_version", false);
                    if (toast) {
                        toast(getString(R.string.current_version_is_newest));
                    }
                }
            }
        };
        // The loading indicator is turned on only for the check the user asked for.
        if (toast) {
            observer.withLoading(true);
        }
        HttpEngine.api().syncData(type, appId, version, libType).compose(applyDestroyEvent()).subscribe(observer);
    }

    private void setHasNewVersion(Result<SyncDataInfo> result) {
        // Here this is reached only with a non-null result, so the dot is shown. The hide branch
        // applies if it is ever called with an empty result.
        if (null != result.result) {
            mIvRedCircle.setVisibility(View.VISIBLE);
        } else {
            mIvRedCircle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK hides the debug entries; the request code is not checked, and
        // DebugSetActivity is the only screen opened for a result here.
        if (resultCode == RESULT_OK) {
            tvDebugSet.setVisibility(View.GONE);
            tvDebugVer.setVisibility(View.GONE);
        }
    }

    /**
     * Counts title taps toward the sixth tap that opens the register debug screen.
     */
    int count = 0;

    @Override
    public boolean onLongClick(View view) {
        // Works only while debug is off. The first long press stores tag 0 and the start time; the
        // next one computes 0 + 2 = 2, which turns on debug, shows the entries and the detailed
        // version, and clears the tag.
        if (view.getId() == R.id.iv_set_head) {
            if (!DebugController.beDebug) {
                Object tag = view.getTag();
                if (null == tag) {
                    tag = 0;
                    view.setTag(tag);
                    mSettingStartTime = System.currentTimeMillis();
                } else {
                    tag = (int) tag + 2;
                    if ((int) tag == 2) {
                        ToastUtils.show(this, getString(R.string.open_debug_set));
                        DebugController.beDebug = true;
                        tvDebugSet.setVisibility(View.VISIBLE);
                        tvDebugVer.setVisibility(View.VISIBLE);
                        view.setTag(null);
                        XJKApplication.showDetail = true;
                        showVersion();
                    } else {
                        view.setTag(null);
                        tag = 0;
                    }
                }
            }
        }
        // Returns false so the long press is not consumed.
        return false;
    }
}
