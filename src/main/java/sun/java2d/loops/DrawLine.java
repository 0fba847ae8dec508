package sun.java2d.loops;

import java.awt.Color;

/**
 * Draws a line in a colour, both end points included.
 */
public abstract class DrawLine extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawLine";
    }

    protected DrawLine(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void DrawLine(ImageData dst, Color color, int x0, int y0, int x1, int y1);
}
