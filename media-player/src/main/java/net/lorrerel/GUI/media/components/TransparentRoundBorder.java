/*
 * Paints a translucent black rounded rectangle behind a component's content, leaving a 4 pixel
 * inset on every side.
 */
package net.lorrerel.GUI.media.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A half-transparent dark rounded background behind an overlay's content, with insets of 4.
 */
public class TransparentRoundBorder extends AbstractBorder {

    private static final long serialVersionUID = 1L;

    private static final int INSET = 4;

    /**
     * Black with alpha 160 out of 255, so the content underneath shows through.
     */
    private static final Color BACKGROUND = new Color(0, 0, 0, 160);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Drawing on a copy keeps the hint and colour from leaking into the caller's Graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(BACKGROUND);
        // Width and height less 1 keep the edge inside the bounds; the corner arcs measure 16
        // pixels.
        g2d.fillRoundRect(x, y, width - 1, height - 1, 4 * INSET, 4 * INSET);
        g2d.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(INSET, INSET, INSET, INSET);
    }
}
