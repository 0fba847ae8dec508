/*
 * Declares the loop kind that draws part of a char array as text, found by the signature DrawChars
 * and its surface types.
 */
package sun.java2d.loops;

import java.awt.Color;
import java.awt.Font;

/**
 * Draws length chars from offset, as DrawString does.
 */
public abstract class DrawChars extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawChars";
    }

    protected DrawChars(int... types) {
        // The last type gets READ_WRITE lock flags as the destination.
        super(getMethodSignature(), types);
    }

    public abstract void DrawChars(ImageData dst, char[] data, int offset, int length, int x, int y,
                                   Color color, Font font, double[] matrix, boolean antialiased,
                                   boolean fractionalMetrics);
}
