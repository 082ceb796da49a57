package com.tencent.trtc.apiexample;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the update check, which goes on to the screen given as its nextActivity extra.
 */
public final class UpdateManager {
    private UpdateManager() {
    }

    public static void checkUpdate(Activity activity) {
        activity.startActivity(new Intent(activity, AppUpdateActivity.class));
    }

    public static void checkBeforeEntering(Activity activity, Intent next) {
        activity.startActivity(new Intent(activity, AppUpdateActivity.class)
                .putExtra("nextActivity", next));
    }
}
