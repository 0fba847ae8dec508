/*
 * Checks the text pipe chosen by the shared manager's validatePipe by reading pixels back. Each
 * test builds a 120x120 graphics with a white 20-point font, draws through g.textpipe, and takes
 * the white pixels as the ink. The ink must lie inside the string's device-space outline bounds.
 * Further cases cover the cached state that drawString returns, rotated, flipped and XOR text,
 * binary and indexed surfaces, the character ranges accepted by inBounds, and the rotation
 * queries.
 */
package sun.java2d.loops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static sun.java2d.loops.DrawingTest.manager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.Test;

import sun.awt.font.NativeFontWrapper;
import sun.java2d.HackWorkAround2DIndexed;
import sun.java2d.SunGraphics2D;

/** Text through the manager's text pipe, read back from the pixels. */
public class TextTest {
    /**
     * The same font draws the text and builds the expected outline, so ink and bounds use one set
     * of glyph metrics.
     */
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 20);

    /**
     * Font and colour are set before validatePipe, so the pipes chosen see them; the XOR test
     * validates again after changing the composite for the same reason.
     */
    static SunGraphics2D graphics(SunGraphics2D g) {
        g.setFont(FONT);
        g.setColor(Color.white);
        manager.validatePipe(g);
        return g;
    }

    static SunGraphics2D graphics(int type) {
        return graphics(new SunGraphics2D(new BufferedImage(120, 120, type), "screen"));
    }

    /** The bounds of the white pixels; empty when there are none. */
    static Rectangle ink(SunGraphics2D g) {
        // Only exact opaque white counts as ink. For example, white pixels at (3,4) and (5,4) give
        // Rectangle(3,4,3,1).
        BufferedImage image = g.getSurface();
        Rectangle ink = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == 0xffffffff) {
                    ink = (ink == null) ? new Rectangle(x, y, 1, 1) : ink.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        // An empty Rectangle rather than null, so that callers can test isEmpty.
        return (ink == null) ? new Rectangle() : ink;
    }

    /** The device bounds of the string's outline at (x, y), grown by two pixels. */
    static Rectangle bounds(SunGraphics2D g, String s, float x, float y) {
        // The outline is placed at the text origin in user space, then moved into device space by
        // g.transform, so the tests that set a transform get matching bounds. grow(2, 2) adds two
        // pixels of slack on each side.
        Rectangle r = g.transform.createTransformedShape(
            FONT.createGlyphVector(g.getFontRenderContext(), s).getOutline(x, y)).getBounds();
        r.grow(2, 2);
        return r;
    }

    static void assertInkOf(SunGraphics2D g, String s, float x, float y) {
        Rectangle ink = ink(g);
        // With no ink, the contains check alone could pass on an empty rectangle, so emptiness is
        // asserted first.
        assertFalse("no ink", ink.isEmpty());
        assertTrue(ink + " lies outside " + bounds(g, s, x, y), bounds(g, s, x, y).contains(ink));
    }

    @Test
    public void eachTextCallDrawsInkWhereTheTextIs() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        // A null state on the first call must give back a state, and passing that state in again
        // must return the very same object.
        Object cache = g.textpipe.drawString(g, "Hello", 10, 30, null);
        assertNotNull(cache);
        assertSame(cache, g.textpipe.drawString(g, "World", 10, 60, cache));
        assertTrue(bounds(g, "Hello", 10, 30).union(bounds(g, "World", 10, 60)).contains(ink(g)));
        // The second baseline is at y 60, so ink below 50 shows that "World" was drawn and not
        // only "Hello".
        assertTrue(ink(g).getMaxY() > 50);

        g = graphics(BufferedImage.TYPE_INT_RGB);
        // Offset 2 and length 5 select "Chars" out of "xxCharsxx"; the checked bounds are those of
        // that slice alone.
        g.textpipe.drawChars(g, "xxCharsxx".toCharArray(), 2, 5, 10, 30, null);
        assertInkOf(g, "Chars", 10, 30);

        g = graphics(BufferedImage.TYPE_INT_RGB);
        g.textpipe.drawBytes(g, "xBytes".getBytes(), 1, 5, 10, 30, null);
        assertInkOf(g, "Bytes", 10, 30);

        g = graphics(BufferedImage.TYPE_INT_RGB);
        GlyphVector gv = FONT.createGlyphVector(g.getFontRenderContext(), "Glyphs");
        assertNotNull(g.textpipe.drawGlyphVector(g, gv, 10, 30, null));
        assertInkOf(g, "Glyphs", 10, 30);
    }

    @Test
    public void rotatedTextRunsDown() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        // A quarter turn about (60, 10) keeps the origin fixed and turns the text's advance toward
        // increasing y, so the ink is tall and narrow.
        g.transform = AffineTransform.getQuadrantRotateInstance(1, 60, 10);
        assertNotNull(g.textpipe.drawString(g, "Down", 60, 10, null));
        assertInkOf(g, "Down", 60, 10);
        assertTrue(ink(g).height > 2 * ink(g).width);
    }

    @Test
    public void flippedAndXorTextTakeTheOutlinePath() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        // This maps y to 60 - y, so the baseline at 30 stays at 30 while the glyphs are mirrored
        // vertically.
        g.transform = new AffineTransform(1, 0, 0, -1, 0, 60);
        assertNull(g.textpipe.drawString(g, "Flip", 10, 30, null));
        assertInkOf(g, "Flip", 10, 30);

        g = graphics(BufferedImage.TYPE_INT_RGB);
        // setComposite sets compositeState to 2 for an XORComposite, and the pipe has to be
        // validated again to see it.
        g.setComposite(new XORComposite(Color.black));
        manager.validatePipe(g);
        assertFalse(g.simpleText);
        assertNull(g.textpipe.drawString(g, "Xor", 10, 30, null));
        assertInkOf(g, "Xor", 10, 30);
    }

    /**
     * A graphics that carries the HackWorkAround2DIndexed marker over a byte-indexed image.
     */
    static class IndexedGraphics extends SunGraphics2D implements HackWorkAround2DIndexed {
        IndexedGraphics() {
            super(new BufferedImage(120, 120, BufferedImage.TYPE_BYTE_INDEXED), "screen");
        }
    }

    @Test
    public void binaryAndIndexedWorkaroundSurfacesDrawOutlines() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_BYTE_BINARY);
        assertNull(g.textpipe.drawString(g, "Binary", 10, 30, null));
        assertInkOf(g, "Binary", 10, 30);

        g = graphics(new IndexedGraphics());
        assertNull(g.textpipe.drawString(g, "Indexed", 10, 30, null));
        assertInkOf(g, "Indexed", 10, 30);
    }

    @Test
    public void descendersAreNotCutByTheTextBand() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        g.textpipe.drawString(g, "gjpqy", 10, 30, null);
        // The bottom of the bounds is the outline bottom plus 2, so this requires the exclusive
        // ink bottom to reach at least one pixel above the outline bottom.
        assertTrue(ink(g).getMaxY() >= bounds(g, "gjpqy", 10, 30).getMaxY() - 3);
    }

    @Test
    public void textBandRanges() {
        // The char overloads take single code units; the String and char[] overloads are false as
        // soon as any one char is out of range.
        assertTrue(RasterOutputManager.inBounds('a'));
        assertTrue(RasterOutputManager.inBounds('\u00e9'));
        assertFalse(RasterOutputManager.inBounds('\u00c0'));
        assertTrue(RasterOutputManager.inBounds('\u0170'));
        assertFalse(RasterOutputManager.inBounds('\u0200'));
        assertTrue(RasterOutputManager.inBounds('\u0416'));
        assertFalse(RasterOutputManager.inBounds('\u4e00'));
        assertTrue(RasterOutputManager.inBounds("ab\u00e9"));
        assertFalse(RasterOutputManager.inBounds("a\u00c0"));
        assertFalse(RasterOutputManager.inBounds(new char[] {'a', '\u4e00'}));
    }

    @Test
    public void rotationAnswers() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        GlyphVector gv = FONT.createGlyphVector(g.getFontRenderContext(), "ab");
        assertTrue(manager.fontCanRotateText(g, "ab"));
        assertTrue(manager.fontCanRotateGlyphVector(g, gv));
        g.transform = AffineTransform.getRotateInstance(0.5);
        // This is the matrix the manager is expected to pass on: the device transform scaled by
        // the 20-point size, flattened by getMatrix into six values.
        AffineTransform glyphs = new AffineTransform(g.transform);
        glyphs.scale(20, 20);
        double[] m = new double[6];
        glyphs.getMatrix(m);
        assertEquals(NativeFontWrapper.fontCanRotateText(FONT, "ab", m, false, false), manager.fontCanRotateText(g, "ab"));
        // new int[2] gives one glyph slot for each of the two chars of "ab".
        assertEquals(NativeFontWrapper.fontCanRotateGlyphVector(FONT, new int[2], m, false, false),
                     manager.fontCanRotateGlyphVector(g, gv));
    }
}
