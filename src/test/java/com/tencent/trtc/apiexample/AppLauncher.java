/*
 * Nothing is asserted here. The run passes unless launching, running the looper or drawing throws,
 * and its output is the printed log and the saved image.
 */
package com.tencent.trtc.apiexample;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the manifest's launcher activity, or the activity
 * class given with -Dscreen=..., then prints the app's log lines and saves the window as a PNG
 * under target/. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen");
        // The same MAIN/LAUNCHER intent is used both to find the launcher activity and to start
        // it, once its class name is set to the chosen screen.
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        if (screen == null || screen.isEmpty()) {
            // The first matching activity is used; if none matches, get(0) throws and the run
            // fails.
            screen = app.getPackageManager().queryIntentActivities(start, 0).get(0).activityInfo.name;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
        Activity activity = Robolectric.buildActivity(type, start.setClassName(app, screen)).setup().get();
        // About one second in total: twenty rounds of running queued main-looper work, each
        // followed by a 50 ms sleep, so results posted back from background threads can arrive
        // before the snapshot.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CAR_EVENT")) {
            System.out.println(item.msg);
        }
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the draw produce real pixels; a decor view with zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }
}
