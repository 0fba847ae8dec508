package sun.java2d.loops;

import java.awt.Color;

/**
 * Copies w x h pixels; those with alpha 0 become the background colour.
 */
public abstract class OpaqueBlitBg extends GraphicsPrimitive {

    /**
     * Registry name; it differs from OpaqueBlit's, so a lookup for one never returns the other.
     */
    public static String getMethodSignature() {
        return "OpaqueBlitBg";
    }

    protected OpaqueBlitBg(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * bgColor stands in for every source pixel whose alpha is 0, instead of the destination
     * showing through.
     */
    public abstract void OpaqueBlitBg(ImageData src, ImageData dst, int width, int height,
                                      Color bgColor);
}
