/*
 * Covers the targets a processor can be driven to: setup, start at a time, stop at a time and full
 * stop. await returns true only for the identical instance, and only a stop target fires an event.
 * Listeners receive that event on the Swing event thread, so the test waits for that thread before
 * reading what was collected.
 */
package com.dratetro.streaming.media.content.engine.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratetro.streaming.media.content.TimeCodeTranslator;
import com.dratetro.streaming.media.content.engine.EngineRenderTime;
import com.dratetro.streaming.media.content.engine.EngineState;
import com.dratetro.streaming.media.content.engine.EngineStateAdapter;
import com.dratetro.streaming.media.content.engine.EngineStateChangeEvent;
import com.dratetro.streaming.media.content.engine.PlaybackEngineImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ProcessorTargetStateTest {

    /**
     * A 25 fps translator and a plain panel are enough to construct the engine; it is closed after
     * each test.
     */
    private final PlaybackEngineImpl engine = new PlaybackEngineImpl(new TimeCodeTranslator(25f, false), new JPanel());
    /**
     * Copy-on-write because the listener adds events on the event thread while the test thread
     * reads them.
     */
    private final List<EngineStateChangeEvent> events = new CopyOnWriteArrayList<EngineStateChangeEvent>();

    @After
    public void closeEngine() {
        engine.close();
    }

    /** Events go out on the event thread: wait until it has handled those fired so far. */
    private List<EngineStateChangeEvent> deliveredEvents() throws Exception {
        // The empty task is queued behind every event already posted, so all of those have been
        // delivered when it returns. Must not be called on the event thread itself.
        SwingUtilities.invokeAndWait(() -> { });
        return events;
    }

    @Test
    public void onlyTheIdenticalStatePassesAndOnlyAStopReportsStopped() throws Exception {
        engine.addEngineStateListener(new EngineStateAdapter() {
            @Override
            public void stateChanged(EngineStateChangeEvent e) {
                events.add(e);
            }
        });
        EngineRenderTime fiveSeconds = new EngineRenderTime(5000000000L);
        ProcessorTargetState stop = ProcessorTargetState.createStopAtInstance(engine, fiveSeconds);
        ProcessorTargetState equalStop = ProcessorTargetState.createStopAtInstance(engine, fiveSeconds);
        // Two stop targets at the same time compare equal.
        assertEquals(stop, equalStop);

        // an equal but distinct target has been replaced: no barrier, no event
        assertFalse(stop.await(equalStop));
        ProcessorTargetState setup = ProcessorTargetState.createSetupInstance(engine);
        ProcessorTargetState start = ProcessorTargetState.createStartAtInstance(engine, fiveSeconds);
        // Setup and start targets pass their own barrier but fire no event.
        assertTrue(setup.await(setup));
        assertTrue(start.await(start));
        assertTrue(deliveredEvents().isEmpty());

        // the stop reports Stopped at the engine's render time (nothing played: 0), not its own
        assertTrue(stop.await(stop));
        assertEquals(1, deliveredEvents().size());
        EngineStateChangeEvent stopped = events.get(0);
        assertEquals(EngineState.Stopped, stopped.getState());
        assertEquals(0L, stopped.getMediaTime().getNanoseconds());
        // The event's source is the engine, not the target state.
        assertEquals(engine, stopped.getSource());
    }

    @Test
    public void fullStopIsTheLowestTime() {
        // 40 ms, one frame at 25 fps.
        EngineRenderTime time = new EngineRenderTime(40000000L);
        ProcessorTargetState fullStop = ProcessorTargetState.createFullStopInstance(engine);
        assertTrue(fullStop.isFullStopState());
        assertFalse(fullStop.isStarted() || fullStop.isSetupPhase());
        // a stop at the lowest time is a full stop too; setup (-1) and a stop at 0 are not
        assertTrue(ProcessorTargetState.createStopAtInstance(engine, PlaybackEngineImpl.RENDER_TIME_INVALID).isFullStopState());
        assertFalse(ProcessorTargetState.createSetupInstance(engine).isFullStopState());
        assertFalse(ProcessorTargetState.createStopAtInstance(engine, new EngineRenderTime(0)).isFullStopState());

        ProcessorTargetState setup = ProcessorTargetState.createSetupInstance(engine);
        // Setup and started are exclusive: each target reports exactly one of them.
        assertTrue(setup.isSetupPhase() && !setup.isStarted());
        ProcessorTargetState start = ProcessorTargetState.createStartAtInstance(engine, time);
        assertTrue(start.isStarted() && !start.isSetupPhase());
    }
}
