/*
 * Declares the loop kind that fills a solid rectangle, found by the signature FillRect.
 */
package sun.java2d.loops;

import java.awt.Color;

/**
 * Fills x..x+w-1 by y..y+h-1 in a colour.
 */
public abstract class FillRect extends GraphicsPrimitive {

    public static String getMethodSignature() {
        return "FillRect";
    }

    protected FillRect(int... types) {
        super(getMethodSignature(), types);
    }

    /**
     * With w = 3, the columns x, x+1 and x+2 are filled.
     */
    public abstract void FillRect(ImageData dst, Color color, int x, int y, int w, int h);
}
