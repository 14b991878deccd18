// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies;

public interface MoviePrePreroll {
    void execute(Movie movie, int error);
}
