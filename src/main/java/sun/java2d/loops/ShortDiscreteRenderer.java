/*
 * Passes the three 16-bit image types to GeneralRenderer so its rendering loops are built for each
 * of them.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * GeneralRenderer's loops for USHORT_565_RGB, USHORT_555_RGB and USHORT_GRAY.
 */
public class ShortDiscreteRenderer extends GeneralRenderer {
    public ShortDiscreteRenderer() {
        super(BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_USHORT_555_RGB,
              BufferedImage.TYPE_USHORT_GRAY);
    }
}
