package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QTGainControlTest {

    /** The handler's level per track; track 0 stands for the handler's overall level. */
    private final Map<Integer, Float> levels = new HashMap<>();

    private final PlayerHandler handler = (PlayerHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { PlayerHandler.class }, (proxy, method, args) -> {
                int track = args != null && args[0] instanceof Integer ? (Integer) args[0] : 0;
                if (method.getName().equals("setLevel")) {
                    levels.put(track, (Float) args[args.length - 1]);
                } else if (!method.getName().equals("getLevel")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                return levels.getOrDefault(track, 1f);
            });

    @Test
    public void muteKeepsTheLevelAndUnmuteRestoresIt() {
        QTGainControl gain = new QTGainControl(handler);
        for (int track : new int[] { 0, 2 }) { // track 0 is the master
            gain.setLevel(track, 0.7f);
            gain.setMute(track, true);
            assertTrue(gain.getMute(track));
            assertEquals(0f, levels.get(track), 0f);
            assertEquals(0.7f, gain.getLevel(track), 0f);

            gain.setLevel(track, 0.4f); // while muted, only remembered
            assertEquals(0f, levels.get(track), 0f);
            assertEquals(0.4f, gain.getLevel(track), 0f);

            gain.setMute(track, false);
            assertFalse(gain.getMute(track));
            assertEquals(0.4f, levels.get(track), 0f);
            assertEquals(0.4f, gain.getLevel(track), 0f);
        }
        assertFalse(levels.containsKey(1));
    }
}
