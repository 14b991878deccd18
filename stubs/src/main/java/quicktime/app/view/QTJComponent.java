// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.app.view;

import javax.swing.JComponent;

public interface QTJComponent {
    JComponent asJComponent();
}
