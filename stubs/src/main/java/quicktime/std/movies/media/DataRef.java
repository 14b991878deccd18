// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies.media;

/** A reference to movie data by URL. */
public class DataRef {
    private final String url;

    public DataRef(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
