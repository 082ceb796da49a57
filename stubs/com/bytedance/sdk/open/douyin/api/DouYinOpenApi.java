package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;

/**
 * Stand-in for the Douyin open SDK's API: see DouYinOpenApiFactory.
 */
public interface DouYinOpenApi {
    /** Opens Douyin's sign-in page; false when Douyin cannot be started. */
    boolean authorize(Authorization.Request request);

    /** Reads Douyin's answer from the entry activity's intent; false when it holds none. */
    boolean handleIntent(Intent intent, ResponseHandler handler);

    interface ResponseHandler {
        void onResponse(Authorization.Response response);
    }
}
