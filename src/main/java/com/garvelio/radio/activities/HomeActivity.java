/*
 * Hosts the radio's main screen: the drawer, the toolbar, and the HomeFragment in the container.
 * Playback runs through a bound MediaPlayerService. The splash screen stores the stream URL in a
 * static field through launchWithUrl. The first togglePlayback call then starts and binds the
 * service, and onServiceConnected registers this activity as the service's callback target. The
 * playing and started flags are shared by every playback path: playing follows what the user asked
 * for, while started turns true only in start(). A connectivity receiver tears the service down
 * and shows a blocking dialog when the network drops, and recreates the activity when the network
 * returns.
 */
package com.garvelio.radio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.HomeFragment;

import com.gospelidea.ipuaradio.R;
import com.garvelio.radio.customviews.PlayPauseButton;
import com.garvelio.radio.fragments.FragmentDrawer;
import com.garvelio.radio.services.MediaPlayerService;
import com.garvelio.radio.services.Timer_Service;

import callbacks.NavigationListener;
import callbacks.PlaybackListener;
import callbacks.PlayerCallbacks;

import utils.AlbumDefaults;
import utils.AppInfo;
import utils.LocaleHelper;
import utils.Prefs;

@SuppressLint("SimpleDateFormat")
public class HomeActivity extends AppCompatActivity implements PlaybackListener, NavigationListener,
        FragmentDrawer.OnItemClickListener, FragmentDrawer.NavigationDrawer, PlayerCallbacks {

    private DrawerLayout drawerLayout;

    private Toolbar toolbar;

    /**
     * True only after onServiceConnected has run and before an unbind or disconnect. Each
     * unbindService call in this class checks it first.
     */
    private boolean serviceBound = false;

    private boolean backgroundServiceBound = false;

    /**
     * Set true only by start(). Together with playing, it decides whether pause, exit and the
     * zero-time check act.
     */
    private boolean started = false;

    /**
     * Set when the user asks for playback in togglePlayback or resumePlayback, before start()
     * arrives. It is cleared on pause, stop and network loss.
     */
    private boolean playing = false;

    private Bitmap albumCover = null;

    private String albumCoverUrl = "";

    private String albumCoverSource = "";

    private String trackTitle = "";

    private String artistName = "";

    private String stationName = "";

    private String stationId = "";

    private final String logTag = "DBG " + this.getClass().getSimpleName();

    private Fragment fragment;

    private androidx.appcompat.app.AlertDialog dialog;

    /**
     * The last instance to run onCreate; it stays null until the first onCreate.
     */
    private static HomeActivity instance;

    private Handler handler;
    private TextView statusText;
    /**
     * Static, so the URL written by launchWithUrl on any object is read by the instance the system
     * creates from the launch intent.
     */
    private static String streamUrl;
    /**
     * Assigned in onServiceConnected and null until the first connection, so stopPlayback and
     * resumePlayback need the service bound first.
     */
    private MediaPlayerService playerService;
    /**
     * Both views come from the caller of togglePlayback rather than from the layout. start,
     * stopPlayback and resumePlayback use them, so togglePlayback must have run first.
     */
    private PlayPauseButton playPauseButton;
    /**
     * Kept so that start and onDestroy can cancel it while it is still pending or running.
     */
    private InitTask albumTask;
    private int retryLimit;
    private int retryCount;


    public static HomeActivity getInstance(){
        return instance;
    }

    /**
     * Maps drawer positions: 0 switches HomeFragment to its first tab, 1 opens the store listing,
     * and 2 opens the timer screen with request code 1, which onActivityResult checks. Any other
     * position does nothing. onCreate calls this before fragment is assigned, so on first creation
     * position 0 has no effect.
     */
    private void onDrawerItemSelected(int position) {
        switch (position){
            case 0:
                if (fragment != null)
                    ((HomeFragment)fragment).selectTab(0);
                break;
            case 1://Rate this apps.
                openPlayStore();
                break;
            case 2:
                Intent i=new Intent(this, Timer_Activity.class);//timer alarma.
                startActivityForResult(i, 1);
                break;
        }
    }

    /**
     * onCreate calls this first, so a recreated activity starts out unbound and stopped whatever
     * state came before.
     */
    private void resetState() {
        serviceBound = false;
        backgroundServiceBound = false;
        playing = false;
        started = false;
    }

    /**
     * Verificamos si el dispositivo cuenta con coneccion a internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // A null active network counts as disconnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Calificar esta App.
     */
    private void openPlayStore() {
        final String appName = AppInfo.getAppId(getApplicationContext());
        // Tries the market scheme first. If no installed app handles it, startActivity throws
        // ActivityNotFoundException and the web listing opens instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appName)));
        }
    }

    /**
     * Starts the service before binding, so it stays a started service after this activity
     * unbinds; the binding then hands playerService over through serviceConnection. serviceBound
     * turns true only in onServiceConnected, so it stays false until that callback arrives. An
     * empty URL shows a toast and starts nothing.
     */
    private void startPlayback(String streamUrl) {

        if (!streamUrl.equals("")) {
            if (!serviceBound) {
                Intent playerIntent = new Intent(this, MediaPlayerService.class);
                playerIntent.putExtra("media", streamUrl);
                playerIntent.putExtra("show", Prefs.getShowSetting(getApplicationContext()) );

                startService(playerIntent);
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                
            }
        }else {

            Toast.makeText(getApplicationContext(), getString(R.string.no_url_for_radio), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    // Handle network message dialogs
    private void showNoInternetDialog() {
        //Si el servicio esta corriendo, detenerlo.
        if(playing && started){
            if(playerService != null) {
                playerService.stopMedia();
            }
            playing = false;
            started = false;
        }
        // serviceBound is cleared after unbinding so that onDestroy, which checks it, does not
        // unbind a second time.
        if (serviceBound) {
            if (playerService != null) {
                playerService.stopSelf();
                playerService.setCallbacks(null);
            }
            unbindService(serviceConnection);
            stopService(new Intent(HomeActivity.this, MediaPlayerService.class));
            serviceBound = false;
        }

        // The dialog is not cancelable, so the only way out is the close button, which finishes
        // the activity. The receiver dismisses the dialog when the network returns.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(HomeActivity.this);
        builder.setTitle(getString(R.string.lost_internet));
        builder.setMessage(getString(R.string.no_internet));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cerrar, (dialogInterface, i) -> finish());

        // Any earlier dialog is dismissed first, so repeated loss broadcasts leave a single dialog
        // on screen.
        if (dialog != null) dialog.dismiss();
        dialog = builder.create();
        dialog.show();
    }

    // Fetch album cover art in separate thread
    private class AlbumCoverFetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        /**
         * Runs on the main thread, so it can update the fragment directly. The fragment is looked
         * up by container id and cast to HomeFragment. ALBUM_UPDATED is broadcast whether or not a
         * URL came back.
         */
        @Override
        protected void onPostExecute(String url) {

            albumCoverUrl = url;
            HomeFragment fmt = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);


            if (url != null) {
                albumCoverSource = AlbumDefaults.SOURCE;
            }
            else {
                //default art
                albumCoverSource = "";
            }

            // fire the event
            if (url != null) {
                setAlbumCoverUrl(url);
                Log.d(logTag, "Album cover found!");
                fmt.updateNowPlaying(url);
            }else {
                fmt.updateNowPlaying(null);
                Log.d(logTag, "No album founded");
            }

            sendBroadcast(new Intent("ALBUM_UPDATED"));
        }

    }

    // Fetch album cover art
    public void fetchAlbumCover() {

        // Needs both title and artist: with the title set and the artist empty, it returns without
        // starting a task. Any exception while starting the task is printed and swallowed.
        try {
            String[] params = {getTrackTitle(), getArtistName()};
            // check if we have anything to look for
            if (params[0].equals("") || params[1].equals("")) { return; }
            new AlbumCoverFetchTask().execute(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void launchWithUrl(Context ctx, String url){
        // Writes the static URL, then starts HomeActivity as a new task, because ctx may not be an
        // activity. When ctx is the splash screen, the splash is finished so it leaves the stack.
        streamUrl = url;

        Intent intent = new Intent(ctx, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        try{
            if(ctx instanceof SplashScreenActivity){
                ((SplashScreenActivity) ctx).finish();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Asks for confirmation first. The positive button finishes the activity only when started is
     * true, so before start() has run the dialog simply closes.
     */
    public void Off(View v) {

        String pos = getResources().getString(R.string.positivo);
        String neg = getResources().getString(R.string.negativo);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setMessage(getResources().getString(R.string.exit_msj));

        dialog.setCancelable(true);
        dialog.setPositiveButton(pos, (dialog1, id) -> {
            if(started){
                finish();
            }
        });
        dialog.setNegativeButton(neg, null);
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource lookup in this activity goes through the context
        // returned by LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
        LocaleHelper.setLocale(this, "es");
    }

    /**
     * PlayerCallbacks entry point. It marks playback as started, shows the button in its playing
     * state, and cancels the helper task if it has not finished.
     */
    @Override
    public void start() {
        started = true;

        playPauseButton.setIsPlaying(true);
        statusText.setText(getString(R.string.st_playing));
        playPauseButton.setVisibility(View.VISIBLE);

        if(albumTask != null && albumTask.getStatus() != AsyncTask.Status.FINISHED) albumTask.cancel(true);
    }

    /**
     * Clears playing but leaves started set. A later togglePlayback with the service bound
     * therefore resumes instead of starting a new stream.
     */
    @Override
    public void stopPlayback() {
        playPauseButton.setIsPlaying(false);
        statusText.setText(getString(R.string.st_stopped));
        playing = false;

        playerService.pauseMedia();
    }

    /**
     * Needs playerService, which means a connection must have been made earlier.
     */
    @Override
    public void resumePlayback() {
        playPauseButton.setIsPlaying(true);
        playPauseButton.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.st_playing));
        playing = true;

        playerService.resumeMedia();
    }

    /**
     * Pauses only when the reported time reads exactly 0:0:0, compared case-insensitively, and
     * playback is both requested and started. For example, 0:0:1 leaves playback alone.
     */
    @Override
    public void onPlaybackProgress(String time) {
        if(time.equalsIgnoreCase("0:0:0")){
            if(playing && started){
                playerService.pauseMedia();
                playing = false;
            }
        }
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * The binder is cast to MediaPlayerService.LocalBinder, which works only while the service
     * runs in this process. The activity registers as callbacks here, so callbacks reach it only
     * once the binding is live.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            playerService = binder.getService();
            serviceBound = true;
            playerService.setCallbacks(HomeActivity.this);
        }

        // Only the flag is cleared; playerService still holds the last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getArtistName() {

        return artistName;
    }

    public Bitmap getAlbumCover() {
        return albumCover;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public void setAlbumCoverUrl(String albumCoverUrl) {
        this.albumCoverUrl = albumCoverUrl;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * There are four cases. Playing and started: the stream pauses. Playing but not started:
     * nothing happens, so a tap while the stream connects is ignored. Not playing and unbound: the
     * service starts with the static URL. Not playing but bound: playback resumes only when
     * started; otherwise the method returns without setting playing.
     */
    @Override
    public void togglePlayback(PlayPauseButton playPausebutton, TextView status) {
        this.playPauseButton = playPausebutton;
        statusText = status;

        if (playing) {//si esta reproduciendo.
            if (started) {
                playerService.pauseMedia();
                playing = false;
            }
        } else {//si no esta sonando..
            if (!serviceBound) {
                if (streamUrl == null || streamUrl.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_url_for_radio), Toast.LENGTH_SHORT).show();
                    return;
                }

                handler = new Handler();

                startAlbumTask();
                // streamUrl is checked for null above because startPlayback would throw on a null
                // URL.
                startPlayback(streamUrl);

            } else {
                if (!started) return;
                playerService.resumeMedia();
            }
            playing = true;
        }
    }

    /**
     * Acts only after start() has run. It starts a cover lookup, then pushes the current title and
     * artist into the fragment in the container, which must be a HomeFragment and present.
     */
    public void updateAlbum() {

        if (started) {
            String track = getTrackTitle();
            String artist = getArtistName();
            Bitmap bmp = getAlbumCover();

            Log.d(logTag, "updateAlbum 2: "+track);

            fetchAlbumCover();//Si cambio la cancion se updatea el fragment-HomeFragment.

            // Actualiza datos de la cancion q se esta reproduciendo.
            ((HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updateNowPlayingTrack(track, artist);

            //Si hay cover muestro el detalle.
            if (bmp != null && (!track.equals("") || !artist.equals("")) ) {

                Log.d(logTag, "updatealbum3!: "+track);

            }

        }
    }

    /**
     * Request code 1 is the code used when the drawer opens the timer screen. With RESULT_OK, a
     * missing or empty MyData extra pauses the current tab; any non-empty value leaves playback
     * running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//obtener el valor desde la ventana de Timer
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("MyData");
                if (result == null || result.equals("")){
                    if (fragment != null)
                        ((HomeFragment)fragment).pauseTab();
                }
            }
        }
    }

    /**
     * Back never finishes this activity. It closes an open drawer, or else sends the user to the
     * home screen without stopping the service.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goHome();
        }
    }

    @Override
    public void onNavigationItemClick(View view, int position) {
        onDrawerItemSelected(position);
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Static, so it holds no reference to the activity.
     */
    private static class InitTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    public void startAlbumTask()
    {
        // Sets the retry limit to 10 and the count to 0. It then runs the task on the thread pool
        // executor, so it does not queue behind other AsyncTasks on the default serial executor.
        retryLimit = 10;
        retryCount = 0;
        albumTask = new InitTask();
        albumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * resetState runs before anything else, and onRestoreInstanceState leaves the bound flags as
     * it set them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.activity_home);

        resetState();

        instance = this;

        // The default action bar is hidden and then replaced by the custom toolbar, so the
        // getSupportActionBar calls below refer to the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        toolbar = findViewById(R.id.toolbar_home_main_custom);
        setSupportActionBar(toolbar);
        ImageView toolBarLogo = toolbar.findViewById(R.id.toolBarLogo);
        toolBarLogo.setImageResource(R.drawable.playstore_icon);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout = findViewById(R.id.drawer_layout);

        // The drawer fragment comes from the layout. setUp ties it to this drawer and toolbar, and
        // this activity is registered as its listener.
        FragmentDrawer fmt = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        fmt.setUp(R.id.fragment_navigation_drawer, drawerLayout, toolbar);
        fmt.setDrawerListener(this);

        // Locked closed means swiping cannot open the drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//unlocked for open - locked for close

        // Posted to the toolbar's queue, so the icon is set after the current setup has finished.
        toolbar.post(() -> {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_bar_open, null);
                toolbar.setNavigationIcon(drawable);
        });

        onDrawerItemSelected(0);

        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // HomeFragment is added only when the device is online at creation. When offline, the
        // container stays empty until the receiver recreates the activity once the network is
        // back.
        if (isNetworkConnected()) {
            FragmentManager fmgr = getSupportFragmentManager();

            fragment = HomeFragment.newInstance();

            if (fragment != null) {
                fmgr.beginTransaction().replace(R.id.container, fragment).commit();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown order: the timer service stops, then the dialog and the receiver are released.
        // The player service is unbound only if still bound, so an unbind already done by
        // showNoInternetDialog is not repeated.
        stopService(new Intent(this, Timer_Service.class));

        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }

        unregisterReceiver(networkReceiver);

        if (serviceBound) {
            if (playerService != null) {
                playerService.stopSelf();
                playerService.setCallbacks(null);
            }
            // Unbind the service
            unbindService(serviceConnection);
            stopService(new Intent(HomeActivity.this, MediaPlayerService.class));
        }

        if(albumTask != null && albumTask.getStatus() != AsyncTask.Status.FINISHED)
            albumTask.cancel(true);
    }

    /**
     * On loss, it shows the dialog, which also stops and unbinds the player. On recovery, it
     * recreates the activity only if the dialog is still showing, so the new onCreate adds the
     * fragment. The dialog reference is dropped either way.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isNetworkConnected()) showNoInternetDialog();
            else {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        recreate();
                    }
                    dialog = null;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys return false, so the system still changes the volume after the tab is
        // resumed. Every other key returns true and is consumed here, including keys this method
        // does not handle.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            HomeFragment frag = (HomeFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            if (frag != null) frag.resumeTab();
            return false;
        }

        // Back follows the same rule as onBackPressed: close the drawer if it is open, otherwise
        // go to the home screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                goHome();
            }
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same split as onKeyDown: volume keys pass through to the system and all other keys are
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {

            HomeFragment frag = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (frag != null) frag.resumeTab();
            return false;
        }
        return true;
    }

    /**
     * The bound flags written in onSaveInstanceState are not restored: the connection they
     * describe belonged to the instance that saved them, so this one is bound only once its own
     * onServiceConnected runs.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        savedInstanceState.putBoolean("ServiceState", serviceBound);
        savedInstanceState.putBoolean("backgroundServiceBound", backgroundServiceBound);

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }

	public void goHome() {
		// Opens the home screen instead of finishing, so this activity and its bound service stay
		// alive in the background.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
