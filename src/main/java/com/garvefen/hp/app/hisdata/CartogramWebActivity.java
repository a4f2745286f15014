/*
 * Loads one of three web pages into a WebView, picked by the int extra "key_data", and links the
 * page back to native code. For the heart-rate and rhythm types the URL is HttpConfig.URL plus a
 * page path, the stored user id and the current device parameter, and the title bar gets a share
 * button. Those two types also enable pull-to-refresh, which reloads the page. Page script calls
 * the methods exposed as "android" to open ECG details or the record list. The share button runs a
 * page function, parses the JSON it returns and sends it to WeChat as a web-page message.
 */
package com.garvefen.hp.app.hisdata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.baseutils.javatools.uother.CheckOtherAppIsInstall;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.HearlthWeekShareInfo;
import com.garvefen.hp.http.bean.response.WebECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 在此页面显示心率统计图和异常节律图
 */
public class CartogramWebActivity extends BaseActivity {
    private static final String TAG = "CartogramWebActivity";

    /**
     * 心动过速
     */
    public static final int URL_HRART_RATE = 4;
    /**
     * 异常节律记录
     */
    public static final int URL_RECORD_RHYTHM = 5;
    /**
     * 周健康报告
     */
    public static final int URL_HEALTH_REPORT = 6;

    /**
     * Page paths end in "userId=" because the user id is appended right after them in initWeb.
     */
    private static final String METHOD_HEART_RATE = "pages/html/heartrate_client.html?userId=";
    private static final String METHOD_RECORD_RHYTHM = "pages/html/order/ppg_client.htm?userId=";

    private ProgressBar progressBar;

    /**
     * Defaults to 1 when the extra is missing; 1 matches no case in initWeb, so no URL is loaded.
     */
    private int type = 1;
    private WebView mWebView;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout mLlError;
    /**
     * URL of the page most recently started; onReceivedHttpError compares against it to tell
     * main-page failures from sub-resource failures.
     */
    private String mUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartogram_web);
        mWebView = findViewById(R.id.func_webview);
        refreshLayout = findViewById(R.id.srl_web_refresh);
        mLlError = findViewById(R.id.ll_error);
        type = getIntent().getIntExtra("key_data", 1);
        progressBar = findViewById(R.id.web_progressbar);
        // Pull-to-refresh is offered only for the two types that onRefresh knows how to reload.
        refreshLayout.setEnableRefresh(type == URL_HRART_RATE || type == URL_RECORD_RHYTHM);
        // The lambda parameter shadows the field of the same name; onRefresh uses
        // this.refreshLayout explicitly.
        refreshLayout.setOnRefreshListener(refreshLayout -> CartogramWebActivity.this.onRefresh(refreshLayout));
        initWeb(type);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initWeb(int type) {
        // Stays null for any type not handled below; then no settings or WebViewClient are set up
        // and only the progress chrome client is installed.
        String url = null;
        switch (type) {
            case URL_HEALTH_REPORT:
                // The health report uses a fixed address instead of HttpConfig.URL and sets no
                // title or share button.
                url = "https://192.168.2.56:8443/pages/html/healthweekly/healthweekly.html?userId=00000000000000000000000000000000";
                break;
            //心动过速
            case URL_HRART_RATE:
                // Example: for the heart-rate type the URL is HttpConfig.URL, then
                // METHOD_HEART_RATE, then the stored user id, then whatever
                // getParamByCurrentDevice returns, joined with no separators.
                url = (HttpConfig.URL + METHOD_HEART_RATE + SharedUtils.getString("key_user_id") + FuncWebActivity.getParamByCurrentDevice());
                title().setTitle(getString(R.string.txt_heart_rate))
                        .setRightVisible(View.VISIBLE)
                        .setRightIcon(R.mipmap.share)
                        .setRightClick(() -> onClickShare());
                break;
            //异常节律记录
            case URL_RECORD_RHYTHM:
                url = (HttpConfig.URL + METHOD_RECORD_RHYTHM + SharedUtils.getString("key_user_id") + FuncWebActivity.getParamByCurrentDevice());
                title().setTitle(getString(R.string.txt_record_rhythm))
                        .setRightVisible(View.VISIBLE)
                        .setRightIcon(R.mipmap.share)
                        .setRightClick(() -> onClickShare());
                break;
        }
        WebSettings settings;
        if (url != null) {
            settings = mWebView.getSettings();
            // Pages are always fetched from the network rather than the HTTP cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            settings.setAppCacheEnabled(true);
            File appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE);
            String cacheDirPath = appCacheDir.getPath();
            settings.setAppCachePath(cacheDirPath);

            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);

            mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.setWebChromeClient(new WebChromeClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above, HTTP sub-resources are blocked on HTTPS pages.
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Replaces the default user agent entirely with a fixed string.
            webSettings.setUserAgentString("xjk_android");
            // Only methods marked @JavascriptInterface in this activity are callable from page
            // script as window.android.
            mWebView.addJavascriptInterface(this, "android");
            mWebView.loadUrl(url);

            XJKLog.d("shouldOverrideUrlLoading", url);
            // The starting address is captured so that navigation can be limited to its scheme and
            // host.
            final Uri homeUri = Uri.parse(url);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Example: a link with the same scheme and host as the start page is loaded in
                    // this WebView; a link to any other host is not loaded at all, because true is
                    // returned either way.
                    Uri target = Uri.parse(url);
                    if (TextUtils.equals(homeUri.getScheme(), target.getScheme())
                            && TextUtils.equals(homeUri.getHost(), target.getHost())) {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }


                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Recorded for each navigation, including reloads and in-site links.
                    mUrl = url;
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    XJKLog.d("RenderProcessGoneDetail", detail.toString());
                    return super.onRenderProcessGone(view, detail);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    XJKLog.d("onReceivedHttpError", request.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Request.getUrl needs API 21; a failed image or script leaves the page
                        // visible, and only a failure of the page itself swaps in the error
                        // layout.
                        if (!TextUtils.isEmpty(mUrl) && mUrl.equals(String.valueOf(request.getUrl()))) {
                            mWebView.setVisibility(View.GONE);
                            mLlError.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    XJKLog.d("onReceivedError", failingUrl);

                    mWebView.setVisibility(View.GONE);
                    mLlError.setVisibility(View.VISIBLE);
                }
            });
        }

        // Installed for every type and replaces the plain chrome client set above; at 100% it
        // hides the bar and ends any pull-to-refresh.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.finishRefresh();//加载完毕后隐藏进度条
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

    }

    /**
     * 分享到微信
     */
    private void onClickShare() {
        // 检测手机是否安装微信
        boolean isInstall = CheckOtherAppIsInstall.isInstall(this, "com.tencent.mm");
        // Sharing needs the WeChat app package installed; otherwise only a toast is shown.
        if (!isInstall) {
            Toast.makeText(this, R.string.please_install_weichat_first, Toast.LENGTH_SHORT).show();
            return ;
        }

        if (type == URL_HRART_RATE) {
            // evaluateJavascript returns the page function's result as a string; it goes through
            // StringUtils.jsonTurnSlash and is then parsed with Gson, and any parse failure is
            // only printed.
            mWebView.evaluateJavascript("javascript:" + "shareHeartRateStatistics()", value -> {
                if (value!=null && !TextUtils.isEmpty(value)) {
                    try {
                        String shareJson = StringUtils.jsonTurnSlash(value);
                        XJKLog.d(TAG, "心率统计图 shareJson = " + shareJson);
                        Gson gson = new Gson();
                        HearlthWeekShareInfo shareInfo = gson.fromJson(shareJson, HearlthWeekShareInfo.class);
                        shareToWeChat(shareInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (type == URL_RECORD_RHYTHM) {
            mWebView.evaluateJavascript("javascript:" + "shareRhythmStatistics()", value -> {
                if (value!=null && !TextUtils.isEmpty(value)) {
                    try {
                        String shareJson = StringUtils.jsonTurnSlash(value);
                        XJKLog.d(TAG, "异常节律图 shareJson = " + shareJson);
                        Gson gson = new Gson();
                        HearlthWeekShareInfo shareInfo = gson.fromJson(shareJson, HearlthWeekShareInfo.class);
                        shareToWeChat(shareInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Builds a web-page message from the parsed URL, title and content and sends it to a chat
     * conversation (WXSceneSession); the current time in milliseconds serves as the request's
     * transaction id.
     */
    private void shareToWeChat(HearlthWeekShareInfo shareInfo) {
        if (shareInfo == null) return;

        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareInfo.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareInfo.getTitle();
        msg.description = shareInfo.getContent();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * For the reloadable types the error layout is swapped back for the WebView before reloading;
     * the spinner ends when progress reaches 100. Other types end the spinner at once.
     */
    private void onRefresh(RefreshLayout refreshLayout) {
        switch (type) {
            case URL_HRART_RATE:
            case URL_RECORD_RHYTHM:
                mWebView.setVisibility(View.VISIBLE);
                mLlError.setVisibility(View.GONE);
                mWebView.reload();
                break;
            default:
                this.refreshLayout.finishRefresh();
                break;
        }
    }

    /**
     * 显示心动过速和异常节律时的心电详情
     */
    @JavascriptInterface
    public void showEcgDetail(String ecgInfoJson) {
        if (!TextUtils.isEmpty(ecgInfoJson)) {
            Gson gson = new Gson();
            WebECGInfo webECGInfo = gson.fromJson(ecgInfoJson, WebECGInfo.class);
            ECGInfo ecgInfo = webECGInfo.getECGInfo(webECGInfo);
            ecgInfoJson = gson.toJson(ecgInfo);
        }
        if (!TextUtils.isEmpty(ecgInfoJson)) {
            Intent intent = new Intent();
            if (ecgInfoJson.contains(".tx3")) {
                intent.setClass(this, TXJ3ECGActivity.class);
            } else {
                intent.setClass(this, ECGActivity.class);
            }
            intent.putExtra("key_data", ecgInfoJson);
            startActivity(intent);
        }
    }

    /**
     * 咨询医生，目前只提示
     */
    @JavascriptInterface
    public void counselDoctor(String arolabData) {
        // Called from page script; it shows a fixed consult message.
        toast(R.string.consult_doc);
        if (!TextUtils.isEmpty(arolabData)) {
            new TypeToken<ArrayList<WebECGInfo>>() {
            }.getType();
        }
    }

    /**
     * 查看所有的异常节律笔存档
     */
    @JavascriptInterface
    public void showAllEcg(String isEdit) {
        toast(getString(R.string.check_all));
        Intent intent = new Intent(CartogramWebActivity.this, ECGRecord1Activity.class);
        // Called from page script to open the record list with the extra ext_screen_condition set
        // to 2.
        intent.putExtra("ext_screen_condition", 2);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back button closes the activity after the base class has handled the click.
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

}
