/*
 * Shows a one-second splash, then hands a stream URL to HomeActivity and closes itself. On
 * creation it resets four stored preference values, registers a connectivity receiver and, only
 * when the network is up, posts the delayed launch. When offline it waits for the receiver
 * instead. The receiver shows a blocking dialog, whose button finishes the activity, when the
 * network drops. When the network returns, it recreates the activity so a fresh onCreate can
 * schedule the launch.
 */
package com.garvelio.radio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gospelidea.ipuaradio.R;

import utils.Prefs;
import utils.LocaleHelper;

public class SplashScreenActivity extends AppCompatActivity {

    private AlertDialog noInternetDialog;

    private String streamUrl;

    private boolean finishOnResume = false;
    private boolean hasConnection = false;
    private boolean connectionChecked = false;
    private final String logTag = "DBG " + this.getClass().getSimpleName();

    private void resetFlags() {
        finishOnResume = false;
        hasConnection = false;
        connectionChecked = false;
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The dialog's positive action: both arguments are ignored and the activity finishes.
     */
    private void closeOnDialogButton(DialogInterface dialogInterface, int i){
        finish();
    }

    // Handle network message dialogs
    private void showNoInternetDialog() {
        // Not cancelable. Any previous dialog is dismissed before the new one is stored, so
        // repeated loss broadcasts leave only one on screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
        builder.setTitle(getString(R.string.lost_internet));
        builder.setMessage(getString(R.string.no_internet));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cerrar, (dialogInterface, i) ->
                closeOnDialogButton(dialogInterface,i));
        if (noInternetDialog != null) noInternetDialog.dismiss();
        noInternetDialog = builder.create();
        noInternetDialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same locale wrapping as HomeActivity, applied before onCreate.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
        LocaleHelper.setLocale(this, "es");
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On recovery, the activity is recreated only if the dialog was still showing. A
            // broadcast that arrives while already online just drops the stored dialog reference.
            if (!isNetworkConnected()) showNoInternetDialog();
            else {
                if (noInternetDialog != null) {
                    if (noInternetDialog.isShowing()) {
                        noInternetDialog.dismiss();
                        recreate();
                    }
                    noInternetDialog = null;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        resetFlags();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each time the splash is created, finish is reset to false and data, hours and min are
        // reset to empty strings.
        Prefs.putBoolean(getApplicationContext(), "finish", false);
        Prefs.putString(getApplicationContext(), "data", "");
        Prefs.putString(getApplicationContext(), "hours", "");
        Prefs.putString(getApplicationContext(), "min", "");

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (isNetworkConnected()) {
            Log.d(logTag, "Red Disponible ");


            Handler handler = new Handler();
            //noinspection Convert2Lambda
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) return;
                    streamUrl = "http://stream.example:8080";
                    // This HomeActivity object never runs onCreate. The call only sets the static
                    // URL, starts the real activity through an intent, and finishes this splash.
                    HomeActivity home = new HomeActivity();
                    home.launchWithUrl(SplashScreenActivity.this,streamUrl);
                }
            },1000);

        }else {
            Log.d(logTag, "Red No Disponible ");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so its window does not outlive the activity, then unregisters the
        // receiver added in onCreate.
        if (noInternetDialog != null) noInternetDialog.dismiss();
        unregisterReceiver(connectivityReceiver);
    }

}
