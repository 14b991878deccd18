/*
 * Manages disposal of QuickTime objects in two ways. Each instance collects wrappers and, through
 * one dispose call, disposes them all in a single media-queue task. A static list shared by all
 * instances holds objects marked for delayed disposal; disposeDelayedDisposalStore trims it on the
 * media queue until only the KEEP_COUNT most recently added remain.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.QTObject;

final class QTObjectQueue
{
    private static final Logger LOG = Logger.getLogger(QTObjectQueue.class.getName());

	/**
	 * Shared by all instances; add appends, so index 0 holds the oldest object.
	 */
	private final static List<QTObject> delayedDisposalCollection = new ArrayList<QTObject>();

	private final List<QTObjectWrapper> objectStore = new ArrayList<QTObjectWrapper>();

	private volatile boolean isDisposed;

	private static final int KEEP_COUNT = 20;

	private QTObjectQueue()
	{

	}


	public static QTObjectQueue create()
	{
		return new QTObjectQueue();
	}


	public void add(final QTObjectWrapper qtObjectWrapper)
	{
		// Inserting at the front makes dispose() release the newest wrapper first.
		this.objectStore.add(0, qtObjectWrapper);
	}


	public void dispose()
	throws QTException
	{
		// The flag is set before the task is queued, so a second call fails even if the first task
		// has not run yet.
		if (isDisposed)
			throw new IllegalAccessError("Already disposed!");

		this.isDisposed = true;
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>()
        {
            public void execute()
                throws QTException
            {
                LOG.fine("QTObjectQueue.dispose() " + objectStore.size() + " Objects to be cleared.");
                for (QTObjectWrapper qtObjectWrapper : objectStore)
                    {
                        qtObjectWrapper.dispose();
                    }

                objectStore.clear();
            }

        });

	}

	static void addToDelayedDisposalStore(QTObject object)
	{
		delayedDisposalCollection.add(object);
	}

	static void disposeDelayedDisposalStore()
		throws QTException
	{
        QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>()
            {
                public void execute()
                    throws QTException
                {
                    // Only the oldest count minus KEEP_COUNT objects are disposed: with 25 items,
                    // indices 0 to 4 are collected and 20 remain; with 20 or fewer, nothing is.
                    int count = delayedDisposalCollection.size();
                    LOG.fine("called disposeDelayedDisposalStore(); items: " + count+ "; Keeping "+ KEEP_COUNT + " recent items.");
                    // The items are gathered first and removed afterwards, so removing them does
                    // not shift the indices the first loop reads.
                    List<QTObject> disposeList = new ArrayList<QTObject>();
                    for (int idx=0; count > KEEP_COUNT && idx <count-KEEP_COUNT; idx++)
                    {
                        disposeList.add(delayedDisposalCollection.get(idx));
                    }
                        for (QTObject qtObject : disposeList)
                        {
                            LOG.fine("NOT disposeDelayedDisposalStore: calling disposeQTObject() on " + qtObject);
                            synchronized(QTHandler.SYNCHRONIZATION_LOCK)
                            {
                                qtObject.disposeQTObject();
                            }
                            // Each object is removed by value after it is disposed.
                            delayedDisposalCollection.remove(qtObject);
                        }
                    LOG.fine("after disposeDelayedDisposalStore(); items: " + delayedDisposalCollection.size()+ " items still in.");
                }

            });


	}

    public static int size()
    {
        // Reports the shared delayed-disposal list, not any instance's wrapper store.
        return delayedDisposalCollection.size();
    }
}
