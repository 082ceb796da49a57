/*
 * Tests RoomStartCountdown on a bare Activity, where the overlay is the content view's only child.
 * stop removes the overlay and freezes the label at "3". dispose removes it as well and turns
 * every later start into a no-op.
 */
package com.tencent.trtc.videocall;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomStartCountdownTest {
    @Test
    public void stopAndDisposeRemoveTheOverlayAndStopItAdvancing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        RoomStartCountdown countdown = new RoomStartCountdown(activity);

        countdown.start(false);
        SevenSegmentView label = (SevenSegmentView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        countdown.stop();
        assertEquals(0, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of virtual time pass, yet the label still reads 3, so stop also cancels the
        // pending ticks.
        assertEquals("3", label.getContentDescription());

        countdown.start(false);
        assertEquals(1, content.getChildCount());
        countdown.dispose();
        assertEquals(0, content.getChildCount());
        countdown.start(false);
        // After dispose, start adds nothing.
        assertEquals(0, content.getChildCount());
    }
}
