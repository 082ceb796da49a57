/*
 * Hosts the app's web front end in a full-screen WebView and links it to native sign-in, image
 * picking and external app links. Douyin sign-in results arrive as intents: captureDouyinResult
 * copies the code, state and error into pending fields, then exchangeDouyinCodeNatively trades the
 * code with the callback server over OkHttp, or dispatchPendingDouyinResult hands it to page
 * script. The expected state lives in the "douyin_auth" preferences; it is written when
 * authorization starts and removed when a code is checked. A successful exchange stores token and
 * userId in SecureStorageManager and parks the login JSON for applyNativeLoginToWeb, which writes
 * it into localStorage on the next page finish. WebAppInterface lets page script start Douyin
 * authorization and report a web login that leads to the video call screen.
 */
package com.tencent.trtc.apiexample;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.example.basic.EventLogger;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.trtc.videocall.VideoCallingActivity;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    // 全局定义原生 WebView 变量
    private WebView webView;
    /**
     * Redirect target that replaceRedirectUri forces into Douyin authorization links and that the
     * native authorization request declares.
     */
    private static final String DOUYIN_REDIRECT_URI = "https://auth.example/douyin/callback";
    /**
     * Server endpoint that receives the authorization code as a "code" query parameter and answers
     * with JSON holding the login token.
     */
    private static final String DOUYIN_CALLBACK_API = "https://auth.example/douyin/callback";
    /**
     * Extra names read by captureDouyinResult when the intent carries no matching callback URI, so
     * another component can pass the code, state or error directly.
     */
    public static final String EXTRA_DOUYIN_AUTH_CODE = "douyin_auth_code";
    public static final String EXTRA_DOUYIN_AUTH_STATE = "douyin_auth_state";
    public static final String EXTRA_DOUYIN_AUTH_ERROR = "douyin_auth_error";
    private static final String WEB_HOME_URL = "https://app.example/#/main";
    private static final String WEB_PROFILE_URL = "https://app.example/#/profile";
    /**
     * Request code that ties onActivityResult back to the chooser opened from onShowFileChooser.
     */
    private static final int PICK_WEB_IMAGE = 4201;
    private final OkHttpClient douyinHttpClient = new OkHttpClient();
    /**
     * WebView callback for the file chooser that is waiting for an answer; null when no chooser is
     * open.
     */
    private ValueCallback<Uri[]> pendingFileChoice;
    /**
     * Douyin result taken from the latest intent; fields are cleared once they are exchanged,
     * dispatched to the page or shown as an error, so each result is used at most once.
     */
    private String pendingDouyinCode;
    private String pendingDouyinState;
    private String pendingDouyinError;
    /**
     * Login JSON from a successful code exchange, waiting for the next onPageFinished to be
     * written into the page's localStorage.
     */
    private JSONObject pendingWebLoginData;

    /**
     * Clears the field before invoking the callback, so a callback gets at most one answer from
     * here even if this runs again, as onShowFileChooser and onDestroy both call it; null means
     * cancelled.
     */
    private void completeFileChoice(Uri[] files) {
        ValueCallback<Uri[]> callback = pendingFileChoice;
        pendingFileChoice = null;
        if (callback != null) {
            callback.onReceiveValue(files);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left alone; only the image chooser is handled here.
        if (requestCode != PICK_WEB_IMAGE) {
            return;
        }
        // A cancelled pick or a result without data both turn into a null answer for the page.
        Uri image = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (image != null) {
            try {
                String mimeType = getContentResolver().getType(image);
                // Only content URIs whose resolved MIME type starts with "image/" are accepted; a
                // file URI or a PDF is dropped to null.
                if (!"content".equals(image.getScheme()) || mimeType == null || !mimeType.startsWith("image/")) {
                    image = null;
                } else {
                    // Opening and closing a stream confirms the granted URI can actually be read
                    // before the page receives it; any exception on the way is treated as no
                    // selection.
                    InputStream input = getContentResolver().openInputStream(image);
                    if (input == null) {
                        image = null;
                    }
                    if (input != null) {
                        input.close();
                    }
                }
            } catch (Exception error) {
                image = null;
                EventLogger.failure("WEB_EVENT", "头像文件读取失败", error);
            }
        }
        EventLogger.event("WEB_EVENT", "头像选择结果", "selected=" + (image != null));
        // The page always gets an answer, either a one-element array or null, which releases its
        // file input.
        completeFileChoice(image != null ? new Uri[]{image} : null);
    }

    @Override
    protected void onDestroy() {
        // Answers any open chooser with null before the activity goes away.
        completeFileChoice(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the Douyin result before the WebView exists; the page that loads below decides
        // what to do with it.
        captureDouyinResult(getIntent());
        
        // 隐藏标题栏，实现“无边框”全屏效果
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Window window = getWindow();

        // 隐藏系统状态栏，内容铺满并保持沉浸式全屏
        View decorView = window.getDecorView();
        // Sticky immersive mode keeps the status bar hidden and lets it come back only briefly
        // after a swipe.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        // 💡 如果是刘海屏手机，强制沉浸式内容铺满！
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // On Android 9 and later content also extends into the display cutout area along the
            // short edges.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Starts crash reporting before the WebView and network work below.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // 🔍 底层查岗：看看手机里到底有没有存 Token！
        SharedPreferences secureSpDebug = SecureStorageManager.getInstance(this);
        // Logs only whether a token is stored, compared with the fallback default, never the token
        // itself; userId shows -1 when nothing is stored.
        String savedToken = secureSpDebug.getString("token", "没拿到Token");
        int savedUserId = secureSpDebug.getInt("userId", -1);
        Log.e("查岗", "==================================");
        Log.e("查岗", "当前手机里存的安全Token状态: " + (!savedToken.isEmpty()
                && !"没拿到Token".equals(savedToken)));
        Log.e("查岗", "当前手机里存的安全UserId是: " + savedUserId);
        Log.e("查岗", "==================================");

        // 初始化原生 WebView
        webView = findViewById(R.id.webview);

        // 接管浏览器核心黑科技：开启 JS 和本地存储
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);           // 开启魔法：允许 JS 运行
        settings.setDomStorageEnabled(true);           // 开启存储：允许网页使用 localStorage
        // Needed for page script to call window.open.
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 允许 JS 触发 window.open

        // 注册原生管家：让前端网页能够调用到我们写在下方的 Java 方法
        WebAppInterface webInterface = new WebAppInterface();
        // The same bridge object is registered under two names, so pages that use either name
        // reach the same methods.
        webView.addJavascriptInterface(webInterface, "AndroidApp");
        webView.addJavascriptInterface(webInterface, "AndroidBridge");

        // 设置屏幕渲染与跳转拦截规则
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page: the stored login is injected first, then any Douyin
                // code still pending is passed to page script.
                applyNativeLoginToWeb();
                dispatchPendingDouyinResult();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL itself; false lets it
                // continue normally.
                return handleExternalPaymentUrl(request.getUrl().toString());
            }

            // Older WebView versions call only this string overload, so both overloads route to
            // the same handler.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleExternalPaymentUrl(url);
            }
        });

        // HTML头像上传需要Android系统文件选择器作为用户触发点。
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still open is answered with null first, so the earlier
                // callback is not left waiting when a new one replaces it.
                completeFileChoice(null);
                pendingFileChoice = callback;
                Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                chooser.addCategory(Intent.CATEGORY_OPENABLE);
                chooser.setType("image/*");
                // The system picker is limited to JPEG, PNG and WebP, whatever accept types the
                // page asked for.
                chooser.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/jpeg", "image/png", "image/webp"});
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(chooser, PICK_WEB_IMAGE);
                    EventLogger.event("WEB_EVENT", "打开头像选择器",
                            "type=image, multiple=false");
                } catch (ActivityNotFoundException error) {
                    // With no document picker installed, the callback is released at once and the
                    // user sees a toast.
                    completeFileChoice(null);
                    EventLogger.failure("WEB_EVENT", "图片选择器不可用",
                            error);
                    Toast.makeText(LoginActivity.this, "未找到系统文件选择器",
                            Toast.LENGTH_SHORT).show();
                }
                // Returning true tells the WebView this code will answer the callback, through
                // onActivityResult or the failure path above.
                return true;
            }
        });

        // 启动前端，加载网页
        webView.loadUrl(isDouyinCallbackIntent(getIntent()) ? WEB_PROFILE_URL : WEB_HOME_URL);
        if (isDouyinCallbackIntent(getIntent())) {
            // Runs right after loadUrl and clears the pending code before its network request, so
            // the later onPageFinished finds nothing left to dispatch to page script.
            exchangeDouyinCodeNatively();
        }

        // 版本更新检测
        if (savedInstanceState == null && !isDouyinCallbackIntent(getIntent())) {
            UpdateManager.checkUpdate(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent consistent with this newest intent for later checks.
        setIntent(intent);
        captureDouyinResult(intent);
        // A callback URI with a live WebView reloads the profile page and exchanges natively; any
        // other intent, for example one with only the auth extras, is dispatched straight to the
        // page already loaded.
        if (isDouyinCallbackIntent(intent) && webView != null) {
            webView.loadUrl(WEB_PROFILE_URL);
            exchangeDouyinCodeNatively();
            return;
        }
        dispatchPendingDouyinResult();
    }

    /**
     * Every call overwrites all three pending fields, so an intent without extras clears an
     * earlier result. Example: extras code "c1" with no state give pendingDouyinCode "c1" and
     * pendingDouyinState null.
     */
    private void captureDouyinResult(Intent intent) {
        if (intent == null) return;
        Uri callback = intent.getData();
        // This URI match must stay identical to isDouyinCallbackIntent, since onCreate and
        // onNewIntent use that method to pick the native exchange path for URIs read here.
        if (callback != null && "https".equalsIgnoreCase(callback.getScheme())
                && "auth.example".equalsIgnoreCase(callback.getHost())
                && "/douyin/callback".equals(callback.getPath())) {
            pendingDouyinCode = callback.getQueryParameter("code");
            pendingDouyinState = callback.getQueryParameter("state");
            // For callback URIs the error comes from the "error_description" query parameter.
            pendingDouyinError = callback.getQueryParameter("error_description");
            return;
        }
        pendingDouyinCode = intent.getStringExtra(EXTRA_DOUYIN_AUTH_CODE);
        pendingDouyinState = intent.getStringExtra(EXTRA_DOUYIN_AUTH_STATE);
        pendingDouyinError = intent.getStringExtra(EXTRA_DOUYIN_AUTH_ERROR);
    }

    /**
     * True only for an https URI on host auth.example with path exactly "/douyin/callback"; a
     * trailing slash or another host does not match.
     */
    private boolean isDouyinCallbackIntent(Intent intent) {
        if (intent == null) return false;
        Uri callback = intent.getData();
        return callback != null && "https".equalsIgnoreCase(callback.getScheme())
                && "auth.example".equalsIgnoreCase(callback.getHost())
                && "/douyin/callback".equals(callback.getPath());
    }

    private String buildWebCallbackUrl(Uri callback) {
        if (callback == null) return WEB_PROFILE_URL;
        Uri.Builder builder = Uri.parse("https://app.example/").buildUpon();
        String code = callback.getQueryParameter("code");
        String state = callback.getQueryParameter("state");
        String scopes = callback.getQueryParameter("scopes");
        if (code != null) builder.appendQueryParameter("code", code);
        if (state != null) builder.appendQueryParameter("state", state);
        if (scopes != null) builder.appendQueryParameter("scopes", scopes);
        return builder.build().toString() + "#/profile";
    }

    private void exchangeDouyinCodeNatively() {
        // An error reported by Douyin wins over any code: it is shown once and the whole result is
        // discarded.
        if (pendingDouyinError != null && !pendingDouyinError.isEmpty()) {
            Toast.makeText(this, pendingDouyinError, Toast.LENGTH_LONG).show();
            pendingDouyinError = null;
            pendingDouyinCode = null;
            pendingDouyinState = null;
            return;
        }
        String code = pendingDouyinCode;
        // A missing callback state is compared as an empty string.
        String state = pendingDouyinState == null ? "" : pendingDouyinState;
        pendingDouyinCode = null;
        pendingDouyinState = null;
        if (code == null || code.isEmpty()) {
            Toast.makeText(this, "未获取到抖音授权码", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences douyinPrefs = getSharedPreferences("douyin_auth", MODE_PRIVATE);
        String expectedState = douyinPrefs.getString("state", null);
        // The stored state is removed before comparing, so it can be matched at most once.
        // Example: stored "s1" and callback "s1" continue; a second callback with "s1" finds
        // nothing stored and fails.
        douyinPrefs.edit().remove("state").apply();
        if (expectedState == null || !expectedState.equals(state)) {
            Toast.makeText(this, "抖音登录状态校验失败，请重试", Toast.LENGTH_LONG).show();
            return;
        }

        // HttpUrl.parse of the constant gives a URL builder; the code is added as a query
        // parameter and encoded by OkHttp.
        HttpUrl request = HttpUrl.parse(DOUYIN_CALLBACK_API).newBuilder()
                .addQueryParameter("code", code).build();
        // enqueue runs the request off the main thread, so both callbacks run on an OkHttp worker
        // and must hop to the UI thread to show toasts or touch the WebView.
        douyinHttpClient.newCall(new Request.Builder()
                .url(request).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventLogger.failure("DOUYIN_LOGIN", "回调接口请求失败", e);
                showDouyinLoginError("抖音登录请求失败，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including early returns
                // and parse failures.
                try (Response callbackResponse = response) {
                    String body = callbackResponse.body() == null
                            ? "" : callbackResponse.body().string();
                    // An empty or non-JSON body throws here and ends in the catch block with a
                    // generic error toast.
                    JSONObject payload = new JSONObject(body);
                    // Success needs both an HTTP 2xx status and an application "code" of 0; a
                    // missing code counts as -1 and fails.
                    if (!callbackResponse.isSuccessful()
                            || payload.optInt("code", -1) != 0) {
                        Log.e("DOUYIN_LOGIN", "callback failed: http="
                                + callbackResponse.code() + ", appCode=" + payload.optInt("code", -1)
                                + ", msg=" + payload.optString("msg", ""));
                        showDouyinLoginError(payload.optString("msg", "抖音登录失败"));
                        return;
                    }
                    // The login object is read from "data", falling back to "user"; without a
                    // non-empty token the sign-in is refused.
                    JSONObject data = payload.optJSONObject("data");
                    if (data == null) {
                        data = payload.optJSONObject("user");
                    }
                    if (data == null || data.optString("token", "").isEmpty()) {
                        showDouyinLoginError("登录接口未返回 Token");
                        return;
                    }

                    // apply writes the token and userId in the background; readLoginUserId picks
                    // which id key is stored.
                    SharedPreferences.Editor editor = SecureStorageManager.getInstance(LoginActivity.this).edit();
                    editor.putString("token", data.optString("token", ""));
                    editor.putInt("userId", readLoginUserId(data));
                    editor.apply();
                    JSONObject loginData = data;
                    // Setting the pending data and loading the home page happen together on the UI
                    // thread, so the next onPageFinished injects this login into the page.
                    runOnUiThread(() -> {
                        pendingWebLoginData = loginData;
                        if (webView != null) {
                            webView.loadUrl(WEB_HOME_URL);
                        }
                    });
                } catch (Exception e) {
                    EventLogger.failure("DOUYIN_LOGIN", "回调接口响应解析失败", e);
                    showDouyinLoginError("抖音登录响应异常");
                }
            }
        });
    }

    // 核心桥梁：将登录数据通过 JS 脚本注入网页
    private void applyNativeLoginToWeb() {
        // Does nothing unless a code exchange has just succeeded.
        if (webView == null || pendingWebLoginData == null) return;

        // 登录数据只在内存中暂存一次，用完立即清空
        JSONObject loginData = pendingWebLoginData;
        // Clearing the field before injecting means the location.replace below, which ends in
        // another onPageFinished, finds nothing left and does not loop.
        pendingWebLoginData = null;

        String safeToken = loginData.optString("token", "");
        // The same numeric id is written under both "userId" and "memberId" for the page.
        String safeUserId = String.valueOf(readLoginUserId(loginData));
        // The display name prefers "username" and falls back to "nickName", then to an empty
        // string.
        String safeNickName = loginData.optString("username",
                loginData.optString("nickName", ""));
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so
        // quotes inside a token or name cannot end the script's strings early.
        webView.evaluateJavascript(
                "localStorage.setItem('token'," + JSONObject.quote(safeToken)
                        + ");localStorage.setItem('userId',"
                        + JSONObject.quote(safeUserId)
                        + ");localStorage.setItem('memberId',"
                        + JSONObject.quote(safeUserId)
                        + ");localStorage.setItem('nickName',"
                        + JSONObject.quote(safeNickName)
                        + ");window.location.replace('" + WEB_HOME_URL + "');",
                null
        );
    }

    /**
     * Key priority is userId, then memberId, then user_ID, with -1 when none is present. Example:
     * {"memberId":7} gives 7; {"userId":3,"memberId":7} gives 3.
     */
    private int readLoginUserId(JSONObject loginData) {
        if (loginData.has("userId")) return loginData.optInt("userId", -1);
        if (loginData.has("memberId")) return loginData.optInt("memberId", -1);
        return loginData.optInt("user_ID", -1);
    }

    private void showDouyinLoginError(String message) {
        // Callers may be on OkHttp worker threads, so the toast is always posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    private void dispatchPendingDouyinResult() {
        // Before the WebView exists there is no page to receive the result, so pending values stay
        // for a later call.
        if (webView == null) return;
        if (pendingDouyinError != null && !pendingDouyinError.isEmpty()) {
            Toast.makeText(this, pendingDouyinError, Toast.LENGTH_LONG).show();
            pendingDouyinError = null;
            pendingDouyinCode = null;
            pendingDouyinState = null;
            return;
        }
        if (pendingDouyinCode == null || pendingDouyinCode.isEmpty()) return;

        // The page is called only if it defines window.onDouyinAuthResult; the values are quoted
        // with JSONObject.quote and state defaults to an empty string.
        String script = "window.onDouyinAuthResult && window.onDouyinAuthResult("
                + JSONObject.quote(pendingDouyinCode) + "," + JSONObject.quote(
                pendingDouyinState == null ? "" : pendingDouyinState) + ");";
        webView.evaluateJavascript(script, null);
        // The code is cleared after dispatch whether or not the page had a handler, so it is
        // delivered at most once.
        pendingDouyinCode = null;
        pendingDouyinState = null;
    }

    private boolean handleExternalPaymentUrl(String url) {
        // Blank URLs are left to the WebView.
        if (url == null || url.trim().isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            // Douyin web authorization links carrying any redirect_uri get it replaced; once the
            // link already carries the fixed redirect the rewrite gives the same string and the
            // WebView loads it normally.
            if (("http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme()))
                    && "open.douyin.com".equalsIgnoreCase(uri.getHost())
                    && uri.getQueryParameter("redirect_uri") != null) {
                String patchedUrl = replaceRedirectUri(url);
                if (!patchedUrl.equals(url)) {
                    webView.loadUrl(patchedUrl);
                    return true;
                }
            }
            // Before handing off to the Douyin app, the link's state is stored so the later
            // callback can be checked against it in exchangeDouyinCodeNatively.
            if (url.startsWith("douyinopenplatform://")) {
                // The callback link is checked against the state that this sign-in carries.
                String state = uri.getQueryParameter("state");
                getSharedPreferences("douyin_auth", MODE_PRIVATE)
                        .edit().putString("state", state == null ? "" : state).apply();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        replaceRedirectUri(url)));
                // The intent is limited to the Douyin app package; when that package is missing,
                // startActivity throws and the outer catch shows the install hint.
                intent.setPackage("com.ss.android.ugc.aweme");
                startActivity(intent);
                return true;
            }
            // Alipay scheme links are sent to whatever app handles them, in a new task.
            if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            if (url.startsWith("intent://")) {
                // A malformed intent URI throws during parsing and ends in the generic catch
                // below.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Adding the browsable category and clearing component and selector make the
                // intent resolve only by its action and data among browsable activities, not to a
                // named component.
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // When no app handles the intent, its browser_fallback_url extra is loaded in
                    // the WebView if present.
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    if (fallback != null && !fallback.trim().isEmpty()) {
                        webView.loadUrl(fallback);
                    } else {
                        showAlipayUnavailable();
                    }
                }
                return true;
            }
            // Everything else is loaded by the WebView as usual.
            return false;
        } catch (ActivityNotFoundException error) {
            // The failure message depends on which scheme could not be opened.
            if (url.startsWith("douyinopenplatform://")) {
                Toast.makeText(this, "无法打开抖音，请确认抖音已安装并更新到最新版",
                        Toast.LENGTH_LONG).show();
            } else {
                showAlipayUnavailable();
            }
        } catch (Exception error) {
            EventLogger.failure("WEB_EVENT", "打开支付宝失败", error);
            Toast.makeText(this, "无法打开支付宝，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        // After any failure the URL is still treated as handled, so the WebView does not try to
        // load a scheme it cannot show.
        return true;
    }

    private String replaceRedirectUri(String url) {
        String encodedRedirectUri = Uri.encode(DOUYIN_REDIRECT_URI);
        // The regex checks for a redirect_uri parameter after ? or &; replaceFirst keeps that
        // prefix through $1 and swaps only the value up to the next &. Example:
        // "...?a=1&redirect_uri=old&b=2" becomes "...?a=1&redirect_uri=<encoded constant>&b=2".
        if (url.matches(".*[?&]redirect_uri=[^&]*.*")) {
            return url.replaceFirst("([?&]redirect_uri=)[^&]*",
                    "$1" + encodedRedirectUri);
        }
        // Without the parameter it is appended, with ? or & chosen by whether a query already
        // exists.
        return url + (url.contains("?") ? "&" : "?")
                + "redirect_uri=" + encodedRedirectUri;
    }

    private void showAlipayUnavailable() {
        Toast.makeText(this, "未安装支付宝，请先安装支付宝客户端",
                Toast.LENGTH_LONG).show();
    }

    private void startNativeDouyinAuthorization(String state) {
        Authorization.Request request = new Authorization.Request();
        request.scope = "user_info";
        // The state is stored before calling authorize so the callback can be checked against it;
        // a null state is stored and sent as an empty string.
        request.state = state == null ? "" : state;
        getSharedPreferences("douyin_auth", MODE_PRIVATE)
                .edit().putString("state", request.state).apply();
        request.redirectUri = DOUYIN_REDIRECT_URI;
        // Names the entry activity that the Douyin SDK is to return the result to.
        request.callerLocalEntry = "com.tencent.trtc.shouji.V1.douyinapi.DouYinEntryActivity";
        DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(this);
        // A null API object or a refused authorize call both mean the Douyin app could not be
        // started.
        if (douYinOpenApi == null || !douYinOpenApi.authorize(request)) {
            Toast.makeText(this, "无法拉起抖音授权，请确认已安装抖音",
                    Toast.LENGTH_LONG).show();
        }
    }

    // 💡 供前端网页调用的原生接口
    public class WebAppInterface {
        @JavascriptInterface
        public void startDouyinAuth(final String state) {
            // Bridge methods are called on a WebView background thread, so reading the page URL
            // and starting authorization are moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String currentUrl = webView == null ? null : webView.getUrl();
                    Uri current = currentUrl == null ? null : Uri.parse(currentUrl);
                    // Authorization starts only while the page currently shown is on host
                    // app.example.
                    if (current == null || current.getHost() == null
                            || !"app.example".equalsIgnoreCase(current.getHost())) {
                        Toast.makeText(LoginActivity.this,
                                "当前页面不能发起抖音登录", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startNativeDouyinAuthorization(state);
                }
            });
        }

        @JavascriptInterface
        public void onWebLoginSuccess(final String jsonString) {
            // Only the payload length is logged, not its contents.
            EventLogger.event("WEB_EVENT", "网页登录成功事件",
                    "payloadLength=" + (jsonString == null ? 0 : jsonString.length()));
            try {
                // 将前端传来的字符串，重新变回好用的 JSON 数据箱子
                JSONObject jsonObject = new JSONObject(jsonString);

                // 提取音视频引擎所需的凭证
                final String targetUserId = String.valueOf(jsonObject.optInt("userId"));
                final String targetRoomId = String.valueOf(jsonObject.optInt("roomId"));
                final String targetUserSig = jsonObject.optString("userSig");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String currentUrl = webView == null ? null : webView.getUrl();
                        // The login is ignored unless the page currently shown is on host
                        // app.example.
                        if (currentUrl == null
                                || !"app.example".equalsIgnoreCase(Uri.parse(currentUrl).getHost())) {
                            return;
                        }
                        // 💡 安全金库落盘：只保存 token 和 userId
                        SharedPreferences.Editor editor = SecureStorageManager.getInstance(LoginActivity.this).edit();
                        editor.putString("token", jsonObject.optString("token", ""));
                        editor.putInt("userId", jsonObject.optInt("userId", -1));
                        // commit writes synchronously, so the token and userId are on disk before
                        // the next screen is prepared.
                        editor.commit();
                        EventLogger.event("STORAGE", "登录信息保存",
                                "storageName=secure_shared_prefs, keys=token,userId, committed=true");

                        Toast.makeText(LoginActivity.this, "进入控制室...", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(LoginActivity.this, VideoCallingActivity.class);
                        intent.putExtra("USER_ID", targetUserId);
                        intent.putExtra("ROOM_ID", targetRoomId);
                        intent.putExtra("USER_SIG", targetUserSig);
                        // The prepared intent carries the user id, room id and user signature and
                        // is passed to UpdateManager.checkBeforeEntering rather than started here.
                        UpdateManager.checkBeforeEntering(LoginActivity.this, intent);
                    }
                });

            } catch (JSONException e) {
                // A payload that is not valid JSON is only logged; nothing is stored and no screen
                // change follows.
                e.printStackTrace();
                Log.e("WebApp", "JSON 解析失败");
            }
        }
    }
}
