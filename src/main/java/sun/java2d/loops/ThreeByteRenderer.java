/*
 * Has GeneralRenderer build its rendering loops for 3BYTE_BGR surfaces alone.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * GeneralRenderer's loops for 3BYTE_BGR.
 */
public class ThreeByteRenderer extends GeneralRenderer {
    public ThreeByteRenderer() {
        super(BufferedImage.TYPE_3BYTE_BGR);
    }
}
