/*
 * Shared helpers for the player tests: registering a content prefix with JMF's PackageManager,
 * running code on the Swing event thread and getting back its result or exception, and Events, a
 * ControllerListener that records each event in arrival order. Tests take a mark before an action
 * and then wait for an event of a given type at or after that index, so events from earlier steps
 * cannot satisfy the wait. Waiting uses the Events object's monitor: controllerUpdate notifies
 * after each add, and poll rescans the list every time it wakes.
 */
package net.lorrerel.GUI.media;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.PackageManager;
import javax.swing.SwingUtilities;

/** What the tests of both players share: the content prefix, the Swing thread, a recorder of controller events. */
public final class PlayerTestSupport {

    private PlayerTestSupport() {
    }

    /** Puts the content prefix first, in this process only. */
    public static void registerContentPrefix(String prefix) {
        @SuppressWarnings("unchecked")
        Vector<String> prefixes = PackageManager.getContentPrefixList();
        // Removing the prefix first keeps repeated calls, such as one per test class, from leaving
        // duplicate entries.
        prefixes.remove(prefix);
        prefixes.add(0, prefix);
        PackageManager.setContentPrefixList(prefixes);
    }

    /** Runs on the event dispatch thread and returns the result. */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // SwingUtilities.invokeAndWait throws an Error when called on the event thread itself, so
        // onEdt must be called from another thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                // The exception is carried back and rethrown as itself, not wrapped in
                // InvocationTargetException, so tests can assert on its type.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Records every controller event and lets the test wait for one of a type. */
    public static final class Events implements ControllerListener {
        /**
         * Copy-on-write because controller events arrive on player threads while tests read the
         * list from their own thread.
         */
        private final List<ControllerEvent> events = new CopyOnWriteArrayList<ControllerEvent>();

        public void controllerUpdate(ControllerEvent event) {
            events.add(event);
            // The add happens outside the monitor, but poll scans while holding it and releases it
            // only inside wait, so an event added during a scan blocks here until poll is waiting,
            // and its wake-up is never lost.
            synchronized (this) {
                notifyAll();
            }
        }

        /** Index of the next event, to wait for events that come after now. */
        public int mark() {
            // Example: with four events recorded, mark() returns 4, and await(StopEvent.class, 4,
            // ...) then ignores a StopEvent at index 2.
            return events.size();
        }

        public List<ControllerEvent> all() {
            return new ArrayList<ControllerEvent>(events);
        }

        public <T extends ControllerEvent> T await(Class<T> type, long timeoutMillis) throws InterruptedException {
            // Index 0 means any event recorded since the listener was added counts.
            return await(type, 0, timeoutMillis);
        }

        /** The first event of the type at or after index from; fails after the timeout. */
        public <T extends ControllerEvent> T await(Class<T> type, int from, long timeoutMillis)
                throws InterruptedException {
            T found = poll(type, from, timeoutMillis);
            if (found == null) {
                fail("no " + type.getSimpleName() + " within " + timeoutMillis + " ms; events: " + names(from));
            }
            return found;
        }

        /** The first event of the type at or after index from, or null after the timeout. */
        public <T extends ControllerEvent> T poll(Class<T> type, int from, long timeoutMillis)
                throws InterruptedException {
            // The deadline is fixed once, so wake-ups for events of other types do not extend the
            // total wait.
            long end = System.currentTimeMillis() + timeoutMillis;
            synchronized (this) {
                while (true) {
                    for (int i = from; i < events.size(); i++) {
                        if (type.isInstance(events.get(i))) {
                            return type.cast(events.get(i));
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    // Checking before waiting matters, because wait(0) would block without limit.
                    if (left <= 0) {
                        return null;
                    }
                    wait(left);
                }
            }
        }

        public <T extends ControllerEvent> List<T> ofType(Class<T> type) {
            return ofType(type, 0);
        }

        /** The events of the type at or after index from. */
        public <T extends ControllerEvent> List<T> ofType(Class<T> type, int from) {
            List<T> result = new ArrayList<T>();
            List<ControllerEvent> all = all();
            // Math.min turns a from beyond the end into an empty list instead of an exception from
            // subList.
            for (ControllerEvent e : all.subList(Math.min(from, all.size()), all.size())) {
                if (type.isInstance(e)) {
                    result.add(type.cast(e));
                }
            }
            return result;
        }

        public String names(int from) {
            StringBuilder b = new StringBuilder();
            for (int i = from; i < events.size(); i++) {
                // A separator goes before every name but the first, giving for example
                // "RealizeCompleteEvent, StartEvent".
                b.append(i == from ? "" : ", ").append(events.get(i).getClass().getSimpleName());
            }
            return b.toString();
        }
    }
}
