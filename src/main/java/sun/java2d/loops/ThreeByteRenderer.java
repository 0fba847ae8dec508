package sun.java2d.loops;

/**
 * GeneralRenderer's loops for 3BYTE_BGR.
 */
public class ThreeByteRenderer extends GeneralRenderer {
    public ThreeByteRenderer() {
        super(5);
    }
}
