/*
 * Gives each test a MockWebServer serving HTTPS with a freshly made certificate for the local host
 * name. pointAt rebuilds a private OkHttpClient field so that the client trusts that certificate
 * and sends each request to the server's host and port. waitFor lets tests poll for asynchronous
 * results while Robolectric's paused main looper is run by hand.
 */
package com.tencent.trtc.apiexample;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A local HTTPS server that stands in for the app's servers: pointAt() gives an activity's OkHttp
 * client one that sends every call here, whatever host the app names.
 */
final class LocalServer {
    final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;

    LocalServer() {
        try {
            // The certificate names the canonical host name of localhost, so that requests
            // rerouted to the server's host name can pass the TLS host name check.
            certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName())
                    .build();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // false means the server speaks HTTPS directly rather than acting as a CONNECT proxy
        // tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
    }

    void pointAt(Object owner, String fieldName) throws Exception {
        // getDeclaredField looks only at the owner's own runtime class, so the field must be
        // declared there, not inherited.
        Field field = owner.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        HandshakeCertificates trust = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // The field's current client is rebuilt with newBuilder, so its other settings and
        // interceptors stay. The added interceptor changes only the host and port, keeping the
        // scheme, path and query.
        field.set(owner, ((OkHttpClient) field.get(owner)).newBuilder()
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                .addInterceptor(chain -> {
                    HttpUrl url = chain.request().url().newBuilder()
                            .host(server.getHostName()).port(server.getPort()).build();
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                })
                .build());
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier done) {
        // On timeout the test fails instead of hanging; the condition is checked after each idle,
        // so the looper always runs at least once before the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }
}
