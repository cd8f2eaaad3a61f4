/*
 * Drives the home screen through AppHost: it opens the drawer from the toolbar, clicks its items
 * and round-trips the sleep timer screen. The timer's result is handed back to home, and its
 * service is started by hand so that its ticks run on the idled main looper.
 */
package com.garvelio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garvelio.radio.activities.HomeActivity;
import com.garvelio.radio.activities.Timer_Activity;
import com.garvelio.radio.services.Timer_Service;
import com.google.android.material.tabs.TabLayout;
import com.gospelidea.ipuaradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndTimerTest {

    private final AppHost host = new AppHost();
    private HomeActivity home;
    private DrawerLayout drawer;

    @Before
    public void openHome() {
        home = host.startApp();
        drawer = AppHost.view(home, R.id.drawer_layout);
    }

    /** Runs the drawer's slide frame by frame, as drawing would: Robolectric draws no frames. */
    private void slide() {
        // 60 frames of 16 ms run about a second of animation, which is enough for the drawer to
        // settle open or closed.
        for (int frame = 0; frame < 60; frame++) {
            AppHost.idle(16);
            drawer.computeScroll();
        }
    }

    private void openDrawer() {
        AppHost.clickToolbar(home, ImageButton.class);
        slide();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    private void clickItem(int position) {
        openDrawer();
        ListView list = AppHost.view(home, R.id.fragment_navigation_drawer);
        // The child view at that position is passed, so the list must already be laid out; the id
        // argument repeats the position.
        list.performItemClick(list.getChildAt(position), position, position);
        slide();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Opens the timer from the drawer, presses its button and hands its answer back to home. */
    private Intent useTimer(String minutes, int button) {
        // Item 2 is expected to start Timer_Activity for a result with request code 1.
        clickItem(2);
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Timer_Activity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(1, forResult.requestCode);
        Timer_Activity timer = Robolectric.buildActivity(Timer_Activity.class, forResult.intent).setup().get();
        AppHost.<EditText>view(timer, R.id.minutes).setText(minutes);
        timer.findViewById(button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(timer).getResultCode());
        shadowOf(home).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(timer).getResultIntent());
        return shadowOf(timer).getResultIntent();
    }

    @Test
    public void theNavigationButtonOpensTheDrawerAndItemZeroSelectsNowPlaying() {
        clickItem(0);
        assertEquals(0, AppHost.<TabLayout>view(home, R.id.homeActivityTab).getSelectedTabPosition());
    }

    @Test
    public void itemOneOpensTheStoreElseItsWebPage() {
        clickItem(1);
        // Before any checks are on, the started store intent is recorded whether or not anything
        // could open it.
        assertEquals("market://details?id=com.gospelidea.ipuaradio", host.nextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.gospelidea.ipuaradio";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checks on, starting an intent that no activity resolves throws. The store
        // link can then no longer open, and only the web URL, which now has a resolver, can.
        shadowOf(host.app).checkActivities(true);
        clickItem(1);
        assertEquals(web, host.nextStartedActivity().getDataString());
    }

    @Test
    public void aTimersTicksShowAndItsLastTickPausesPlayback() {
        // Empty hours and "1" minute give the result "0:1" and a one-minute timer.
        assertEquals("0:1", useTimer("1", R.id.startTimer).getStringExtra("MyData"));
        ServiceController<Timer_Service> timer = Robolectric.buildService(Timer_Service.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // Idling with no delay runs the first tick that onStartCommand posted.
        AppHost.idle(0);
        TextView label = AppHost.view(home, R.id.running_time);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Apagado en: 00:01:00", label.getText().toString());

        // 58 ticks later the label shows 2 seconds left and the stream still plays.
        AppHost.idle(58000);
        assertEquals("Apagado en: 00:00:02", label.getText().toString());
        assertTrue(host.player().isPlaying());
        // The next second brings the last tick, 00:00:01. After it, playback is paused, the label
        // is gone and the service has stopped itself.
        AppHost.idle(1000);
        assertFalse(host.player().isPlaying());
        assertEquals(View.GONE, label.getVisibility());
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
    }

    @Test
    public void cancellingTheTimerStopsItAndHidesItsLabel() {
        useTimer("5", R.id.startTimer);
        Robolectric.buildService(Timer_Service.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        AppHost.idle(0);
        assertEquals("", useTimer("", R.id.cancelTimer).getStringExtra("MyData"));
        assertEquals(Timer_Service.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        // A cancel leaves the label invisible, whereas the run-out case above removes it from the
        // layout.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.running_time).getVisibility());
    }

    @Test
    public void backClosesTheOpenDrawerElseGoesToTheLauncher() {
        openDrawer();
        home.onBackPressed();
        slide();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, back only closes it and starts nothing.
        assertEquals(null, host.nextStartedActivity());

        home.onBackPressed();
        // With the drawer closed, back starts the home-screen intent and leaves the activity
        // running.
        assertTrue(host.nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }
}
