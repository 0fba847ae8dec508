package sun.java2d.loops;

/**
 * Copies w x h pixels, alpha included; also the converter between surface types.
 */
public abstract class OpaqueBlit extends GraphicsPrimitive {

    /**
     * The name these loops are registered and located under, as GraphicsPrimitiveMgr.locate is
     * called in the tests.
     */
    public static String getMethodSignature() {
        return "OpaqueBlit";
    }

    /**
     * types are the surface types this loop serves, passed with the signature to
     * GraphicsPrimitive.
     */
    protected OpaqueBlit(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void OpaqueBlit(ImageData src, ImageData dst, int width, int height);
}
