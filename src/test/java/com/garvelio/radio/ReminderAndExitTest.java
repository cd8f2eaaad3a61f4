/*
 * Tests ReminderReceiver's notification and the exit confirmation on HomeActivity. The exit test
 * uses Robolectric's ShadowMediaPlayer preparation delay to tell the moment before playback starts
 * from the moment after.
 */
package com.garvelio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.garvelio.radio.activities.HomeActivity;
import com.garvelio.radio.activities.SplashScreenActivity;
import com.garvelio.radio.receivers.ReminderReceiver;
import com.gospelidea.ipuaradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderAndExitTest {

    private final AppHost host = new AppHost();

    private Notification remind(Intent intent) {
        // The intent is made explicit for ReminderReceiver and then delivered. Its notification is
        // read back under id 1, so a second call returns whichever notification was posted there
        // last.
        host.app.sendBroadcast(intent.setClass(host.app, ReminderReceiver.class));
        AppHost.idle(0);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void aReminderPostsTheNotificationThatOpensTheSplash() {
        // Without a showName extra, the text is an empty string and not null.
        assertEquals("", remind(new Intent()).extras.getCharSequence(Notification.EXTRA_TEXT));
        Notification reminder = remind(new Intent().putExtra("showName", "Noticias"));
        assertEquals("It's time to start Noticias.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT));
        // getSavedIntent yields the intent wrapped by the notification's PendingIntent.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
    }

    private AlertDialog exit(HomeActivity home) {
        // The exit dialog is opened through the Button found in the toolbar.
        AppHost.clickToolbar(home, Button.class);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void exitAsksAndClosesOnlyOncePlaybackHasStarted() {
        // MediaInfo(86_400_000, 5000) gives the stream a one-day duration and a 5000 ms
        // preparation delay, so playback starts only 5 s into simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.STREAM), new ShadowMediaPlayer.MediaInfo(86_400_000, 5000));
        HomeActivity home = host.startApp();
        AlertDialog dialog = exit(home);
        assertEquals(home.getString(R.string.exit_msj), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertFalse(dialog.isShowing());
        // Confirming before preparation has finished must leave the page open.
        exit(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertFalse(home.isFinishing());

        // Advancing 5000 ms completes preparation; after that, the same confirmation finishes the
        // page.
        AppHost.idle(5000);
        exit(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertTrue(home.isFinishing());
    }
}
