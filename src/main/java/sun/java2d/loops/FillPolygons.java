/*
 * Declares the loop kind that fills polygons, setting a pixel when its centre lies inside by the
 * even-odd rule.
 */
package sun.java2d.loops;

import java.awt.Color;

/**
 * Fills polygons in a colour, even-odd, by pixel centres.
 */
public abstract class FillPolygons extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "FillPolygons";
    }

    protected FillPolygons(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * nPoints[k] counts the points of polygon k in the shared arrays.
     */
    public abstract void FillPolygons(ImageData dst, Color color, int[] xPoints, int[] yPoints,
                                      int[] nPoints, int numPolys, boolean closed);
}
