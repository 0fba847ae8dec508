/*
 * Declares the loop kind that composes a source onto a destination after laying it over a
 * background colour, found by the signature BinaryCompositeBg.
 */
package sun.java2d.loops;

import java.awt.Color;

/**
 * As BinaryComposite, with the source first laid over a background colour.
 */
public abstract class BinaryCompositeBg extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "BinaryCompositeBg";
    }

    protected BinaryCompositeBg(int... types) {
        // The types come in argument order, and the last one is locked READ_WRITE as the
        // destination.
        super(getMethodSignature(), types);
    }

    public abstract void BinaryCompositeBg(ImageData src, ImageData dst, int width, int height,
                                           int rule, byte[] mask, int maskOff, int maskScan,
                                           float extraAlpha, Color bgColor, Color xorColor);
}
