package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Tencent's TRTC SDK, which needs its native libraries and its cloud. No media
 * flows: each call is written to Logcat (tag TRTCCloud), enterRoom answers onEnterRoom on the
 * main thread, and custom messages are sent only while in a room.
 */
public class TRTCCloud {
    private static final String TAG = "TRTCCloud";
    private static TRTCCloud instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private boolean inRoom;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
            Log.i(TAG, "sharedInstance created");
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            instance.main.removeCallbacksAndMessages(null);
            instance = null;
        }
        Log.i(TAG, "destroySharedInstance");
    }

    public void setListener(TRTCCloudListener listener) {
        Log.i(TAG, "setListener " + (listener != null));
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        Log.i(TAG, "enterRoom sdkAppId=" + params.sdkAppId + ", userId=" + params.userId
                + ", roomId=" + params.strRoomId + ", scene=" + scene);
        long started = SystemClock.elapsedRealtime();
        // Entry always succeeds here: onEnterRoom is posted to the main looper with at least 1 ms.
        // The real SDK contacts its cloud and can report a negative failure code.
        main.post(() -> {
            inRoom = true;
            if (listener != null) {
                listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - started));
            }
        });
    }

    public void exitRoom() {
        Log.i(TAG, "exitRoom");
        main.removeCallbacksAndMessages(null);
        inRoom = false;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        Log.i(TAG, "startRemoteView userId=" + userId + ", streamType=" + streamType);
    }

    public void stopRemoteView(String userId, int streamType) {
        Log.i(TAG, "stopRemoteView userId=" + userId + ", streamType=" + streamType);
    }

    /**
     * reliable and ordered are ignored here; the real SDK uses them to choose delivery.
     */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        Log.i(TAG, "sendCustomCmdMsg cmdID=" + cmdID + ", data=" + new String(data, StandardCharsets.UTF_8)
                + ", sent=" + inRoom);
        return inRoom;
    }
}
