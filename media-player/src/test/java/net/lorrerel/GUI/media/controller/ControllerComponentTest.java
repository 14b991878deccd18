/*
 * Checks that a ControllerComponent subclass wrapped around JMF's MediaPlayer bean receives the
 * streaming player's events through its typed callbacks, and receives none after it is disposed.
 * The outer test relaunches OnADisplay through runInFreshJvm; the nested test builds the player
 * with the StreamingTestSupport helpers, records each callback in an Events list and asserts the
 * exact sequence.
 */
package net.lorrerel.GUI.media.controller;

import static com.dratetro.streaming.media.content.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;


import java.awt.Component;

import javax.media.ControllerClosedEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.bean.playerbean.MediaPlayer;

import net.lorrerel.GUI.media.PlayerTestSupport.Events;

import org.junit.Test;

public class ControllerComponentTest {

    /** C3, in a JVM of its own on a display: JMF's MediaPlayer bean builds AWT menus when its player realizes. */
    @Test
    public void subclassGetsTheStreamingPlayersEventsThroughAMediaPlayerBean() throws Exception {
        runInFreshJvm(true, OnADisplay.class);
    }

    public static class OnADisplay {

        @Test
        public void subclassGetsTheEventsUntilDisposed() throws Exception {
            registerContentPrefix();
            Player player = createPlayer(clip(url("c3"), 25));
            MediaPlayer bean = new MediaPlayer();
            bean.setPlayer(player);
            bean.setPlaybackLoop(false);
            final Events events = new Events();
            ControllerComponent component = new ControllerComponent(bean) {
                // Nothing is shown in this test, so the component supplies no AWT component.
                public Component getComponent() {
                    return null;
                }

                public void realizeComplete(RealizeCompleteEvent event) {
                    events.controllerUpdate(event);
                }

                public void start(StartEvent event) {
                    events.controllerUpdate(event);
                }

                public void endOfMedia(EndOfMediaEvent event) {
                    events.controllerUpdate(event);
                }

                public void controllerClosed(ControllerClosedEvent event) {
                    events.controllerUpdate(event);
                }
            };
            bean.start();
            // Waits up to 10 s for the clip to play to its end.
            events.await(EndOfMediaEvent.class, 10000);
            component.dispose();
            component.dispose(); // a second dispose is quiet
            // Closing the player after dispose would reach controllerClosed if the component were
            // still listening; the list asserted below contains no ControllerClosedEvent.
            player.close();
            // names gives the exact order, so a missing, extra or repeated event also fails.
            assertEquals("RealizeCompleteEvent, StartEvent, EndOfMediaEvent", events.names(0));
        }
    }
}
