package sun.java2d.loops;

/**
 * Copies between BYTE_GRAY and INT_ARGB.
 */
public class Gray8Blters extends LoopSet {
    public Gray8Blters() {
        add(DefaultComponent.copy(10, 2), DefaultComponent.copy(2, 10));
    }
}
