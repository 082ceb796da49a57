package com.tencent.trtc;

/**
 * Stand-in for the TRTC SDK's definitions: only what the control room uses.
 */
public final class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;

    private TRTCCloudDef() {
    }

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public String strRoomId;
    }
}
