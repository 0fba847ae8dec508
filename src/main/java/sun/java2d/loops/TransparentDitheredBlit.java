package sun.java2d.loops;

/**
 * Copies those of w x h pixels whose alpha isn't 0, dithering them.
 */
public abstract class TransparentDitheredBlit extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "TransparentDitheredBlit";
    }

    protected TransparentDitheredBlit(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void TransparentDitheredBlit(ImageData src, ImageData dst, int width,
                                                 int height);
}
