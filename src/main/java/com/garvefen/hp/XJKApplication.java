/*
 * Application subclass that sets up the app's process-wide services and then routes global events.
 * In onCreate it fixes the night mode, starts activity tracking, sends returning users past the
 * welcome screen and installs the refresh-layout defaults. Only in the main process, and only once
 * the guide flag is stored, it runs the one-time setup: crash reporting, the network receiver,
 * EventBus, push, the JSON parser for HTTP and the debug viewer. After setup the object is an
 * EventBus subscriber: push events either update stored values or start activities with
 * FLAG_ACTIVITY_NEW_TASK, and watch Wi-Fi packets are collected and open the Wi-Fi connection
 * screen. The flags isInitOther, isListenWifi and isStartWifiActivity stop that work from
 * repeating.
 */
package com.garvefen.hp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.api.ApiClient;
import com.mivatec.lororutil.http.api.JsonParser;
import com.mivatec.lororutil.http.api.ResultException;
import com.mivatec.lororutil.http.api.TypeInfo;
import com.mivatec.lororutil.view.ViewUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tencent.bugly.crashreport.CrashReport;
import com.garvefen.baseutils.androidtools.uother.CheckProgress;
import com.garvefen.baseutils.debuger.Debug;
import com.garvefen.baseutils.debuger.DebugUtils;
import com.garvefen.baseutils.debuger.DebugViewService;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.activity.WelcomeActivity;
import com.garvefen.hp.app.diseasedetect.DiseaseDetect;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.ECGDetailActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.followup.FollowUpActivity;
import com.garvefen.hp.app.message.MessageCenterActivity;
import com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.app.set.watchset.WifiConnectionActivity;
import com.garvefen.hp.app.todo.NetTimerEntity;
import com.garvefen.hp.app.todo.RemindMsgToWatch;
import com.garvefen.hp.app.todo.SyncRemindService;
import com.garvefen.hp.app.todo.TimeEntity;
import com.garvefen.hp.app.todo.TimerClockInfo;
import com.garvefen.hp.app.user.MyCouponsActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.bt.packet.TodoRequestPacket;
import com.garvefen.hp.bt.packet.WatchWifiConnectionPacket;
import com.garvefen.hp.bt.packet.WatchWifiListResponsePacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.FileController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.entity.AFConfirm;
import com.garvefen.hp.entity.PushFollowData;
import com.garvefen.hp.event.NetworkStateEvent;
import com.garvefen.hp.event.NewFollowUpEvent;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpReturnAdapter;
import com.garvefen.hp.http.IntegerDefault0Adapter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.msgentity.LoginoutEntity;
import com.garvefen.hp.jpush.PushReceiver;
import com.garvefen.hp.jpush.event.PushMsgEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.MessageModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.ActivityLifecycleCallbacksAdapter;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Static instance exposed through getInstance; getResources is overridden so every lookup through
 * it pins the font scale to 1.
 */
public class XJKApplication extends MultiDexApplication {
    public static final String TAG = "XJKApplication";
    private String versionName;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Assigned in the constructor, so getInstance works before onCreate runs, but mContext stays
     * null until onCreate has set it.
     */
    private static XJKApplication mApplication;

    public static XJKApplication getInstance() {
        return mApplication;
    }

    public XJKApplication() {
        mApplication = this;
    }

    /**
     * Captured once, when the class is loaded, so it holds roughly the process start time in epoch
     * milliseconds.
     */
    public static long time = System.currentTimeMillis();

    private Context mContext;
    private Handler handler;
    public static String deviceID;//设备id

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Only stored and read through the setters above; nothing in this class measures the screen.
     */
    private int width;
    private int height;

    /**
     * Starts the IM login only when both the stored user id and the stored "pwd256" value are
     * non-empty; if either is missing it only logs.
     */
    private void initController() {
        XJKLog.i("applicationZPW", "初始化一次");
        String userId = SharedUtils.getString("key_user_id");
        String pwd = SharedUtils.getString("pwd256");
        if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(pwd))
            RYIMManager.getManager().init(userId, pwd);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The log is flushed before the managers are torn down, so entries written up to this
        // point are not lost if a later release call fails.
        XJKLog.flush();
        XJKDeviceManager.getManager().releaseCurrentDevice();
        TXJEventManager.getInstance().destory();
        BLEController.getController().destory();
        FilterResource.getInstance().destory();
        ECGHrUtils.getInstance().destory();
        // Activity tracking is cleared only after the device, BLE and ECG helpers are released,
        // and the file controller is stopped last.
        ActivityController.getInstance().clearAll();

        FileController.getInstance().stop();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private static final String CHCHE_NAME = "cache_path";
    public static String buildTimes = ".010";
    public static String testVersion = ".t19";
    public static boolean debug = true;
    public static boolean debugUpgrade = false;
    /**
     * Starts true; onCreate sets it to false for manufacturer builds or when
     * DebugController.beProducMode is set, before any setup runs.
     */
    public static boolean enableEncypt = true;
    public static boolean debugTXJConnectWithoutDiscover = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Forces the light theme for every AppCompat screen, whatever the system dark-mode setting
        // is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (Config.isManufacturer() || DebugController.beProducMode) {
            enableEncypt = false;
        }
        // getCurrentActivityName reads this field through the singleton, so it must be set before
        // any Wi-Fi event can arrive.
        mContext = getApplicationContext();
        ActivityController.getInstance().registerLife(this);
        // 看过引导（key_guide）的用户再启动时不再看引导页，如引导结束那样进入登录页（已登录则由它进首页）
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The flag is read on every activity creation, so the redirect applies from the
                // launch after the guide flag is stored. Finishing WelcomeActivity keeps it off
                // the back stack.
                if (activity instanceof WelcomeActivity && SharedUtils.getBoolean("key_guide")) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                }
            }
        });
         /* 确保初始化代码只执行一次 */
        if (SharedUtils.getBoolean("key_guide") && CheckProgress.getProgressName(this).equals(getPackageName())) {
            XJKLog.d("XJKApplication", "InitializeService init");
            InitializeService.init(this);
            FilterResource.getInstance().init();
            ECGHrUtils.getInstance().init();
            initOtherSdk();
        }


        /**设置全局的Header构建器*/
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            // The creator runs for each new SmartRefreshLayout, so every list gets its own header
            // with a 13 title text size and a 16 arrow size.
            ClassicsHeader header = new ClassicsHeader(context);
            header.setTextSizeTitle(13);
            header.setDrawableArrowSize(16);
            return header;
        });
        /**设置全局的Footer构建器*/
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            ClassicsFooter footer = new ClassicsFooter(context);
            // Translate style makes the footer move with the content instead of staying fixed
            // behind it.
            footer.setSpinnerStyle(SpinnerStyle.Translate);
            footer.setTextSizeTitle(13);
            footer.setDrawableArrowSize(16);
            return footer;
        });
        // A static field shared by all ClassicsFooter instances, so it changes the "no more data"
        // text in every list in the app.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "我也是有底线的";
        /*初始化为手机同步还是蓝牙同步时间*/
        syncTimeFromPhone = SharedUtils.getBoolean("key_sync_time_of_phone", false);
    }

    /*以下库都是在程序启动时应该初始化的，在Application中统一管理*/
    public boolean isInitOther = false;
    /**
     * Declared here but never read or written by the code in this class.
     */
    public boolean isRunBackGround = false;

    public void initOtherSdk() {
        // Makes repeated calls no-ops. The flag is set only after the push setup below finishes,
        // so an exception before that leaves it false and a later call runs the setup again.
        if (!isInitOther) {
            // Checked again because initOtherSdk is public. The crash reporter and the network
            // receiver are limited to the main process, while the EventBus and push setup below
            // run in whatever process calls this.
            if (CheckProgress.getProgressName(this).equals(getPackageName())) {
                registerNetStateReceiver();
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
                strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                    @Override
                    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                               String errorMessage, String errorStack) {
                        // Flushing the log at the start of crash handling writes buffered entries
                        // to disk before the process dies.
                        XJKLog.i("crash", "-----------------------------crash----------------------------");
                        XJKLog.flush();
                        // Returning the superclass result adds no extra key/value data to the
                        // crash report.
                        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                    }

                    @Override
                    public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                                                String errorMessage, String errorStack) {
                        XJKLog.i("crash", ">>>>>>>>>>>>>>>>>>>>>>>>onCrashHandleStart2GetExtraDatas");
                        return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
                    }
                });
                // The third argument puts the crash SDK in debug mode; the strategy carries the
                // callbacks above.
                CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true, strategy);

            }
            // Registers the application context, which is this Application, so the @Subscribe
            // methods in this class start receiving push and Wi-Fi events. The isRegistered check
            // stops a duplicate registration from throwing.
            if (!EventBus.getDefault().isRegistered(getApplicationContext())) {
                EventBus.getDefault().register(getApplicationContext());
                XJKLog.d("XJKApplication", "注册EventBus PushReceiver");
            }
            //判断是否有权限设置
            PermissionUtil.init(this);
            //jpush
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
            // Whatever registration ID the push SDK returns at this point is stored as is under
            // key_registration_id.
            String registrationID = JPushInterface.getRegistrationID(this);
            XJKLog.d("XJKApplication", "初始化 jpush registrationId = " + registrationID);
            SharedUtils.putString("key_registration_id", registrationID);
            XJKLog.d("XJKApplication", " 极光是否正常运行 ===  " + !JPushInterface.isPushStopped(this));
            isInitOther = true;

            // Runs after the push setup and before the crash handler, the HTTP utilities and the
            // debug viewer, so all of these are in place once isInitOther is true.
            closeAndroidPDialog();
            CrashHandler.init(this);
            setMivatecUtil();
            setDebuger();
        }
    }

    /**
     * Sets up the shared HTTP layer: TypeInfo.setRawType is given Observable and Call, and one
     * Gson instance does all parsing. That Gson reads and writes dates as "yyyy-MM-dd HH:mm:ss"
     * and uses IntegerDefault0Adapter for both Integer and int fields.
     */
    private void setMivatecUtil() {
        TypeInfo.setRawType(Observable.class, Call.class);
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(Integer.class, new IntegerDefault0Adapter())
                .registerTypeAdapter(int.class, new IntegerDefault0Adapter())
                .create();
        ApiClient.setJsonParser(new JsonParser() {
            @Override
            public Object jsonToObject(String json, TypeInfo info) {
                // Uses info.getType() rather than a raw class, so generic response types such as a
                // list of beans keep their element type.
                return gson.fromJson(json, info.getType());
            }

            @Override
            public String objectToJson(Object o) {
                return gson.toJson(o);
            }
        });
        // HttpReturnAdapter is added to ApiClient's return adapters.
        ApiClient.addReturnAdapter(new HttpReturnAdapter());
        // Gives ViewUtil the generated R.id class, together with the two hump settings below.
        ViewUtil.setGlobalIdClass(R.id.class);
        ViewUtil.setSuiteHump(true);
        ViewUtil.setHumpPriority(1);
        // With a global handler installed, RxJava sends errors it cannot deliver here instead of
        // to the thread's uncaught-exception handler. UndeliverableException is unwrapped to its
        // cause, only ResultException is logged, and all other errors are dropped without a trace.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                if (throwable instanceof UndeliverableException) {
                    throwable = throwable.getCause();
                }
                if (throwable instanceof ResultException) {
                    XJKLog.e("Undeliverable exception", Log.getStackTraceString(throwable));
                }
            }
        });
    }

    /**
     * Sets up the debug overlay: its icon, the selectable keys taken from Config.TYPE_INFO, and a
     * source of crash logs.
     */
    private void setDebuger() {
        DebugViewService.setIcon(R.mipmap.ic_launcher_application);
        DebugViewService.setSelects(Config.TYPE_INFO.keySet().toArray(new String[0]));
        DebugViewService.setCrashFileController(new DebugUtils.CrashFileController() {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            @Override
            public List<Debug> all(Context context) {
                List<Debug> debugs = new ArrayList<>();
                File file = FileDirUtils.getDirFile("log");
                if (file.exists()) {
                    File[] list = file.listFiles();
                    if (list != null) {
                        for (File file1 : list) {
                            if (file1.isFile() && file1.getName().endsWith(".elog")) {
                                Debug debug = new Debug();
                                debug.url = format.format(new Date(file1.lastModified()));
                                debug.parmas = file1.getName();
                                debug.result = DebugUtils.readFile(file1);
                                debugs.add(debug);
                            }
                        }
                    }
                }
                return debugs;
            }

            @Override
            public void clear() {

            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here resets fontScale to 1 before the superclass passes the new
        // configuration on.
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pins the text scale to 1 so the system font-size setting cannot enlarge the layouts. For
     * example, if the user picks 1.3, the first call writes 1 back into the shared configuration
     * and applies it; later calls see 1 and skip the update.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {//非默认值
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    private void checkFileUriPermission() {
        // On API 24 and above this installs an empty VM policy, which replaces any StrictMode VM
        // policy set before it.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }


    /**
     * The receiver instance is not kept, so this registration stays in place for the life of the
     * process.
     */
    private void registerNetStateReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetStateReceiver receiver = new NetStateReceiver();
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Runs on each connectivity broadcast, whichever direction the change goes.
     */
    public class NetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posted sticky, so a subscriber that registers later still gets the most recent
            // network event.
            EventBus.getDefault().postSticky(new NetworkStateEvent());
            // The remind sync service is started, with argument 4, only when NetworkUtils.isWork()
            // reports a working network.
            if (NetworkUtils.isWork())
                SyncRemindService.startRemindService(XJKApplication.getInstance().getApplicationContext(), 4);
        }
    }

    //session是否可用的标识
    private boolean mSessionStatus = true;

    /**
     * 设置session的状态
     */
    public void setSessionStatus(boolean sessionStatus) {
        mSessionStatus = sessionStatus;
    }

    /**
     * 获取session的状态
     */
    public boolean getSessionStatus() {
        return mSessionStatus;
    }

    /**
     * Appends buildTimes to the installed versionName; for example, a versionName of "2.3" gives
     * "2.3.010".
     */
    private String getVersion() throws Exception {
        return (getPackageManager().getPackageInfo(getPackageName(), 0).versionName) + buildTimes;
    }


    /**
     * Runs on the main thread. Received pushes (TYPE_RECEIVED) only update state, and other
     * informType values are ignored. Clicked pushes (TYPE_CLICK_VIEW) mark the message read and
     * open a screen chosen by informType. Push types other than these two are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedPushMessageEvent(PushMsgEvent event) {
        DateUtils dateUtils = new DateUtils();
        XJKLog.i(TAG, "收到通知 event + " + event.content);
        if (event.type == PushReceiver.TYPE_RECEIVED) {
            switch (event.informType) {
                case -1:
                    EventBus.getDefault().post(new LoginoutEntity());
                    break;
                case 12:
                    // Kept until the matching clicked push of type 12 clears it further down.
                    SharedUtils.putString("key_unread_expert_newest_message", event.ext);
                    break;
                case 8:
                    EventBus.getDefault().postSticky(new NewFollowUpEvent());
                    break;
                case 9:
                    try {
                        JSONObject extras = new JSONObject(event.ext);
                        XJKLog.i(TAG, "手表房颤告警确认推送" + extras);
                        AFConfirm afConfirm = new AFConfirm();
                        // The watch is not told directly about this confirmation; DiseaseDetect
                        // gets the record with notifyWatch set to false.
                        afConfirm.notifyWatch = false;
                        if (extras.has("deviceNumber")) {
                            // The cast throws if deviceNumber is not a string; that exception,
                            // like a JSON parse error, is caught below and logged.
                            afConfirm.deviceNumber = (String) extras.get("deviceNumber");
                        }
                        if (extras.has("startTime")) {
                            // The start time string is turned into epoch milliseconds; a parse
                            // failure also ends in the catch below.
                            afConfirm.timestamp = DateUtils.parse_yyyyMMddHHmmss((String) extras.get("startTime")).getTime();
                        }
                        // Both a device number and a non-zero timestamp are needed; otherwise the
                        // confirmation is only logged and nothing is handled.
                        if (!TextUtils.isEmpty(afConfirm.deviceNumber) && afConfirm.timestamp != 0) {
                            afConfirm.userId = SharedUtils.getString("key_user_id");
                            DiseaseDetect.handleServerAnalyse(afConfirm);
                        } else {
                            XJKLog.i(TAG, "推送的房颤确认消息，信息不全，不推送手表：" + afConfirm.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        XJKLog.i(TAG, "9:Unexpected: extras is not a valid json" + e);
                    }
                    break;
            }
        } else if (event.type == PushReceiver.TYPE_CLICK_VIEW) {
            // The read-status call uses the first stored UserInfo. With no stored user the method
            // returns here, and no screen is opened either.
            List<UserInfo> infos = DataBaseHelper.getInstance().query(new QueryBuilder(UserInfo.class));
            if (infos == null || infos.size() == 0) return;
            // The request runs on the io scheduler and the result only reaches the log. The screen
            // below opens at once, without waiting for it.
            MessageModel.updateReadStatus(infos.get(0).userId, event.iid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResourceObserver<Result<String>>() {
                @Override
                public void onNext(Result<String> entity) {
                    if (entity.isSuccess()) {
                        XJKLog.i(TAG, "用户点击通知栏通知后制为已读成功");
                    } else {
                        XJKLog.i(TAG, "用户点击通知栏通知后制为已读失败");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XJKLog.i(TAG, "用户点击通知栏通知后制为已读错误");
                }

                @Override
                public void onComplete() {

                }
            });
            if (event.informType == 1) {
                try {
                    JSONObject extras = new JSONObject(event.ext);
                    // The JSON in ext is read twice: as a whole into ConsultInfo, and again to
                    // take "address", which overwrites counselId.
                    Intent intent = new Intent(this, ConsultChatActivity.class);//单聊会话
                    ConsultInfo consultInfo = JsonUtils.fromJson(event.ext, ConsultInfo.class);
                    consultInfo.counselId = extras.optString("address");
                    intent.putExtra("key_data", JsonUtils.toJson(consultInfo));
                    intent.putExtra("key_is_from_push", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "Unexpected: extras is not a valid json" + e);
                }
            } else if (event.informType == 2) {
                try {
                    JSONObject extras = new JSONObject(event.ext);
                    ECGInfo ecgInfo = new ECGInfo();
                    ecgInfo.analysis = extras.optInt("analysis");
                    ecgInfo.dataUrl = extras.optString("dataUrl");
                    ecgInfo.endTime = extras.optString("endTime");
                    ecgInfo.md5 = extras.optString("md5");
                    ecgInfo.startTime = extras.optString("startTime");
                    ecgInfo.userId = extras.optString("userId");
                    // Both id and url come from the "address" field of the push extras.
                    ecgInfo.id = extras.optString("address");
                    ecgInfo.url = extras.optString("address");
                    // The disease list arrives as a JSON string nested inside the extras, so it is
                    // parsed again with a TypeToken for a list of Disease.
                    String json = extras.optString("disease");
                    Type type = new TypeToken<ArrayList<Disease>>() {
                    }.getType();
                    ArrayList<Disease> info = new Gson().fromJson(json, type);
                    ecgInfo.disease = info;
                    Intent intent = new Intent();
                    // Chooses the screen from bit 4 of the type that FileInfo derives from the
                    // data URL's file name. A type of 5 gives 5 & 4 = 4, so TXJ3ECGActivity opens;
                    // a type of 3 gives 0, so ECGActivity opens.
                    if ((FileInfo.getTypeByName(ecgInfo.dataUrl) & 4) != 0) {
                        intent.setClass(this, TXJ3ECGActivity.class);
                    } else {
                        intent.setClass(this, ECGActivity.class);
                    }
                    intent.putExtra("key_data", JsonUtils.toJson(ecgInfo));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "Unexpected: extras is not a valid json" + e);
                }
            } else if (event.informType == 8 ||
                    event.informType == 4 ||
                    event.informType == 0 ||
                    event.informType == 7
            ) {
                // For these follow-up types ext holds a JSON object, and its "address" becomes the
                // followId. An empty ext opens nothing.
                String ecgId = event.ext;
                XJKLog.i(TAG, "pushData:" + ecgId);
                if (!TextUtils.isEmpty(ecgId)) {
                    PushFollowData pushData = new Gson().fromJson(ecgId, PushFollowData.class);
                    XJKLog.i(TAG, "pushData followId:" + pushData.getAddress());
                    Intent intent = new Intent(this, FollowUpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("followId", pushData.getAddress());
                    startActivity(intent);
                }
            } else if (event.informType == 10) {
                //点击跳转到“我的卡券”
                startActivity(new Intent(this, MyCouponsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (event.informType == 12) {
                String tempUnreadExpertNewestMessage = SharedUtils.getString("key_unread_expert_newest_message");
                // The stored unread value is cleared only when it equals this push's ext, so a
                // newer unread message stored since then is kept.
                if (!TextUtils.isEmpty(tempUnreadExpertNewestMessage) && tempUnreadExpertNewestMessage.equals(event.ext))
                    SharedUtils.putString("key_unread_expert_newest_message", "");
                Intent intent = new Intent(this, ECGDetailActivity.class);
                intent.putExtra("ext_push_expert_ecg_info", event.ext);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (event.informType == 13) {
                Intent intent = new Intent(this, FuncWebActivity.class);
                // Passes the integer 8 as key_data to choose what FuncWebActivity shows.
                intent.putExtra("key_data", 8);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                //其他情况 打开消息中心
                Intent intent = new Intent(this, MessageCenterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Converts server reminder times to local TimeEntity values in epoch milliseconds and builds a
     * single reminder. Integer.parseInt throws NumberFormatException if the clock id is not
     * numeric. When the Bluetooth state is below 301 the reminder is stored for later; otherwise
     * it is sent at once.
     */
    private void sendTimerClock(TimerClockInfo timerClockInfo) {
        DateUtils dateUtils = new DateUtils();
        ArrayList<RemindMsgToWatch> lists = new ArrayList<>();
        RemindMsgToWatch todo = new RemindMsgToWatch();
        ArrayList<NetTimerEntity> netTimerEntities = timerClockInfo.getTimeEntitys(); //服务器提醒时间
        ArrayList<TimeEntity> timeEntities = new ArrayList<>();//本地提醒时间
        for (NetTimerEntity net : netTimerEntities) {
            TimeEntity timeEntity = new TimeEntity(net.id,
                    dateUtils.formatDate(net.time, 1).getTime(),
                    net.content);
            timeEntities.add(timeEntity);
        }
        todo.timeEntity = timeEntities;
        todo.title = timerClockInfo.getTitle();
        todo.desc = timerClockInfo.getDesc();
        todo.id = Integer.parseInt(timerClockInfo.getClockId());
        todo.msgType = timerClockInfo.getMsgType();
        todo.shake = timerClockInfo.getShake();
        todo.type = timerClockInfo.getType();
        // The end time is optional; if it is empty, endtime keeps the default value from
        // RemindMsgToWatch.
        if (!TextUtils.isEmpty(timerClockInfo.getEndtime())) {
            todo.endtime = dateUtils.formatDate(timerClockInfo.getEndtime(), 1).getTime();//有可能 没有结束时间
        }
        lists.add(todo);
        if (BTController.getInstance().getBtState() < 301) {
            String id = SharedUtils.getString("key_user_id");
            // The pending list is stored per user, under the user id followed by "lastMobile".
            String jsonLastList = SharedUtils.getString(id + "lastMobile");
            Type type = new TypeToken<ArrayList<RemindMsgToWatch>>() {
            }.getType();
            ArrayList<RemindMsgToWatch> lastMobiles = new Gson().fromJson(jsonLastList, type);
            // Gson returns null when nothing is stored yet, so an empty list is used instead.
            if (lastMobiles == null)
                lastMobiles = new ArrayList<>();
            boolean contain = false;
            // Any entry with the same id is replaced in place. For cached ids [3, 5], a reminder
            // with id 5 replaces index 1 and the list keeps 2 entries, while id 7 is appended and
            // the list grows to 3.
            for (int i = 0; i < lastMobiles.size(); i++) {
                if (lastMobiles.get(i).id == (todo.id)) {
                    lastMobiles.set(i, todo);
                    contain = true;
                }
            }
            if (!contain)
                lastMobiles.add(todo);//为了下一次watch上线的时候去同步
            jsonLastList = new Gson().toJson(lastMobiles);
            SharedUtils.putString(id + "lastMobile", jsonLastList);
        } else {
            BTController.getInstance().send(new TodoRequestPacket(lists));
        }
    }

    private void notifyShow(String content, String title) {
        // Posts on channel "2" and falls back to the message_remind string when the title is
        // empty.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "2")
                .setSmallIcon(R.mipmap.ic_launcher_application)
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.message_remind) : title)
                .setContentText(content);
        //点击通知后
        PendingIntent resultPendingintent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingintent);
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id 1 means each new notification replaces the one before it.
        mNotificationManager.notify(1, notification);
    }

    /**
     * 展示wifi连接页的标志位
     */
    private boolean isStartWifiActivity = false;

    public void setIsStartWifiActivity(boolean isShow) {
        this.isStartWifiActivity = isShow;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void watchWifiConnection(WatchWifiConnectionPacket wifiConnectionPacket) {
        // A short class name like this is only matched when the Wi-Fi screen is the top activity
        // of the top task.
        if (!".app.set.watchset.WifiConnectionActivity".equals(getCurrentActivityName()) && !isStartWifiActivity) {
            isStartWifiActivity = true;
            XJKLog.d(TAG, "启动wifi连接Activity");
            Intent intent = new Intent(this, WifiConnectionActivity.class);
            intent.putExtra("ext_isneed_send_message", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Turned off by removeWifiListen and back on by addWifiListen. While it is false, incoming
     * packets are neither stored nor allowed to open the screen.
     */
    private boolean isListenWifi = true;

    /**
     * Packets build up here in arrival order, duplicates included, until cleanWifiList empties the
     * list.
     */
    private ArrayList<WatchWifiListResponsePacket> mWifiPackets = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WatchWifiListCallback(WatchWifiListResponsePacket packet) {
        XJKLog.d(TAG, "收到wifi信息");
        XJKLog.d(TAG, "isListenWifi = " + isListenWifi);
        //wifi为空时不接收wifi
        if (isListenWifi) {
            // Packets without an SSID are dropped, but they can still open the Wi-Fi screen below.
            if (packet != null && packet.ssid != null) {
                mWifiPackets.add(packet);
            }
        }

        //当前不能在wifi连接页面 && wifi连接页没有被启动
        if (isListenWifi && !".app.set.watchset.WifiConnectionActivity".equals(getCurrentActivityName())) {
            XJKLog.d(TAG, "isListenWifi = " + isListenWifi);
            if (!isStartWifiActivity) {
                isStartWifiActivity = true;
                XJKLog.d(TAG, "启动wifi连接Activity");
                Intent intent = new Intent(this, WifiConnectionActivity.class);
                intent.putExtra("ext_isneed_send_message", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * 获取顶部Activity
     */
    public static String getCurrentActivityName() {
        // Precondition: only call after onCreate, because mContext is set there and is null
        // before. getRunningTasks(1) asks for the single top task. getShortClassName drops the
        // package prefix when the class lies in the app package, so
        // com.garvefen.hp.app.set.watchset.WifiConnectionActivity becomes
        // ".app.set.watchset.WifiConnectionActivity", which is the string the callers compare
        // against. Returns "" when no task is reported.
        ActivityManager am = (ActivityManager) getInstance().mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        String shortClassName = null;
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
            shortClassName = runningTaskInfo.topActivity.getShortClassName();
            String className = runningTaskInfo.topActivity.getClassName();
            String packageName = runningTaskInfo.topActivity.getPackageName();
            return shortClassName;
        } else
            return "";

    }

    public void removeWifiListListen() {
        XJKLog.d(TAG, "移除Application wifi监听");
        isListenWifi = false;
    }

    /**
     * Uses the no-argument Handler, which binds to the calling thread's Looper, so this must be
     * called from a thread that has one, such as the main thread. After 2 seconds listening
     * resumes, but only if the Wi-Fi screen is no longer on top.
     */
    public void addWifiListen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!".app.set.watchset.WifiConnectionActivity".equals(getCurrentActivityName())) {
                    XJKLog.d(TAG, "当前Activity = " + getCurrentActivityName());
                    XJKLog.d(TAG, "添加 Application wifi监听");
                    isListenWifi = true;
                }
            }
        }, 2000);
    }

    public void cleanWifiList() {
        mWifiPackets.clear();
    }

    /**
     * Returns the live list, not a copy, and clears the launch flag, so the next packet can open
     * the Wi-Fi screen again.
     */
    public ArrayList<WatchWifiListResponsePacket> getWifiPackets() {
        this.isStartWifiActivity = false;
        return mWifiPackets;
    }

    /**
     * Android P 反射方式绕过弹窗
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Each lookup has its own try block, so a failure in the first block does not stop
            // this one. Both failures are only printed.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            // Setting this ActivityThread field to true marks the hidden-API warning as already
            // shown for this process.
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static boolean showDetail = false;
    public static boolean syncTimeFromPhone = false;
    /**
     * A separate EventBus instance, so ECG data events do not pass through the default bus that
     * push and Wi-Fi events use.
     */
    public static EventBus mEcgDataEvent = EventBus.builder().build();
    public static boolean isInitJPushSuccess = false;
    private static boolean mIsEventBusRegister = false;
}
