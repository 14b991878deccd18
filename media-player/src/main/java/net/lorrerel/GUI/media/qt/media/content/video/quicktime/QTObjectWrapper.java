/*
 * Holds one QuickTime object and disposes it only on the media-queue thread while holding the
 * termination lock, which QTMovieWrapper.preroll also holds, so a disposal and a preroll never
 * overlap.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.QTObject;

public class QTObjectWrapper
{
    private static final Logger LOG = Logger.getLogger(QTObjectWrapper.class.getName());

	private final QTObject qtObject;


	public QTObjectWrapper(QTObject object)
	{
		this.qtObject = object;
	}


	public QTObject getQtObject()
	{
		return qtObject;
	}

	public void dispose()
	throws QTException
	{
		QTMediaQueue.assertIsMediaQueueThread();
        synchronized (QTHandler.SYNCHRONIZATION_TERMINATION_LOCK)
		{
			qtObject.disposeQTObject();
		}
	}
}
