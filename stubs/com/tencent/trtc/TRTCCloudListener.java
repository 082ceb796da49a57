package com.tencent.trtc;

/**
 * Stand-in for the TRTC SDK's listener: the events that the control room takes.
 */
public abstract class TRTCCloudListener {
    /** result is the time taken in ms when the room was entered, negative on failure. */
    public void onEnterRoom(long result) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }
}
