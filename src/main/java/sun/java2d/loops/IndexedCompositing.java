/*
 * Registers composite loops from INT_ARGB onto indexed and binary byte surfaces, and the result is
 * written back through the destination's colour model.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Composes INT_ARGB onto BYTE_INDEXED and BYTE_BINARY.
 */
public class IndexedCompositing extends LoopSet {
    public IndexedCompositing() {
        add(DefaultComponent.composite(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_BYTE_INDEXED),
            DefaultComponent.composite(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_BYTE_BINARY));
    }
}
