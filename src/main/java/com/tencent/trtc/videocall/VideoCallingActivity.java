package com.tencent.trtc.videocall;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;

/**
 * The control room: enters the room with the USER_ID, ROOM_ID and USER_SIG extras, shows the
 * remote user's video, sends each slider change to the room, and counts 3, 2, 1, GO once the room
 * is entered.
 */
public class VideoCallingActivity extends AppCompatActivity {

    /**
     * The SDK app id that the TRTC console issues to this app.
     */
    private static final int SDK_APP_ID = 0;
    /**
     * Custom message id of the slider values, as "name=value".
     */
    private static final int CMD_SLIDER = 1;

    private TRTCCloud mTRTCCloud;
    private TXCloudVideoView mRemoteView;
    private RoomStartCountdown mCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videocall_activity_calling);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mRemoteView = findViewById(R.id.txcvv_remote_video);
        mCountdown = new RoomStartCountdown(this);
        bindSlider(R.id.slider_vertical, RemoteSliderView.MODE_VERTICAL, "vertical");
        bindSlider(R.id.slider_horizontal, RemoteSliderView.MODE_HORIZONTAL, "horizontal");

        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());
        mTRTCCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onEnterRoom(long result) {
                // A positive result is the time taken to enter; a negative one is an error.
                if (result > 0) {
                    mCountdown.start(true);
                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                if (available) {
                    mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, mRemoteView);
                } else {
                    mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                }
            }
        });

        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = SDK_APP_ID;
        params.userId = getIntent().getStringExtra("USER_ID");
        params.strRoomId = getIntent().getStringExtra("ROOM_ID");
        params.userSig = getIntent().getStringExtra("USER_SIG");
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    private void bindSlider(int id, int mode, final String name) {
        RemoteSliderView slider = findViewById(id);
        slider.setMode(mode);
        slider.setOnSliderChangeListener(new RemoteSliderView.OnSliderChangeListener() {
            @Override
            public void onSliderChanged(RemoteSliderView view, int value, boolean fromUser, int action) {
                mTRTCCloud.sendCustomCmdMsg(CMD_SLIDER,
                        (name + "=" + value).getBytes(StandardCharsets.UTF_8), true, true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        mCountdown.dispose();
        mTRTCCloud.setListener(null);
        mTRTCCloud.exitRoom();
        TRTCCloud.destroySharedInstance();
        super.onDestroy();
    }
}
