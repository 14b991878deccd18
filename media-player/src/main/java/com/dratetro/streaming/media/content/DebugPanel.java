/*
 * Shows a dismissible debug text overlay on top of a player component. DebugPanel holds an
 * InfoTextField inside a content panel that has a gray frame and a translucent black backdrop,
 * with a drawn close icon at its top right whose color follows the mouse. Text arrives through
 * showMessage, showData or showOverlayData, and a null value hides the panel. Because setVisible
 * ANDs each request with isEnabled, a disabled panel stays hidden. createDebugRendererComponent
 * stacks the panel above the player in a JLayeredPane, where DebugOverlayLayout gives both the
 * same bounds and sizes the pane from the player alone.
 */
package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.lorrerel.GUI.components.InfoTextField;
import net.lorrerel.GUI.util.LayeredPaneMouseAdapter;
import net.lorrerel.GUI.util.SwingTask;
import net.lorrerel.common.job.Job;

public class DebugPanel extends JPanel {
    private static final long serialVersionUID = 7834581833835110153L;
    private InfoTextField textLabel = new InfoTextField("", false);
    /**
     * Created in initComponents and kept so dispose can release it.
     */
    private LayeredPaneMouseAdapter layeredPaneMouseAdapter;

    public DebugPanel() {
        super(new BorderLayout());
        // 8-pixel empty margin between the overlay area and the framed content.
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setFocusable(false);
        // Non-opaque so the player shows through everywhere outside the drawn backdrop.
        setOpaque(false);

        initComponents();
        // Starts hidden; the overridden setVisible also revalidates.
        setVisible(false);
        textLabel.setFocusable(false);
    }

    private void initComponents() {
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(false);
        // The outer border draws the gray frame. The inner TransparentBorder fills the area inside
        // that frame with translucent black, and Swing paints borders before children, so the text
        // and icon sit on a dark backdrop.
        contentPanel.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory
                        .createLineBorder(Color.lightGray),
                        new TransparentBorder()));

        // init text label
        textLabel.setText("");
        textLabel.setForeground(Color.LIGHT_GRAY);
        textLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contentPanel.add(textLabel);

        // init close icon
        final CloseIcon closeIcon = new CloseIcon();
        final JLabel closingLabel = new JLabel(closeIcon);
        closingLabel.setOpaque(false);
        // Hover turns the icon white, a press turns it pale yellow, and exit or release restores
        // light gray; each repaint call redraws just the label.
        layeredPaneMouseAdapter = new LayeredPaneMouseAdapter(closingLabel) {

            @Override
            public void mouseEntered(MouseEvent e) {
                closeIcon.setColor(Color.WHITE);
                closingLabel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                closeIcon.setColor(Color.LIGHT_GRAY);
                closingLabel.repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                closeIcon.setColor(Color.YELLOW.brighter().brighter());
                closingLabel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                closeIcon.setColor(Color.LIGHT_GRAY);
                setEnabled(false);
                setVisible(false);
            }
        };
        closingLabel.addMouseListener(layeredPaneMouseAdapter);

        JPanel closingPanel = new JPanel(new BorderLayout());
        closingPanel.setOpaque(false);
        // NORTH keeps the icon at the top of the east column instead of centering it vertically
        // beside tall text.
        closingPanel.add(closingLabel, BorderLayout.NORTH);
        contentPanel.add(closingPanel, BorderLayout.EAST);

        // finish up content panel
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Releases the mouse adapter, which the constructor always creates through initComponents.
     */
    public void dispose() {
        layeredPaneMouseAdapter.dispose();
    }

    public void setVisible(boolean visible) {
        // Once the panel is disabled, every show request becomes false, so it cannot reappear
        // through showMessage or showData.
        visible &= isEnabled();
        super.setVisible(visible);
        revalidate();
    }

    public void showMessage(String text) {
        // Visibility is set before the text. A null text hides the panel and is still passed to
        // the label.
        setVisible(text != null);
        textLabel.setText(text);
        revalidate();
    }

    public void showData(Object data) {
        // Null data maps to null text, which hides the panel; otherwise the data's toString is
        // shown.
        showMessage(data != null ? data.toString() : null);
    }

    public void showOverlayData() {
        final PlayerOverlayInformationProvider info = PlayerOverlayInformationProvider
                .getInstance();
        // getInfoAsString runs inside a Job, and the resulting string reaches showData through
        // SwingTask.invokeLater rather than being applied inside the job.
        Job job = new Job() {

            @Override
            public void run() {
                final String data = info.getInfoAsString();
                SwingTask.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        showData(data);
                    }

                });
            }
        };
        job.start();
    }

    public Component createDebugRendererComponent(Component playerComponent) {
        JLayeredPane videoContentPane = new JLayeredPane();
        // Starting from DEFAULT_LAYER (0), the pre-decrements put this panel on layer -1 and the
        // player on -2. JLayeredPane paints higher layers on top, so the debug text covers the
        // video.
        int layerIndex = JLayeredPane.DEFAULT_LAYER;
        LayoutManager overlayLayout = new DebugOverlayLayout(this,
                playerComponent);
        videoContentPane.setLayout(overlayLayout);
        videoContentPane.add(this, Integer.valueOf(--layerIndex));
        videoContentPane.add(playerComponent, Integer.valueOf(--layerIndex));
        videoContentPane.revalidate();
        return videoContentPane;
    }

    /**
     * Close glyph: a square outline with an X inside, drawn in the current color.
     */
    private static final class CloseIcon implements Icon {
        /**
         * 13x13 drawing area; with hgap added, the reported icon size is 18x13.
         */
        private int w = 13;
        private int h = 13;
        private int hgap = 5;
        private int vgap = 0;
        private Color color = Color.LIGHT_GRAY;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // hgap shifts the drawing horizontally and vgap vertically. getIconWidth and
            // getIconHeight add them the same way, so the 5-pixel shift stays inside the reported
            // size.
            x += hgap;
            y += vgap;
            Graphics2D g2d = (Graphics2D) g;
            Object restoreHint = g2d
                    .getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            // The hint and paint are saved so the finally block can restore them on the caller's
            // Graphics.
            Paint restorePaint = g2d.getPaint();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                AffineTransform t = new AffineTransform();
                t.translate(x, y);
                g2d.setPaint(color);
                g2d.setStroke(new BasicStroke(1.7f));
                // Square inset by one pixel on each side: it starts at (x+1, y+1) and is 11 pixels
                // wide and high.
                g2d.drawRect(x + 1, y + 1, w - 2, h - 2);
                // The first diagonal runs from (4,4) to (9,9) in icon coordinates, shifted by x
                // and y. move then resets both points to icon coordinates for the second diagonal,
                // from (4,9) to (9,4).
                Point p1 = new Point(4, 4);
                Point p2 = new Point(w - 4, h - 4);
                p1.translate(x, y);
                p2.translate(x, y);
                g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
                p1.move(4, h - 4);
                p2.move(w - 4, 4);
                p1.translate(x, y);
                p2.translate(x, y);
                g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
            } finally {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        restoreHint);
                g2d.setPaint(restorePaint);
            }
        }

        @Override
        public int getIconWidth() {
            return w + hgap;
        }

        @Override
        public int getIconHeight() {
            return h + vgap;
        }

        /**
         * Only stores the color; callers repaint the label to show it.
         */
        public void setColor(Color color) {
            this.color = color;
        }
    }

    /**
     * Border that fills the whole given rectangle, not just its insets, with black at the given
     * alpha, so it acts as a translucent background.
     */
    public class TransparentBorder implements Border {
        /**
         * Opacity of the fill, defaulting to 0.7. AlphaComposite.getInstance throws
         * IllegalArgumentException for values outside 0 to 1, so a bad value fails when the border
         * is painted.
         */
        private float alpha;

        public TransparentBorder() {
            this(0.7f);
        }

        public TransparentBorder(float alpha) {
            this.alpha = alpha;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y,
                int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            // The composite is saved and restored so the alpha does not carry over to the painting
            // that follows.
            Composite composite = g2.getComposite();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle2D rect = new Rectangle2D.Float(x, y, width, height);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    alpha));
            g2.setColor(Color.BLACK);
            g2.fill(rect);
            g2.setComposite(composite);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // 2-pixel gap between the backdrop edge and the content.
            return new Insets(2, 2, 2, 2);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
    }

    /**
     * Layout for the layered pane: both components fill the same inner area, and sizes come from
     * the player plus the container insets.
     */
    private static class DebugOverlayLayout implements LayoutManager2 {
        private Component debugComponent;
        private Component playerComponent;

        private DebugOverlayLayout(Component debugComponent,
                Component playerComponent) {
            this.debugComponent = debugComponent;
            this.playerComponent = playerComponent;
        }

        /**
         * Both components are fixed at construction, so add and remove notifications need no
         * bookkeeping.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public void addLayoutComponent(Component comp, Object constraints) {
        }

        @Override
        public Dimension maximumLayoutSize(Container target) {
            Insets insets = target.getInsets();
            // The player's maximum size plus the horizontal and vertical insets; the debug panel
            // never affects the pane's size.
            Dimension size = playerComponent.getMaximumSize();
            size.width += (insets.left + insets.right);
            size.height += (insets.top + insets.bottom);
            return size;
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0.0f;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0.0f;
        }

        @Override
        public void invalidateLayout(Container target) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets insets = parent.getInsets();
            Dimension size = playerComponent.getPreferredSize();
            size.width += (insets.left + insets.right);
            size.height += (insets.top + insets.bottom);
            return size;
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Insets insets = parent.getInsets();
            Dimension size = playerComponent.getMinimumSize();
            size.width += (insets.left + insets.right);
            size.height += (insets.top + insets.bottom);
            return size;
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            // Example: a 640x480 pane with zero insets gives both components the bounds (0, 0,
            // 640, 480).
            Dimension size = parent.getSize();
            size.width -= (insets.left + insets.right);
            size.height -= (insets.top + insets.bottom);
            playerComponent.setBounds(insets.left, insets.top, size.width,
                    size.height);
            // The debug panel covers the whole video area; its empty border and non-opaque
            // background keep the margins see-through.
            debugComponent.setBounds(insets.left, insets.top, size.width,
                    size.height);
        }
    }

}
