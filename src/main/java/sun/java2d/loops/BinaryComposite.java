package sun.java2d.loops;

import java.awt.Color;

/**
 * Composes w x h source pixels onto the destination by an AlphaComposite rule (0: XOR
 * mode) through a coverage mask.
 */
public abstract class BinaryComposite extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "BinaryComposite";
    }

    protected BinaryComposite(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * rule indexes GeneralRenderer's factor tables, so it must lie in 0..12. The loops here read
     * xorColor for every rule.
     */
    public abstract void BinaryComposite(ImageData src, ImageData dst, int width, int height,
                                         int rule, byte[] mask, int maskOff, int maskScan,
                                         float extraAlpha, Color xorColor);
}
