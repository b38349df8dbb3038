/*
 * Robolectric tests of SplashScreen's wait before the calendar opens. The splash starts the
 * calendar from its own thread after a real-time wait, so the tests poll the started-activity
 * queue with awaitStarted instead of advancing Robolectric's clock. They check that the splash is
 * in portrait and titled with the app name, that a touch ends the wait early, that the default
 * wait lasts at least three seconds, and that destroying the splash during the wait starts
 * nothing.
 */
package com.prilatro.orthodoxcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /** Polls for the activity that the splash's own thread starts, as the wait is real time. */
    static Intent awaitStarted(SplashScreen splash, long millis) throws InterruptedException {
        // Returns null once the deadline passes. Any returned intent has been removed from the
        // queue.
        long deadline = System.currentTimeMillis() + millis;
        Intent started;
        while ((started = shadowOf(splash).getNextStartedActivity()) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return started;
    }

    @Test
    public void touchEndsTheWaitAndOpensTheCalendar() throws Exception {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class);
        SplashScreen splash = controller.get();
        // Set after build but before setup, so the wait already uses 60 seconds and only the touch
        // can end it within the test's time.
        splash._splashTime = 60000;
        controller.setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The content view's first child is a TextView showing the app name.
        assertEquals(splash.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText());
        // 300 ms with nothing started shows that the calendar does not open before the touch.
        assertNull(awaitStarted(splash, 300));
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent started = awaitStarted(splash, 2000);
        assertEquals(OrthodoxCalendarActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutTouchTheCalendarOpensAfterThreeSeconds() throws Exception {
        long start = System.currentTimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent started = awaitStarted(splash, 10000);
        // Elapsed time is measured from before build, so this bounds the default wait from below.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(OrthodoxCalendarActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheWaitOpensNoCalendar() throws Exception {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class);
        SplashScreen splash = controller.setup().get();
        controller.pause().stop().destroy();
        // Waits 4000 ms, longer than the three-second default, so a launch left pending by the
        // destroyed splash would have been seen.
        assertNull(awaitStarted(splash, 4000));
    }
}
