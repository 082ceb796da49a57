/*
 * Unit tests for RemoteSliderView without an activity: each view gets its size from a direct
 * layout() call. The listener appends "action:value" to this instance's changes list. touchAt
 * sends only ACTION_MOVE, so the tests rely on a move without a preceding down still updating the
 * progress.
 */
package com.tencent.trtc.videocall;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.tencent.trtc.videocall.ControlRoomTest.touch;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteSliderViewTest {
    private final List<String> changes = new ArrayList<>();

    /**
     * layout() fixes the size without a measure pass; the mode is set first so that the touch
     * mapping uses it.
     */
    private RemoteSliderView slider(int mode, int width, int height) {
        RemoteSliderView slider = new RemoteSliderView(RuntimeEnvironment.getApplication());
        slider.setMode(mode);
        slider.layout(0, 0, width, height);
        slider.setOnSliderChangeListener((view, value, fromUser, action) -> changes.add(action + ":" + value));
        return slider;
    }

    private static int touchAt(RemoteSliderView slider, float x, float y) {
        touch(slider, MotionEvent.ACTION_MOVE, x, y);
        return slider.getProgress();
    }

    @Test
    public void touchPositionMapsToValueInBothModesAndClamps() {
        RemoteSliderView horizontal = slider(RemoteSliderView.MODE_HORIZONTAL, 300, 60);
        // getHorizontalTouchXForValue inverts the touch mapping, so 25 makes the round trip.
        assertEquals(25, touchAt(horizontal, horizontal.getHorizontalTouchXForValue(25), 30));
        // Touches past either end clamp to 0 and 100.
        assertEquals(0, touchAt(horizontal, -50, 30));
        assertEquals(100, touchAt(horizontal, 400, 30));

        RemoteSliderView vertical = slider(RemoteSliderView.MODE_VERTICAL, 60, 300);
        // The vertical scale is inverted: the middle of 300 gives 50, the top gives 100 and the
        // bottom gives 0.
        assertEquals(50, touchAt(vertical, 30, 150));
        assertEquals(100, touchAt(vertical, 30, -50));
        assertEquals(0, touchAt(vertical, 30, 400));

        // Too short for the thumb's travel: the value stays at the center.
        assertEquals(50, touchAt(slider(RemoteSliderView.MODE_HORIZONTAL, 30, 60), 0, 30));
    }

    @Test
    public void setCenterValueMovesTheThumbOnlyWithAutoReturn() {
        RemoteSliderView slider = slider(RemoteSliderView.MODE_HORIZONTAL, 300, 60);
        // 150 is clamped to 100, and with auto-return on the thumb moves to it. After auto-return
        // is turned off, a new center of 20 leaves the progress where it is.
        slider.setCenterValue(150);
        assertEquals(100, slider.getProgress());
        slider.setAutoReturnToCenter(false);
        slider.setCenterValue(20);
        assertEquals(100, slider.getProgress());
        // Values set from code never reach the listener.
        assertEquals(0, changes.size());
    }

    @Test
    public void touchSendsStartMoveAndEndToTheListener() {
        RemoteSliderView slider = slider(RemoteSliderView.MODE_HORIZONTAL, 300, 60);
        slider.setCenterValue(40);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getHorizontalTouchXForValue(10), 30);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getHorizontalTouchXForValue(90), 30);
        touch(slider, MotionEvent.ACTION_UP, slider.getHorizontalTouchXForValue(90), 30);
        slider.setAutoReturnToCenter(false);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getHorizontalTouchXForValue(70), 30);
        touch(slider, MotionEvent.ACTION_CANCEL, 0, 30);
        // 1, 2 and 3 stand for start, move and end. Release with auto-return sends the center
        // value 40. Cancel without auto-return ends at the held 70 and ignores the cancel event's
        // x.
        assertEquals(List.of("1:10", "2:90", "3:40", "1:70", "3:70"), changes);
    }
}
