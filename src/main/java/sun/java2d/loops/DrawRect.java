package sun.java2d.loops;

import java.awt.Color;

/**
 * Draws a rectangle's outline through x..x+w and y..y+h in a colour.
 */
public abstract class DrawRect extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "DrawRect";
    }

    protected DrawRect(int... types) {
        super(getMethodSignature(), types);
    }

    public abstract void DrawRect(ImageData dst, Color color, int x, int y, int w, int h);
}
