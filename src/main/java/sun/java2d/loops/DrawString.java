package sun.java2d.loops;

import java.awt.Color;
import java.awt.Font;

/**
 * Draws a string in a colour under a glyph matrix, its origin at the device point (x, y).
 */
public abstract class DrawString extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawString";
    }

    protected DrawString(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void DrawString(ImageData dst, String str, float x, float y, Color color,
                                    Font font, double[] matrix, boolean antialiased,
                                    boolean fractionalMetrics);
}
