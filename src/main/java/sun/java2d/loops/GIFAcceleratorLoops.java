/*
 * Registers four copies from indexed bytes into packed int surfaces, made by DefaultComponent and
 * found by their exact source and destination types.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Opaque and transparent copies from BYTE_INDEXED to INT_RGB and INT_ARGB.
 */
public class GIFAcceleratorLoops extends LoopSet {
    public GIFAcceleratorLoops() {
        // The transparent copies skip source pixels whose alpha is 0 and leave the destination
        // there.
        add(DefaultComponent.copy(BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_INT_RGB),
            DefaultComponent.copyTransparent(BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_INT_RGB),
            DefaultComponent.copy(BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_INT_ARGB),
            DefaultComponent.copyTransparent(BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_INT_ARGB));
    }
}
