// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime;

/** Base of the engine's objects: disposal runs _dispose() once. */
public class QTObject {
    private boolean disposed;

    public void disposeQTObject() throws QTException {
        synchronized (this) {
            if (disposed) return;
            disposed = true;
        }
        // No native object is freed here, unlike the real QTObject.
        _dispose();
    }

    protected void _dispose() throws QTException {
    }

    protected synchronized boolean isDisposed() {
        return disposed;
    }
}
