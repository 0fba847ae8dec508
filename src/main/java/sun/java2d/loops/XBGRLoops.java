package sun.java2d.loops;

/**
 * Copies between INT_BGR and INT_ARGB.
 */
public class XBGRLoops extends LoopSet {
    public XBGRLoops() {
        add(DefaultComponent.copy(4, 2), DefaultComponent.copy(2, 4));
    }
}
