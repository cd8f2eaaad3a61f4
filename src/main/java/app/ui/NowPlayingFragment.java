/*
 * Shows the playback screen: a play/pause control, cover art, track and artist text, a volume
 * slider, a timer countdown label, and buttons for sharing and external links. onAttach requires
 * the host to implement NavigationListener, which performs play/pause. onCreate registers a
 * receiver for timer ticks, and onDestroy removes it together with the volume observer.
 * onCreateView binds the views, links the slider and the music stream in both directions, and
 * triggers one play/pause click. setCoverImage, updateTrackInfo and hideRunningTime write to view
 * fields directly, so callers must use them only after the view exists.
 */
package app.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.gospelidea.ipuaradio.R;
import com.jgabrielfreitas.core.BlurImageView;
import com.garvelio.radio.customviews.PlayPauseButton;
import com.garvelio.radio.fragments.WebViewActivity;
import com.garvelio.radio.services.Timer_Service;

import callbacks.NavigationListener;
import callbacks.PlayerCallbacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class NowPlayingFragment extends Fragment {

    private PlayPauseButton playPauseButton;
    private TextView playPauseText;
    private TextView volumeLevelText;
    private TextView trackText;
    private TextView runningTimeText;
    private TextView artistText;
    private TextView nowPlayingLabel;
    private ImageView logoImage;
    private Context context;
    private SeekBar volumeBar;
    private View invisibleLayout;
    private NavigationListener listener;
    /**
     * audioManager and volumeManager both hold the system audio service; the slider and the
     * observer read and write through volumeManager.
     */
    private AudioManager audioManager;
    private AudioManager volumeManager;

    private ProgressBar coverProgress;

    private BlurImageView blurBackground;

    /**
     * Set in onCreateView and unregistered in onDestroy.
     */
    private ContentObserver volumeObserver;


    /**
     * Built from the runtime class on each instance, so a subclass logs under its own name.
     */
    private final String logTag = "DBG " + getClass().getSimpleName();

    /**
     * Handles each tick broadcast by showing the label and setting it to the timer prefix resource
     * with the "time" extra appended as received, with no added separator.
     */
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String time = intent.getStringExtra("time");
            runningTimeText.setVisibility(View.VISIBLE);
            String rt = getString(R.string.label_timer_running)+ time;
            runningTimeText.setText(rt);

            // Last tick of the timer: reset it and hide the label
            if (time.equalsIgnoreCase("00:00:01")) {
                ((PlayerCallbacks) requireActivity()).onPlaybackProgress("0:0:0");
                // GONE frees the label's layout space once the countdown ends, while
                // hideRunningTime uses INVISIBLE and keeps the space.
                runningTimeText.setVisibility(View.GONE);
            }
        }
    };

    private void showAboutDialog() {
        // Builds a new dialog on every call; the variable is final so the dismiss lambda can
        // capture it.
        final Dialog d = new Dialog(requireContext());
        String webcontact = this.getResources().getString(R.string.contact);
        d.setTitle(R.string.about_us);
        d.setContentView(R.layout.dialog);
        Button b = d.findViewById(R.id.dialogButton);
        TextView aboutLinkView = d.findViewById(R.id.aboutLinkTextView);
        // The link text is the fixed site address followed by the contact string resource, and
        // tapping it opens that address in the in-app viewer.
        aboutLinkView.setText("https://station.example\n" + webcontact + "\n");
        aboutLinkView.setOnClickListener(view -> openUrl("https://station.example"));
        b.setOnClickListener(view -> d.dismiss());
        d.show();
    }



    private void loadCoverImage(String url) {
        // Shows the spinner, then Glide loads the image asynchronously into logoImage at 90x90
        // with center crop, caching source and result on disk. Both listener callbacks hide the
        // spinner and return false, so Glide still handles the target itself on success and on
        // failure.
        coverProgress.setVisibility(View.VISIBLE);
        Glide.with(context).load(url)
                .placeholder(R.drawable.playstore_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(90, 90)
                .centerCrop()
                .animate(R.anim.zoom_center)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.d(logTag, "Error: " + e.getLocalizedMessage());
                        coverProgress.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        coverProgress.setVisibility(View.INVISIBLE);
                        return false;
                    }
                })
                .into(logoImage);
      }

    private void openUrl(String link) {
        // Every link opens in the app's own WebViewActivity, with the address passed in the "url"
        // extra.
        Intent webintent = new Intent(context, WebViewActivity.class);
        webintent.putExtra("url", link);
        this.startActivity(webintent);
       }

    private static boolean isAppInstalled(Context con, String uri) {
        PackageManager pm = con.getPackageManager();
        // Any exception from the lookup, normally NameNotFoundException, is treated as not
        // installed.
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            // Package not installed
        }
        return false;
    }

    private void onPlayPauseClicked(View view) {
        // The listener holds the playback state and updates the button and text itself; it is null
        // after onDetach, so clicks must happen while the fragment is attached.
        listener.togglePlayback(playPauseButton, playPauseText);
    }

    /**
     * <p>
     *     Factory method of whole class. This method must be used only for new instantiation of {@link NowPlayingFragment} objects.
     * </p>
     *
     * @return a new instance of {@link NowPlayingFragment} class
     */
    public static NowPlayingFragment newInstance() {
        // Takes no arguments; all data arrives later through the public update methods.
        return new NowPlayingFragment();
    }

    private void openFacebook() {

        boolean fb_installed = isAppInstalled(context.getApplicationContext(), "com.facebook.katana");

        if (fb_installed) {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            facebookIntent.setPackage("com.facebook.katana");
            facebookIntent.setData(Uri.parse("fb://profile/123456789012345"));
            startActivity(facebookIntent);
        } else openUrl("https://www.facebook.com/radiostation");
    }

    private void openTwitter() {
        // Follows the same pattern as openFacebook: a deep link if the app is present, a web
        // fallback otherwise.
        boolean installedTwitter = isAppInstalled(context.getApplicationContext(), "com.twitter.android");

        if (installedTwitter) {
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            twitterIntent.setPackage("com.twitter.android");
            twitterIntent.setData(Uri.parse("twitter://user?screen_name=radiostation"));
            startActivity(twitterIntent);
        } else openUrl("https://twitter.com/radiostation");
    }

    private void openYoutube() {
        boolean installed = isAppInstalled(context.getApplicationContext(), "com.google.android.youtube");

        if (installed) {
            // Here the app intent carries an https address; setPackage restricts resolution to
            // that one package.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse("https://www.youtube.com/@radiostation"));
            startActivity(intent);
        } else openUrl("https://youtube.com/radiostation");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    public void setCoverImage(String imagenCover) {

        // A null address sets the bundled icon without calling Glide; any non-null string is
        // handed to loadCoverImage.
        if (imagenCover != null) {
            loadCoverImage(imagenCover);
            Log.d(logTag, "Downloading cover image view");
        } else {
            logoImage.setImageResource(R.drawable.playstore_icon);
            Log.d(logTag, "Default cover image view");
        }
    }

    public void updateTrackInfo(String track, String artist) {
        // Sets the texts directly, so it must run on the main thread after onCreateView.
        Log.d(logTag, "Updating track and artist views ");
        artistText.setText(artist);
        trackText.setText(track);

    }

    public void hideRunningTime() {
        // INVISIBLE keeps the label's layout space, unlike the GONE used on the timer's last tick.
        runningTimeText.setVisibility(View.INVISIBLE);
    }

    public void shareApp() {

        Bitmap bmi = BitmapFactory.decodeResource(getResources(),
                R.drawable.playstore_icon);

        File rutaArchivo = context.getFilesDir();
        File fileName = new File(rutaArchivo, "icono.png");

        // try-with-resources closes the stream even when compress throws.
        try (OutputStream fOut = new FileOutputStream(fileName)) {
            // The quality value is ignored for PNG, which is lossless.
            bmi.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();

        } catch (Exception e) {
            Log.e(NowPlayingFragment.this.getClass().getSimpleName(), "Error writing bitmap", e);
        }

       // The authority must match a provider declared in the manifest whose paths cover the files
       // directory, or getUriForFile throws IllegalArgumentException.
       Uri fileProviderUri = FileProvider.getUriForFile(context,
                "com.gospelidea.ipuaradio.fileprovider",
                fileName);

        String siteName = getResources().getString(R.string.app_name);

        getResources().getString(R.string.share_via);

        String share_android = getResources().getString(R.string.share_android_title);
        String share_ios = getResources().getString(R.string.share_ios_title);
        String share_id_ios = getResources().getString(R.string.share_ios_id);

        String via = getResources().getString(R.string.share_subject_init);
        String ini = getResources().getString(R.string.share_subject_end);
        String mensaje = getResources().getString(R.string.share_msj);
        String footer = getResources().getString(R.string.share_footer);

       // The subject becomes via, app name and ini joined by spaces; the body joins the message,
       // app name, footer, store link and the second platform's title and id with single spaces.
       String asunto = siteName + " " + ini;
        String msj = mensaje + " " + siteName + " " + footer + " " + share_android + " https://play.google.com/store/apps/details?id=com.example.streamapp " + share_ios + " " + share_id_ios;


        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, via + " " + asunto);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msj);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileProviderUri);
        shareIntent.setType("image/png");

        // Lets the chosen app read the content URI; without this flag it cannot open the attached
        // image.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(shareIntent, null));
    }

    public void initVolume(){
        // requireActivity throws if the fragment is detached; volumeBar is null before
        // onCreateView, and then only the audio manager is refreshed.
        audioManager = (AudioManager) this.requireActivity()
                .getSystemService(Context.AUDIO_SERVICE);

        if (volumeBar != null) {
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        }
    }

    @Override
       public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot handle play/pause.
        if (!(context instanceof NavigationListener))
            throw new RuntimeException(context.toString()
                    + " must implement NavigationListener");
        listener = (NavigationListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is paired with the unregister in onDestroy(). The two must stay matched, or
        // the receiver leaks or unregistering throws.
        requireActivity().registerReceiver(timerReceiver, new IntentFilter(Timer_Service.ACTION_TIMER_TICK));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.view_pager_now_playing_tab, container, false);

        blurBackground = root.findViewById(R.id.bgblur);
        blurBackground.setBlur(5);

        volumeBar = root.findViewById(R.id.volumebar);
        playPauseButton = root.findViewById(R.id.play_pause_view);
        playPauseText = root.findViewById(R.id.playPauseText);
        volumeLevelText = root.findViewById(R.id.volView);
        nowPlayingLabel = root.findViewById(R.id.labelNowPlaying);
        runningTimeText = root.findViewById(R.id.running_time);
        trackText = root.findViewById(R.id.radioTrack);
        artistText = root.findViewById(R.id.radioArtist);
        logoImage = root.findViewById(R.id.radioLogo);
        // Stored for the Glide, file, intent and package lookups used later; it is not cleared on
        // detach.
        context = getContext();

        coverProgress = root.findViewById(R.id.coverImage_progress);
        invisibleLayout = root.findViewById(R.id.invisibleLayout);

        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        // The font must exist at this asset path, or createFromAsset throws.
        Typeface tfNowPlaying = Typeface
                .createFromAsset(requireActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        nowPlayingLabel.setTypeface(tfNowPlaying, Typeface.BOLD);

        playPauseButton.setOnClickListener(view -> onPlayPauseClicked(view));

        volumeManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        // The slider range matches the stream's volume steps, so progress maps one to one to a
        // volume index: with max 15, progress 7 sets index 7.
        int maxVolume = volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar = root.findViewById(R.id.volumebar);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Flags 0 means no system volume panel or sound. This also fires for programmatic
                // setProgress calls, so an observer update writes the same value back to the
                // stream.
                volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

                // Handler() binds to the current thread's looper, which is the main thread during
                // onCreateView, so onChange can update the slider.
                Handler handler = new Handler();
        // Keeps the volume bar in sync with the system music volume
        volumeObserver = new ContentObserver(handler) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if ((volumeBar != null) && (volumeManager != null)) {
                    int currentVolume = volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeBar.setProgress(currentVolume);
                }
            }

        };
        // Watching all system settings, including descendants, catches volume changes from
        // hardware keys or other apps; any other settings change just re-reads the same volume.
        requireActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

      // Simulates a tap once the view is built, so the listener toggles playback each time the
      // view is created.
      playPauseButton.performClick();

        Button btnCom = root.findViewById(R.id.btnCom);
        btnCom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                shareApp();
            }

        });

        Button btnDia = root.findViewById(R.id.btnDia);
        btnDia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showAboutDialog();
            }

        });


        Button aboutFacebook = root.findViewById(R.id.btnFacebook);
        aboutFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openFacebook();

            }

        });


        Button aboutTwitter = root.findViewById(R.id.btnTwitter);
        aboutTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openTwitter();

            }

        });


        Button aboutInsta = root.findViewById(R.id.btnInsta);
        // Hidden buttons stay in the layout but take no space and get no click handler.
        aboutInsta.setVisibility(View.GONE);


        Button aboutYoutube = root.findViewById(R.id.btnYoutube);
        aboutYoutube.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openYoutube();

            }

        });

        Button aboutBeatport = root.findViewById(R.id.btnBeatport);
        aboutBeatport.setVisibility(View.GONE);


        Button btnWeb = root.findViewById(R.id.btnWeb);
        btnWeb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openUrl("https://station.example");

            }

        });


        Button btnStreaming = root.findViewById(R.id.btnStreaming);
        btnStreaming.setVisibility(View.GONE);


        Button btnChat = root.findViewById(R.id.btnChat);
        btnChat.setVisibility(View.GONE);

        Button btnWhats = root.findViewById(R.id.btnWhats);
        btnWhats.setVisibility(View.GONE);

        Button btnTelegram = root.findViewById(R.id.btnTelegram);
        btnTelegram.setVisibility(View.GONE);

        Button btnTiktok = root.findViewById(R.id.btnTiktok);
        btnTiktok.setVisibility(View.GONE);

        Button btnTwitch = root.findViewById(R.id.btnTwitch);
        btnTwitch.setVisibility(View.GONE);


        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
         // onDestroy runs before onDetach, so requireActivity still returns the host here;
         // timerReceiver is set when the fragment is constructed, so it is always present.
         if (timerReceiver != null)
            requireActivity().unregisterReceiver(timerReceiver);
        // volumeObserver is set only once onCreateView has run, hence the null check.
        if (volumeObserver != null)
            requireActivity().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment holds no detached activity; any play/pause
        // click after this would fail.
        listener = null;
    }
}
