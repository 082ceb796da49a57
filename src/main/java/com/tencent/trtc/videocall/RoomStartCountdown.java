/*
 * Shows a full-screen overlay on the activity's content view that counts 3, 2, 1 and then GO, one
 * step per second, with an optional beep on each step. start builds the overlay and the optional
 * tone generator. show then reschedules itself for the next step on a main-thread Handler. stop
 * cancels every pending step, removes the overlay and releases the tone, and after dispose, start
 * and show do nothing.
 */
package com.tencent.trtc.videocall;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

final class RoomStartCountdown {

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout overlay;
    private SevenSegmentView label;
    private ToneGenerator tone;
    private boolean disposed;

    RoomStartCountdown(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calling stop first means a second start replaces the overlay and timers instead of stacking
     * new ones.
     */
    void start(boolean playTone) {
        if (disposed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        stop();
        final ViewGroup root = activity.findViewById(android.R.id.content);
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xB8001205);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label = new SevenSegmentView(activity);
        overlay.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (playTone) {
            // Creating a ToneGenerator can throw a RuntimeException; the countdown then runs
            // without sound.
            try {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            } catch (RuntimeException ignored) {
                tone = null;
            }
        }
        show(3);
    }

    private void show(final int count) {
        // Guards against a step that runs after stop or dispose.
        if (disposed || overlay == null) {
            return;
        }
        // Timeline from start: 3 at 0 ms, 2 at 1000 ms, 1 at 2000 ms and GO at 3000 ms. The fade
        // begins at 3550 ms and the overlay is removed at 3850 ms.
        final boolean end = count == 0;
        label.setValue(end ? "GO" : String.valueOf(count));
        label.setContentDescription(end ? "GO" : String.valueOf(count));
        // Each step restarts the pop-in animation from 1.65x scale and 25% alpha.
        label.animate().cancel();
        label.setScaleX(1.65f);
        label.setScaleY(1.65f);
        label.setAlpha(0.25f);
        label.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
        if (tone != null) {
            tone.startTone(end ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP,
                    end ? 650 : 160);
        }
        if (end) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (overlay != null) {
                        overlay.animate().alpha(0f).setDuration(250).start();
                    }
                }
            }, 550L);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, 850L);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show(count - 1);
                }
            }, 1000L);
        }
    }

    void stop() {
        // A null token removes every callback, so pending steps, the fade and the removal are all
        // dropped together.
        handler.removeCallbacksAndMessages(null);
        if (label != null) {
            label.animate().cancel();
        }
        if (overlay != null) {
            overlay.animate().cancel();
            final ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
        }
        overlay = null;
        label = null;
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }

    void dispose() {
        disposed = true;
        stop();
    }
}
