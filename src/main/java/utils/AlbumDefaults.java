package utils;

/**
 * Where a found album cover comes from.
 */
public final class AlbumDefaults {

    public static final String SOURCE = "stream";

    private AlbumDefaults() {
    }
}
