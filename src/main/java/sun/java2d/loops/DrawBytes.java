package sun.java2d.loops;

import java.awt.Color;
import java.awt.Font;

/**
 * Draws length bytes from offset, each the char with the same low 8 bits, as DrawString
 * does.
 */
public abstract class DrawBytes extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawBytes";
    }

    protected DrawBytes(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void DrawBytes(ImageData dst, byte[] data, int offset, int length, int x, int y,
                                   Color color, Font font, double[] matrix, boolean antialiased,
                                   boolean fractionalMetrics);
}
