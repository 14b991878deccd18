package example;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.PackageManager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.dratetro.streaming.media.content.RtspGainControl;
import com.dratetro.streaming.media.content.engine.PlayerSource;
import com.dratetro.streaming.media.protocol.StreamingDataSource;

import net.lorrerel.GUI.media.Span;
import net.lorrerel.GUI.media.components.MultiTrackGainControlComponent;
import net.lorrerel.JXDK.Track;

/**
 * Plays a shot list of streamed clips: {@code PlayerExample URL FRAMES [URL FRAMES ...]}, each
 * clip at 25 fps with one audio and one video track. Prints every controller event and closes
 * the player at the end of the media.
 */
public class PlayerExample {

    public static void main(String[] args) throws Exception {
        Vector<String> prefixes = PackageManager.getContentPrefixList();
        prefixes.add(0, "com.dratetro.streaming");
        PackageManager.setContentPrefixList(prefixes);

        List<PlayerSource> clips = new ArrayList<PlayerSource>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            List<PlayerSource.SourceTrack> tracks = Arrays.asList(
                    new PlayerSource.SourceTrack(new Track(Track.Type.AUDIO), 2),
                    new PlayerSource.SourceTrack(new Track(Track.Type.VIDEO), 0));
            clips.add(new PlayerSource(25f, false, new Span(Integer.parseInt(args[i + 1])),
                    new URI(args[i]), tracks));
        }
        final Player player = Manager.createPlayer(new StreamingDataSource(clips));
        final JFrame frame = new JFrame("Player");
        player.addControllerListener(new ControllerListener() {
            public void controllerUpdate(ControllerEvent event) {
                System.out.println(event.getClass().getSimpleName() + " at "
                        + player.getMediaTime().getSeconds() + " s");
                if (event instanceof RealizeCompleteEvent) {
                    final RtspGainControl gain = (RtspGainControl) player.getControl(RtspGainControl.class.getName());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            frame.add(new MultiTrackGainControlComponent(gain), BorderLayout.SOUTH);
                            frame.pack();
                        }
                    });
                    player.start();
                } else if (event instanceof EndOfMediaEvent) {
                    player.close();
                } else if (event instanceof ControllerClosedEvent) {
                    System.exit(0);
                }
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                player.getVisualComponent().setPreferredSize(new Dimension(384, 288));
                frame.add(player.getVisualComponent(), BorderLayout.CENTER);
                frame.pack();
                frame.setVisible(true);
            }
        });
        player.realize();
    }
}
