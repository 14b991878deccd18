/*
 * Checks ProgressIndicator's two modes and Spinner's painting on Swing components that are never
 * put in a window: show displays the text with a visible spinner, showError replaces the text and
 * hides that same spinner, and two painting tests read pixels back from a BufferedImage.
 */
package net.lorrerel.GUI.media.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

public class ProgressIndicatorTest {

    /**
     * Depth-first search of the component tree for the first Spinner, returning null when there is
     * none.
     */
    private static Spinner findSpinner(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof Spinner) {
                return (Spinner) child;
            }
            if (child instanceof Container && findSpinner((Container) child) != null) {
                return findSpinner((Container) child);
            }
        }
        return null;
    }

    @Test
    public void showHasASpinnerAndShowErrorHasNone() {
        ProgressIndicator indicator = new ProgressIndicator();
        assertFalse(indicator.isVisible());
        indicator.show("Loading");
        assertTrue(indicator.isVisible());
        assertEquals("Loading", indicator.getText());
        Spinner spinner = findSpinner(indicator);
        // The spinner found here is checked again after showError, so the last assertion is about
        // the same instance.
        assertTrue(spinner.isVisible());
        assertEquals(4, spinner.getInsetOffset());
        indicator.showError("Failed");
        assertEquals("Failed", indicator.getText());
        assertFalse(spinner.isVisible());
    }

    @Test
    public void spinnerPaintsAfterGettingMoreBars() {
        Spinner spinner = new Spinner();
        spinner.setSize(26, 26);
        spinner.setNumberOfBars(32);
        // A new ARGB image starts fully transparent, so any non-zero alpha was painted by the
        // spinner.
        BufferedImage image = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
        spinner.paint(image.createGraphics());
        // >>> 24 isolates the alpha byte of pixel (3, 13), near the left edge and half-way down
        // the 26-pixel height.
        assertTrue((image.getRGB(3, 13) >>> 24) != 0);
    }

    @Test
    public void spinnerPaintsAwayFromItsParentsCorner() {
        // FlowLayout.LEFT with gaps of 50 and 40 places the spinner at x 50, y 40.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 50, 40));
        Spinner spinner = new Spinner();
        spinner.setPreferredSize(new Dimension(26, 26));
        panel.add(spinner);
        panel.setSize(200, 100);
        panel.doLayout();
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        panel.paint(image.createGraphics());
        // Pixel (53, 53) lies 3 px into the spinner and 13 px down its height; it differs from the
        // panel background only if the spinner painted at its own position, not at the panel's
        // origin.
        assertTrue(image.getRGB(53, 40 + 13) != panel.getBackground().getRGB());
    }
}
