package sun.java2d.loops;

/**
 * GeneralRenderer's loops for USHORT_565_RGB, USHORT_555_RGB and USHORT_GRAY.
 */
public class ShortDiscreteRenderer extends GeneralRenderer {
    public ShortDiscreteRenderer() {
        super(8, 9, 11);
    }
}
