/*
 * Checks RasterOutputManager's pipe choice and drawing on SunGraphics2D surfaces by reading single
 * pixels back through getRGB. A fresh BufferedImage is all zeros, which the opaque types here read
 * back as BLACK, so most tests draw in white and compare against WHITE and BLACK; fill instead
 * samples an untouched corner first, because a zeroed 4BYTE_ABGR pixel reads back transparent. The
 * graphics helper sets the colour and then calls validatePipe, which picks the pipes from the
 * current state, so tests needing a clip, a composite or an antialiasing hint set it on their own
 * graphics before validating.
 */
package sun.java2d.loops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.Transparency;

import org.junit.Test;

import sun.awt.image.BufferedImageGraphics2D;
import sun.java2d.SunGraphics2D;
import sun.java2d.pipe.PixelToShapeConverter;
import sun.java2d.pipe.SpanIterator;
import sun.java2d.pipe.SpanShapeRenderer;

/** Pipe choice, lines, fills, shapes and colour compositing, read back from the pixels. */
public class DrawingTest {
    /**
     * One manager from getManager serves every test here and ImageDrawingTest, which imports it.
     */
    static final RasterOutputManager manager = RasterOutputManager.getManager();
    static final int WHITE = 0xffffffff, BLACK = 0xff000000;

    static SunGraphics2D graphics(BufferedImage image) {
        SunGraphics2D g = new SunGraphics2D(image, "screen");
        g.setColor(Color.white);
        manager.validatePipe(g);
        return g;
    }

    static SunGraphics2D graphics(int type) {
        return graphics(new BufferedImage(40, 40, type));
    }

    /** A custom (type 0) image: RGB bytes in R, G, B order. */
    static BufferedImage customImage() {
        // A three-band byte sRGB model without alpha matches none of the predefined image layouts,
        // so BufferedImage reports TYPE_CUSTOM for it.
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                                                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(40, 40), false, null);
    }

    static int pixel(SunGraphics2D g, int x, int y) {
        return g.getSurface().getRGB(x, y);
    }

    /**
     * Lets each of the four bytes, alpha included, differ by one, since a blend such as half of
     * 255 may round to 0x7f or 0x80; >>> keeps the alpha byte unsigned.
     */
    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            int e = (expected >>> shift) & 0xff, a = (actual >>> shift) & 0xff;
            assertTrue(String.format("expected %08x, got %08x", expected, actual), Math.abs(e - a) <= 1);
        }
    }

    @Test
    public void simpleStateMakesTheManagerEveryPipe() {
        // White colour, no clip and the default composite leave the state plain enough for the
        // manager itself to be the draw, fill and text pipe.
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        assertSame(manager, g.drawpipe);
        assertSame(manager, g.fillpipe);
        assertSame(manager, g.textpipe);
        assertTrue(g.simpleText);
    }

    @Test
    public void clipShapeLimitsDrawingToTheShape() {
        SunGraphics2D g = new SunGraphics2D(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "screen");
        g.setColor(Color.white);
        // The clip is set before validatePipe, which then gives the fill pipe as a
        // PixelToShapeConverter.
        g.setClip(new Ellipse2D.Float(0, 0, 40, 40));
        manager.validatePipe(g);
        assertTrue(g.fillpipe instanceof PixelToShapeConverter);
        g.fillpipe.fillRect(g, 0, 0, 40, 40);
        g.drawpipe.drawLine(g, 0, 0, 39, 39);
        // The circle has radius 20 about (20, 20); pixel centre (1.5, 1.5) lies about 26 from it
        // and (38.5, 2.5) about 25.5, so both stay black even though the diagonal line crosses (1,
        // 1).
        assertEquals(WHITE, pixel(g, 20, 20));
        assertEquals(BLACK, pixel(g, 1, 1));
        assertEquals(BLACK, pixel(g, 38, 2));
    }

    @Test
    public void halfAlphaSrcOverBlends() {
        SunGraphics2D g = new SunGraphics2D(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "screen");
        g.setColor(Color.white);
        g.setComposite(AlphaComposite.SrcOver.derive(0.5f));
        manager.validatePipe(g);
        g.fillpipe.fillRect(g, 0, 0, 5, 10);
        // White at extra alpha 0.5 over black gives 255 × 0.5 = 127.5 per channel, which
        // assertColor accepts as 0x7f or 0x80; the unfilled right half stays black.
        assertColor(0xff808080, pixel(g, 2, 2));
        assertEquals(BLACK, pixel(g, 7, 2));
    }

    @Test
    public void antialiasingTakesTheSuperclassPipesWithPartialCoverage() {
        SunGraphics2D g = new SunGraphics2D(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "screen");
        g.setColor(Color.white);
        g.antialiasHint = 2;
        manager.validatePipe(g);
        assertTrue(g.shapepipe instanceof SpanShapeRenderer.Composite);
        g.fillpipe.fillOval(g, 5, 5, 30, 30);
        assertEquals(WHITE, pixel(g, 20, 20));
        boolean partial = false;
        // The diagonal from (0, 0) to (19, 19) crosses the oval's edge near (9.4, 9.4), so an
        // antialiased edge leaves at least one of these pixels neither white nor black.
        for (int i = 0; i < 20; i++) {
            int rgb = pixel(g, i, i);
            partial |= (rgb != WHITE) && (rgb != BLACK);
        }
        assertTrue("no partly covered pixel on the oval's edge", partial);
    }

    /** Lines and outlines, plain or cached, inside a 30x30 clip of a 40x40 surface. */
    static void drawOutlines(SunGraphics2D g, boolean cached) {
        // The 30×30 clip cuts the 40-pixel line after x = 29 and hides the final rectangle at (30,
        // 30), whose pixel (32, 32) stays black.
        g.setClip(new Rectangle(0, 0, 30, 30));
        manager.validatePipe(g);
        int[] lineX = {12, 12, 18, 18}, lineY = {14, 20, 20, 14};
        int[] triangleX = {20, 26, 26}, triangleY = {14, 14, 20};
        int[] polysX = {2, 8, 10, 16}, polysY = {24, 24, 24, 24}, polysN = {2, 2};
        manager.drawLine(g, 0, 5, 39, 5);
        // The first cached call, given null, must return a cache object, and each later call must
        // hand that same object back, even when it draws nothing.
        if (cached) {
            Object cache = manager.drawLine(g, 0, 7, 10, 7, null);
            assertNotNull(cache);
            assertSame(cache, manager.drawLine(g, 5, 9, 5, 12, cache));
            assertSame(cache, manager.drawRect(g, 2, 14, 6, 4, cache));
            assertSame(cache, manager.drawPolyline(g, lineX, lineY, 4, cache));
            assertSame(cache, manager.drawPolygon(g, triangleX, triangleY, 3, cache));
            assertSame(cache, manager.drawPolys(g, polysX, polysY, polysN, 2, false, cache));
            assertSame(cache, manager.drawRect(g, 30, 30, 5, 5, cache));   // outside the clip: nothing
        } else {
            manager.drawLine(g, 0, 7, 10, 7);
            manager.drawLine(g, 5, 9, 5, 12);
            manager.drawRect(g, 2, 14, 6, 4);
            manager.drawPolyline(g, lineX, lineY, 4);
            manager.drawPolygon(g, triangleX, triangleY, 3);
            manager.drawPolys(g, polysX, polysY, polysN, 2, false);
            manager.drawRect(g, 30, 30, 5, 5);
        }

        // Outlines include their end points and rectangles span width + 1 by height + 1: the
        // rectangle at (2, 14) of size 6×4 reaches its corner (8, 18) while its inside (5, 16)
        // stays empty, and the vertical line ends on (5, 12), not (5, 13).
        assertEquals(WHITE, pixel(g, 0, 5));
        assertEquals(WHITE, pixel(g, 29, 5));
        assertEquals(BLACK, pixel(g, 30, 5));
        assertEquals(WHITE, pixel(g, 10, 7));
        assertEquals(WHITE, pixel(g, 5, 12));
        assertEquals(BLACK, pixel(g, 5, 13));
        assertEquals(WHITE, pixel(g, 8, 18));
        assertEquals(BLACK, pixel(g, 5, 16));
        assertEquals(WHITE, pixel(g, 15, 20));
        assertEquals(BLACK, pixel(g, 15, 14));       // a polyline is not closed
        assertEquals(WHITE, pixel(g, 23, 17));       // a polygon is
        // drawPolys with false draws two open lines, x 2..8 and x 10..16 on row 24, leaving the
        // gap at x = 9 black.
        assertEquals(WHITE, pixel(g, 16, 24));
        assertEquals(BLACK, pixel(g, 9, 24));
        assertEquals(BLACK, pixel(g, 32, 32));
    }

    @Test
    public void outlinesOnIntRgb() {
        drawOutlines(graphics(BufferedImage.TYPE_INT_RGB), false);
        drawOutlines(graphics(BufferedImage.TYPE_INT_RGB), true);
    }

    @Test
    public void outlinesOnByteBinary() {
        drawOutlines(graphics(BufferedImage.TYPE_BYTE_BINARY), false);
        drawOutlines(graphics(BufferedImage.TYPE_BYTE_BINARY), true);
    }

    @Test
    public void outlinesOnACustomImage() {
        SunGraphics2D g = graphics(customImage());
        assertEquals(BufferedImage.TYPE_CUSTOM, new LockableRaster(g).type);
        drawOutlines(g, false);
        drawOutlines(graphics(customImage()), true);
    }

    /**
     * Replays the given {x0, y0, x1, y1} spans in order and reports the whole 40×40 surface as the
     * path box; fill's checks show the end coordinates are exclusive.
     */
    static SpanIterator spans(int[]... spans) {
        return new SpanIterator() {
            int next;

            public void getPathBox(int[] box) {
                box[0] = box[1] = 0;
                box[2] = box[3] = 40;
            }

            public boolean nextSpan(int[] span) {
                if (next == spans.length) {
                    return false;
                }
                System.arraycopy(spans[next++], 0, span, 0, 4);
                return true;
            }
        };
    }

    static void fill(SunGraphics2D g) {
        // Read before any drawing, at a corner no fill reaches: zero reads back as BLACK on
        // INT_RGB but transparent on 4BYTE_ABGR, so untouched pixels are compared with this value.
        int untouched = pixel(g, 39, 39);
        manager.fillRect(g, 1, 1, 4, 3);
        manager.fillPolygon(g, new int[] {10, 20, 10}, new int[] {0, 0, 10}, 3);
        // two overlapping squares: the even-odd rule leaves their overlap empty
        manager.fillPolys(g, new int[] {0, 10, 10, 0, 5, 15, 15, 5}, new int[] {20, 20, 30, 30, 25, 25, 35, 35},
                          new int[] {4, 4}, 2, true);
        manager.fillSpans(g, spans(new int[] {30, 0, 35, 2}, new int[] {30, 5, 32, 6}));

        // fillRect(1, 1, 4, 3) covers x 1..4 and y 1..3; the triangle's slanted side runs along x
        // + y = 20, so (11, 1) is inside and (18, 8) outside; spans stop before x1 and y1, so (34,
        // 1) is filled and (35, 1) not.
        assertEquals(WHITE, pixel(g, 4, 3));
        assertEquals(untouched, pixel(g, 5, 3));
        assertEquals(untouched, pixel(g, 4, 4));
        assertEquals(WHITE, pixel(g, 11, 1));
        assertEquals(untouched, pixel(g, 18, 8));
        assertEquals(WHITE, pixel(g, 2, 22));
        assertEquals(untouched, pixel(g, 7, 27));
        assertEquals(WHITE, pixel(g, 12, 32));
        assertEquals(WHITE, pixel(g, 34, 1));
        assertEquals(untouched, pixel(g, 35, 1));
        assertEquals(WHITE, pixel(g, 31, 5));
        assertEquals(untouched, pixel(g, 30, 4));
    }

    @Test
    public void fillsOnIntRgb() {
        fill(graphics(BufferedImage.TYPE_INT_RGB));
    }

    @Test
    public void fillSpansFallsBackToFillRectWithoutASpanLoop() {
        // No FillSpans loop is registered for 4BYTE_ABGR, so fill's span checks pass only if the
        // manager draws the spans another way.
        assertEquals(null, GraphicsPrimitiveMgr.locate(FillSpans.getMethodSignature(),
                                                       new int[] {BufferedImage.TYPE_4BYTE_ABGR}, "screen"));
        fill(graphics(BufferedImage.TYPE_4BYTE_ABGR));
    }

    @Test
    public void curvedShapesGoThroughTheShapePipe() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB);
        manager.fillOval(g, 0, 0, 10, 10);
        manager.drawOval(g, 12, 0, 10, 10);
        manager.fillArc(g, 24, 0, 14, 14, 0, 90);
        manager.drawArc(g, 0, 14, 10, 10, 180, 180);
        manager.fillRoundRect(g, 12, 14, 12, 12, 6, 6);
        manager.drawRoundRect(g, 26, 14, 12, 12, 6, 6);
        manager.fillOval(g, 50, 0, 10, 10);     // off the surface: nothing

        // Arc angles run counterclockwise from three o'clock: the 0 to 90 fill is the upper-right
        // quarter around (31, 7), so (34, 3) is white and (28, 10) black; the 180-degree arc from
        // 180 is the lower half, drawing its bottom (5, 24) and not its top (5, 14); round corners
        // leave (12, 14) black.
        assertEquals(WHITE, pixel(g, 5, 5));
        assertEquals(BLACK, pixel(g, 0, 0));
        assertEquals(WHITE, pixel(g, 12, 5));
        assertEquals(BLACK, pixel(g, 17, 5));
        assertEquals(WHITE, pixel(g, 34, 3));
        assertEquals(BLACK, pixel(g, 28, 10));
        assertEquals(WHITE, pixel(g, 5, 24));
        assertEquals(BLACK, pixel(g, 5, 14));
        assertEquals(WHITE, pixel(g, 18, 20));
        assertEquals(BLACK, pixel(g, 12, 14));
        assertEquals(WHITE, pixel(g, 32, 14));
        assertEquals(BLACK, pixel(g, 32, 20));
    }

    /** Three pixels of opaque blue under mask bytes 0, 128 and 255, composed with colour. */
    static int[] paint(int rule, int color) {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_ARGB);
        BufferedImage image = g.getSurface();
        for (int x = 0; x < 3; x++) {
            image.setRGB(x, 0, 0xff0000ff);
        }
        // Reading starts at index 1, so the leading 9 never applies, and coverage 0 must leave
        // pixel 0 exactly blue.
        byte[] mask = {9, 0, (byte) 128, (byte) 255};
        assertNotNull(manager.compositeColorLoop(g, rule, 1f, mask, 1, 3, 0, 0, 3, 1, new Color(color, true), null));
        return new int[] {pixel(g, 0, 0), pixel(g, 1, 0), pixel(g, 2, 0)};
    }

    @Test
    public void colorLoopComposesThroughTheMask() {
        // Colour alpha 0x80 is about 0.5: full coverage gives red ≈ 0x80 and blue ≈ 0x7f over the
        // blue pixel, and half coverage halves the colour's weight to red 0x40, blue 0xbf.
        int[] over = paint(AlphaComposite.SRC_OVER, 0x80ff0000);
        assertEquals(0xff0000ff, over[0]);
        assertColor(0xff4000bf, over[1]);
        assertColor(0xff80007f, over[2]);

        // SRC under full coverage replaces the pixel outright, alpha included; half coverage lands
        // each channel midway between colour and blue, such as alpha (0x80 + 0xff) / 2 ≈ 0xc0.
        int[] src = paint(AlphaComposite.SRC, 0x80ff0000);
        assertEquals(0xff0000ff, src[0]);
        assertColor(0xc0800080, src[1]);
        assertColor(0x80ff0000, src[2]);

        // Under rule 0 full coverage flips the blue pixel's RGB bits by 0xffffff to 0xffff00 while
        // alpha stays 0xff, and half coverage lands midway at 0x80 per channel.
        int[] xor = paint(0, 0x00ffffff);
        assertEquals(0xff0000ff, xor[0]);
        assertColor(0xff808080, xor[1]);
        assertEquals(0xffffff00, xor[2]);
    }
}
