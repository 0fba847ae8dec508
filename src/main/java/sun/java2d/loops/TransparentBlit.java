package sun.java2d.loops;

/**
 * Copies those of w x h pixels whose alpha isn't 0.
 */
public abstract class TransparentBlit extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "TransparentBlit";
    }

    protected TransparentBlit(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void TransparentBlit(ImageData src, ImageData dst, int width, int height);
}
