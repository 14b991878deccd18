/*
 * Draws a ring of bars radiating from the component's centre, each rotated by an equal share of a
 * full turn and shaded from a grey gradient. A Swing timer fires every 70 ms and advances an
 * offset that shifts which colour each bar gets, so the shading appears to travel round the ring.
 * The timer runs only while the component is in a displayable hierarchy: addNotify starts it and
 * removeNotify stops it.
 */
package net.lorrerel.GUI.media.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.Timer;

public class Spinner extends JComponent
{
    private final Color startColor = new Color(128, 128, 128);
    private final Color endColor = new Color(200, 200, 200);
    private int numberOfBars = 16;
    private Color[] barColors;
    private int offset = 0;
    private int barSize = 3;
    private final Timer timer = new Timer(70, new ActionListener()
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            // The offset cycles through 0 to numberOfBars-1. With 16 bars it goes from 15 back to
            // 0.
            offset++;
            if (offset >= numberOfBars)
            {
                offset = 0;
            }
            repaint();
        }
    });
    private int insetOffset;

    public Spinner()
    {
        timer.setRepeats(true);
        updateBarColors();
    }

    private void updateBarColors()
    {
        barColors = new Color[numberOfBars];
        // Integer division sets the step per channel. Red goes from 128 to 200, giving 72 / 16 =
        // 4, so the shades run 128, 132, up to 188. A bar count of 0 would throw
        // ArithmeticException here.
        int dr = (endColor.getRed() - startColor.getRed()) / numberOfBars;
        int dg = (endColor.getGreen() - startColor.getGreen()) / numberOfBars;
        int db = (endColor.getBlue() - startColor.getBlue()) / numberOfBars;
        int r = startColor.getRed(), g = startColor.getGreen(), b = startColor.getBlue();
        for (int i = 0; i < numberOfBars; i++)
        {
            barColors[i] = new Color(r, g, b);
            r += dr;
            g += dg;
            b += db;
        }
    }

    public void addNotify()
    {
        super.addNotify();
        timer.start();
    }

    public void removeNotify()
    {
        super.removeNotify();
        timer.stop();
    }

    protected void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);
        Graphics2D g2d = (Graphics2D) graphics;

        // set rendering hints
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // calculate bar painting
        Rectangle bounds = new Rectangle(getSize());
        int centerx = bounds.x + (bounds.width / 2), centery = bounds.y + (bounds.height / 2);
        // The angle between bars is 2π divided by the count; with 16 bars it is π/8, or 22.5
        // degrees.
        double delta = (Math.PI * 2) / (double) numberOfBars;
        // Each bar spans from the left edge to a quarter of the width short of the centre. At a
        // width of 26, distFromCenter is 6, and the bar covers x 0 to 7, about 6 pixels short of
        // the centre at 13.
        int distFromCenter = bounds.width / 4;
        AffineTransform originalTransform = g2d.getTransform();
        for (int i = 0; i < numberOfBars; i++)
        {
            // Each rotation starts from a clone of the original transform, so the rotations do not
            // accumulate from one bar to the next.
            AffineTransform xform = (AffineTransform) originalTransform.clone();
            xform.concatenate(AffineTransform.getRotateInstance(
                    -delta * i, centerx, centery));
            g2d.setTransform(xform);
            // Adding the offset before the modulo shifts the colour assignment by one bar on each
            // timer tick.
            g2d.setColor(barColors[(i + offset) % numberOfBars]);
            g2d.fillRect(
                    bounds.x,
                    centery - (barSize / 2),
                    (bounds.width / 2) - distFromCenter,
                    barSize);
        }
    }

    public int getNumberOfBars()
    {
        return numberOfBars;
    }

    public void setNumberOfBars(int numberOfBars)
    {
        // The colour array is rebuilt so its length always matches the bar count used by
        // paintComponent's modulo.
        this.numberOfBars = numberOfBars;
        updateBarColors();
    }

    public int getInsetOffset()
    {
        return insetOffset;
    }

    public void setInsetOffset(int insetOffset)
    {
        this.insetOffset = insetOffset;
    }
}
