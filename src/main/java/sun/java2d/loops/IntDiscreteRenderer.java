package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * GeneralRenderer's loops for INT_RGB, INT_ARGB, INT_ARGB_PRE and INT_BGR.
 */
public class IntDiscreteRenderer extends GeneralRenderer {
    public IntDiscreteRenderer() {
        // INT_ARGB_PRE pixels still go through the colour model as non-premultiplied ARGB.
        super(BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB_PRE,
              BufferedImage.TYPE_INT_BGR);
    }
}
