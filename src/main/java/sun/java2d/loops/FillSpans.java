package sun.java2d.loops;

import java.awt.Color;
import sun.java2d.pipe.SpanIterator;

/**
 * Fills each span [x0,x1) x [y0,y1) in a colour.
 */
public abstract class FillSpans extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "FillSpans";
    }

    protected FillSpans(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void FillSpans(ImageData dst, Color color, SpanIterator si);
}
