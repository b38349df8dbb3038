/*
 * Boots the app the way a launcher would, under Robolectric. It opens the package's launch
 * activity, waits briefly and taps it, then polls until that activity starts another one. It opens
 * the second activity too and prints the URL its WebView last loaded and the text of its language
 * button.
 */
package com.prilatro.orthodoxcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example, not part of the plain test run: does the host's part under Robolectric.
 * Run it with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * The intent must name an explicit component, because its class name is loaded by reflection.
     * asSubclass throws if that class is not an Activity, and setup() carries the new instance
     * through create, start and resume.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Waits in real time so the splash has begun its wait before the touch arrives.
        Thread.sleep(300);
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent next;
        // Polls every 20 ms with no time limit. getNextStartedActivity removes the intent it
        // returns, so the loop exits on the first activity the splash starts.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            Thread.sleep(20);
        }
        // The started intent is explicit, so open() can load its class the same way it loaded the
        // splash.
        Activity calendar = open(next);
        WebView webView = calendar.findViewById(R.id.webview);
        // Robolectric's WebView fetches nothing; this prints only the URL it was asked to load.
        System.out.println("Calendar page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Language: " + ((Button) calendar.findViewById(R.id.lang)).getText());
    }
}
