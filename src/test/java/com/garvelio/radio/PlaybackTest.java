/*
 * Robolectric tests that open HomeActivity through AppHost and check playback and its controls:
 * the button, the notification's actions and the stream's now-playing titles. They also cover an
 * empty URL, a process restore, and the network dropping and returning. Each check reads
 * observable state, such as the player, view texts, toasts, dialogs, started or stopped services
 * and unbound connections.
 */
package com.garvelio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvelio.radio.activities.HomeActivity;
import com.garvelio.radio.customviews.PlayPauseButton;
import com.garvelio.radio.services.MediaPlayerService;
import com.gospelidea.ipuaradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;

import station.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit creates a new test-class instance for every test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void thePageStartsTheStreamAndItsButtonPausesAndResumes() {
        HomeActivity home = host.startApp();
        PlayPauseButton button = AppHost.view(home, R.id.play_pause_view);
        // Playback is already on with no click: the button, its label and the player all report
        // playing.
        assertTrue(button.isPlaying());
        assertEquals(home.getString(R.string.st_playing), AppHost.<TextView>view(home, R.id.playPauseText).getText());
        assertTrue(host.player().isPlaying());

        // Each click toggles the player, so two clicks show that the button both pauses and
        // resumes.
        button.performClick();
        assertFalse(host.player().isPlaying());
        button.performClick();
        assertTrue(host.player().isPlaying());
    }

    @Test
    public void aHomeRestoredInANewProcessUnbindsNothingItDidNotBind() {
        host.startApp();
        Bundle saved = new Bundle();
        // The bundle holds what the system would hand to a page recreated in a new process.
        host.home.saveInstanceState(saved);
        // A new process has lost the static URL, so the restored page cannot start the stream.
        ReflectionHelpers.setStaticField(HomeActivity.class, "streamUrl", null);
        // setup(saved) creates, starts and resumes the page with that bundle, and then it is
        // destroyed. The first home is never destroyed, so any unbound connection would have come
        // from the restored page.
        Robolectric.buildActivity(HomeActivity.class).setup(saved).destroy();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void anEmptyUrlOnlyShowsAToast() {
        // A bare HomeActivity serves only to call launchWithUrl with the application context; the
        // intent it starts is then opened by the host.
        new HomeActivity().launchWithUrl(host.app, "");
        host.openHome(host.nextStartedActivity());
        assertEquals(host.app.getString(R.string.no_url_for_radio), ShadowToast.getTextOfLatestToast());
        // An empty URL must not start any service.
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
    }

    @Test
    public void theStreamsTitleAndArtistReachThePage() throws Exception {
        // With 60000 ms a title, the server keeps sending the first line of titles.txt for the
        // whole 10 s wait. The index is elapsed / 60000 % size, which is 0 for any time under 60
        // s.
        try (StreamServer server = new StreamServer(8080, Paths.get("stubs/station/silence.wav"),
                Paths.get("stubs/station/titles.txt"), 60000)) {
            HomeActivity home = host.startApp();
            TextView track = AppHost.view(home, R.id.radioTrack);
            // Asserting the await result makes a timeout fail here rather than on a comparison
            // with an empty view.
            assertTrue(AppHost.await(() -> track.length() > 0, 10000));
            assertEquals("Canción del Alba", track.getText().toString());
            assertEquals("Los Andes", AppHost.<TextView>view(home, R.id.radioArtist).getText().toString());
        }
    }

    @Test
    public void theNotificationsActionsReachTheActivity() throws Exception {
        HomeActivity home = host.startApp();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The actions are used by position, as the steps below show: 0 stops, 1 plays, 2 closes
        // the page.
        Notification.Action[] actions = shadowOf(nm).getAllNotifications().get(0).actions;
        TextView status = AppHost.view(home, R.id.playPauseText);

        actions[0].actionIntent.send();
        // The status is checked only after host.deliverServiceStarts(), so the action's service
        // start has been handled first.
        host.deliverServiceStarts();
        assertEquals(home.getString(R.string.st_stopped), status.getText());
        assertFalse(host.player().isPlaying());

        actions[1].actionIntent.send();
        host.deliverServiceStarts();
        assertEquals(home.getString(R.string.st_playing), status.getText());
        assertTrue(host.player().isPlaying());

        actions[2].actionIntent.send();
        host.deliverServiceStarts();
        assertTrue(home.isFinishing());
    }

    @Test
    public void losingTheNetworkStopsTheServiceAndTheDialogClosesTheScreen() {
        HomeActivity home = host.startApp();
        host.network(false);
        // Losing the network must both stop MediaPlayerService and unbind exactly one connection.
        assertEquals(MediaPlayerService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog and letting queued work run must finish the page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void volumeKeysOnAHomeOpenedOfflineGoToTheSystem() {
        host.network(false);
        // The network is off before the page opens, so this home never starts playback.
        new HomeActivity().launchWithUrl(host.app, AppHost.STREAM);
        HomeActivity home = host.openHome(host.nextStartedActivity());
        // A false result from onKeyDown and onKeyUp means the page does not consume volume keys,
        // and the system handles them.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(home.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void theNetworksReturnWhileTheDialogShowsRecreatesHome() {
        HomeActivity home = host.startApp();
        host.network(false);
        host.network(true);
        // A different current instance shows that the page was recreated once the network came
        // back, and the dialog must have closed.
        assertNotSame(home, HomeActivity.getInstance());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
