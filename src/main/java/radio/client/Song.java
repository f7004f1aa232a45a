/*
 * Holds one track parsed from a playlist response and stamps the fetch time in seconds at
 * construction, so isFresh can tell how long ago it was fetched.
 */
package radio.client;

public final class Song {
    public final String album;
    public final String artist;
    public final String audioUrl;
    public final long fetchedAt;
    public final String title;
    public final String artUrl;
    public final String audioFormat;
    public final int trackLength;
    public final String trackToken;
    public int rating = 0;
    public boolean invalid = false;

    public Song(String album, String artist, String audioUrl, String title, String artUrl, String trackToken, int rating, int trackLength, String audioFormat) {
        this.album = album;
        this.artist = artist;
        this.audioUrl = audioUrl;
        this.title = title;
        this.artUrl = artUrl;
        this.trackToken = trackToken;
        this.fetchedAt = System.currentTimeMillis() / 1000L;
        this.rating = rating;
        this.trackLength = trackLength;
        this.audioFormat = audioFormat;
        this.invalid = title == null;
    }

    public final boolean isFresh() {
        // Fresh means fetched under 9600 seconds ago: fetched at second 1000, it is fresh through
        // 10599 and stale from 10600.
        return System.currentTimeMillis() / 1000L - this.fetchedAt < 9600L;
    }

    @Override
    public final String toString() {
        return this.title;
    }
}
