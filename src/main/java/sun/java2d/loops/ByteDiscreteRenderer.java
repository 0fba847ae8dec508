package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * GeneralRenderer's loops for BYTE_GRAY, BYTE_BINARY and BYTE_INDEXED. The loops for any surface
 * never serve BYTE_BINARY.
 */
public class ByteDiscreteRenderer extends GeneralRenderer {
    public ByteDiscreteRenderer() {
        // Each of the three types gets its own full set of GeneralRenderer loops.
        super(BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_BYTE_BINARY,
              BufferedImage.TYPE_BYTE_INDEXED);
    }
}
