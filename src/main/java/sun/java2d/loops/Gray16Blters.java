/*
 * Registers a copy each way between 16-bit gray and INT_ARGB surfaces, with pixels passing through
 * the colour models.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Copies between USHORT_GRAY and INT_ARGB.
 */
public class Gray16Blters extends LoopSet {
    public Gray16Blters() {
        add(DefaultComponent.copy(BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_INT_ARGB),
            DefaultComponent.copy(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_USHORT_GRAY));
    }
}
