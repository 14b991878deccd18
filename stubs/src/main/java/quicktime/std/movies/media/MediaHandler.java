// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies.media;

public class MediaHandler {
}
