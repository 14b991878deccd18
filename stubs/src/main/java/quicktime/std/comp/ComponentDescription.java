// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.comp;

/** Describes a component by type and subtype; a media's handler description carries its subtype. */
public class ComponentDescription {
    public final int type;
    public final int subType;

    public ComponentDescription(int type, int subType, int manufacturer, int flags, int flagsMask) {
        this.type = type;
        this.subType = subType;
    }

    /** Every codec counts as available: one matching component. */
    public int count() {
        // Fixed here; QuickTime counts the installed components that match.
        return 1;
    }
}
