/*
 * Drives TimeCodeInput at 25 fps by calling its key listener directly with synthetic KeyEvents, so
 * no window or focus is needed, and collects each committed TimeCode from the new-time-code
 * property event. The tests type digits, signed offsets, Enter and Escape, then check the
 * adjusting flag, the label text and the frame count of what was fired.
 */
package net.lorrerel.GUI.media.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import net.lorrerel.wghelpers.timecode.TimeCode;

import org.junit.Test;

public class TimeCodeInputTest {

    private final List<Object> fired = new ArrayList<Object>();

    private TimeCodeInput newInput(TimeCode start) {
        // The time code given to updateFormat is what typed digits overwrite and what typed
        // offsets apply to.
        TimeCodeInput input = new TimeCodeInput(25f, false);
        input.updateFormat(25f, false, start);
        input.addPropertyChangeListener(TimeCodeInput.PROPERTY_TIME_CODE_INPUT_NEW_TIME_CODE,
                event -> fired.add(event.getNewValue()));
        return input;
    }

    private static void type(TimeCodeInput input, String keys) {
        for (char c : keys.toCharArray()) {
            // Enter and Escape need their key codes; every other character goes through as a key
            // char with VK_UNDEFINED.
            int code = c == '\n' ? KeyEvent.VK_ENTER : c == 27 ? KeyEvent.VK_ESCAPE : KeyEvent.VK_UNDEFINED;
            input.getKeyListener().keyPressed(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0L, 0, code, c));
        }
    }

    private static String label(TimeCodeInput input) {
        // The label is the first child of the input's first child; trimming drops any padding
        // around its text.
        return ((JLabel) ((java.awt.Container) input.getComponent(0)).getComponent(0)).getText().trim();
    }

    @Test
    public void digitsOverwriteTheStartTimeCodeAndEnterCommits() {
        TimeCodeInput input = newInput(TimeCode.valueOf(25f, false, 90000)); // 01:00:00:00
        type(input, "512");
        assertTrue(input.valueIsAdjusting());
        // Typed digits fill from the right: "512" turns 01:00:00:00 into 01:00:05:12.
        assertEquals("01:00:05:12", label(input));
        type(input, "\n");
        assertFalse(input.valueIsAdjusting());
        assertEquals(1, fired.size());
        // 5 s and 12 frames at 25 fps: 90000 + 125 + 12 = 90137.
        assertEquals(90000 + 5 * 25 + 12, ((TimeCode) fired.get(0)).toFrames());
    }

    @Test
    public void plusAndMinusApplyTheTypedOffset() {
        TimeCodeInput input = newInput(TimeCode.valueOf(25f, false, 1000));
        type(input, "+110\n");
        // "+110" reads as 1 s and 10 frames, so 25 + 10 = 35 frames are added.
        assertEquals(1000 + 35, ((TimeCode) fired.get(0)).toFrames());
        type(input, "-2\n");
        // The second offset applies to 1035, the value the first Enter committed, not to the
        // start.
        assertEquals(1035 - 2, ((TimeCode) fired.get(1)).toFrames());
    }

    @Test
    public void escapeCancelsWithoutFiring() {
        TimeCodeInput input = newInput(TimeCode.valueOf(25f, false, 0));
        type(input, "12" + (char) 27);
        assertFalse(input.valueIsAdjusting());
        // Escape ends editing and fires nothing.
        assertTrue(fired.isEmpty());
    }
}
