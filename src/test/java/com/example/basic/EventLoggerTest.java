/*
 * Checks EventLogger's output as Robolectric captures it under the CAR_EVENT tag. It covers the
 * bracketed line format for events, value changes and failures, the masking of token-like values,
 * and the OkHttp client builder that logs each request, its reply and any failure.
 */
package com.example.basic;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {
    private static List<ShadowLog.LogItem> lines() {
        return ShadowLog.getLogsForTag("CAR_EVENT");
    }

    private static String last() {
        return lines().get(lines().size() - 1).msg;
    }

    /**
     * Passing last() as the assertion message makes a failed check print the whole logged line.
     */
    private static void assertLastEndsWith(String expected) {
        assertTrue(last(), last().endsWith(expected));
    }

    @Test
    public void writesEventChangeAndFailureLines() {
        EventLogger.event("CAT", "标题", "detail");
        // Each line ends with [source][category][title] detail; anything before that part is not
        // checked.
        assertLastEndsWith(" [PHONE][CAT][标题] detail");
        EventLogger.change("speed", 1, 2);
        // change() logs under the DATA_CHANGE category with the old value first and the new value
        // second.
        assertLastEndsWith(" [PHONE][DATA_CHANGE][speed] old=1, new=2");
        IOException error = new IOException("gone");
        EventLogger.failure("NET", "down", error);
        ShadowLog.LogItem item = lines().get(lines().size() - 1);
        // failure() logs at error level and passes the exception object itself to the log, while
        // the message text ends with the exception's toString.
        assertEquals(Log.ERROR, item.type);
        assertSame(error, item.throwable);
        assertLastEndsWith(" [PHONE][NET][down] java.io.IOException: gone");
    }

    @Test
    public void masksSecretsAndSkipsChangesWithEqualStringForms() {
        EventLogger.event("C", "t", "/a?token=abc&userSig=def {\"authorization\":\"abc\"} Token%3Dghi");
        // Masking keeps each key and its separator and replaces only the value with ***. The
        // separator can be '=' in a query, ':' with quotes in JSON, or the URL-encoded %3D.
        // Matching ignores case, as Token shows.
        assertLastEndsWith("/a?token=***&userSig=*** {\"authorization\":\"***\"} Token%3D***");
        EventLogger.change("key", "a", "userSig=s1");
        assertLastEndsWith("old=a, new=userSig=***");

        // A change is skipped when the old and new values print the same: null against "null" and
        // 1 against "1" add no line.
        int count = lines().size();
        EventLogger.change("nothing", null, "null");
        EventLogger.change("number", 1, "1");
        assertEquals(count, lines().size());
    }

    @Test
    public void httpClientLogsSubmitReturnAndFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"token\":\"t1\",\"ok\":true}"));
        OkHttpClient client = EventLogger.httpClientBuilder().build();
        Request request = new Request.Builder().url(server.url("/api/login?token=secret")).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("{\"token\":\"t1\",\"ok\":true}", response.body().string());
        }
        // The submit line is written before the call and the return line after it, so they are the
        // last two lines; elapsed time varies and is checked only by its prefix.
        String submit = lines().get(lines().size() - 2).msg;
        assertTrue(submit, submit.endsWith("[API_SUBMIT][GET /api/login] url=" + server.url("/api/login?token=***")));
        assertTrue(last(), last().contains("[API_RETURN][GET /api/login] code=200, elapsedMs="));
        assertLastEndsWith(", data={\"token\":\"***\",\"ok\":true}");

        // With the server stopped, the next call throws an IOException, and the exception text is
        // logged under API_FAILURE.
        server.shutdown();
        try {
            client.newCall(request).execute();
            fail();
        } catch (IOException expected) {
            assertLastEndsWith("[API_FAILURE][GET /api/login] " + expected);
        }
    }
}
