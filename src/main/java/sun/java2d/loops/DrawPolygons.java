package sun.java2d.loops;

import java.awt.Color;

/**
 * Draws polygons in a colour: each one's points joined, closed when asked. Polygon k's
 * points follow those of the polygons before it in xPoints and yPoints.
 */
public abstract class DrawPolygons extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawPolygons";
    }

    protected DrawPolygons(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void DrawPolygons(ImageData dst, Color color, int[] xPoints, int[] yPoints,
                                      int[] nPoints, int numPolys, boolean closed);
}
