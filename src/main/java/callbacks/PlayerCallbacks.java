package callbacks;

/**
 * Receives the sleep timer's progress; "0:0:0" means the timer has run out.
 */
public interface PlayerCallbacks {
    void onPlaybackProgress(String time);
}
