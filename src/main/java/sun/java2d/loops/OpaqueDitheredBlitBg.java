package sun.java2d.loops;

import java.awt.Color;

/**
 * Copies w x h pixels over a background colour, dithering them.
 */
public abstract class OpaqueDitheredBlitBg extends GraphicsPrimitive {

    /**
     * Registry name for the dithered copy with a background, distinct from OpaqueBlitBg.
     */
    public static String getMethodSignature() {
        return "OpaqueDitheredBlitBg";
    }

    protected OpaqueDitheredBlitBg(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * Pixels with alpha 0 take bgColor; the result is then dithered to the destination's colours.
     */
    public abstract void OpaqueDitheredBlitBg(ImageData src, ImageData dst, int width, int height,
                                              Color bgColor);
}
