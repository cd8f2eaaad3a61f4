/*
 * Checks the now-playing page of the home screen that AppHost starts: its language, labels and
 * font, the volume bar against AudioManager, the share chooser, the about dialog and the link
 * buttons. Each link either opens WebViewActivity with its URL or, when the matching app is
 * installed, sends an intent aimed at that app.
 */
package com.garvelio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvelio.radio.activities.HomeActivity;
import com.garvelio.radio.fragments.WebViewActivity;
import com.google.android.material.tabs.TabLayout;
import com.gospelidea.ipuaradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingPageTest {

    private final AppHost host = new AppHost();
    private HomeActivity home;

    @Before
    public void openHome() {
        home = host.startApp();
    }

    /**
     * Checks both sides of a web link: the started intent's target and its url extra, then that
     * the activity actually loads that URL.
     */
    private void assertOpensWebView(String url) {
        Intent web = host.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // WebViewActivity makes the WebView its content view, so it is the first child of the
        // content frame.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void thePageShows() {
        // The page is expected in Spanish, so every text checked in these tests comes from the
        // Spanish resources.
        assertEquals("es", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        TabLayout tabs = AppHost.view(home, R.id.homeActivityTab);
        assertEquals("En vivo", tabs.getTabAt(0).getText().toString());
        for (int id : new int[] {R.id.btnInsta, R.id.btnBeatport, R.id.btnStreaming, R.id.btnChat,
                R.id.btnWhats, R.id.btnTelegram, R.id.btnTiktok, R.id.btnTwitch}) {
            // Each of these eight link buttons is expected to be hidden.
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
        }
        ShadowTypeface.FontDesc label = ((ShadowLegacyTypeface) Shadow.extract(
                AppHost.<TextView>view(home, R.id.labelNowPlaying).getTypeface())).getFontDescription();
        // The label's font is loaded from assets and set to bold.
        assertEquals("fonts/Roboto-Regular.ttf", label.getFamilyName());
        assertEquals(Typeface.BOLD, label.getStyle());
    }

    @Test
    public void theBarSetsTheVolumeAndAVolumeKeyBringsItBackInLine() {
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = AppHost.view(home, R.id.volumebar);
        // The bar's range is the music stream's full volume range, so each progress value equals a
        // volume step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Setting the volume directly leaves the bar at 7. The key event, which home does not
        // consume, then brings the bar to the stream's current 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void shareSendsTheIconWithSubjectAndText() {
        home.findViewById(R.id.btnCom).performClick();
        Intent chooser = host.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Escucha Radio en vivo", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Te invito a escuchar Radio"));
        Uri icon = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The icon is shared as a content URI from the app's FileProvider, not as a file path.
        assertEquals("content://com.gospelidea.ipuaradio.fileprovider/files/icono.png", icon.toString());
    }

    @Test
    public void aboutShowsTheSiteAndContactAndItsLinkOpensTheSite() {
        home.findViewById(R.id.btnDia).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        TextView link = about.findViewById(R.id.aboutLinkTextView);
        // The link text holds the site and the contact address, each followed by a newline.
        assertEquals("https://station.example\ncontacto@station.example\n", link.getText().toString());
        link.performClick();
        assertOpensWebView("https://station.example");
        about.findViewById(R.id.dialogButton).performClick();
        // The dialog's button dismisses it.
        assertFalse(about.isShowing());
    }

    @Test
    public void linksOpenTheirAppWhenInstalledElseTheWebPage() {
        home.findViewById(R.id.btnFacebook).performClick();
        // No matching app is installed yet, so these links fall back to the in-app web view.
        assertOpensWebView("https://www.facebook.com/radiostation");
        home.findViewById(R.id.btnWeb).performClick();
        assertOpensWebView("https://station.example");

        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Once the package is installed, the link targets it directly with a data URI instead of
        // the web view.
        shadowOf(host.app.getPackageManager()).installPackage(twitter);
        home.findViewById(R.id.btnTwitter).performClick();
        Intent app = host.nextStartedActivity();
        assertEquals("com.twitter.android", app.getPackage());
        assertNotNull(app.getData());
    }
}
