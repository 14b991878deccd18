// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.app.time;

import quicktime.std.clocks.Ticker;

/** Movies run off the shared timer anyway, so there is nothing to start. */
public final class TaskAllMovies {
    private TaskAllMovies() {
    }

    /**
     * Does nothing here; the real call starts tasking movies.
     */
    public static void addMovieAndStart() {
    }

    /** The number of movie clocks the shared timer runs. */
    public static int currentMovieCount() {
        return Ticker.clockCount();
    }
}
