/*
 * Shows one of several web pages in a WebView. The int extra "key_data" picks the page and
 * defaults to the function intro. For a given type, initWeb sets the title and builds the URL:
 * HttpConfig.URL plus a path, sometimes with the stored user id, or a fixed address, or the custom
 * URL extra. It then configures the WebView and loads the page; any later navigation also stays
 * inside this view. Only pages whose URL starts with HttpConfig.URL get this activity as the
 * "android" JavaScript object, whose methods open native screens or start a weekly-report share. A
 * share goes through FuncWebPresenter first and reaches WeChat only from onAddHealthRecordSuccess.
 */
package com.garvefen.hp.app.set.aboutus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.user.UserInfoActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.HearlthWeekShareInfo;
import com.garvefen.hp.http.bean.response.WebECGInfo;
import com.garvefen.hp.logger.XJKLog;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Implements FuncWebView so FuncWebPresenter can call onAddHealthRecordSuccess back on this
 * activity.
 */
public class FuncWebActivity extends BaseActivity implements FuncWebView {

    //功能介绍
    public static final int URL_FUNC_INTRO = 1;

    //公司信息
    public static final int URL_COMPANY_INFO = 2;

    //隐私政策
    public static final int URL_PRIVACY_POLICY = 3;

    //心率
    public static final int URL_HRART_RATE = 4;

    //节律记录
    public static final int URL_RECORD_RHYTHM = 5;

    //问卷调查
    public static final int URL_QUESTION_NAIRE = 6;

    //使用协议
    public static final int URL_AGREEMENT = 7;

    //健康周报
    public static final int URL_HEALTH_REPORT = 8;

    //购买手表
    public static final int URL_BUY_WATCH = 9;

    //步数记录
    public static final int URL_STEP_HIS = 10;

    //公司官网
    public static final int URL_OFFICIAL_WEB = 11;

    //自定义url
    public static final int URL_CUSTOM = 12;

    //功能介绍url
    private static final String METHOD_FUNC_INTRO = "view/before/introduce.html";

    //公司信息url
    private static final String METHOD_COMPANY_INFO = "view/before/explain.html";

    //隐私政策url
    public static final String METHOD_PRIVACY_POLICY = "view/before/policy.html";

    //自定义网址路由字段
    public static final String EXT_CUSTOM_URL = "ext_custom_url";

    //心率url
    private static final String METHOD_HEART_RATE = "pages/html/heartrate_client.html?userId=";

    //节律记录
    private static final String METHOD_RECORD_RHYTHM = "pages/html/order/ppg_client.htm?userId=";

    //问卷调查
    private static final String METHOD_QUESTION_NAIRE = "pages/html/order/question.htm?userId=";

    //使用协议
    private static final String METHOD_AGREEMENT = "view/before/userAgreement.html";

    //健康周报
    private static final String METHOD_HEATH_REPORT =
            "pages/html/healthweekly/healthweekly.html?userId=";

    //购买手表
    private static final String METHOD_BUY_WATCH = "http://shop.example/wear.html";

    //步数记录
    private static final String METHOD_STEP_HIS =
            "pages/html/stepcount/stepcount.html?userId=";

    //心电信息json字符串
    public static final String EXT_ECG_INFOS = "ext_ecg_infos";

    //公司官网
    private static final String METHOD_OFFICIAL_WEB = "http://www.company.example";

    /**
     * Shares the page area with mLlError: the error callbacks hide this view and show mLlError,
     * and only the health-report refresh button switches them back.
     */
    private WebView mWebView;

    private LinearLayout mLlError;

    private ProgressBar progressBar;

    /**
     * Created in onCreate before initWeb, because healthWeeklyShare, called from page script,
     * needs it.
     */
    private FuncWebPresenter mPresenter;

    /**
     * Set by healthWeeklyShare and read later in onAddHealthRecordSuccess, once the server has
     * recorded the share; a second share call before that overwrites it.
     */
    private HearlthWeekShareInfo mHearlthWeekShareInfo;

    /**
     * Read only for URL_CUSTOM; if the extra is missing it stays null and nothing is loaded.
     */
    private String mCustomUrl; //自定义需要打开的url

    /**
     * URL of the page most recently started, set in onPageStarted. onReceivedHttpError compares
     * failing requests with it, so only a failure of the page itself, not of one of its resources,
     * shows the error layout.
     */
    private String mUrl;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_func_web);
        ConstraintLayout mConSuper = findViewById(R.id.con_super);
        mWebView = findViewById(R.id.func_webview);
        mLlError = findViewById(R.id.ll_error);
        progressBar = findViewById(R.id.web_progressbar);
        // A missing or unknown extra falls back differently: missing gives URL_FUNC_INTRO, while
        // an unknown number matches no case in initWeb and leaves the WebView empty.
        int type = getIntent().getIntExtra("key_data", URL_FUNC_INTRO);
        mCustomUrl = getIntent().getStringExtra(EXT_CUSTOM_URL);
        mPresenter = new FuncWebPresenter(this);
        initWeb(type);
    }

    /**
     * 根据当前设备添加参数
     */
    public static String getParamByCurrentDevice() {
        // Returns "" when no last device exists or its name is invalid. Otherwise it returns a
        // query fragment that starts with "&", so it must follow an existing query string; for
        // example, device type 3 gives "&currentDeviceType=3".
        DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        String param = "";
        if (deviceInfo != null) {
            String deviceId = deviceInfo.name;
            if (!DeviceInfo.isValueInvalid(deviceId)) {
                int deviceType = XJKDevice.getDeviceTypeById(deviceId);
                // Type 1000 is sent to the page as 0; every other type is passed through
                // unchanged.
                if (deviceType == 1000) {
                    param = "&currentDeviceType=" + "0";
                } else {
                    param = "&currentDeviceType=" + deviceType;
                }
            }
        }
        return param;
    }

    @SuppressLint("SetJavaScriptEnabled") private void initWeb(int type) {
        // deviceInfo is not read in this method; the health-report case gets device data through
        // getParamByCurrentDevice instead.
        DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
        String url = null;
        switch (type) {
            case URL_FUNC_INTRO:
                title().setTitle(getString(R.string.set_function_intro));
                url = HttpConfig.URL + METHOD_FUNC_INTRO;
                break;

            case URL_COMPANY_INFO:
                title().setTitle(getString(R.string.set_company_info));
                url = HttpConfig.URL + METHOD_COMPANY_INFO;
                break;
            case URL_AGREEMENT:
                title().setTitle(getString(R.string.title_user_agreement));
                url = HttpConfig.URL + METHOD_AGREEMENT;
                break;

            case URL_HRART_RATE:
                title().setTitle(getString(R.string.txt_heart_rate));
                // Pages ending in "?userId=" get the id stored under "key_user_id" appended, for
                // example HttpConfig.URL + "pages/html/heartrate_client.html?userId=" + id.
                url =
                        HttpConfig.URL + METHOD_HEART_RATE + SharedUtils.getString("key_user_id");
                break;
            case URL_RECORD_RHYTHM:
                title().setTitle(getString(R.string.txt_record_rhythm));
                url = HttpConfig.URL
                        + METHOD_RECORD_RHYTHM
                        + SharedUtils.getString("key_user_id");
                break;
            case URL_QUESTION_NAIRE:
                title().setTitle(getString(R.string.set_question_naire));
                url = HttpConfig.URL
                        + METHOD_QUESTION_NAIRE
                        + SharedUtils.getString("key_user_id");
                break;
            case URL_PRIVACY_POLICY:
                title().setTitle(getString(R.string.set_privacy_policy));
                url = HttpConfig.URL + METHOD_PRIVACY_POLICY;
                break;
            case URL_HEALTH_REPORT:
                title().setTitle(getString(R.string.title_health_report));
                // Builds, for example, base + path + id + "&currentDeviceType=0" +
                // "&healthWeekServiceSwitch=1". The switch is 1 when "key_is_show_analysis_result"
                // was never stored, and the device part is empty when there is no device.
                url = HttpConfig.URL
                        + METHOD_HEATH_REPORT
                        + SharedUtils.getString("key_user_id")+
                        getParamByCurrentDevice()+"&healthWeekServiceSwitch="+SharedUtils.getInt("key_is_show_analysis_result",1);
                title().setRightTextNoBackground(getString(R.string.refresh));
                // The error callbacks hide the WebView and nothing else shows it again, so the
                // refresh has to restore visibility before reloading.
                title().setRightClick(new Runnable() {
                    @Override public void run() {
                        mWebView.setVisibility(View.VISIBLE);
                        mLlError.setVisibility(View.GONE);
                        mWebView.reload();
                    }
                });
                break;
            case URL_BUY_WATCH:
                title().setTitle(getString(R.string.title_buy_watch));
                // An absolute address used as is; it gets the JS bridge only if it happens to
                // begin with HttpConfig.URL.
                url = METHOD_BUY_WATCH;
                break;
            case URL_STEP_HIS:
                title().setTitle(getString(R.string.title_step_his));
                url = HttpConfig.URL
                        + METHOD_STEP_HIS
                        + SharedUtils.getString("key_user_id");
                break;
            case URL_OFFICIAL_WEB:
                title().setTitle(getString(R.string.company_official_web));
                url = METHOD_OFFICIAL_WEB;
                break;
            case URL_CUSTOM:
                // A custom page has no title of its own, so the app name is shown.
                title().setTitle(R.string.app_name);
                url = mCustomUrl;
                break;
        }

        // url is null for an unmatched type or for a custom page without the extra; then the
        // WebView is neither configured nor loaded.
        if (url != null) {
            // LOAD_NO_CACHE fetches every page from the network and ignores the HTTP cache.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setAppCacheEnabled(true);
            //设置 Application Caches 缓存目录
            mWebView.getSettings()
                    .setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE)
                            .getPath());
            // 开启 database storage API 功能
            mWebView.getSettings().setDatabaseEnabled(true);
            // 开启 DOM storage API 功能
            mWebView.getSettings().setDomStorageEnabled(true);

            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setBlockNetworkImage(false);
            //开启JavaScript支持
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Replaces the whole user agent with this fixed string, so the server pages see it
            // instead of the default browser agent.
            mWebView.getSettings().setUserAgentString("xjk_android");
            // Set before loadUrl because an object added with addJavascriptInterface only becomes
            // visible to script on the next page load.
            setBridgeFor(url);
            // The mixed-content setting exists only from API 21 on; below that it is not called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebView.getSettings()
                        .setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            mWebView.loadUrl(url);
            XJKLog.d("shouldOverrideUrlLoading", url);
            mWebView.setWebViewClient(new WebViewClient() {
                // Loads every clicked link in this same WebView and returns true, so no other app
                // handles it. The bridge is recomputed for the target first, so leaving the
                // HttpConfig.URL pages removes the "android" object.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    setBridgeFor(url);
                    view.loadUrl(url);
                    XJKLog.d("shouldOverrideUrlLoading", url);
                    return true;
                }

                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                        SslError error) {
                    //证书错误时按默认处理取消加载
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onPageCommitVisible(final WebView view, final String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // onPageStarted fires for the main frame, so mUrl always holds the page
                    // address and not a resource address.
                    mUrl = url;
                }

                @Override public boolean onRenderProcessGone(WebView view,
                        RenderProcessGoneDetail detail) {
                    // Only logs the detail; whether the app keeps running is left to the default
                    // handling.
                    XJKLog.d("RenderProcessGoneDetail", detail.toString());
                    return super.onRenderProcessGone(view, detail);
                }

                //处理网络请求的错误
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) {
                    // This newer callback only calls super, so it never shows the error layout
                    // itself.
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request,
                        WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    XJKLog.d("onReceivedHttpError", request.toString());
                    // request.getUrl() exists only from API 21 on. An HTTP error on, for example,
                    // an image URL differs from mUrl and leaves the page visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!TextUtils.isEmpty(mUrl) && mUrl.equals(request.getUrl().toString())) {
                            mWebView.setVisibility(View.GONE);
                            mLlError.setVisibility(View.VISIBLE);
                        }
                    }
                }

                //已经在6.0废弃。6.0以下使用
                @Override public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    XJKLog.d("onReceivedError", failingUrl);
                    // Unlike the HTTP-error path, this switches to the error layout for any
                    // failing URL without comparing it to mUrl.
                    mWebView.setVisibility(View.GONE);
                    mLlError.setVisibility(View.VISIBLE);
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the bar is hidden; any lower value shows it again, so the bar
                    // reappears for each new page load.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            });
        }
    }

    //仅对本服务页面开放原生接口
    private void setBridgeFor(String url) {
        // A plain prefix test on the full URL string: HttpConfig.URL + METHOD_PRIVACY_POLICY gets
        // the bridge, and a null URL or one on another host has it removed.
        if (url != null && url.startsWith(HttpConfig.URL)) {
            // Page script reaches the methods marked @JavascriptInterface below through the global
            // name "android", for example android.showEcgDetail(json).
            mWebView.addJavascriptInterface(this, "android");
        } else {
            mWebView.removeJavascriptInterface("android");
        }
    }

    //心电详情
    @JavascriptInterface public void showEcgDetail(String info) {
        // Parses a WebECGInfo JSON, converts it to ECGInfo and serializes it again for the next
        // screen. Empty input leaves ecgInfoJson empty, so no screen opens.
        String ecgInfoJson = "";
        if (!TextUtils.isEmpty(info)) {
            Gson gson = new Gson();
            WebECGInfo webEcgInfo = gson.fromJson(info, WebECGInfo.class);
            ECGInfo ecgInfo = webEcgInfo.getECGInfo(webEcgInfo);
            ecgInfoJson = gson.toJson(ecgInfo);
        }
        if (!TextUtils.isEmpty(ecgInfoJson)) {
            Intent intent = new Intent();
            // Checks the whole serialized JSON, so ".tx3" anywhere in it, such as in a file name,
            // selects TXJ3ECGActivity.
            if (ecgInfoJson.contains(".tx3")) {
                intent.setClass(FuncWebActivity.this, TXJ3ECGActivity.class);
            } else {
                intent.setClass(FuncWebActivity.this, ECGActivity.class);
            }
            intent.putExtra("key_data", ecgInfoJson);
            startActivity(intent);
        }
    }

    //咨询
    @JavascriptInterface public void counselDoctor(String ecgInfos) {
        // Converts a JSON array of WebECGInfo into ECGInfo objects. An empty or "[]" input, or one
        // that parses to null, leaves the list empty, and the doctor chooser then opens without
        // any ECG extras.
        ArrayList<ECGInfo> ecgInfoArrayList = new ArrayList<>();
        if (!TextUtils.isEmpty(ecgInfos)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // WebECGInfo objects instead of generic maps.
            Type type = new TypeToken<ArrayList<WebECGInfo>>() {
            }.getType();
            ArrayList<WebECGInfo> webECGInfos = gson.fromJson(ecgInfos, type);
            if (webECGInfos != null && webECGInfos.size() > 0) {
                for (int i = 0; i < webECGInfos.size(); i++) {
                    ecgInfoArrayList.add(webECGInfos.get(i).getECGInfo(webECGInfos.get(i)));
                }
            }
        }
        if (ecgInfoArrayList.size() > 0) {
            Intent intent = new Intent(FuncWebActivity.this, ChooseDoctorActivity.class);
            intent.putExtra("hasData", true);
            intent.putExtra(EXT_ECG_INFOS, new Gson().toJson(ecgInfoArrayList));
            startActivity(intent);
        } else {
            startActivity(new Intent(FuncWebActivity.this, ChooseDoctorActivity.class));
        }
    }

    //所有心电记录
    @JavascriptInterface public void showAllEcg(String val) {
        // The page's argument is ignored; the record list always opens with screen condition 0.
        Intent intent = new Intent(FuncWebActivity.this, ECGRecord1Activity.class);
        intent.putExtra("ext_screen_condition", 0);
        startActivity(intent);
    }

    // 修改个人信息
    @JavascriptInterface public void modifyUserSelfInfo(String val) {
        // The argument from the page is not used.
        startActivity(new Intent(FuncWebActivity.this, UserInfoActivity.class));
    }

    // 健康周报分享
    @JavascriptInterface public void healthWeeklyShare(String hearlthWeekShareInfoStr) {
        // Gson returns null for null or empty input, and then neither the field nor the server
        // request is touched.
        Gson gson = new Gson();
        HearlthWeekShareInfo hearlthWeekShareInfo =
                gson.fromJson(hearlthWeekShareInfoStr, HearlthWeekShareInfo.class);
        if (hearlthWeekShareInfo != null) {
            mHearlthWeekShareInfo = hearlthWeekShareInfo;
            // WeChat is not called here; the message is sent only after the server confirms the
            // record and the presenter calls onAddHealthRecordSuccess.
            mPresenter.addHealthWeeklyRecord(hearlthWeekShareInfo.getShareId(),
                    hearlthWeekShareInfo.getUrl());
        }
    }

    /**
     * Builds a WeChat webpage message from the info stored by healthWeeklyShare, using its URL,
     * title and content, and sends it through a newly created API object.
     */
    @Override public void onAddHealthRecordSuccess() {
        if (mHearlthWeekShareInfo != null) {
            IWXAPI wxApi =
                    WXAPIFactory.createWXAPI(FuncWebActivity.this, "YOUR_WECHAT_APP_ID");
            WXWebpageObject webpd = new WXWebpageObject();
            webpd.webpageUrl = mHearlthWeekShareInfo.getUrl();
            WXMediaMessage msg = new WXMediaMessage(webpd);
            msg.title = mHearlthWeekShareInfo.getTitle();
            msg.description = mHearlthWeekShareInfo.getContent();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // 分享到微信会话
            req.scene = 0;
            wxApi.sendReq(req);
        }
    }
}
