/*
 * authorize only logs and returns false; handleIntent needs the error-code extra, then copies the
 * four extras into a Response passed to the handler.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * Stand-in for the Douyin open SDK, which no registry serves. authorize() answers as on a phone
 * without Douyin; handleIntent() reads an answer given in the extras of Authorization.Response.
 */
public final class DouYinOpenApiFactory {
    private DouYinOpenApiFactory() {
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi() {
            @Override
            public boolean authorize(Authorization.Request request) {
                Log.i("DouYinOpenApi", "authorize scope=" + request.scope + ", entry="
                        + request.callerLocalEntry + ": Douyin is not installed");
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, ResponseHandler handler) {
                if (intent == null || !intent.hasExtra(Authorization.Response.EXTRA_ERROR_CODE)) {
                    return false;
                }
                Authorization.Response response = new Authorization.Response();
                response.authCode = intent.getStringExtra(Authorization.Response.EXTRA_AUTH_CODE);
                response.state = intent.getStringExtra(Authorization.Response.EXTRA_STATE);
                response.errorCode = intent.getIntExtra(Authorization.Response.EXTRA_ERROR_CODE, -1);
                response.errorMsg = intent.getStringExtra(Authorization.Response.EXTRA_ERROR_MSG);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
