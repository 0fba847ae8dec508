package sun.java2d.loops;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.GlyphVector;

/**
 * Draws a glyph vector in a colour under a glyph matrix, its origin at the device point
 * (x, y).
 */
public abstract class DrawGlyphVector extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawGlyphVector";
    }

    protected DrawGlyphVector(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void DrawGlyphVector(ImageData dst, GlyphVector gv, float x, float y,
                                         Color color, Font font, double[] matrix,
                                         double[] deviceMatrix, boolean antialiased,
                                         boolean fractionalMetrics);
}
