/*
 * Each start without an action makes a new MediaPlayer and prepares the stream asynchronously.
 * onPrepared then starts it, sets prepared and launches the metadata reader, and showTitle posts
 * each parsed title to the main thread. A start that carries an action only forwards pause, play
 * or close to the callbacks that a bound client set through LocalBinder; the player itself is
 * driven through pauseMedia, resumeMedia and stopMedia. onDestroy interrupts the reader, releases
 * the player and removes the notification.
 */
package com.garvelio.radio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gospelidea.ipuaradio.R;
import com.garvelio.radio.activities.HomeActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callbacks.PlaybackListener;

/**
 * Plays the "media" stream with MediaPlayer and calls start() on its callbacks once it plays.
 * While it plays, a thread reads the stream's ICY metadata ("StreamTitle='Artist - Title';") and
 * hands artist and title to HomeActivity. With "show" it posts a notification whose pause, play
 * and close actions reach the callbacks.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener {

    public static final String ACTION_PAUSE = "com.garvelio.radio.PAUSE";
    public static final String ACTION_PLAY = "com.garvelio.radio.PLAY";
    public static final String ACTION_CLOSE = "com.garvelio.radio.CLOSE";

    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 2;
    /**
     * The reluctant match stops at the first "';": in "StreamTitle='A - B';StreamUrl='';" group 1
     * is "A - B".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final String logTag = "DBG " + getClass().getSimpleName();
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlaybackListener callbacks;
    private Thread metadataThread;
    private String media;
    private boolean prepared;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Callbacks set after the stream has started are told so at once.
     */
    public void setCallbacks(PlaybackListener callbacks) {
        this.callbacks = callbacks;
        if (callbacks != null && prepared) callbacks.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null action marks a start from the app that carries the stream URL; the notification's
        // buttons send their constant as the action instead.
        String action = intent.getAction();
        if (action == null) {
            play(intent.getStringExtra("media"));
            if (intent.getBooleanExtra("show", true)) showNotification();
        } else if (callbacks != null) {
            if (action.equals(ACTION_PAUSE)) callbacks.stopPlayback();
            else if (action.equals(ACTION_PLAY)) callbacks.resumePlayback();
            else if (action.equals(ACTION_CLOSE)) callbacks.close();
        }
        return START_NOT_STICKY;
    }

    private void play(String media) {
        this.media = media;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(media);
            // prepareAsync returns at once and playback begins in onPrepared, so callers learn of
            // it through start() and not from this method.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(logTag, "Cannot play " + media, e);
            // A data source that can't be set ends the service, so no player is left waiting to
            // prepare.
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        if (callbacks != null) callbacks.start();
        // Metadata is read on its own thread because it blocks on network reads, and it opens its
        // own connection to the same URL.
        metadataThread = new Thread(this::readMetadata, "icy-metadata");
        metadataThread.start();
    }

    public void pauseMedia() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public void resumeMedia() {
        // prepared also means the player is not null, since only onPrepared sets it.
        if (prepared && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    public void stopMedia() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        // A stopped MediaPlayer cannot start again until it is prepared, so clearing prepared
        // keeps resumeMedia from calling start on it.
        prepared = false;
    }

    /**
     * Asks the stream for its metadata, then reads each block after every icy-metaint bytes of
     * audio, until the stream ends or the service is destroyed.
     */
    private void readMetadata() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(media).openConnection();
            // This header asks the server to interleave metadata; the reply's icy-metaint header
            // gives the number of audio bytes between blocks.
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // Without an icy-metaint header, parseInt throws and the catch below ends the reader
            // with a warning.
            byte[] audio = new byte[Integer.parseInt(connection.getHeaderField("icy-metaint"))];
            String last = null;
            while (!Thread.currentThread().isInterrupted()) {
                in.readFully(audio);
                // The length byte counts 16-byte units: a byte of 3 means a 48-byte block, and 0
                // means an empty block that matches nothing.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher m = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                // Only a title that differs from the last one shown is posted, so a title repeated
                // in every block updates the screen once.
                if (m.find() && !m.group(1).equals(last)) {
                    last = m.group(1);
                    showTitle(last);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(logTag, "No stream metadata: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showTitle(String streamTitle) {
        // Splits at the first " - ": "Artist - Song" gives artist "Artist" and title "Song". With
        // no separator the artist is empty and the whole string is the title.
        int dash = streamTitle.indexOf(" - ");
        String artist = dash < 0 ? "" : streamTitle.substring(0, dash);
        String title = dash < 0 ? streamTitle : streamTitle.substring(dash + 3);
        // The views are touched on the main thread, and nothing happens when no HomeActivity
        // instance exists.
        handler.post(() -> {
            HomeActivity home = HomeActivity.getInstance();
            if (home == null) return;
            home.setArtistName(artist);
            home.setTrackTitle(title);
            home.updateAlbum();
        });
    }

    private PendingIntent action(String action) {
        Intent intent = new Intent(this, MediaPlayerService.class).setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent, 0);
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.st_playing))
                .addAction(0, getString(R.string.pause), action(ACTION_PAUSE))
                .addAction(0, getString(R.string.play), action(ACTION_PLAY))
                .addAction(0, getString(R.string.cerrar), action(ACTION_CLOSE))
                .build();
        nm.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        // The reader checks the interrupt flag only between blocks, so it ends after its current
        // read returns or fails.
        if (metadataThread != null) metadataThread.interrupt();
        if (mediaPlayer != null) mediaPlayer.release();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }
}
