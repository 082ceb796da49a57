package com.tencent.trtc.apiexample;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login's token and userId in the app's private preferences file secure_shared_prefs.
 */
public final class SecureStorageManager {
    private SecureStorageManager() {
    }

    public static SharedPreferences getInstance(Context context) {
        return context.getSharedPreferences("secure_shared_prefs", Context.MODE_PRIVATE);
    }
}
