// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies.media;

/** The balance persists: -1 left, 0 centre, 1 right. */
public class AudioMediaHandler extends MediaHandler {
    private volatile float balance;

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = Math.max(-1f, Math.min(1f, balance));
    }
}
