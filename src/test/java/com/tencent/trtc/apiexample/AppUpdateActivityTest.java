/*
 * Drives AppUpdateActivity under Robolectric against LocalServer. The version reply decides what
 * the status, action and later views show, and the action button downloads the APK into the
 * cache's updates folder. The shadow package manager supplies the parsed archive's version and
 * signature, so the checks after the download can pass or fail. Each test starts with
 * APP_SIGNATURE installed and a stored token, and the server is shut down after it. Views are
 * found by their position inside the content root, so these tests depend on that layout order.
 */
package com.tencent.trtc.apiexample;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;

import static com.tencent.trtc.apiexample.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
    /**
     * The installed app's signature; parsedApk gives the downloaded archive either this signature
     * or another one, to reach the mismatch branch.
     */
    private static final Signature APP_SIGNATURE = new Signature("0a0b0c");
    /**
     * An https URL whose host is never contacted, because LocalServer's interceptor sends every
     * call to the local server.
     */
    private static final String APK_URL = "https://dl.updates.example/down/app.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer local = new LocalServer();
    private ShadowPackageManager packages;

    @Before
    public void signedAndSignedIn() {
        packages = shadowOf(app.getPackageManager());
        // Set on the internal package info so that the activity's own signature lookup sees it.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{APP_SIGNATURE};
        // commit() writes synchronously, so the token is stored before the activity is built.
        SecureStorageManager.getInstance(app).edit().putString("token", "t1").commit();
    }

    @After
    public void stopServer() throws Exception {
        local.server.shutdown();
    }

    /**
     * Builds the version API reply, with forced sent as the int 0 or 1. The updateLog JSON value
     * decodes to a literal backslash followed by n, which the first test expects to appear as a
     * line break in the status text.
     */
    static String versionReply(long versionCode, int forced, String url) {
        return "{\"code\":0,\"data\":{\"versionCode\":" + versionCode + ",\"versionName\":\"3.0\","
                + "\"updateLog\":\"修复\\\\n优化\",\"isForced\":" + forced + ",\"downloadUrl\":\"" + url + "\"}}";
    }

    private AppUpdateActivity open(Intent intent) throws Exception {
        ActivityController<AppUpdateActivity> controller =
                Robolectric.buildActivity(AppUpdateActivity.class, intent);
        // The client field must be swapped after the activity object exists but before setup()
        // drives the lifecycle that sends the check.
        local.pointAt(controller.get(), "client");
        return controller.setup().get();
    }

    private AppUpdateActivity check(String versionReply) throws Exception {
        local.server.enqueue(new MockResponse().setBody(versionReply));
        AppUpdateActivity update = open(new Intent(app, AppUpdateActivity.class));
        // The wait ends on either outcome: the action button showing, or the activity closing by
        // itself.
        waitFor(() -> action(update).getVisibility() == View.VISIBLE || update.isFinishing());
        return update;
    }

    /** The APK that the phone's package parser reads at the download's paths. */
    private void parsedApk(long versionCode, Signature signature) {
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.versionName = "3.0";
        apk.setLongVersionCode(versionCode);
        apk.signatures = new Signature[]{signature};
        apk.applicationInfo = new ApplicationInfo();
        File dir = new File(app.getCacheDir(), "updates");
        // Both the partial and the final file names are registered, so the archive info is found
        // at either path; an unregistered path yields no package info.
        packages.setPackageArchiveInfo(new File(dir, "xcjj.apk.part").getAbsolutePath(), apk);
        packages.setPackageArchiveInfo(new File(dir, "xcjj.apk").getAbsolutePath(), apk);
    }

    private AppUpdateActivity download(MockResponse apkReply) throws Exception {
        // The reply carries versionCode 30 with forced 0; the APK body enqueued next answers the
        // download that the click starts.
        AppUpdateActivity update = check(versionReply(30, 0, APK_URL));
        local.server.enqueue(apkReply);
        action(update).performClick();
        // The wait ends once the action button is visible again, which these tests take as the end
        // of the download, whether it succeeded or failed.
        waitFor(() -> action(update).getVisibility() == View.VISIBLE);
        return update;
    }

    private static TextView child(Activity activity, int index) {
        // Child 0 of android.R.id.content is the activity's root layout; within it, index 1 is the
        // status text, 3 the action button and 4 the later button.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) root.getChildAt(index);
    }

    private static TextView status(Activity activity) {
        return child(activity, 1);
    }

    private static TextView action(Activity activity) {
        return child(activity, 3);
    }

    private static TextView later(Activity activity) {
        return child(activity, 4);
    }

    @Test
    public void newerVersionShowsItsNotesAndTheDownloadButton() throws Exception {
        AppUpdateActivity update = check(versionReply(30, 0, APK_URL));
        assertEquals("发现新版本 3.0\n修复\n优化", status(update).getText().toString());
        assertEquals("立即下载更新", action(update).getText().toString());
        assertEquals("暂不更新，返回", later(update).getText().toString());
        // The check is a GET of the version path with the stored token as its query parameter.
        assertEquals("/app/version/getVersion?token=t1", local.server.takeRequest().getPath());
    }

    @Test
    public void requiredUpdateDownloadsByItselfAndLeavingClosesTheApp() throws Exception {
        // A forced reply starts the download without a click, so two requests, the check and the
        // APK, reach the server before the action button shows.
        parsedApk(30, APP_SIGNATURE);
        local.server.enqueue(new MockResponse().setBody(versionReply(30, 1, APK_URL)));
        local.server.enqueue(new MockResponse().setBody("APK-30"));
        AppUpdateActivity update = open(new Intent(app, AppUpdateActivity.class)
                .putExtra("nextActivity", new Intent(app, LoginActivity.class)));
        waitFor(() -> action(update).getVisibility() == View.VISIBLE);
        assertEquals(2, local.server.getRequestCount());
        assertEquals("退出应用", later(update).getText().toString());
        // During a forced update the later button closes the activity and does not start the
        // nextActivity it was given.
        later(update).performClick();
        assertTrue(update.isFinishing());
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void downloadedApkIsCheckedAndOpenedInTheInstaller() throws Exception {
        parsedApk(30, APP_SIGNATURE);
        AppUpdateActivity update = download(new MockResponse().setBody("APK-30"));
        assertEquals("APK-30", new String(Files.readAllBytes(
                new File(app.getCacheDir(), "updates/xcjj.apk").toPath()), "UTF-8"));

        ShadowActivity shadow = shadowOf(update);
        // Before installing, the activity opens the unknown-sources settings screen for its own
        // package and waits for the result.
        ShadowActivity.IntentForResult permission = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.getAction());
        assertEquals("package:" + app.getPackageName(), permission.intent.getDataString());

        // Once installs are allowed and the result is RESULT_OK, the installer intent is started.
        // It opens the APK through a content URI from the app's FileProvider authority, with the
        // APK MIME type.
        packages.setCanRequestPackageInstalls(true);
        shadow.receiveResult(permission.intent, Activity.RESULT_OK, null);
        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.tencent.trtc.shouji.V1.fileprovider/updates/xcjj.apk",
                install.getDataString());
        assertEquals("继续安装", action(update).getText().toString());
    }

    /**
     * With no stored token, no request is made, so the check fails and shows its retry state
     * without any reply being enqueued.
     */
    private AppUpdateActivity failedCheck() throws Exception {
        AppUpdateActivity update = open(new Intent(app, AppUpdateActivity.class));
        waitFor(() -> action(update).getVisibility() == View.VISIBLE);
        return update;
    }

    @Test
    public void storedRequiredVersionKeepsTheUpdateForcedUntilItIsInstalled() throws Exception {
        // A forced version stored in the apk_update preferences keeps the later button in its
        // forced form even when the check itself fails. Once the installed versionCode reaches 30,
        // the normal label returns.
        SecureStorageManager.getInstance(app).edit().remove("token").commit();
        app.getSharedPreferences("apk_update", 0).edit().putLong("forcedVersion", 30).commit();
        assertEquals("退出应用", later(failedCheck()).getText().toString());
        packages.getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(30);
        assertEquals("暂不更新，返回", later(failedCheck()).getText().toString());
    }

    @Test
    public void failuresEndInTheirMessageAndRetryButton() throws Exception {
        String checkFailed = "版本检测失败，请检查网络或重新登录后重试";

        SecureStorageManager.getInstance(app).edit().remove("token").commit();
        AppUpdateActivity noToken = failedCheck();
        assertEquals(checkFailed, status(noToken).getText().toString());
        assertEquals("重新检测", action(noToken).getText().toString());
        // A missing token means no network call is made at all.
        assertEquals(0, local.server.getRequestCount());
        SecureStorageManager.getInstance(app).edit().putString("token", "t1").commit();

        // A download URL that is not https fails the check itself, with the same message as a
        // network or token failure.
        AppUpdateActivity plainHttp = check(versionReply(30, 0, "http://dl.updates.example/down/app.apk"));
        assertEquals(checkFailed, status(plainHttp).getText().toString());
        assertEquals("重新检测", action(plainHttp).getText().toString());

        // The archive is signed differently from the installed APP_SIGNATURE.
        parsedApk(30, new Signature("0d0e0f"));
        assertEquals("更新未完成：安装包签名不一致，请使用同一签名发布新版",
                status(download(new MockResponse().setBody("APK-30"))).getText().toString());

        // The archive's versionCode of 31 differs from the reply's 30, so it is rejected as a
        // version mismatch.
        parsedApk(31, APP_SIGNATURE);
        assertEquals("更新未完成：接口版本与APK版本不一致，请联系管理员更新安装包",
                status(download(new MockResponse().setBody("APK-31"))).getText().toString());

        // An HTTP error on the download is reported with its status code, and the action button
        // then offers to check and download again.
        AppUpdateActivity httpError = download(new MockResponse().setResponseCode(404));
        assertEquals("更新未完成：下载失败，HTTP 404", status(httpError).getText().toString());
        assertEquals("重新检测并下载", action(httpError).getText().toString());
    }
}
