/*
 * Records app events as timestamped lines tagged with a side name and a category, sending each
 * line to Logcat at once and appending it to a per-day file on one background thread. init must
 * run first: it picks the log directory, names the file, and hooks activity lifecycle callbacks
 * and a crash handler that feed event and failure. change, failure and the OkHttp interceptor from
 * httpClientBuilder all funnel into the synchronized write, which masks credential-like values
 * before output. Lines logged before init still reach Logcat but are not stored.
 */
package com.example.basic;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 简单本地事件日志。
 * 日志写入 app external files 目录（不可用时使用内部 files 目录），并同时输出 Logcat。
 */
public final class EventLogger {
    private static final String TAG = "CAR_EVENT";
    /**
     * A single worker keeps file appends in the order they were queued, and lets the crash handler
     * wait for the queue by submitting an empty task.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized write.
     */
    private static final SimpleDateFormat CLOCK =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Null until init runs, and write skips file output while it is null.
     */
    private static File logFile;
    private static String side = "UNKNOWN";

    private EventLogger() {
    }

    public static void init(Application app, String sideName) {
        side = sideName;
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        File dir = app.getExternalFilesDir("logs");
        if (dir == null) {
            dir = new File(app.getFilesDir(), "logs");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The date is taken once here, so a process that runs past midnight keeps appending to the
        // earlier day's file; side "Phone" gives event-phone-<yyyyMMdd>.log.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        logFile = new File(dir, "event-" + sideName.toLowerCase(Locale.US) + "-" + day + ".log");
        event("STORAGE", "日志存储初始化", "storageName=" + logFile.getName() + ", path=" + logFile.getAbsolutePath());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private void life(Activity act, String state) {
                event("LIFECYCLE", "页面" + state, "screen=" + act.getClass().getSimpleName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                life(activity, "创建");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                life(activity, "启动");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                life(activity, "前台");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                life(activity, "暂停");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                life(activity, "后台");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                life(activity, "状态保存");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                life(activity, "销毁");
            }
        });
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Logs the crash, waits until the queued lines are in the file, and then hands it to the
        // previous handler, so the platform's usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            failure("CRASH", "未捕获异常", e);
            try {
                // Because IO has one thread, get() on this empty task returns only after every
                // earlier append, including the crash line, has finished; failures are ignored so
                // the previous handler still runs.
                IO.submit(() -> { }).get();
            } catch (Exception ignored) {
            }
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        });
    }

    public static void event(String category, String title, String detail) {
        write("INFO", category, title, detail, null);
    }

    public static void change(String field, Object before, Object after) {
        // Compares string forms, so change("speed", 5, "5") or null against "null" writes nothing.
        if (String.valueOf(before).equals(String.valueOf(after))) {
            return;
        }
        event("DATA_CHANGE", field, "old=" + safe(before) + ", new=" + safe(after));
    }

    public static void failure(String category, String title, Throwable throwable) {
        write("ERROR", category, title, throwable == null ? "unknown" : throwable.toString(), throwable);
    }

    public static OkHttpClient.Builder httpClientBuilder() {
        return new OkHttpClient.Builder().addInterceptor(new HttpLogInterceptor());
    }

    /**
     * Synchronized so the shared formatter is used by one thread at a time and file appends are
     * queued in the same order as the Logcat output.
     */
    private static synchronized void write(String level, String category, String title, String detail, Throwable throwable) {
        String line = CLOCK.format(new Date())
                + " [" + side + "]"
                + "[" + category + "]"
                + "[" + title + "] " + redact(detail);
        if ("ERROR".equals(level)) {
            Log.e(TAG, line, throwable);
        } else {
            Log.i(TAG, line);
        }
        // The local copy is what the queued task writes to, even if init later replaces logFile.
        File outputFile = logFile;
        if (outputFile == null) {
            return;
        }
        IO.execute(() -> {
            try (FileWriter writer = new FileWriter(outputFile, true)) {
                writer.write(line + "\n");
            } catch (IOException ioEx) {
                Log.e(TAG, "[" + side + "][STORAGE][日志写入失败] storageName=" + outputFile.getName(), ioEx);
            }
        });
    }

    private static String safe(Object value) {
        return redact(String.valueOf(value));
    }

    private static String redact(String value) {
        if (value == null) {
            return "null";
        }
        // Masks token / userSig / authorization values in query strings, encoded forms and JSON
        String redacted = value.replaceAll("(?i)(token|userSig|authorization)(=|%3D|\":\")([^&\", ]+)", "$1$2***");
        // Caps a line's detail at 65536 characters plus a marker.
        if (redacted.length() > 65536) {
            return redacted.substring(0, 65536) + "<truncated>";
        }
        return redacted;
    }

    /**
     * Logs each request before it is sent, then its status, elapsed milliseconds and a body
     * preview, or the failure.
     */
    private static final class HttpLogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long started = System.currentTimeMillis();
            // write redacts again, which leaves values already masked here as ***.
            event("API_SUBMIT", request.method() + " " + request.url().encodedPath(), "url=" + redact(request.url().toString()));
            try {
                Response response = chain.proceed(request);
                String body = "<unreadable>";
                try {
                    // peekBody copies at most 65536 bytes without consuming the response, so the
                    // caller can still read the whole body; on error the preview stays
                    // "<unreadable>".
                    body = response.peekBody(65536L).string();
                } catch (Exception ignored) {
                }
                event("API_RETURN", request.method() + " " + request.url().encodedPath(),
                        "code=" + response.code()
                                + ", elapsedMs=" + (System.currentTimeMillis() - started)
                                + ", data=" + redact(body));
                return response;
            } catch (IOException e) {
                failure("API_FAILURE", request.method() + " " + request.url().encodedPath(), e);
                // Rethrown after logging so callers see the same IOException as without the
                // interceptor.
                throw e;
            }
        }
    }
}
