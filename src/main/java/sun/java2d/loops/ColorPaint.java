package sun.java2d.loops;

import java.awt.Color;

/**
 * Composes a colour onto the whole locked rectangle by an AlphaComposite rule (0: XOR
 * mode) through a coverage mask.
 */
public abstract class ColorPaint extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "ColorPaint";
    }

    protected ColorPaint(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * Walks the whole locked rectangle, with color as every source pixel. The XOR colour is 0, so
     * rule 0 XORs color's own RGB.
     */
    public abstract void ColorPaint(ImageData dst, int rule, byte[] mask, int maskOff, int maskScan,
                                    float extraAlpha, Color color);
}
