/*
 * Exercises LoginActivity under Robolectric with its Douyin HTTP client pointed at LocalServer. It
 * covers loading the home page, the JavaScript bridge's login and Douyin calls, and Douyin answers
 * returning through DouYinEntryActivity. It also covers the callback link that trades a code for a
 * token, how the WebViewClient routes outside links, the image chooser and the dated event log
 * file. Tokens and user ids are read back from SecureStorageManager's preferences.
 */
package com.tencent.trtc.apiexample;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.tencent.trtc.shouji.V1.douyinapi.DouYinEntryActivity;
import com.tencent.trtc.videocall.VideoCallingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import static com.tencent.trtc.apiexample.LocalServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The page LoginActivity loads at start; bridge calls take effect while this page is loaded,
     * but not while another site is.
     */
    private static final String HOME = "https://app.example/#/main";
    /**
     * The redirect URI that LoginActivity writes into Douyin authorization links, and the link it
     * handles on return.
     */
    private static final String CALLBACK = "https://auth.example/douyin/callback";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer local = new LocalServer();
    /**
     * Kept so that answerFromDouyin can deliver a new intent to the same running activity.
     */
    private ActivityController<LoginActivity> controller;

    @After
    public void stopServer() throws Exception {
        local.server.shutdown();
    }

    private LoginActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(LoginActivity.class, intent);
        // The swap must happen before setup(), because a callback intent can make the activity
        // call the server while it is being created.
        local.pointAt(controller.get(), "douyinHttpClient");
        return controller.setup().get();
    }

    private LoginActivity start() throws Exception {
        return start(new Intent(app, LoginActivity.class));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    private static LoginActivity.WebAppInterface bridge(Activity activity) {
        return (LoginActivity.WebAppInterface) web(activity).getJavascriptInterface("AndroidBridge");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private SharedPreferences store() {
        return SecureStorageManager.getInstance(app);
    }

    @Test
    public void appStartWritesTheDatedEventLog() throws Exception {
        start();
        File log = new File(app.getExternalFilesDir("logs"), "event-phone-"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        // The log file is written asynchronously, so the test waits for the foreground line before
        // checking the storage and creation lines.
        waitFor(() -> read(log).contains("[PHONE][LIFECYCLE][页面前台] screen=LoginActivity"));
        assertTrue(read(log).contains("[PHONE][STORAGE][日志存储初始化] storageName=" + log.getName()));
        assertTrue(read(log).contains("[PHONE][LIFECYCLE][页面创建] screen=LoginActivity"));
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so the wait keeps polling instead of throwing.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void webLoginStoresTheTokenAndOpensTheRoomAfterTheUpdateCheck() throws Exception {
        LoginActivity login = start();
        assertEquals(HOME, web(login).getLastLoadedUrl());
        // Cleared so the later null check sees only activities started by the refused bridge call.
        shadowOf(app).clearNextStartedActivities();
        webView(login).loadUrl("https://other.example/");
        // Called while another site is loaded, the bridge stores nothing and starts nothing.
        bridge(login).onWebLoginSuccess("{\"userId\":8,\"token\":\"t0\"}");
        shadowOf(login.getMainLooper()).idle();
        assertNull(store().getString("token", null));
        assertNull(shadowOf(app).getNextStartedActivity());

        webView(login).loadUrl(HOME);
        // From the home page, the call stores the token and the numeric userId, shows a toast, and
        // starts the update check, which carries the room screen as its next activity.
        bridge(login).onWebLoginSuccess(
                "{\"userId\":7,\"roomId\":1256732,\"userSig\":\"sig\",\"token\":\"t1\"}");
        waitFor(() -> "进入控制室...".equals(toast()));
        assertEquals("t1", store().getString("token", null));
        assertEquals(7, store().getInt("userId", -1));

        // The started intent opens the update check; the version 29 reply lets it finish by itself
        // and go on to the room.
        Intent check = shadowOf(app).getNextStartedActivity();
        local.server.enqueue(new MockResponse().setBody(AppUpdateActivityTest.versionReply(29, 0, "")));
        ActivityController<AppUpdateActivity> update = Robolectric.buildActivity(AppUpdateActivity.class, check);
        local.pointAt(update.get(), "client");
        update.setup();
        waitFor(() -> update.get().isFinishing());
        Intent room = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallingActivity.class.getName(), room.getComponent().getClassName());
        // Room extras are strings: the numeric userId and roomId from the page's JSON arrive as
        // text.
        assertEquals("7", room.getStringExtra("USER_ID"));
        assertEquals("1256732", room.getStringExtra("ROOM_ID"));
        assertEquals("sig", room.getStringExtra("USER_SIG"));
    }

    /**
     * Builds the intent the Douyin SDK delivers, with code c1 and state s1; these tests use error
     * code 0 for a successful answer and -2 for a failed one.
     */
    private static Intent douyinAnswer(int errorCode, String errorMsg) {
        return new Intent(RuntimeEnvironment.getApplication(), DouYinEntryActivity.class)
                .putExtra(Authorization.Response.EXTRA_AUTH_CODE, "c1")
                .putExtra(Authorization.Response.EXTRA_STATE, "s1")
                .putExtra(Authorization.Response.EXTRA_ERROR_CODE, errorCode)
                .putExtra(Authorization.Response.EXTRA_ERROR_MSG, errorMsg);
    }

    private void answerFromDouyin(Intent answer) {
        shadowOf(app).clearNextStartedActivities();
        Activity entry = Robolectric.buildActivity(DouYinEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        // The LoginActivity intent that DouYinEntryActivity started is delivered as a new intent
        // to the activity that is already running.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void douyinAnswerReachesThePage() throws Exception {
        LoginActivity login = start();
        answerFromDouyin(douyinAnswer(0, null));
        // A success reaches the page as a guarded call of window.onDouyinAuthResult, with code and
        // state as JSON strings, so a page without the handler does nothing.
        assertEquals("window.onDouyinAuthResult && window.onDouyinAuthResult(\"c1\",\"s1\");",
                web(login).getLastEvaluatedJavascript());

        answerFromDouyin(douyinAnswer(-2, "用户取消授权"));
        // A failure shows its error message as a toast instead.
        assertEquals("用户取消授权", toast());
    }

    @Test
    public void startDouyinAuthStoresItsStateOnlyFromTheApp() throws Exception {
        LoginActivity login = start();
        // From another site, startDouyinAuth is refused with a toast and the state is not saved.
        webView(login).loadUrl("https://other.example/");
        bridge(login).startDouyinAuth("s1");
        waitFor(() -> toast() != null);
        assertEquals("当前页面不能发起抖音登录", toast());
        assertNull(app.getSharedPreferences("douyin_auth", 0).getString("state", null));

        webView(login).loadUrl(HOME);
        bridge(login).startDouyinAuth("s1");
        // From the home page the state is saved to the douyin_auth preferences; the Douyin app is
        // absent here, so the launch then fails with a toast.
        waitFor(() -> "无法拉起抖音授权，请确认已安装抖音".equals(toast()));
        assertEquals("s1", app.getSharedPreferences("douyin_auth", 0).getString("state", null));
    }

    private LoginActivity openCallback(String query) throws Exception {
        // The first activity saves state s1, which the callback link's state must match; a second
        // activity then opens the link as a VIEW intent.
        LoginActivity first = start();
        bridge(first).startDouyinAuth("s1");
        // Runs the posted bridge work so the state is saved before the link arrives.
        shadowOf(first.getMainLooper()).idle();
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + query)));
    }

    @Test
    public void callbackLinkExchangesTheCodeAndSignsThePageIn() throws Exception {
        local.server.enqueue(new MockResponse().setBody(
                "{\"code\":0,\"data\":{\"token\":\"t2\",\"memberId\":9,\"nickName\":\"Ann\"}}"));
        LoginActivity login = openCallback("?code=c1&state=s1");
        // The profile page shows while the code is being exchanged, and the home page loads once
        // the exchange succeeds.
        assertEquals("https://app.example/#/profile", web(login).getLastLoadedUrl());
        waitFor(() -> HOME.equals(web(login).getLastLoadedUrl()));
        // Only the code goes to the server; the state is checked on the device.
        assertEquals("/douyin/callback?code=c1", local.server.takeRequest().getPath());
        assertEquals("t2", store().getString("token", null));
        assertEquals(9, store().getInt("userId", -1));

        // When the home page finishes loading, the stored session is written to localStorage, with
        // both userId and memberId set from memberId, and the page is then reloaded with
        // location.replace.
        web(login).getWebViewClient().onPageFinished(webView(login), HOME);
        assertEquals("localStorage.setItem('token',\"t2\");localStorage.setItem('userId',\"9\");"
                        + "localStorage.setItem('memberId',\"9\");localStorage.setItem('nickName',\"Ann\");"
                        + "window.location.replace('" + HOME + "');",
                web(login).getLastEvaluatedJavascript());
    }

    @Test
    public void callbackLinkFailuresEndInTheirMessage() throws Exception {
        // With no saved state, even a well-formed link fails the state check.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?code=c1&state=s1")));
        assertEquals("抖音登录状态校验失败，请重试", toast());

        openCallback("?code=c1&state=s2");
        assertEquals("抖音登录状态校验失败，请重试", toast());

        // An error_description parameter is shown URL-decoded.
        openCallback("?error_description=access%20denied");
        assertEquals("access denied", toast());

        // A reply with code 0 but no token leaves the stored token empty and ends in a toast.
        local.server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"userId\":9}}"));
        openCallback("?code=c1&state=s1");
        waitFor(() -> "登录接口未返回 Token".equals(toast()));
        assertEquals("", store().getString("token", ""));
    }

    @Test
    public void linksTheWebViewDoesNotOpenGoOutside() throws Exception {
        LoginActivity login = start();
        WebView view = webView(login);
        WebViewClient client = web(login).getWebViewClient();
        shadowOf(app).clearNextStartedActivities();

        // Non-web schemes are opened outside the WebView with ACTION_VIEW, and returning true
        // keeps the WebView from loading them.
        assertTrue(client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?appId=1"));
        Intent alipay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertEquals("alipays://platformapi/startapp?appId=1", alipay.getDataString());

        // An open-platform link goes to the Douyin app package with its redirect_uri replaced by
        // the encoded CALLBACK, and its state is saved as startDouyinAuth saves it.
        assertTrue(client.shouldOverrideUrlLoading(view, "douyinopenplatform://oauth?redirect_uri=x&state=s3"));
        Intent douyin = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ss.android.ugc.aweme", douyin.getPackage());
        assertEquals("douyinopenplatform://oauth?redirect_uri=" + Uri.encode(CALLBACK) + "&state=s3",
                douyin.getDataString());
        assertEquals("s3", app.getSharedPreferences("douyin_auth", 0).getString("state", null));

        // A web authorization page stays in the WebView but is reloaded with its redirect_uri
        // replaced by CALLBACK.
        assertTrue(client.shouldOverrideUrlLoading(view,
                "https://open.douyin.com/oauth?client_key=k&redirect_uri=https%3A%2F%2Fx.example"));
        assertEquals("https://open.douyin.com/oauth?client_key=k&redirect_uri=" + Uri.encode(CALLBACK),
                web(login).getLastLoadedUrl());

        // The app's own https pages return false and load normally.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.example/#/profile"));

        String pay = "intent://pay#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;";
        assertTrue(client.shouldOverrideUrlLoading(view, pay + "end"));
        Intent browsable = shadowOf(app).getNextStartedActivity();
        assertTrue(browsable.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("alipays://pay", browsable.getDataString());

        // checkActivities(true) makes a start with no matching activity fail. The
        // browser_fallback_url is then loaded in the WebView when present; without it, a toast
        // reports the app as missing.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view,
                pay + "S.browser_fallback_url=https%3A%2F%2Fm.alipay.example%2F;end"));
        assertEquals("https://m.alipay.example/", web(login).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, pay + "end"));
        assertEquals("未安装支付宝，请先安装支付宝客户端", toast());
    }

    /** The phone's image store, as a picker hands out its files. */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The MIME type depends only on the path ending: .png gives image/png and anything else
         * text/plain, which lets the chooser test offer a non-image.
         */
        @Override
        public String getType(Uri uri) {
            return uri.getPath().endsWith(".png") ? "image/png" : "text/plain";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void avatarChooserHandsBackOnlyAPickedContentImage() throws Exception {
        LoginActivity login = start();
        Robolectric.setupContentProvider(Images.class, "images.test");
        Uri image = Uri.parse("content://images.test/avatar.png");
        // The image URI is given one readable byte, so the activity can open a stream on it.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[1]));

        // Only a RESULT_OK content URI with an image type comes back; a cancel, a text type or a
        // file URI each answer null.
        assertArrayEquals(new Uri[]{image}, pick(login, Activity.RESULT_OK, image));
        assertNull(pick(login, Activity.RESULT_CANCELED, null));
        assertNull(pick(login, Activity.RESULT_OK, Uri.parse("content://images.test/notes.txt")));
        assertNull(pick(login, Activity.RESULT_OK, Uri.parse("file:///sdcard/avatar.png")));
    }

    private static Uri[] pick(LoginActivity login, int result, Uri picked) {
        List<Uri[]> answers = new ArrayList<>();
        // Returning true means the app takes over answering the callback; answers collects
        // whatever it passes.
        assertTrue(web(login).getWebChromeClient().onShowFileChooser(webView(login), answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        shadowOf(login).receiveResult(chooser.intent, result, new Intent().setData(picked));
        // The callback is answered exactly once, even for a cancel or a refused pick; a WebView
        // left unanswered will not open its chooser again.
        assertEquals(1, answers.size());
        return answers.get(0);
    }
}
