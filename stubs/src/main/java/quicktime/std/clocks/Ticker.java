// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.clocks;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one shared daemon timer thread: every 10 ms it advances the movie clocks, fires the armed
 * callbacks whose condition holds, then runs the registered tasks (the movie players' drawing).
 */
public final class Ticker {
    private static final Logger LOG = Logger.getLogger(Ticker.class.getName());
    private static final CopyOnWriteArrayList<TimeBase> clocks = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<QTCallBack> armed = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Runnable> tasks = new CopyOnWriteArrayList<>();
    private static Thread thread;

    private Ticker() {
    }

    public static void addTask(Runnable task) {
        tasks.add(task);
        ensureRunning();
    }

    public static void removeTask(Runnable task) {
        tasks.remove(task);
    }

    public static int clockCount() {
        return clocks.size();
    }

    static void addClock(TimeBase clock) {
        clocks.add(clock);
        ensureRunning();
    }

    static void removeClock(TimeBase clock) {
        clocks.remove(clock);
    }

    static void arm(QTCallBack callBack) {
        armed.addIfAbsent(callBack);
        ensureRunning();
    }

    static void disarm(QTCallBack callBack) {
        armed.remove(callBack);
    }

    private static synchronized void ensureRunning() {
        if (thread == null) {
            thread = new Thread(Ticker::run, "QuickTime stand-in timer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void run() {
        while (true) {
            try {
                for (TimeBase clock : clocks) clock.advance();
                for (QTCallBack callBack : armed) callBack.fireIfDue();
                for (Runnable task : tasks) task.run();
            } catch (RuntimeException | Error e) {
                LOG.log(Level.WARNING, "timer task failed", e);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // keep running: the timer serves every movie
            }
        }
    }
}
