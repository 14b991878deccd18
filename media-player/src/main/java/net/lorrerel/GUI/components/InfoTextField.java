/*
 * A multi-line text area with no background that wraps long lines at word boundaries; the caller
 * decides whether it can be edited.
 */
package net.lorrerel.GUI.components;

import javax.swing.JTextArea;

/**
 * Read-only text of several lines, transparent, wrapping at words.
 */
public class InfoTextField extends JTextArea {

    private static final long serialVersionUID = 1L;

    public InfoTextField(String text, boolean editable) {
        super(text);
        setEditable(editable);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}
