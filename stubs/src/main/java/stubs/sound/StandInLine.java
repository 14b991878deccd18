/*
 * Stand-in for a sound device: what its mixer and its lines share, line listeners told on one
 * daemon thread, in order, and no controls.
 */
package stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class StandInLine implements Line {

    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Stand-in sound device events");
        t.setDaemon(true);
        return t;
    });

    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    /** Tells the listeners of the moment, on the event thread. */
    void send(LineEvent.Type type, long position) {
        final LineListener[] targets = listeners.toArray(new LineListener[0]);
        final LineEvent event = new LineEvent(this, type, position);
        EVENTS.execute(() -> {
            for (LineListener l : targets) {
                try {
                    l.update(event);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }
}
