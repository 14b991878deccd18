/*
 * Provides a transparent overlay that starts hidden and shows a spinner beside a light-grey label
 * inside a rounded-border panel. show() centres the panel and shows the spinner. showError() moves
 * the panel to the bottom edge, stretches it across the width and hides the spinner. The panel is
 * removed and added again only when the requested layout differs from the current one.
 */
package net.lorrerel.GUI.media.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.lorrerel.GUI.admin.components.AntiAliasLabel;

public class ProgressIndicator extends JPanel
{
    private String text = "";
    private JLabel textLabel = new AntiAliasLabel();
    private Spinner spinner;
    private JPanel contentPanel;

    private enum Layout
    {
        BOTTOM,
        CENTERED;
    }

    private Layout currentLayout;

    public ProgressIndicator()
    {
        super(new GridBagLayout());
        this.setFocusable(false);
        this.setOpaque(false);
        // create the components
        initComponent();
        setVisible(false);
    }

    private void initComponent()
    {
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(false);

        // label
        textLabel.setText(getText());
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        textLabel.setForeground(Color.LIGHT_GRAY);
        textLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // spinner
        spinner = new Spinner();
        spinner.setFocusable(false);
        spinner.setInsetOffset(4);
        spinner.setPreferredSize(new Dimension(26, 26));
        contentPanel.add(spinner, BorderLayout.WEST);

        // add the components
        contentPanel.add(textLabel);
        contentPanel.setBorder(new TransparentRoundBorder());
        // currentLayout starts as null, so this first call always adds the content panel.
        layoutContentPanel(Layout.CENTERED);
    }

    private void layoutContentPanel(Layout layout)
    {
        // Re-adding with the same layout is skipped, which avoids needless remove and add calls on
        // every show.
        if (layout != currentLayout)
        {
            // remove
            remove(contentPanel);
            // CENTERED keeps the default constraints. With no weights, GridBagLayout places the
            // single cell in the middle at its preferred size.
            GridBagConstraints gbc = new GridBagConstraints();

            if (layout == Layout.BOTTOM)
            {
                // A weight of 1 on both axes gives the cell the whole panel, so the SOUTH anchor
                // pushes it to the bottom. The horizontal fill then spans the width, minus
                // 20-pixel side insets.
                gbc.anchor = GridBagConstraints.SOUTH;
                gbc.weighty = 1.0d;
                gbc.weightx = 1.0d;
                gbc.insets = new Insets(7, 20, 7, 20);
                gbc.fill = GridBagConstraints.HORIZONTAL;
            }

            // add
            add(contentPanel, gbc);
            currentLayout = layout;
        }
    }

    //
    // getters/setters
    //

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // Null is rejected, so getText never returns null.
        if (text == null)
        {
            throw new NullPointerException("text");
        }
        this.text = text;
        // The label receives the text wrapped in html tags so that it renders as HTML, while the
        // text field keeps the unwrapped string.
        textLabel.setText("<html>" + text + "</html>");
        revalidate();
        repaint();
    }

    public void show(String text)
    {
        show(text, Layout.CENTERED, true);
    }

    public void showError(String text)
    {
        show(text, Layout.BOTTOM, false);
    }

    /**
     * The layout and spinner visibility are set before the panel becomes visible. setText then
     * revalidates and repaints with the new text.
     */
    private void show(String text, Layout layout, boolean spinnerVisible)
    {
        layoutContentPanel(layout);
        spinner.setVisible(spinnerVisible);
        setVisible(true);
        setText(text);
    }
}
