/*
 * Builds four text loops, each constructed with the type -1, and registers them as one set. The
 * string, char-array and byte-array loops all end in fillString, the latter two first building a
 * String from the given range; fillString has NativeFontWrapper write the text's outline into a
 * fresh GeneralPath and fills that path through GeneralRenderer.fillShape. The glyph-vector loop
 * asks NativeFontWrapper for the glyph vector's outline instead, passing the pen position x, y,
 * and fills it the same way. The colour reaches the filler as one ARGB int from Color.getRGB,
 * alpha included.
 */
package sun.java2d.loops;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;

import sun.awt.font.NativeFontWrapper;

/**
 * The text loops for any surface ({-1}): each takes the outline of its text from the font engine
 * under the glyph matrix it is given, at the device origin it is given, and fills it in the
 * colour within the locked clip.
 */
public class TextRendering extends LoopSet {

    public TextRendering() {
        add(new DrawString(-1) {
            public void DrawString(ImageData dst, String str, float x, float y, Color color, Font font,
                                   double[] matrix, boolean antialiased, boolean fractionalMetrics) {
                fillString(dst, str, x, y, color, font, matrix, antialiased, fractionalMetrics);
            }
        }, new DrawChars(-1) {
            public void DrawChars(ImageData dst, char[] data, int offset, int length, int x, int y,
                                  Color color, Font font, double[] matrix, boolean antialiased,
                                  boolean fractionalMetrics) {
                // new String(data, offset, length) copies only the requested range of chars and
                // throws IndexOutOfBoundsException when that range runs past the array.
                fillString(dst, new String(data, offset, length), x, y, color, font, matrix,
                           antialiased, fractionalMetrics);
            }
        }, new DrawBytes(-1) {
            @SuppressWarnings("deprecation")
            public void DrawBytes(ImageData dst, byte[] data, int offset, int length, int x, int y,
                                  Color color, Font font, double[] matrix, boolean antialiased,
                                  boolean fractionalMetrics) {
                // The deprecated String(byte[], int, int, int) constructor, called with high byte
                // 0, turns each byte into the char of the same unsigned value, 0 to 255, with no
                // charset decoding; the two arguments after the high byte are offset and length,
                // as in the char loop.
                fillString(dst, new String(data, 0, offset, length), x, y, color, font, matrix,
                           antialiased, fractionalMetrics);
            }
        }, new DrawGlyphVector(-1) {
            public void DrawGlyphVector(ImageData dst, GlyphVector gv, float x, float y, Color color,
                                        Font font, double[] matrix, double[] deviceMatrix,
                                        boolean antialiased, boolean fractionalMetrics) {
                GeneralRenderer.fillShape(dst, color.getRGB(), NativeFontWrapper.getGlyphVectorOutline(
                    gv, font, matrix, antialiased, fractionalMetrics, x, y, new GeneralPath()));
            }
        });
    }

    private static void fillString(ImageData dst, String str, float x, float y, Color color, Font font,
                                   double[] matrix, boolean antialiased, boolean fractionalMetrics) {
        GeneralRenderer.fillShape(dst, color.getRGB(), NativeFontWrapper.drawStringOutline(
            str, x, y, font, matrix, antialiased, fractionalMetrics, new GeneralPath()));
    }
}
