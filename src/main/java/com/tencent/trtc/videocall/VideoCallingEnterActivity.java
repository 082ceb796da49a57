/*
 * Entry screen that collects a user id and a room id and opens VideoCallingActivity with them. The
 * room field is prefilled with a fixed value and the user field with the last eight digits of the
 * current time in milliseconds. The enter button checks both fields before launching the call
 * screen, and tapping the background hides the keyboard.
 */
package com.tencent.trtc.videocall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class VideoCallingEnterActivity extends AppCompatActivity {

    /**
     * Starts at zero, so the first tap always passes the debounce.
     */
    private long          lastClickTime = 0;

    private EditText mEditInputUserId;
    private EditText mEditInputRoomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videocall_activit_enter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mEditInputUserId = findViewById(R.id.et_input_username);
        mEditInputRoomId = findViewById(R.id.et_input_room_id);

        findViewById(R.id.btn_enter_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time = System.currentTimeMillis();

                // Taps within 500 ms of the last accepted one are ignored, so a double tap opens
                // only one call screen.
                if (time - lastClickTime > 500) {
                    lastClickTime = time;
                    hideInput();
                    startEnterRoom();
                }
            }
        });

        findViewById(R.id.rl_entrance_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEditInputRoomId.setText("1256732");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The default user id differs from launch to launch because the low digits of the clock
        // change every millisecond.
        String lastEightDigits = timeStamp.substring(timeStamp.length() - 8);
        mEditInputUserId.setText(lastEightDigits);
    }

    private void startEnterRoom() {
        String userId = mEditInputUserId.getText().toString().trim();
        String roomId = mEditInputRoomId.getText().toString().trim();

        // Both ids are trimmed first, so input made only of spaces also shows the error toast.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(roomId)) {
            Toast.makeText(this, getString(R.string.videocall_room_input_error_tip), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent intent = new Intent(this, VideoCallingActivity.class);
        // The ids are passed as unparsed strings under the keys "ROOM_ID" and "USER_ID".
        intent.putExtra("ROOM_ID", roomId);
        intent.putExtra("USER_ID", userId);
        startActivity(intent);
    }

    protected void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        if (v == null) {
            // When no view has focus, the decor view's window token is used so the keyboard can
            // still be dismissed.
            v = this.getWindow().peekDecorView();
        }
        if (null != inputMethodManager && null != v) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
