package com.garvelio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garvelio.radio.activities.HomeActivity;
import com.garvelio.radio.activities.SplashScreenActivity;
import com.garvelio.radio.services.MediaPlayerService;
import com.gospelidea.ipuaradio.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: the launcher's start, the player service
 * started and bound, and the started activities followed. The stream's URL is the code's own.
 */
public final class AppHost {

    public static final String STREAM = "http://stream.example:8080";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
    public ActivityController<HomeActivity> home;
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();

    public AppHost() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
    }

    /** Opens the splash from the manifest's launcher intent, as the launcher does. */
    public ActivityController<SplashScreenActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app from the launcher and opens the home screen that the splash starts. */
    public HomeActivity startApp() {
        launch();
        idle(1000);
        return openHome(nextStartedActivity());
    }

    /** Builds HomeActivity from the intent the splash started and delivers the service's start. */
    public HomeActivity openHome(Intent intent) {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        deliverServiceStarts();
        return home.get();
    }

    /** Delivers to the player service the start intents sent to it since the last call. */
    public void deliverServiceStarts() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records bindService in the same list: HomeActivity binds with the very
        // intent it started the service with.
        for (Intent i, last = null; (i = shadowOf(app).getNextStartedService()) != null; last = i) {
            if (i != last && i.getComponent().getClassName().equals(MediaPlayerService.class.getName())) {
                service.withIntent(i).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the network off or back on and broadcasts it, sticky, as the system does. */
    public void network(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    /** The service's player. */
    public MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    public Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper while other threads work, until the condition holds or time is up. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(50);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Clicks the home toolbar's button of that type; neither the navigation nor the exit button has an id. */
    public static void clickToolbar(HomeActivity home, Class<? extends View> type) {
        ViewGroup toolbar = view(home, R.id.toolbar_home_main_custom);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (type.isInstance(toolbar.getChildAt(i))) toolbar.getChildAt(i).performClick();
        }
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
