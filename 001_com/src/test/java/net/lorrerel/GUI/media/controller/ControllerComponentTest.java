package net.lorrerel.GUI.media.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Player;
import javax.media.MediaTimeSetEvent;
import javax.media.Time;
import javax.media.bean.playerbean.MediaPlayer;

import org.junit.Test;

public class ControllerComponentTest {

    @Test
    public void disposeTwiceIsQuiet() {
        ControllerComponent component = new ControllerComponent(new MediaPlayer()) {
            public Component getComponent() {
                return null;
            }
        };
        component.dispose();
        component.dispose();
    }

    @Test
    public void subclassGetsThePlayersEventsUntilDisposed() {
        final List<ControllerListener> playerListeners = new ArrayList<ControllerListener>();
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Player.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("addControllerListener")) {
                        playerListeners.add((ControllerListener) args[0]);
                    } else if (method.getName().equals("removeControllerListener")) {
                        playerListeners.remove(args[0]);
                    }
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
        MediaPlayer bean = new MediaPlayer();
        bean.setPlayer(player);
        final List<ControllerEvent> events = new ArrayList<ControllerEvent>();
        ControllerComponent component = new ControllerComponent(bean) {
            public Component getComponent() {
                return null;
            }

            public void mediaTimeSet(MediaTimeSetEvent event) {
                events.add(event);
            }
        };
        MediaTimeSetEvent event = new MediaTimeSetEvent(player, new Time(1.0));
        for (ControllerListener listener : new ArrayList<ControllerListener>(playerListeners)) {
            listener.controllerUpdate(event);
        }
        assertEquals(1, events.size());
        component.dispose();
        assertNull(component.getPlayer());
        for (ControllerListener listener : new ArrayList<ControllerListener>(playerListeners)) {
            listener.controllerUpdate(event);
        }
        assertEquals(1, events.size());
    }
}
