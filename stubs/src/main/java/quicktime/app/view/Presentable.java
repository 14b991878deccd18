// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.app.view;

/** Something that can be shown in a component. */
public interface Presentable {
}
