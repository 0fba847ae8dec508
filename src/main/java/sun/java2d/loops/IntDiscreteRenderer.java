package sun.java2d.loops;

/**
 * GeneralRenderer's loops for INT_RGB, INT_ARGB, INT_ARGB_PRE and INT_BGR.
 */
public class IntDiscreteRenderer extends GeneralRenderer {
    public IntDiscreteRenderer() {
        super(1, 2, 3, 4);
    }
}
