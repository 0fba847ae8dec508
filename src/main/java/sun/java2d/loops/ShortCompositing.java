package sun.java2d.loops;

/**
 * Composes INT_ARGB onto USHORT_565_RGB, USHORT_555_RGB and USHORT_GRAY.
 */
public class ShortCompositing extends LoopSet {
    public ShortCompositing() {
        add(DefaultComponent.composite(2, 8), DefaultComponent.composite(2, 9),
            DefaultComponent.composite(2, 11));
    }
}
