// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;

import quicktime.qd.PixMap;

public final class QTFactory {
    private QTFactory() {
    }

    /** A component that shows the player's drawing surface, scaled to its own size. */
    public static QTJComponent makeQTJComponent(Presentable presentable) {
        // Only a MoviePlayer is accepted here, and any other Presentable fails the cast, whereas
        // QuickTime also shows other Presentable kinds.
        return new View((MoviePlayer) presentable);
    }

    private static final class View extends JComponent implements QTJComponent {
        private final MoviePlayer player;
        private BufferedImage image;

        View(MoviePlayer player) {
            this.player = player;
            setPreferredSize(new Dimension(player.getOriginalSize().getWidth(), player.getOriginalSize().getHeight()));
            player.addedTo(this);
        }

        public JComponent asJComponent() {
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            PixMap pixMap = player.gWorld.getPixMap();
            int width = pixMap.getBounds().getWidth(), height = pixMap.getBounds().getHeight();
            if (width == 0 || height == 0) return;
            if (image == null) image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            pixMap.getPixelData().copyToArray(0, pixels, 0, pixels.length);
            g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
