/*
 * Stand-in for the platform font engine. There are no platform fonts here, and outlines can take
 * any transform. Outlines are built with java.awt.Font from unit-size glyphs, since the matrix
 * given already holds the point size and the font's transform.
 */
package sun.awt.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.text.Bidi;

public class NativeFontWrapper {

    public static boolean canUsePlatformFont(Font font) {
        return false;
    }

    /** 1: the engine draws text under any transform. */
    public static int fontCanRotate(Font font) {
        return 1;
    }

    public static boolean fontCanRotateText(Font font, String text, double[] matrix,
                                            boolean antialiased, boolean fractionalMetrics) {
        return true;
    }

    public static boolean fontCanRotateGlyphVector(Font font, int[] glyphs, double[] matrix,
                                                   boolean antialiased, boolean fractionalMetrics) {
        return true;
    }

    /** True when the text needs no bidirectional shaping. */
    public static boolean testShapingString(String text) {
        return !Bidi.requiresBidi(text.toCharArray(), 0, text.length());
    }

    public static boolean testShapingChars(char[] text, int offset, int length) {
        return !Bidi.requiresBidi(text, offset, offset + length);
    }

    /**
     * Appends the outline of the text under the 2x2 part of matrix, its origin at (x, y), to
     * path and returns it.
     */
    public static GeneralPath drawStringOutline(String text, float x, float y, Font font,
                                                double[] matrix, boolean antialiased,
                                                boolean fractionalMetrics, GeneralPath path) {
        FontRenderContext frc = context(matrix, antialiased, fractionalMetrics);
        return place(unitFont(font).createGlyphVector(frc, text), matrix, x, y, path);
    }

    /** The same for the glyphs of a glyph vector. */
    public static GeneralPath getGlyphVectorOutline(GlyphVector gv, Font font, double[] matrix,
                                                    boolean antialiased, boolean fractionalMetrics,
                                                    float x, float y, GeneralPath path) {
        FontRenderContext frc = context(matrix, antialiased, fractionalMetrics);
        int[] glyphs = gv.getGlyphCodes(0, gv.getNumGlyphs(), null);
        return place(unitFont(font).createGlyphVector(frc, glyphs), matrix, x, y, path);
    }

    private static Font unitFont(Font font) {
        return font.deriveFont(new AffineTransform()).deriveFont(1f);
    }

    /** Lays the unit-size glyphs out under the matrix, so they are placed as they are drawn. */
    private static FontRenderContext context(double[] matrix, boolean antialiased,
                                             boolean fractionalMetrics) {
        AffineTransform tx = new AffineTransform(matrix[0], matrix[1], matrix[2], matrix[3], 0, 0);
        return new FontRenderContext(tx, antialiased, fractionalMetrics);
    }

    private static GeneralPath place(GlyphVector glyphs, double[] matrix, float x, float y,
                                     GeneralPath path) {
        AffineTransform tx = new AffineTransform(matrix[0], matrix[1], matrix[2], matrix[3], x, y);
        path.append(tx.createTransformedShape(glyphs.getOutline()), false);
        return path;
    }
}
