// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
    public StdQTException(String message) {
        super(message);
    }
}
