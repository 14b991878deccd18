// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime;

/** A failure reported by the movie engine; the message is never null. */
public class QTException extends Exception {
    public QTException(String message) {
        super(message == null ? "" : message);
    }
}
