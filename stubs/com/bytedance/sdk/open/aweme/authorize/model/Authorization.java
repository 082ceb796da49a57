package com.bytedance.sdk.open.aweme.authorize.model;

/**
 * Stand-in for the Douyin open SDK's sign-in request and answer. The answer travels to the
 * caller's entry activity as the intent extras named below.
 */
public final class Authorization {
    private Authorization() {
    }

    public static class Request {
        public String scope;
        public String state;
        public String redirectUri;
        public String callerLocalEntry;
    }

    public static class Response {
        public static final String EXTRA_AUTH_CODE = "douyin_open.auth_code";
        public static final String EXTRA_STATE = "douyin_open.state";
        public static final String EXTRA_ERROR_CODE = "douyin_open.error_code";
        public static final String EXTRA_ERROR_MSG = "douyin_open.error_msg";

        public String authCode;
        public String state;
        /** 0 on success. */
        public int errorCode;
        public String errorMsg;

        public boolean isSuccess() {
            return errorCode == 0;
        }
    }
}
