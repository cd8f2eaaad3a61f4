/*
 * Runs the app as a user would and reports what it shows rather than asserting. It draws the
 * splash right after launch, waits one second for the home, then waits up to 10 s for a track
 * title and draws the home. Finally it prints the status, track and artist. NATIVE graphics mode
 * lets view.draw produce real pixels, and the qualifiers fix a 360x740 dp screen.
 */
package com.garvelio.radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.garvelio.radio.activities.HomeActivity;
import com.gospelidea.ipuaradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import station.StreamServer;

/**
 * Starts the app in Robolectric as a user does, against the stand-in stream server, writes a PNG
 * of each screen it reaches under target/ and prints the now-playing texts.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartApp {

    private static void png(View view, String name) throws Exception {
        // The bitmap uses the view's current laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; for PNG, the quality
        // value 100 is ignored because the format is lossless.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/" + name + ".png");
    }

    @Test
    public void start() throws Exception {
        // With 5000 ms a title, the title shown changes every 5 s while the run lasts.
        try (StreamServer server = new StreamServer(8080, Paths.get("stubs/station/silence.wav"),
                Paths.get("stubs/station/titles.txt"), 5000)) {
            AppHost host = new AppHost();
            // The splash is drawn right after launch, before the one-second wait.
            png(host.launch().get().getWindow().getDecorView(), "splash");
            AppHost.idle(1000);
            HomeActivity home = host.openHome(host.nextStartedActivity());
            TextView track = AppHost.view(home, R.id.radioTrack);
            // The await result is ignored: if no title arrives within 10 s, the home is still
            // drawn and an empty track is printed.
            AppHost.await(() -> track.length() > 0, 10000);
            png(home.getWindow().getDecorView(), "home");
            System.out.println("status: " + AppHost.<TextView>view(home, R.id.playPauseText).getText());
            System.out.println("track:  " + track.getText());
            System.out.println("artist: " + AppHost.<TextView>view(home, R.id.radioArtist).getText());
        }
    }
}
