/*
 * Runs an in-app update screen: it checks a remote endpoint for the latest version, downloads the
 * APK into the cache directory when the update is optional-and-accepted or forced, verifies that
 * APK against the installed app, and hands it to the system installer. startCheck runs on the
 * shared background executor and copies its result into fields on the UI thread, then either calls
 * downloadUpdate directly (forced) or waits for a button tap. downloadUpdate streams to a
 * temporary file, verifies it, moves it into place and remembers its ETag and URL so a later
 * attempt can send If-None-Match. install re-verifies the file and launches the installer, going
 * through the unknown-sources settings screen first when that permission is missing. Worker code
 * reaches views only through ui, and onDestroy sets disposed and cancels the current call so late
 * results are dropped.
 */
package com.tencent.trtc.apiexample;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.basic.EventLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppUpdateActivity extends Activity {
    /**
     * Cap of 300 MiB (314,572,800 bytes), checked against the declared Content-Length and again
     * against the running byte count.
     */
    private static final long MAX_APK_BYTES = 300L * 1024 * 1024;
    private static final int INSTALL_PERMISSION = 301;
    private static final int INSTALL_PACKAGE = 302;
    /**
     * Static single-thread executor shared by every instance, so check and download tasks run one
     * at a time in submission order, even across activity recreation.
     */
    private static final ExecutorService DOWNLOADS =
            Executors.newSingleThreadExecutor();

    /**
     * callTimeout bounds the whole download at ten minutes. Disabling SSL redirects stops
     * redirects that switch between HTTP and HTTPS, and downloadUpdate still checks that the final
     * request URL is HTTPS.
     */
    private final OkHttpClient client = EventLogger.httpClientBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .followSslRedirects(false)
            .build();

    /**
     * Overwritten with the server-supplied URL before any download starts, because downloadUpdate
     * is only reached from startCheck's success path.
     */
    private String downloadUrl =
            "https://dl.updates.example/down/app.apk";
    private TextView status;
    private ProgressBar progress;
    private Button action;
    private Button later;
    /**
     * When true, leaving closes the whole task through finishAffinity instead of moving on to the
     * next activity.
     */
    private boolean forced;
    /**
     * True while a version check is in flight; leaveUpdate ignores every exit request until it is
     * cleared.
     */
    private boolean checking;
    private File apk;
    private SharedPreferences prefs;
    /**
     * Latest network call, written by the worker and read by onDestroy to cancel it.
     */
    private volatile Call call;
    private volatile boolean disposed;
    /**
     * Version code reported by the server; the downloaded APK's version must equal it exactly.
     */
    private long expectedVersion;
    private String releaseNotes = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels. For example, density 2.75 gives 66 px, and the top padding is
        // doubled to 132 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding * 2, padding, padding);

        TextView title = new TextView(this);
        title.setText("应用更新");
        title.setTextSize(24);
        root.addView(title);

        status = new TextView(this);
        status.setTextSize(18);
        root.addView(status);

        progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        action = new Button(this);
        action.setText("重试");
        action.setVisibility(View.GONE);
        root.addView(action);

        later = new Button(this);
        later.setText("暂不更新，返回");
        later.setOnClickListener(v -> leaveUpdate());
        root.addView(later);
        setContentView(root);

        prefs = getSharedPreferences("apk_update", MODE_PRIVATE);
        // A stored forced version above the installed one keeps the screen forced on later launches
        // until a check clears or rewrites it.
        try {
            forced = prefs.getLong("forcedVersion", 0) > version(getPackageManager()
                    .getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app's own package is always installed.
        }
        // Only the path is set here; downloadUpdate creates the parent directory when it is
        // needed.
        apk = new File(getCacheDir(), "updates/xcjj.apk");

        if (state != null) {
            // OR-assignment, so a saved state can turn forced on but never off.
            forced |= state.getBoolean("forced", false);
        }

        // Runs on every creation, including recreation after a configuration change.
        startCheck();
    }

    /**
     * When not forced, starts the Intent passed as the nextActivity extra. The extra is removed
     * first so a second call cannot launch it again.
     */
    private void leaveUpdate() {
        if (checking) return;
        if (forced) {
            finishAffinity();
            return;
        }
        Intent next = getIntent().getParcelableExtra("nextActivity");
        if (next != null) {
            getIntent().removeExtra("nextActivity");
            startActivity(next);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        leaveUpdate();
    }

    private void startCheck() {
        checking = true;
        action.setVisibility(View.GONE);
        later.setEnabled(false);
        progress.setIndeterminate(true);
        status.setText("正在获取版本信息…");

        // Each task checks disposed before any work so nothing starts after onDestroy.
        DOWNLOADS.execute(() -> {
            if (disposed) return;
            try {
                String token = SecureStorageManager.getInstance(this)
                        .getString("token", "");
                // A blank token or the placeholder string fails before any network traffic. The
                // catch below then offers a re-check.
                if (token == null || token.trim().isEmpty() ||
                        "没拿到Token".equals(token)) {
                    throw new IOException("请先登录后检查更新");
                }
                // HttpUrl percent-encodes the token as a query parameter.
                HttpUrl url = HttpUrl.parse(
                        "https://api.updates.example/app/version/"
                                + "getVersion").newBuilder()
                        .addQueryParameter("token", token).build();
                Call request = client.newCall(new Request.Builder()
                        .url(url).header("Cache-Control", "no-cache")
                        .build());
                call = request;
                // Second disposed check after publishing the call. If onDestroy ran in between, it
                // may have cancelled an older call or none at all, so this call is cancelled here.
                if (disposed) {
                    request.cancel();
                    return;
                }
                JSONObject data;
                try (Response response = request.execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException(
                                "版本接口请求失败，HTTP " + response.code());
                    }
                    JSONObject body =
                            new JSONObject(response.body().string());
                    // A missing code defaults to -1 and is treated as failure, just like any
                    // non-zero code.
                    if (body.optInt("code", -1) != 0) {
                        throw new IOException(
                                "版本接口未成功，请检查登录状态后重试");
                    }
                    data = body.getJSONObject("data");
                }
                long version = data.getLong("versionCode");
                if (version <= 0) throw new IOException("版本编号无效");
                // Server version not newer than the installed one: the stored forced marker is
                // cleared and the screen leaves. For example, server 41 against installed 41
                // leaves.
                if (version <= version(getPackageManager()
                        .getPackageInfo(getPackageName(), 0))) {
                    ui(() -> {
                        checking = false;
                        forced = false;
                        prefs.edit().remove("forcedVersion").apply();
                        leaveUpdate();
                    });
                    return;
                }

                // Only an isForced value of exactly 1 makes the update mandatory.
                boolean requiredUpdate = data.optInt("isForced", 0) == 1;
                // Persisted right away, so if the download later fails the next launch still
                // starts forced. An optional update stores 0, which clears the marker.
                ui(() -> {
                    forced = requiredUpdate;
                    prefs.edit().putLong(
                            "forcedVersion", requiredUpdate ? version : 0)
                            .apply();
                });

                String candidate = "";
                String[] downloadKeys = {
                        "downloadUrl", "downloadUlr1", "downloadUrl1",
                        "downloadUlr", "downloadur"
                };
                // The first key in array order whose value is non-null and non-blank wins. If none
                // match, candidate stays empty, HttpUrl.parse returns null and the check fails
                // below.
                for (String key : downloadKeys) {
                    if (!data.isNull(key) &&
                            !data.optString(key).trim().isEmpty()) {
                        candidate = data.optString(key).trim();
                        break;
                    }
                }
                HttpUrl remote = HttpUrl.parse(candidate);
                if (remote == null || !remote.isHttps()) {
                    throw new IOException("接口下载地址无效，必须为HTTPS地址");
                }
                String confirmedDownloadUrl = remote.toString();
                // versionName falls back to the numeric code, and literal backslash-n sequences in
                // updateLog become real newlines.
                String notes = "发现新版本 " +
                        data.optString("versionName", String.valueOf(version))
                        + "\n" + data.optString("updateLog", "")
                        .replace("\\n", "\n");
                // All results are assigned on the UI thread before downloadUpdate can run;
                // submitting its task to the executor publishes them to the worker.
                ui(() -> {
                    checking = false;
                    expectedVersion = version;
                    downloadUrl = confirmedDownloadUrl;
                    forced = requiredUpdate;
                    releaseNotes = notes;
                    later.setEnabled(true);
                    later.setText(forced ? "退出应用" : "暂不更新，返回");
                    if (forced) {
                        downloadUpdate();
                    } else {
                        progress.setIndeterminate(false);
                        status.setText(notes);
                        action.setText("立即下载更新");
                        action.setVisibility(View.VISIBLE);
                        action.setOnClickListener(v -> downloadUpdate());
                    }
                });
            } catch (Exception ex) {
                ui(() -> {
                    checking = false;
                    progress.setIndeterminate(false);
                    status.setText("版本检测失败，请检查网络或重新登录后重试");
                    later.setEnabled(true);
                    later.setText(forced ? "退出应用" : "暂不更新，返回");
                    action.setText("重新检测");
                    action.setVisibility(View.VISIBLE);
                    action.setOnClickListener(v -> startCheck());
                });
            }
        });
    }

    private void downloadUpdate() {
        action.setVisibility(View.GONE);
        // Like startCheck, the download runs on the worker after the UI is switched to an
        // indeterminate progress state.
        progress.setIndeterminate(true);
        status.setText(releaseNotes + "\n正在下载更新…");
        DOWNLOADS.execute(() -> {
            try {
                if (disposed) return;
                File parent = apk.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建下载目录");
                }
                Request.Builder download = new Request.Builder()
                        .url(downloadUrl)
                        .header("Cache-Control", "no-cache")
                        .header("Accept-Encoding", "identity");
                // Sends a conditional request only when a cached file exists, was fetched from
                // this same URL, and a non-empty ETag was stored for it.
                if (apk.isFile() && downloadUrl.equals(
                        prefs.getString("url", "")) &&
                        !prefs.getString("etag", "").isEmpty()) {
                    download.header("If-None-Match",
                            prefs.getString("etag", ""));
                }
                Call remote = client.newCall(download.build());
                call = remote;
                if (disposed) {
                    remote.cancel();
                    return;
                }
                try (Response response = remote.execute()) {
                    // Checks the URL after redirects, not the one requested.
                    if (!response.request().url().isHttps()) {
                        throw new IOException("下载地址必须使用HTTPS");
                    }
                    // On 304 the existing APK stays in place; the version and signature checks
                    // below still run on it.
                    if (response.code() == 304) {
                        // 服务器确认缓存有效，跳过传输
                    } else if (response.code() == 200 &&
                            response.body() != null) {
                        // contentLength is -1 when unknown, which skips this early check and the
                        // length comparison after the loop.
                        long total = response.body().contentLength();
                        if (total > MAX_APK_BYTES) {
                            throw new IOException("安装包大小异常");
                        }
                        // Bytes go to a separate part file so a broken download never replaces the
                        // current APK. The finally block removes whatever is left of it.
                        File part = new File(parent, "xcjj.apk.part");
                        try {
                            try (InputStream in =
                                         response.body().byteStream();
                                 FileOutputStream out =
                                         new FileOutputStream(part)) {
                                byte[] buffer = new byte[32 * 1024];
                                long loaded = 0, updatedAt = 0;
                                int count;
                                while ((count = in.read(buffer)) != -1) {
                                    // Aborts mid-stream once the activity is destroyed.
                                    if (disposed) throw new IOException("已取消");
                                    loaded += count;
                                    if (loaded > MAX_APK_BYTES) {
                                        throw new IOException("安装包大小异常");
                                    }
                                    out.write(buffer, 0, count);
                                    long now = SystemClock.elapsedRealtime();
                                    // Progress reaches the UI at most once every 150 ms.
                                    if (now - updatedAt >= 150) {
                                        updatedAt = now;
                                        showProgress(loaded, total);
                                    }
                                }
                                // Zero bytes is always rejected, and a length mismatch only when
                                // the total is known. For example, 4,999,000 of 5,000,000 fails,
                                // while any non-zero count with an unknown total passes.
                                if (loaded == 0 || total >= 0 &&
                                        loaded != total) {
                                    throw new IOException("安装包下载不完整，请重试");
                                }
                                // Flushes to storage before close so the rename publishes complete
                                // content.
                                out.getFD().sync();
                            }
                            // Verified before replacing, so a bad file never displaces the
                            // previous APK.
                            inspect(part);
                            // The old file is removed first so the rename target is free.
                            if (apk.exists() && !apk.delete()) {
                                throw new IOException("无法替换旧安装包");
                            }
                            if (!part.renameTo(apk)) {
                                throw new IOException("保存安装包失败");
                            }
                            // An absent ETag is stored as empty, which keeps the next attempt
                            // unconditional.
                            prefs.edit()
                                    .putString("etag", response.header("ETag",
                                            ""))
                                    .putString("url", downloadUrl)
                                    .apply();
                        } finally {
                            if (part.exists()) part.delete();
                        }
                    } else {
                        throw new IOException(
                                "下载失败，HTTP " + response.code());
                    }
                }
                // Both the fresh and the 304 paths must yield exactly the version the server
                // announced.
                PackageInfo update = inspect(apk);
                if (version(update) != expectedVersion) {
                    throw new IOException(
                            "接口版本与APK版本不一致，请联系管理员更新安装包");
                }
                PackageInfo current = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                if (version(update) <= version(current)) {
                    ui(() -> {
                        Toast.makeText(this, "当前已是最新版本",
                                Toast.LENGTH_SHORT).show();
                        forced = false;
                        leaveUpdate();
                    });
                    return;
                }
                ui(() -> {
                    progress.setIndeterminate(false);
                    progress.setProgress(100);
                    status.setText("新版本 " + update.versionName
                            + " 已下载，准备安装");
                    install();
                });
            } catch (Exception ex) {
                // Failures after destruction, including cancellations, are dropped silently.
                if (disposed) return;
                // Forgets the ETag so the next attempt fetches the full file instead of getting a
                // 304 for the same content.
                prefs.edit().remove("etag").apply();
                Log.w("AppUpdate", "更新失败", ex);
                ui(() -> {
                    progress.setIndeterminate(false);
                    status.setText("更新未完成：" + ex.getMessage());
                    action.setText("重新检测并下载");
                    action.setVisibility(View.VISIBLE);
                    action.setOnClickListener(v -> startCheck());
                });
            }
        });
    }

    /**
     * Parses an APK archive and throws an IOException, whose message is shown to the user, unless
     * the package name matches this app and the set of signatures equals the installed one. The
     * comparison ignores order and duplicates, and empty signatures are rejected. On API 24 and up
     * it also rejects a minSdkVersion above the running system. Returns the parsed info for
     * version checks.
     */
    private PackageInfo inspect(File file) throws Exception {
        PackageManager manager = getPackageManager();
        @SuppressWarnings("deprecation")
        PackageInfo update = manager.getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (update == null) throw new IOException("下载内容不是有效APK");
        if (!getPackageName().equals(update.packageName)) {
            throw new IOException("安装包不是当前遥控应用");
        }
        @SuppressWarnings("deprecation")
        PackageInfo current = manager.getPackageInfo(
                getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] updateSignatures = update.signatures;
        Signature[] currentSignatures = current.signatures;
        if (updateSignatures == null || currentSignatures == null
                || updateSignatures.length == 0 ||
                !new HashSet<>(Arrays.asList(updateSignatures))
                        .equals(new HashSet<>(Arrays.asList(currentSignatures)))) {
            throw new IOException("安装包签名不一致，请使用同一签名发布新版");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                update.applicationInfo != null &&
                update.applicationInfo.minSdkVersion >
                        Build.VERSION.SDK_INT) {
            throw new IOException("新版本不支持当前安卓系统");
        }
        return update;
    }

    @SuppressWarnings("deprecation")
    private static long version(PackageInfo value) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? value.getLongVersionCode()
                : value.versionCode;
    }

    /**
     * For example, 52,428,800 of 104,857,600 bytes shows 50% and "50.0 / 100.0 MB". An unknown
     * total shows an indeterminate bar with only the MB count, and Math.min keeps the percentage
     * at or below 100.
     */
    private void showProgress(long loaded, long total) {
        ui(() -> {
            progress.setIndeterminate(total <= 0);
            int percent = total > 0
                    ? (int) Math.min(100, loaded * 100 / total)
                    : 0;
            progress.setProgress(percent);
            status.setText(releaseNotes + "\n" + (total > 0
                    ? String.format(Locale.CHINA,
                    "下载安装包 %d%%\n%.1f / %.1f MB",
                    percent, loaded / 1024d / 1024d,
                    total / 1024d / 1024d)
                    : String.format(Locale.CHINA,
                    "下载安装包：已下载 %.1f MB",
                    loaded / 1024d / 1024d)));
        });
    }

    /**
     * Re-verifies the APK on every run, since it is reached again each time Continue is tapped. A
     * verified file that is not newer than the installed app leaves the screen instead of
     * installing.
     */
    private void install() {
        try {
            PackageInfo verified = inspect(apk);
            if (version(verified) != expectedVersion) {
                throw new IOException(
                        "安装包版本与接口不一致，请重新检测");
            }
            PackageInfo current = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            if (version(verified) <= version(current)) {
                forced = false;
                leaveUpdate();
                return;
            }
            // From API 26 the app needs the unknown-sources permission. After the settings screen
            // returns, onActivityResult runs install again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getPackageManager().canRequestPackageInstalls()) {
                showInstallReady("请允许本应用安装更新，授权后会继续"
                        + "打开安装界面");
                startActivityForResult(
                        new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())),
                        INSTALL_PERMISSION);
                return;
            }
            // The authority must match a FileProvider declared with packageName plus
            // ".fileprovider". The read grant, also attached through ClipData, lets the installer
            // open the cached file.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("APK", uri));
            showInstallReady("请在系统界面确认安装；如已取消，可点击"
                    + "继续安装");
            startActivityForResult(install, INSTALL_PACKAGE);
        } catch (Exception ex) {
            showInstallReady("无法启动安装：" + ex.getMessage());
        }
    }

    /**
     * Every install outcome ends here with a Continue button that reruns install.
     */
    private void showInstallReady(String message) {
        status.setText(message);
        progress.setIndeterminate(false);
        progress.setProgress(100);
        action.setText("继续安装");
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> install());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == INSTALL_PERMISSION) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    getPackageManager().canRequestPackageInstalls()) {
                install();
            } else {
                showInstallReady("尚未允许安装更新，点击继续安装可重新授权");
            }
        }
    }

    /**
     * Posts to the main thread and drops the action if the activity is destroyed or finishing, so
     * worker results never touch views of a dead screen.
     */
    private void ui(Runnable action) {
        runOnUiThread(() -> {
            if (!disposed && !isFinishing()) action.run();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Restored by the OR in onCreate, so a recreated screen stays forced.
        state.putBoolean("forced", forced);
        state.putBoolean("installPending",
                apk != null && apk.isFile() &&
                        action.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Set before cancelling so the worker's checks treat the cancellation exception as
        // expected. Cancelling makes a blocked execute or read throw.
        disposed = true;
        Call request = call;
        if (request != null) request.cancel();
        super.onDestroy();
    }
}
