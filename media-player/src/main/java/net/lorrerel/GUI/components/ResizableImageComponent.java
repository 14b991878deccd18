/*
 * Draws one fixed image stretched to the component's current size, whatever that size is.
 */
package net.lorrerel.GUI.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image scaled to the component's size.
 */
public class ResizableImageComponent extends JComponent {

    private static final long serialVersionUID = 1L;

    private final Image image;

    public ResizableImageComponent(Image image) {
        this.image = image;
        // Image.getWidth and getHeight give -1 while the image is still loading, so a fully loaded
        // image is needed for a real preferred size.
        setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Ignores aspect ratio; passing this as observer repaints the component as more pixels
        // arrive.
        g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
    }
}
