/*
 * Initializes EventLogger at process start with the application context and the PHONE source
 * label.
 */
package com.tencent.trtc.apiexample;

import android.app.Application;

import com.example.basic.EventLogger;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EventLogger.init(this, "PHONE");
    }
}
