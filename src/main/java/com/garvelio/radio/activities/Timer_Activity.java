/*
 * Turns the two entered fields into numbers, saves them in Prefs under "hours" and "min", and
 * passes Timer_Service their total in seconds. Both buttons end in answer, which sets the result
 * and closes the screen.
 */
package com.garvelio.radio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gospelidea.ipuaradio.R;
import com.garvelio.radio.services.Timer_Service;

import utils.Prefs;

/**
 * Sets the sleep timer. Start runs Timer_Service for the hours and minutes entered and answers
 * with them in "MyData"; cancel stops it and answers with an empty "MyData".
 */
public class Timer_Activity extends AppCompatActivity {

    private EditText hoursText;
    private EditText minutesText;

    /**
     * An empty or blank field counts as zero, so an empty hours field with 5 in minutes gives 0
     * hours and 5 minutes.
     */
    private static long number(EditText text) {
        String value = text.getText().toString().trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        hoursText = findViewById(R.id.hours);
        minutesText = findViewById(R.id.minutes);
        findViewById(R.id.startTimer).setOnClickListener(v -> startTimer());
        findViewById(R.id.cancelTimer).setOnClickListener(v -> {
            stopService(new Intent(this, Timer_Service.class));
            answer("");
        });
    }

    private void startTimer() {
        long hours = number(hoursText), minutes = number(minutesText);
        Prefs.putString(getApplicationContext(), "hours", String.valueOf(hours));
        Prefs.putString(getApplicationContext(), "min", String.valueOf(minutes));
        // Example: 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds. Minutes are not capped
        // at 59, so 0 hours and 90 minutes also gives 5400.
        startService(new Intent(this, Timer_Service.class).putExtra("seconds", hours * 3600 + minutes * 60));
        answer(hours + ":" + minutes);
    }

    private void answer(String data) {
        setResult(RESULT_OK, new Intent().putExtra("MyData", data));
        finish();
    }
}
