package callbacks;

/**
 * The player service's callbacks: the stream has started, and the notification's actions.
 */
public interface PlaybackListener {
    void start();

    void stopPlayback();

    void resumePlayback();

    void close();
}
