/*
 * Receives the Douyin authorization answer and turns it into a LoginActivity launch that carries
 * the auth code and state, adding an error text whenever the response is not a success.
 */
package com.tencent.trtc.shouji.V1.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.tencent.trtc.apiexample.LoginActivity;

/**
 * Gets Douyin's sign-in answer and hands it to LoginActivity.
 */
public class DouYinEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DouYinOpenApiFactory.create(this).handleIntent(getIntent(), response -> {
            Intent login = new Intent(this, LoginActivity.class)
                    .putExtra(LoginActivity.EXTRA_DOUYIN_AUTH_CODE, response.authCode)
                    .putExtra(LoginActivity.EXTRA_DOUYIN_AUTH_STATE, response.state);
            if (!response.isSuccess()) {
                // A failure without its own message gets a text built from the numeric error code,
                // so LoginActivity has something to show for every failed answer.
                login.putExtra(LoginActivity.EXTRA_DOUYIN_AUTH_ERROR,
                        response.errorMsg == null || response.errorMsg.isEmpty()
                                ? "抖音授权失败，错误码 " + response.errorCode : response.errorMsg);
            }
            startActivity(login);
        });
        finish();
    }
}
