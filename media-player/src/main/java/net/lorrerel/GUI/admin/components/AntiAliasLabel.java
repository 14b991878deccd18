/*
 * A label that always renders its text with anti-aliasing switched on.
 */
package net.lorrerel.GUI.admin.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A label that draws its text anti-aliased.
 */
public class AntiAliasLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    @Override
    protected void paintComponent(Graphics g) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The hint is set before the label paints, so the text drawn by super picks it up.
        super.paintComponent(g);
    }
}
