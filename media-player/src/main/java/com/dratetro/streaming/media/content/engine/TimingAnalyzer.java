package com.dratetro.streaming.media.content.engine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorrerel.common.Configuration;
import net.lorrerel.platform.PlatformFile;
import net.lorrerel.platform.PlatformFileUtilities;
import net.lorrerel.platform.PlatformManager;

/**
 * Helper class for gathering metrics of media playback performance
 */
public class TimingAnalyzer implements PropertyChangeListener
{
    private static final Logger LOG = Logger.getLogger(TimingAnalyzer.class.getName());
    /**
     * This static support is shared by every instance, so finishAll reaches each analyzer ever
     * built. No listener is removed here.
     */
    private static final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(TimingAnalyzer.class);
    private final List<LogTriple> logCache;
    private final Class<?> callerClass;

    /**
     * Read once when the class loads; it defaults to false.
     */
    public static final boolean ENABLED = Configuration.getInstance().getBoolean(
            "com.dratetro.streaming.media.content.engine.TimingAnalyzer.enabled", false);

    public TimingAnalyzer(Class<?> callerClass)
    {
        this.callerClass = callerClass;
        // The large initial capacity keeps the list from growing while timings are recorded.
        this.logCache = new ArrayList<LogTriple>(180000);
        propertyChangeSupport.addPropertyChangeListener(this);
    }

    /**
     * Notifies all TimingAnalyzers globally that a session is finished and persistent data can be created.
     */
    public static void finishAll()
    {
        // Both values are null, and PropertyChangeSupport still fires for that, so every
        // registered analyzer runs finish().
        propertyChangeSupport.firePropertyChange("Property_Finish_All", null, null);
    }

    /**
     * Adds entry to the local log cache
     *
     * @param pre
     *            timestamp at callers pre-method location
     * @param post
     *            timestamp at callers post method location
     * @param timeStamp
     *            timestamp specifically important for the analysis (e.g. playback position)
     */
    public void addEntry(final long pre, final long post, final long timeStamp)
    {
        addEntry(pre, post, timeStamp, null);
    }

    /**
     * Adds entry to the local log cache
     *
     * @param pre
     *            timestamp at callers pre-method location
     * @param post
     *            timestamp at callers post method location
     * @param timeStamp
     *            timestamp specifically important for the analysis (e.g. playback position)
     */
    public void addEntry(final long pre, final long post, final long timeStamp, final String text)
    {
        // Entries may arrive from several threads, so every access to logCache locks it.
        synchronized (logCache)
        {
            logCache.add(new LogTriple(pre, post, timeStamp, text));
        }
    }

    public void propertyChange(final PropertyChangeEvent evt)
    {
        finish();
    }

    /**
     * Write all entries to a log file. Called when the propertyChange global is dispatched
     */
    public void finish()
    {
        synchronized (logCache)
        {
            // With nothing cached, neither the directory nor a file is created.
            if (logCache.isEmpty())
            {
                return;
            }
        }
        PlatformFile newDir = PlatformFileUtilities.getInstance().createNewDir(PlatformManager.fileFromLocalPath(new File(".")), "analyzer");
        // The name holds callerClass.toString(), which includes the "class " prefix, followed by
        // the current millis.
        final PlatformFile file = PlatformManager.fileFromLocalPath(newDir, "timingAnalyzer_" + callerClass + System.currentTimeMillis() + ".txt");
        byte[] content;

        synchronized (logCache)
        {
            // Kept under the lock because createContent iterates logCache, and cleared in the same
            // hold, so entries added while the file is written wait for the next finish.
            content = createContent();
            logCache.clear();
        }
        try
        {
            PlatformFileUtilities.getInstance().writeToFile(file, content);
        }
        catch (IOException e)
        {
            // A failed write is only logged; the cache is cleared anyway.
            LOG.log(Level.SEVERE, "", e);
        }
    }

    private byte[] createContent()
    {
        final StringBuilder builder = new StringBuilder();
        long oldTimeStamp1 = 0L;
        long oldTimeStamp3 = 0L;
        for (final LogTriple logTriple : logCache)
        {
            // differences between the current and the last timeStamp
            long diff1 = (logTriple.getPre() - oldTimeStamp1) / 1000;
            long diff3 = (logTriple.getTimeStamp() - oldTimeStamp3) / 1000000;

            builder.append(logTriple.getPre());
            builder.append('\t');
            builder.append(logTriple.getPost());
            builder.append('\t');
            builder.append(logTriple.getTimeStamp());
            builder.append('\t');
            builder.append("diff1: ");
            builder.append(diff1);
            builder.append('\t');
            builder.append("'diff3: ");
            builder.append(diff3);

            // append text
            if (logTriple.getText() != null)
            {
                builder.append('\t');
                builder.append(logTriple.getText());
            }
            
            builder.append('\n');
            // Negative values do not become the new baseline, so the next diff is taken from the
            // last non-negative value.
            oldTimeStamp1 = (logTriple.getPre() >= 0) ? logTriple.getPre() : oldTimeStamp1;
            oldTimeStamp3 = (logTriple.getTimeStamp() >= 0) ? logTriple.getTimeStamp() : oldTimeStamp3;
        }
        // Encoded with the platform default charset.
        return builder.toString().getBytes();
    }

    /**
     * Immutable cache entry. toString omits the text.
     */
    private static final class LogTriple
    {
        private final long pre;
        private final long post;
        private final long timeStamp;
        private final String text;

        private LogTriple(final long pre, final long post, final long timeStamp, final String text)
        {
            this.post = post;
            this.pre = pre;
            this.timeStamp = timeStamp;
            this.text = text;
        }

        public long getPost()
        {
            return post;
        }

        public long getPre()
        {
            return pre;
        }

        public long getTimeStamp()
        {
            return timeStamp;
        }

        public String getText()
        {
            return text;
        }

        public String toString()
        {
            return pre + "\t" + post + "\t" + timeStamp;
        }
    }

}
