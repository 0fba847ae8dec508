/*
 * Stand-in for the host graphics framework's text pipe. Each call takes the state an earlier call
 * returned and returns the state to pass next time.
 */
package sun.java2d.pipe;

import java.awt.font.GlyphVector;
import sun.java2d.SunGraphics2D;

public interface TextPipe {
    Object drawString(SunGraphics2D sg2d, String s, float x, float y, Object cachedState);
    Object drawGlyphVector(SunGraphics2D sg2d, GlyphVector gv, float x, float y, Object cachedState);
    Object drawChars(SunGraphics2D sg2d, char[] data, int offset, int length, int x, int y,
                     Object cachedState);
    Object drawBytes(SunGraphics2D sg2d, byte[] data, int offset, int length, int x, int y,
                     Object cachedState);
}
