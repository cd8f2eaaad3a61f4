/*
 * Robolectric tests for SplashScreenActivity. On launch it forces Spanish, clears the stored hours
 * value and, one second later, either starts HomeActivity or, when offline, shows a dialog until
 * the network returns.
 */
package com.garvelio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvelio.radio.activities.HomeActivity;
import com.garvelio.radio.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final AppHost host = new AppHost();

    @Test
    public void launchClearsValuesAndOpensHomeAfterOneSecond() {
        // A non-empty value is stored first so that its clearing on launch can be seen.
        Prefs.putString(host.app, "hours", "2");
        SplashScreenActivity splash = host.launch().get();
        assertEquals("es", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("", Prefs.getString(host.app, "hours", null));
        // At 900 ms nothing has started yet; 100 ms more reaches the 1000 ms mark, when the home
        // starts and the splash finishes.
        AppHost.idle(900);
        assertNull(host.nextStartedActivity());

        AppHost.idle(100);
        Intent home = host.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        host.openHome(home);
        // Opening the home points the player at AppHost.STREAM.
        assertEquals(DataSource.toDataSource(AppHost.STREAM), shadowOf(host.player()).getDataSource());
    }

    @Test
    public void offlineShowsTheDialogAndReconnectingRecreatesTheScreen() {
        host.network(false);
        host.launch();
        AppHost.idle(1000);
        assertNull(host.nextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Reconnecting needs another full second before HomeActivity is started.
        host.network(true);
        AppHost.idle(1000);
        assertEquals(HomeActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
    }
}
