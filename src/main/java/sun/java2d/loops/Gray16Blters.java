package sun.java2d.loops;

/**
 * Copies between USHORT_GRAY and INT_ARGB.
 */
public class Gray16Blters extends LoopSet {
    public Gray16Blters() {
        add(DefaultComponent.copy(11, 2), DefaultComponent.copy(2, 11));
    }
}
