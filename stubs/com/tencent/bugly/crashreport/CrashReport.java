package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Bugly crash-report SDK, whose real init connects to Bugly's servers. It only
 * notes the call in Logcat; the app's own crash lines come from EventLogger.
 */
public final class CrashReport {
    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "initCrashReport appId=" + appId + ", debug=" + debug);
    }
}
