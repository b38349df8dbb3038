/*
 * Shows a splash layout in portrait, then opens the calendar activity. A background thread waits
 * up to _splashTime on its own monitor. A touch notifies that monitor to end the wait early, and
 * onDestroy interrupts the thread so the calendar does not open after the user has left.
 */
package com.prilatro.orthodoxcalendar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {
    // Splash screen timer
    private Thread splashThread;
    /**
     * Wait in milliseconds before the calendar opens.
     */
    protected int _splashTime = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        final SplashScreen splashScreen = this;
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Locks the thread object itself, which is the monitor onTouchEvent notifies;
                    // wait requires that lock to be held.
                    synchronized(this){
                        wait(_splashTime);
                    }
                } catch(InterruptedException e) {
                    // onDestroy interrupts the wait: the user has left, so the calendar stays closed.
                    interrupt();
                }
                finally {
                    // InterruptedException clears the interrupt flag, so the catch sets it again
                    // for this check. A timeout or a notify leaves the flag clear, and the
                    // calendar opens.
                    if (!isInterrupted()) {
                        finish();
                        Intent i = new Intent();
                        i.setClass(splashScreen, OrthodoxCalendarActivity.class);
                        startActivity(i);
                    }
                }
            }
        };
        splashThread.start();
    }
    @Override
    protected void onDestroy() {
        splashThread.interrupt();
        super.onDestroy();
    }
    @Override
    public boolean onTouchEvent(MotionEvent evt){
        // A touch ends the splash wait early
        if(evt.getAction() == MotionEvent.ACTION_DOWN) {
            // notifyAll throws unless the caller holds the monitor, here the thread object.
            synchronized(splashThread){
                splashThread.notifyAll();
            }
        }
        return true;
    }
}
