/*
 * Keeps the remaining seconds in a field, and a Runnable on the main-thread handler that
 * broadcasts, counts down and reposts itself each second.
 */
package com.garvelio.radio.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

/**
 * The sleep timer: counts its "seconds" extra down by the second, broadcasting each second left as
 * "time" in the form "HH:mm:ss", the last being "00:00:01", then stops itself.
 */
public class Timer_Service extends Service {

    public static final String ACTION_TIMER_TICK = "com.garvelio.radio.TIMER_TICK";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(ACTION_TIMER_TICK);
            // Example: for 3725 seconds, 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, giving
            // "01:02:05".
            intent.putExtra("time", String.format(Locale.US, "%02d:%02d:%02d",
                    secondsLeft / 3600, secondsLeft / 60 % 60, secondsLeft % 60));
            sendBroadcast(intent);
            // The broadcast comes before the decrement, so 60 seconds sends 60 ticks, from
            // 00:01:00 down to 00:00:01, and the service stops when the count reaches zero.
            if (--secondsLeft > 0) handler.postDelayed(this, 1000);
            else stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending tick first means a second start replaces the countdown instead of
        // running two at once.
        handler.removeCallbacks(tick);
        secondsLeft = intent.getLongExtra("seconds", 0);
        if (secondsLeft > 0) handler.post(tick);
        else stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
