package sun.java2d.loops;

/**
 * GeneralRenderer's loops for BYTE_GRAY, BYTE_BINARY and BYTE_INDEXED. The loops for any surface
 * never serve BYTE_BINARY.
 */
public class ByteDiscreteRenderer extends GeneralRenderer {
    public ByteDiscreteRenderer() {
        super(10, 12, 13);
    }
}
