package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.std.clocks.QTCallBack;
import quicktime.std.clocks.TimeBase;

/**
 * The Class QTCallBackWrapper.
 */
public class QTCallBackWrapper extends QTObjectWrapper {
    /** The Constant LOG. */
    private static final Logger LOG =
        Logger.getLogger(QTCallBackWrapper.class.getName());

    /**
     * Instantiates a new qT callback wrapper.
     * 
     * @param qtCallBack
     *            the qT callback
     */
    public QTCallBackWrapper(final QTCallBack qtCallBack) {
        super(qtCallBack);
        LOG.fine("QTCallBackWrapper created with " + qtCallBack);
    }

    /**
     * Gets the qT callback.
     * 
     * @return the qT callback
     */
    private QTCallBack getQTCallBack() {
        return (QTCallBack) getQtObject();
    }

    @Override
    public void dispose() throws QTException {
        TimeBase timeBase = getQTCallBack().getTimeBase();

        // With no time base, only the cancel and the superclass dispose run.
        if (timeBase != null) {
            // a running time base is stopped and disposed
            if (timeBase.getRate() != 0) {
                // Only a running time base is stopped and disposed. A stopped one is left
                // untouched.
                timeBase.setRate(0f);
                timeBase.disposeQTObject();
            }
        }

        // now we are ready to cancel and cleanup
        getQTCallBack().cancelAndCleanup();

        // The callback is cancelled before the superclass dispose, because both steps above reach
        // it through getQtObject.
        super.dispose();
        
    }
}
