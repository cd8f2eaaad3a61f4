package callbacks;

import android.widget.TextView;

import com.garvelio.radio.customviews.PlayPauseButton;

/**
 * Implemented by the activity that hosts the now-playing page; its play/pause button calls it.
 */
public interface NavigationListener {
    void togglePlayback(PlayPauseButton playPauseButton, TextView status);
}
