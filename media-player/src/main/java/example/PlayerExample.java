/*
 * Starts JMF playback from the command line, either of one local file or of a list of streamed
 * clips. Both paths put a content package prefix first in JMF's list and then ask Manager for a
 * player. The controller listener drives the run: realize completion adds a gain control panel and
 * starts playback, end of media closes the player, and the close event ends the JVM. The frame is
 * built and shown before realize is called, so the listener always finds it ready.
 */
package example;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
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
 * clip at 25 fps with one audio and one video track; or a QuickTime movie file:
 * {@code PlayerExample FILE}. Prints every controller event and closes the player at the end of
 * the media.
 */
public class PlayerExample {

    public static void main(String[] args) throws Exception {
        // JMF searches these package prefixes in order, so putting one at index 0 makes its
        // handlers win over the defaults.
        Vector<String> prefixes = PackageManager.getContentPrefixList();
        final Player player;
        // Exactly one argument selects file playback; any other count is read as URL and
        // frame-count pairs.
        if (args.length == 1) {
            prefixes.add(0, "net.lorrerel.GUI.media.qt");
            PackageManager.setContentPrefixList(prefixes);
            try {
                // The file path becomes a file: URL for the locator.
                player = Manager.createPlayer(new MediaLocator(new File(args[0]).toURI().toURL()));
            } catch (NoPlayerException e) {
                // JMF's own handlers, tried after the project's, leave their threads running.
                e.printStackTrace();
                System.exit(1);
                // Never reached, but it lets the final player count as assigned on every path.
                return;
            }
        } else {
            prefixes.add(0, "com.dratetro.streaming");
            PackageManager.setContentPrefixList(prefixes);
            List<PlayerSource> clips = new ArrayList<PlayerSource>();
            // Walks the arguments two at a time; with an odd count the last URL has no frame count
            // and is ignored.
            for (int i = 0; i + 1 < args.length; i += 2) {
                List<PlayerSource.SourceTrack> tracks = Arrays.asList(
                        new PlayerSource.SourceTrack(new Track(Track.Type.AUDIO), 2),
                        new PlayerSource.SourceTrack(new Track(Track.Type.VIDEO), 0));
                // The second argument of each pair must be an integer, else parseInt throws
                // NumberFormatException and main ends.
                clips.add(new PlayerSource(25f, false, new Span(Integer.parseInt(args[i + 1])),
                        new URI(args[i]), tracks));
            }
            player = Manager.createPlayer(new StreamingDataSource(clips));
        }
        final JFrame frame = new JFrame("Player");
        // Registered before realize so that RealizeCompleteEvent cannot be missed.
        player.addControllerListener(new ControllerListener() {
            public void controllerUpdate(ControllerEvent event) {
                System.out.println(event.getClass().getSimpleName() + " at "
                        + player.getMediaTime().getSeconds() + " s");
                if (event instanceof RealizeCompleteEvent) {
                    // Swing work is handed to the event dispatch thread, because JMF calls this
                    // listener on its own thread.
                    final GainControl gain = player.getGainControl();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The streaming player offers its gain control only as a control.
                            frame.add(gain != null ? gain.getControlComponent() : new MultiTrackGainControlComponent(
                                    (RtspGainControl) player.getControl(RtspGainControl.class.getName())),
                                    BorderLayout.SOUTH);
                            frame.pack();
                        }
                    });
                    // Playback starts only once realizing has finished.
                    player.start();
                } else if (event instanceof EndOfMediaEvent) {
                    // Closing posts ControllerClosedEvent, which the next branch answers by ending
                    // the JVM.
                    player.close();
                } else if (event instanceof ControllerClosedEvent) {
                    System.exit(0);
                }
            }
        });
        // Waits until the frame is visible before realizing, so the SOUTH panel added later joins
        // a laid-out window.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                player.getVisualComponent().setPreferredSize(new Dimension(384, 288));
                frame.add(player.getVisualComponent(), BorderLayout.CENTER);
                frame.pack();
                frame.setVisible(true);
            }
        });
        // Returns at once; realize completes asynchronously and reports through the listener,
        // while the frame keeps the JVM running after main ends.
        player.realize();
    }
}
