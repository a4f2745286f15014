/*
 * Starts a BackendServer through Backend.start before each test and drives real calls through
 * UserModel, LoadModel and HttpEngine.api(). server.received(path) then gives one map of
 * parameters per request, which shows exactly what went out. Login state lives in SharedUtils keys
 * written by AccountSession, and the tests read the same keys to know what each request should
 * carry. The tests cover signing and the one-time timestamp sync, dropping calls outside the allow
 * list when logged out, refreshing an expired token and retrying once, and a multipart upload
 * followed by a streamed download.
 */
package com.garvefen.hp.http;

import android.text.TextUtils;

import com.garvefen.hp.Backend;
import com.garvefen.hp.Cache;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.SecurityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's HTTP stack (HttpEngine's ApiService/UploadService/DownloadService over com.mivatec.lororutil, with the
 * chain XJKApplication.setMivatecUtil and HttpEngine join) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

    /**
     * Paths as the server records them, relative to its base; USER_INFO's last segment also goes
     * into the signature.
     */
    private static final String USER_INFO = "userService/user/queryUserInfo";
    private static final String SYN_TIMESTAMP = "userService/common/synTimestamp";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @Test
    public void signedCallCarriesCommonParamsAndParsesResult() throws Exception {
        String phone = "13644471001";
        // logIn writes the phone, tokens, user id and secret into SharedUtils; the assertions
        // below compare the sent parameters against these keys.
        AccountSession.logIn(phone);
        // 时间偏移未缓存：第一次签名请求先同步调用一次 synTimestamp
        Cache.put("timestamp", null);
        // Syncs are counted first, so the check needs exactly one new sync and not a total.
        int syncs = server.received(SYN_TIMESTAMP).size();
        long before = System.currentTimeMillis();

        Result<UserInfo> result = UserModel.getUserInfo().blockingFirst();

        assertTrue(result.isSuccess());
        assertEquals(phone, result.result.phone);
        assertEquals(syncs + 1, server.received(SYN_TIMESTAMP).size());
        Map<String, String> sent = last(USER_INFO, phone);
        assertEquals(SharedUtils.getString("key_access_token"), sent.get("accessToken"));
        assertEquals(SharedUtils.getString("key_user_id"), sent.get("uid"));
        assertEquals(SharedUtils.getString("key_user_id"), sent.get("id"));
        assertEquals("0", sent.get("loginUserType"));
        assertEquals("1", sent.get("clientType"));
        assertEquals("12", sent.get("xjkAppType"));
        assertNotNull(sent.get("nonce"));
        assertNotNull(sent.get("xjkLog"));
        long time = Long.parseLong(sent.get("time"));
        // The signed time must fall within one second either side of the call, measured on the
        // local clock.
        assertTrue(time >= before - 1000 && time <= System.currentTimeMillis() + 1000);
        // The signature is md5 of the secret, then the time string exactly as sent, then
        // queryUserInfo with no separators.
        assertEquals(SecurityUtils.md5(SharedUtils.getString("key_secret") + sent.get("time") + "queryUserInfo"),
                sent.get("security"));

        // 偏移已缓存：下一次签名请求不再同步
        assertTrue(UserModel.getUserInfo().blockingFirst().isSuccess());
        assertEquals(syncs + 1, server.received(SYN_TIMESTAMP).size());
    }

    @Test
    public void callsOutsideTheAllowListAreDroppedWhenLoggedOut() throws Exception {
        // The guide is passed but nobody logs in, so key_phone stays empty and the drop rule
        // applies.
        AccountSession.pastGuide();
        String phone = "13644471002";
        assertTrue(TextUtils.isEmpty(SharedUtils.getString("key_phone")));

        // test() subscribes at once, and the result is read only after an allow-listed call has
        // gone through.
        TestObserver<Result<UserInfo>> dropped = HttpEngine.api().getUserInfo(phone).test();
        // 白名单内的调用照常发出并得到结果
        Result<?> timestamp = HttpEngine.api().syncTimestamp().execute().body();
        assertTrue(timestamp.isSuccess());

        dropped.awaitTerminalEvent(1, TimeUnit.SECONDS);
        // A dropped call ends with onComplete and neither a value nor an error, and the server
        // never sees it.
        dropped.assertNoValues().assertNoErrors().assertComplete();
        assertEquals(0, sentWith(USER_INFO, phone).size());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetriedOnce() throws Exception {
        String phone = "13644471003";
        AccountSession.logIn(phone);
        // The refresh token is kept so the test can show the refresh replaced it as well as the
        // access token.
        String fresh = SharedUtils.getString("key_fresh_access_token");
        SharedUtils.putString("key_access_token", "expired-token");

        Result<UserInfo> result = UserModel.getUserInfo().blockingFirst();

        assertTrue(result.isSuccess());
        String renewed = SharedUtils.getString("key_access_token");
        assertNotEquals("expired-token", renewed);
        assertNotEquals(fresh, SharedUtils.getString("key_fresh_access_token"));
        List<Map<String, String>> sent = sentWith(USER_INFO, phone);
        // The expired request and its retry are the last two on the path, and the retry carries
        // the renewed token.
        assertEquals("expired-token", sent.get(sent.size() - 2).get("accessToken"));
        assertEquals(renewed, sent.get(sent.size() - 1).get("accessToken"));

        // 刷新失败（freshAccessToken 无效）：不重试，原结果交给调用方，并通知外部重新登录
        TokenErrors errors = new TokenErrors();
        EventBus.getDefault().register(errors);
        try {
            SharedUtils.putString("key_access_token", "expired-again");
            SharedUtils.putString("key_fresh_access_token", "stale-fresh-token");
            int calls = sent.size();

            Result<UserInfo> refused = UserModel.getUserInfo().blockingFirst();

            assertEquals(ErrorMap.CODE_ACCESS_TOKEN_ERROR, refused.code);
            // Exactly one more request reaches the server, so a failed refresh is not followed by
            // a retry.
            assertEquals(calls + 1, sentWith(USER_INFO, phone).size());
            assertFalse(errors.events.isEmpty());
            assertEquals(ErrorMap.CODE_FRESH_ACCESS_TOKEN_ERROR, errors.events.get(0).code);
            // The event carries the refresh token that failed, which is the value a subscriber
            // gets when the token cannot be refreshed.
            assertEquals("stale-fresh-token", errors.events.get(0).freshAccessToken);
        } finally {
            EventBus.getDefault().unregister(errors);
        }
    }

    @Test
    public void fileUploadsAsMultipartAndDownloadsAsOctetStream() throws Exception {
        AccountSession.logIn("13644471004");
        byte[] bytes = new byte[70000];
        // Seed 4 gives the same 70000 bytes every run, so the download can be compared byte for
        // byte.
        new Random(4).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        UploadFileBean bean = new UploadFileBean();
        bean.filepath = file.getAbsolutePath();
        bean.name = "upload.log";
        bean.type = UploadFileBean.FILE_TYPE_LOG;
        bean.md5 = SecurityUtils.md5(file);

        Call.Response<Result<String>> uploaded = LoadModel.uploadExecute(bean);

        assertTrue(uploaded.body().isSuccess());
        String fileId = uploaded.body().result;
        // The upload's fields are read from the server's record; a null phone takes the most
        // recent upload whatever its parameters.
        Map<String, String> fields = last("zuul/eventService/file/fileUpload", null);
        assertEquals(String.valueOf(bytes.length), fields.get("size"));
        assertEquals(bean.md5, fields.get("md5"));
        assertEquals(SharedUtils.getString("key_access_token"), fields.get("accessToken"));

        // 下载（@KeepStream）不受未登录拦截
        SharedUtils.putString("key_phone", "");
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.log");
        // loadFile emits the path it wrote to, and the file must hold exactly the uploaded bytes.
        assertEquals(saved.getPath(), LoadModel.loadFile(fileId, saved.getPath()).blockingFirst());
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        // 服务器回的不是文件流（application/json 的错误信封）时下载失败
        TestObserver<String> missing = LoadModel.loadFile("no-such-file",
                new File(saved.getParent(), "missing.log").getPath()).test();
        missing.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // A JSON error envelope instead of a file stream must end the download with an
        // IOException, within 10 seconds.
        missing.assertError(IOException.class);
    }

    /** The calls received on a path whose phone parameter is the given one (any when phone is null). */
    private List<Map<String, String>> sentWith(String path, String phone) {
        // Keeps the server's order, so the last element is the most recent call.
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : server.received(path)) {
            if (phone == null || phone.equals(p.get("phone"))) {
                out.add(p);
            }
        }
        return out;
    }

    private Map<String, String> last(String path, String phone) {
        List<Map<String, String>> sent = sentWith(path, phone);
        // Fails with the path named when nothing was received, rather than with an index error.
        assertFalse(path + " was not received", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** Receives the event SignFailedInterceptor posts when the token cannot be refreshed. */
    public static class TokenErrors {
        /**
         * A copy-on-write list lets the subscriber add from whichever thread posts while the test
         * thread reads the list.
         */
        final List<FreshAccessTokenErrorEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(FreshAccessTokenErrorEvent event) {
            events.add(event);
        }
    }
}
