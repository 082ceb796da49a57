/*
 * Robolectric tests for the enter screen and the video-calling room. The room test checks SDK
 * calls through the Logcat lines that the TRTCCloud stub writes, read back with ShadowLog. It
 * steps the main looper's virtual clock to watch the start countdown, and it drives the slider
 * through the static touch helper, which RemoteSliderViewTest also imports.
 */
package com.tencent.trtc.videocall;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlRoomTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fills both input fields and clicks the enter button. The activity is returned so the caller
     * can read the intent it started or the toast it showed.
     */
    private VideoCallingEnterActivity enter(String userId, String roomId) {
        VideoCallingEnterActivity enter = Robolectric.setupActivity(VideoCallingEnterActivity.class);
        ((EditText) enter.findViewById(R.id.et_input_username)).setText(userId);
        ((EditText) enter.findViewById(R.id.et_input_room_id)).setText(roomId);
        enter.findViewById(R.id.btn_enter_room).performClick();
        return enter;
    }

    @Test
    public void enterScreenOpensTheRoomWithTheIds() {
        // The user id is typed with spaces around it, and " 42 " must arrive as "42", so input is
        // trimmed before it goes into the extras.
        Intent room = shadowOf(enter(" 42 ", "1256732")).getNextStartedActivity();
        assertEquals(VideoCallingActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("42", room.getStringExtra("USER_ID"));
        assertEquals("1256732", room.getStringExtra("ROOM_ID"));
    }

    @Test
    public void enterScreenRefusesABlankField() {
        // A room id made only of spaces counts as blank: no activity starts and the error toast is
        // shown.
        assertNull(shadowOf(enter("42", "  ")).getNextStartedActivity());
        assertEquals(app.getString(R.string.videocall_room_input_error_tip), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Messages logged under the TRTCCloud tag, oldest first. The stub logs every call it gets, so
     * this list is the record of SDK calls.
     */
    private static List<String> trtcCalls() {
        return ShadowLog.getLogsForTag("TRTCCloud").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void roomIsEnteredCountsDownAndSendsSliderValues() {
        ActivityController<VideoCallingActivity> controller = Robolectric.buildActivity(VideoCallingActivity.class,
                new Intent(app, VideoCallingActivity.class).putExtra("USER_ID", "42")
                        .putExtra("ROOM_ID", "1256732").putExtra("USER_SIG", "sig")).setup();
        // enterRoom logs at the moment it is called, so this line is already there right after
        // setup, before any posted task runs.
        assertTrue(trtcCalls().contains("enterRoom sdkAppId=0, userId=42, roomId=1256732, scene=0"));

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the tasks that are already due, such as the stub's posted onEnterRoom, without
        // moving the clock.
        looper.idle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Reaches the overlay by index: child 1 of the content view, with the label as its first
        // child. A change to that layout breaks this lookup.
        SevenSegmentView label = (SevenSegmentView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        long started = SystemClock.uptimeMillis();
        // Advances virtual time 10 ms at a time and records each new label text. The loop ends
        // only when GO appears, so a countdown that never reaches GO hangs the test.
        List<String> shown = new ArrayList<>(List.of(label.getContentDescription().toString()));
        while (!shown.contains("GO")) {
            looper.idleFor(Duration.ofMillis(10));
            String count = label.getContentDescription().toString();
            if (!shown.get(shown.size() - 1).equals(count)) {
                shown.add(count);
            }
        }
        assertEquals(List.of("3", "2", "1", "GO"), shown);
        long took = SystemClock.uptimeMillis() - started;
        // Three one-second steps give 3000 ms; the 10 ms polling step is why the upper bound is
        // 3100.
        assertTrue("GO after " + took, took >= 3000 && took < 3100);
        // The overlay is still attached when GO shows and is gone 850 ms later, leaving only the
        // activity's own layout.
        assertEquals(2, content.getChildCount());
        looper.idleFor(Duration.ofMillis(850));
        assertEquals(1, content.getChildCount());

        RemoteSliderView slider = controller.get().findViewById(R.id.slider_horizontal);
        float y = slider.getHeight() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, slider.getHorizontalTouchXForValue(0), y);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getHorizontalTouchXForValue(100), y);
        touch(slider, MotionEvent.ACTION_UP, slider.getHorizontalTouchXForValue(100), y);
        List<String> calls = trtcCalls();
        // Down at 0 sends 0 and the move to 100 sends 100. Release sends 50, the value the slider
        // returns to. Each message is sent=true because the posted onEnterRoom has set the stub's
        // in-room flag.
        assertEquals(List.of("sendCustomCmdMsg cmdID=1, data=horizontal=0, sent=true",
                "sendCustomCmdMsg cmdID=1, data=horizontal=100, sent=true",
                "sendCustomCmdMsg cmdID=1, data=horizontal=50, sent=true"), calls.subList(calls.size() - 3, calls.size()));

        controller.destroy();
        // Destroying the activity must leave the room.
        assertTrue(trtcCalls().contains("exitRoom"));
    }

    /**
     * Builds an event at view coordinates x and y with down and event times of 0, and recycles it
     * after dispatch.
     */
    static void touch(RemoteSliderView slider, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        slider.dispatchTouchEvent(event);
        event.recycle();
    }
}
