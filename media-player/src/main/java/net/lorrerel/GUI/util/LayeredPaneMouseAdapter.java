/*
 * A mouse adapter that remembers one component so that dispose can remove it from that component's
 * listeners; the caller must register it itself.
 */
package net.lorrerel.GUI.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;

/**
 * Mouse adapter for a component in a layered pane; {@link #dispose()} detaches it from that
 * component.
 */
public class LayeredPaneMouseAdapter extends MouseAdapter {

    private Component target;

    public LayeredPaneMouseAdapter(Component target) {
        this.target = target;
    }

    /**
     * Calling it again does nothing, because the target is cleared after the first removal.
     */
    public void dispose() {
        if (target != null) {
            target.removeMouseListener(this);
            target = null;
        }
    }
}
