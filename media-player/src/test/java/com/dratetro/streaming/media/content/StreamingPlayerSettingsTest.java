/*
 * Runs the jobs that depend on settings read once into static finals, each in a child JVM started
 * with that setting as a -D system property; the nested classes are what those JVMs execute.
 * CaptureInProgress opens a clip that is still being captured, first failing to realize, then
 * realizing and following the growing length. DebugOverlay looks for the debug panel in the
 * player's component tree and checks that it lies over the video and refreshes. OverlayRefresh
 * reads the overlay provider's text while another thread adds entries.
 */
package com.dratetro.streaming.media.content;

import static com.dratetro.streaming.media.content.StreamingTestSupport.*;
import static net.lorrerel.GUI.media.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;
import com.dratetro.streaming.media.content.engine.ProxyLengthUpdateEvent;

import java.awt.Component;
import java.util.List;

import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StartEvent;
import javax.media.Time;
import javax.swing.JLayeredPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs that depend on settings read once into static finals when a class loads
 * ({@code ProcessorRunner}'s EWC duration check interval, {@code PlayerOverlayInformationProvider}'s
 * debug panel switch). Whichever test loads those classes first in a JVM fixes them, so each job
 * runs in a fresh JVM of its own with the setting given on its command line. The nested classes
 * hold the tests run there; Surefire skips nested classes itself.
 */
public class StreamingPlayerSettingsTest {

    /**
     * The system property names the child JVMs are given; they must match the names the static
     * finals read.
     */
    private static final String EWC_CHECK_INTERVAL =
            "com.dratetro.streaming.media.content.engine.processor.ewcDurationCheckIntervall";
    private static final String DEBUG_PANEL_ENABLED =
            "com.dratetro.streaming.media.content.engine.PlaybackEngine.debugPanelEnabled";

    /** S9 */
    @Test
    public void clipStillBeingCaptured() throws Exception {
        // The -D argument makes the check interval 1 in the child JVM; the nested test's comment
        // below calls it every second.
        runInFreshJvm(false, CaptureInProgress.class, "-D" + EWC_CHECK_INTERVAL + "=1");
    }

    /** S12 */
    @Test
    public void debugOverlayOverTheVideo() throws Exception {
        runInFreshJvm(false, DebugOverlay.class, "-D" + DEBUG_PANEL_ENABLED + "=true");
    }

    /** S12 */
    @Test
    public void debugOverlayRefreshWhileFiguresAreAdded() throws Exception {
        runInFreshJvm(false, OverlayRefresh.class, "-D" + DEBUG_PANEL_ENABLED + "=true");
    }

    /**
     * S9, run in its own JVM with the EWC duration check every second: a clip still being captured
     * (the stand-in lets it be opened once 2 s exist, then grows it with the wall clock).
     */
    public static class CaptureInProgress {

        private Player player;

        @After
        public void closePlayer() {
            close(player);
        }

        @Test
        public void realizeWaitsForTheCaptureAndGrowthIsReported() throws Exception {
            registerContentPrefix();
            // Taken before the first open because the capture starts with it; it is used later to
            // estimate how many frames exist by the wall clock.
            long opened = System.nanoTime();
            player = createPlayer(capturingClip(url("s9") + "?capturing", 500));
            Events events = listen(player);

            player.realize();
            // The first realize, with less than 2 s captured, must fail with a message naming the
            // capture in progress.
            ResourceUnavailableEvent unavailable = events.await(ResourceUnavailableEvent.class, 5000);
            assertTrue(unavailable.getMessage(),
                    unavailable.getMessage().toLowerCase().contains("capture in progress"));
            assertEquals("no realize while less than 2 s exist", 0, events.ofType(RealizeCompleteEvent.class).size());
            // The failed realize returns the player to Unrealized, so it can be asked to realize
            // again.
            awaitState(player, Player.Unrealized, 2000);

            // the capture began with the first open, before that event
            sleep(2100);
            // Events before the mark are ignored by the waits and queries that are given it.
            int mark = events.mark();
            player.realize();
            events.await(RealizeCompleteEvent.class, mark, 10000);
            awaitState(player, Player.Realized, 2000);
            long realizedDuration = player.getDuration().getNanoseconds();
            assertTrue("duration at realize: " + realizedDuration,
                    realizedDuration >= seconds(2) && realizedDuration < seconds(4));

            // paused at the start, the processor re-reads the duration every second
            mark = events.mark();
            // Paused at the start, so any later length change comes from the processor's periodic
            // check and not from playback.
            player.setMediaTime(new Time(0));
            awaitShownFrame(player, "paused at 0", 5000, f -> f == 0);
            // Three seconds with a check every second leave room for at least two updates.
            sleep(3000);
            List<ProxyLengthUpdateEvent> updates = events.ofType(ProxyLengthUpdateEvent.class, mark);
            assertTrue("proxy length updates while paused: " + updates.size(), updates.size() >= 2);
            // FRAME is one 40 ms frame at 25 fps, so this is the realized length in frames minus
            // one; the first update must be at least that length, for example 59 or more after a
            // realized length of 2.4 s.
            long previous = realizedDuration / FRAME - 1;
            for (ProxyLengthUpdateEvent e : updates) {
                assertTrue("the captured length grows: " + e.getDuration() + " after " + previous,
                        e.getDuration() > previous);
                previous = e.getDuration();
            }
            // The frames that exist by the wall clock since the first open.
            long grownTo = (System.nanoTime() - opened) / FRAME;
            assertTrue("last length " + previous + " frames, " + grownTo + " captured",
                    previous <= grownTo && previous >= grownTo - 3 * 25);
            long duration = player.getDuration().getNanoseconds();
            assertTrue("the player's duration follows: " + duration, duration >= realizedDuration + seconds(1));
            assertTrue("the player's duration is the captured length: " + duration + " ns, " + previous + " frames",
                    duration >= previous * FRAME && duration <= (grownTo + 1) * FRAME);

            // and what was captured after the realize plays
            player.setMediaTime(new Time(realizedDuration + seconds(1)));
            // The frame shown there, for example 3.4 s / 40 ms = frame 85 after a realize at 2.4
            // s.
            int frame = (int) ((realizedDuration + seconds(1)) / FRAME);
            awaitShownFrame(player, "captured after the realize", 5000, f -> f == frame);
        }
    }

    /**
     * S12, run in its own JVM with the debug panel enabled: the overlay sits over the video and
     * shows the engine's data.
     */
    public static class DebugOverlay {

        private Player player;

        @After
        public void closePlayer() {
            close(player);
        }

        @Test
        public void debugPanelShowsDataOverTheVideo() throws Exception {
            registerContentPrefix();
            // Confirms the child JVM's -D argument reached the static final before anything else
            // is checked.
            assertTrue(PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED);
            player = createPlayer(clip(url("s12"), 100));
            Events events = realize(player);
            player.start();
            events.await(StartEvent.class, 10000);
            // Waits until playback has reached at least frame 5, so the engine has data to show.
            awaitShownFrame(player, "playing", 3000, f -> f >= 5);

            // The panel and its text fill in asynchronously, so the tree is searched again every
            // 50 ms for up to 3 s.
            long end = System.currentTimeMillis() + 3000;
            DebugPanel panel = null;
            String text = "";
            while (System.currentTimeMillis() < end) {
                // Reset on each pass so a panel or text found in an earlier pass cannot satisfy
                // this one.
                panel = null;
                text = "";
                for (Component c : componentTree(player.getVisualComponent())) {
                    if (c instanceof DebugPanel) {
                        panel = (DebugPanel) c;
                    } else if (panel != null && c instanceof JTextComponent && isInside(c, panel)) {
                        text = ((JTextComponent) c).getText();
                    }
                }
                if (panel != null && panel.isVisible() && text.contains("VideoRenderTC")) {
                    break;
                }
                sleep(50);
            }
            assertNotNull("a DebugPanel in the visual component", panel);
            assertTrue("the panel shows", panel.isVisible());
            assertTrue("the panel shows the engine's data: " + text,
                    text.contains("VideoRenderTC") && text.contains("GetRenderTime"));
            // Both the panel and the renderer must have the same layered pane as parent, and the
            // panel must sit on a higher layer.
            Component renderer = rendererComponent(player);
            assertTrue("panel and video share a layered pane", panel.getParent() instanceof JLayeredPane
                    && renderer.getParent() == panel.getParent());
            JLayeredPane pane = (JLayeredPane) panel.getParent();
            assertTrue("the panel lies over the video", pane.getLayer(panel) > pane.getLayer(renderer));

            // the data follows the playback
            String first = text;
            sleep(500);
            String later = "";
            // The panel's last text component in tree order gives the text compared with the
            // earlier reading.
            for (Component c : componentTree(panel)) {
                if (c instanceof JTextComponent) {
                    later = ((JTextComponent) c).getText();
                }
            }
            // Within 500 ms of playback the shown data must have changed.
            assertTrue("the data is refreshed", !later.equals(first));
        }

        /**
         * Walks the parent chain from c upward; c counts as inside itself.
         */
        private static boolean isInside(Component c, Component ancestor) {
            for (Component p = c; p != null; p = p.getParent()) {
                if (p == ancestor) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * S12, run in its own JVM with the debug panel enabled: the panel's provider reports while
     * another thread adds figures, as the engines do.
     */
    public static class OverlayRefresh {

        @Test
        public void figuresAddedWhileTheProviderReports() throws Exception {
            // The shared provider the engines report to.
            final PlayerOverlayInformationProvider info = PlayerOverlayInformationProvider.getInstance();
            // Adds 20,000 entries one after another, the way the engines add figures while the
            // panel is shown.
            Thread engine = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    info.addInfoToMap("figure " + i, i);
                }
            });
            engine.start();
            // The main thread builds the text over and over until the adding thread ends, so every
            // read overlaps the additions; a read that throws fails the test.
            while (engine.isAlive()) {
                info.getInfoAsString();
            }
        }
    }
}
