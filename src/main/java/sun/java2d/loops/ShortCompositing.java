/*
 * Registers three loops built by DefaultComponent.composite, each composing an INT_ARGB source
 * onto one 16-bit destination: 565 RGB, 555 RGB or gray.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Composes INT_ARGB onto USHORT_565_RGB, USHORT_555_RGB and USHORT_GRAY.
 */
public class ShortCompositing extends LoopSet {
    public ShortCompositing() {
        add(DefaultComponent.composite(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_USHORT_565_RGB),
            DefaultComponent.composite(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_USHORT_555_RGB),
            DefaultComponent.composite(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_USHORT_GRAY));
    }
}
