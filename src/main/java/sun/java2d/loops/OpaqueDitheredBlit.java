package sun.java2d.loops;

/**
 * Copies w x h pixels, dithering them to the destination's colours.
 */
public abstract class OpaqueDitheredBlit extends GraphicsPrimitive {

    /**
     * Registry name, kept apart from OpaqueBlit's so the dithered and plain copies are located
     * separately.
     */
    public static String getMethodSignature() {
        return "OpaqueDitheredBlit";
    }

    protected OpaqueDitheredBlit(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * Same w x h contract as OpaqueBlit, but colours are dithered to what the destination can
     * hold.
     */
    public abstract void OpaqueDitheredBlit(ImageData src, ImageData dst, int width, int height);
}
