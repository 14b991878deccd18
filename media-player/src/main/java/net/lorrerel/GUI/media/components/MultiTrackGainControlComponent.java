/*
 * Shows a row of vertical volume panels for a MultiTrackGainControl: a master panel at child index
 * 0, followed by one panel per track in track order. Each panel reads its starting level and mute
 * state from the control, then writes slider moves and mute toggles back to it. The outer
 * component listens for gain events from the control and copies level and mute into the matching
 * panel. A panel skips incoming updates while one of its own writes is in progress. Slider
 * positions 0 to 1000 stand for levels 0.0 to 1.0.
 */
package net.lorrerel.GUI.media.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.GainChangeEvent;
import javax.media.GainChangeListener;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.lorrerel.GUI.media.MultiTrackGainControl;
import net.lorrerel.GUI.media.TrackGainChangeEvent;
import net.lorrerel.GUI.media.TrackGainChangeListener;

public class MultiTrackGainControlComponent extends JPanel implements GainChangeListener, TrackGainChangeListener
{
    private MultiTrackGainControl gainControl;
    private JFrame frame = null;

    public MultiTrackGainControlComponent(MultiTrackGainControl gainControl)
    {
        this.gainControl = gainControl;
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // The master panel is added first so that it is child 0, which is where gainChange looks
        // for it.
        this.add(new VolumeControl("Master", 0));
        int numTracks = gainControl.getNumberOfTracks();
        // A count of -1 skips the track panels and leaves only the master panel. Otherwise track i
        // is added as child i, which trackGainChange relies on.
        if(numTracks != -1)
            for(int i = 1; i <= gainControl.getNumberOfTracks(); i ++)
            {
                this.add(new VolumeControl("Track " + i, i));
            }
        // Listeners are registered only after every panel has been added, so each event finds a
        // child to update.
        gainControl.addGainChangeListener(this);
        gainControl.addTrackGainChangeListener(this);
    }

    /**
     * Builds the frame on the first call and reuses it after that; later calls only make it
     * visible again. A null location centres it on the screen.
     */
    public void showFramed()
    {
        if(frame == null)
        {
            frame = new JFrame("Multi-track volume control");
            frame.add(this);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setAlwaysOnTop(true);
        }
        frame.setVisible(true);
    }

    public void gainChange(GainChangeEvent gce)
    {
        // Master events always go to child 0, the panel built with track index 0.
        VolumeControl vc = ((VolumeControl)this.getComponent(0));
        // Skipped while this panel is writing its own change, so the event cannot overwrite the
        // slider or button mid-write.
        if(!vc.getValueIsAdjusting())
        {
            vc.setSliderValue(gce.getLevel());
            vc.setMuteValue(gce.getMute());
        }
    }

    public void trackGainChange(TrackGainChangeEvent gce)
    {
        int trackNumber = gce.getTrack();
        // The track number is used directly as the child index, because track i was added right
        // after the master panel and its i-1 predecessors. Track 3 therefore maps to child 3.
        VolumeControl vc = ((VolumeControl)this.getComponent(trackNumber));
        if(!vc.getValueIsAdjusting())
        {
            vc.setSliderValue(gce.getLevel());
            vc.setMuteValue(gce.getMute());
        }
    }

    /**
     * One column with a vertical slider and a MUTE button for a single track index; index 0 is
     * used for the master panel.
     */
    private class VolumeControl extends JPanel
    {
        private final int track;
        private JSlider volumeSlider;
        private JButton muteButton;
        private boolean muteStatus = false;
        private boolean valueIsAdjusting = false;

        public VolumeControl(String name, int trackIndex)
        {
            this.setName(name);
            this.track = trackIndex;
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            this.setBorder(new TitledBorder(new BevelBorder(BevelBorder.LOWERED), name, TitledBorder.CENTER, TitledBorder.TOP));
            // The same 80x200 size is set as preferred, minimum and maximum, so the horizontal
            // BoxLayout keeps every column the same width and height.
            Dimension dim = new Dimension(80, 200);
            this.setPreferredSize(dim);
            this.setMaximumSize(dim);
            this.setMinimumSize(dim);
            volumeSlider = new JSlider(JSlider.VERTICAL, 0, 1000, 0);
            volumeSlider.setAlignmentX(0.5f);
            // The initial level is set before the change listener is attached, so this first sync
            // is not written back to the gain control. A track that the control rejects gets a
            // centred slider and is disabled.
            try{
                float level = gainControl.getLevel(track);
                this.setSliderValue(level);
            }
            catch(IndexOutOfBoundsException e)
            {
                this.setSliderValue(0.5f);
                volumeSlider.setEnabled(false);
            }
            volumeSlider.addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    // The flag is raised around the write, so any gain event that reaches this
                    // panel during setLevel is ignored by the listener methods.
                    VolumeControl.this.valueIsAdjusting = true;
                    try{
                        gainControl.setLevel(VolumeControl.this.track, getSliderValue());
                    }
                    catch(IndexOutOfBoundsException ex){}
                    VolumeControl.this.valueIsAdjusting = false;
                }
            });
            muteButton = new JButton("MUTE");
            muteButton.setAlignmentX(0.5f);
            muteButton.setFont(new Font("SansSerif", Font.BOLD, 12));
            // As with the slider, the mute state is read before the button listener exists. A
            // rejected track leaves the button disabled.
            try
            {
                boolean mute = gainControl.getMute(track);
                this.setMuteValue(mute);
            }
            catch(IndexOutOfBoundsException ex)
            {
                muteButton.setEnabled(false);
            }
            muteButton.addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent e) {
                    VolumeControl.this.valueIsAdjusting = true;
                    try{
                        // The current mute state is read from the gain control, not from
                        // muteStatus, before it is inverted. The button colour is then updated
                        // directly.
                        boolean mute = gainControl.getMute(track);
                        gainControl.setMute(track, !mute);
                        setMuteValue(!mute);
                    }catch(IndexOutOfBoundsException ex){}
                    VolumeControl.this.valueIsAdjusting = false;
                }
            });
            this.add(volumeSlider);
            this.add(Box.createVerticalStrut(10));
            this.add(muteButton);
        }

        public int getTrackNumber()
        {
            return track;
        }

        public void setSliderValue(float level)
        {
            // Levels are clamped to the range 0 to 1 before scaling. For example, 0.37 becomes
            // position 370, and 1.4 becomes 1000.
            if(level < 0)
                level = 0;
            else if(level > 1)
                level = 1;
            volumeSlider.setValue((int)(level * 1000));
        }

        public float getSliderValue()
        {
            // This is the inverse of setSliderValue: position 370 gives 0.37.
            return (float)volumeSlider.getValue() / 1000F;
        }

        public void setMuteValue(boolean mute)
        {
            // Red marks muted and green marks unmuted. muteStatus records the last state shown,
            // not a fresh read from the control.
            this.muteStatus = mute;
            if(mute)
                muteButton.setForeground(Color.RED);
            else
                muteButton.setForeground(Color.GREEN);
        }

        public boolean getMuteValue()
        {
            return this.muteStatus;
        }

        /**
         * True only while one of this panel's own listeners is writing to the gain control.
         */
        public boolean getValueIsAdjusting()
        {
            return valueIsAdjusting;
        }
    }
}
