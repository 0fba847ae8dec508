/*
 * Checks RasterOutputManager's image paths on small BufferedImage surfaces, reading pixels back
 * with getRGB: renderImage with plain, indexed, translucent and mask-limited sources, custom and
 * XOR composites, and a cache reused across source types; compositePaintLoop with a gradient
 * raster; copyArea with overlapping moves and destinations left of or above zero; and the static
 * ARGBpaintARGB and getPreferredModel. The image helper fills a 4×4 image with one colour and
 * graphics wraps such an image in a SunGraphics2D. manager and assertColor come from DrawingTest,
 * so both classes drive the same manager.
 */
package sun.java2d.loops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static sun.java2d.loops.DrawingTest.assertColor;
import static sun.java2d.loops.DrawingTest.manager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.GradientPaint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.Test;

import sun.awt.image.BufferedImageGraphics2D;
import sun.awt.image.IntegerComponentRaster;
import sun.java2d.SunGraphics2D;

/** Image drawing, area copies and compositing, read back from the pixels. */
public class ImageDrawingTest {

    static BufferedImage image(int type, int argb) {
        BufferedImage image = new BufferedImage(4, 4, type);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, argb);
        }
        return image;
    }

    static SunGraphics2D graphics(int type, int argb) {
        return new SunGraphics2D(image(type, argb), "screen");
    }

    @Test
    public void opaqueImageOntoArgbAndGray() {
        SunGraphics2D argb = graphics(BufferedImage.TYPE_INT_ARGB, 0);
        // Drawn at (1, 1) with width and height 2, only pixels 1..2 change, so (3, 3) keeps its
        // transparent zero.
        manager.renderImage(argb, image(BufferedImage.TYPE_INT_RGB, 0xff336699), null, 1, 1, 2, 2, null, 0, null);
        assertEquals(0xff336699, argb.getSurface().getRGB(1, 1));
        assertEquals(0, argb.getSurface().getRGB(3, 3));

        SunGraphics2D gray = graphics(BufferedImage.TYPE_BYTE_GRAY, 0xff000000);
        // White arrives exactly as 0xffffffff on the gray surface, and (2, 2), outside the 2×2
        // area, stays black.
        manager.renderImage(gray, image(BufferedImage.TYPE_INT_RGB, 0xffffffff), null, 0, 0, 2, 2, null, 0, null);
        assertEquals(0xffffffff, gray.getSurface().getRGB(1, 1));
        assertEquals(0xff000000, gray.getSurface().getRGB(2, 2));
    }

    /** A 4x4 indexed image: red, but transparent in its left half. */
    static BufferedImage indexedWithHoles() {
        // The last argument makes index 0 transparent; index 1 is opaque red.
        IndexColorModel cm = new IndexColorModel(8, 2, new byte[] {0, (byte) 255}, new byte[2], new byte[2], 0);
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, cm);
        for (int i = 0; i < 16; i++) {
            image.getRaster().setSample(i % 4, i / 4, 0, (i % 4 < 2) ? 0 : 1);
        }
        return image;
    }

    @Test
    public void transparentIndexShowsTheDestinationOrTheBackground() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB, 0xff00ff00);
        // With no background colour the transparent columns leave the green destination showing;
        // with Color.blue they turn blue, and the red columns come through either way.
        manager.renderImage(g, indexedWithHoles(), null, 0, 0, 4, 4, null, 0, null);
        assertEquals(0xff00ff00, g.getSurface().getRGB(0, 0));
        assertEquals(0xffff0000, g.getSurface().getRGB(3, 0));

        g = graphics(BufferedImage.TYPE_INT_RGB, 0xff00ff00);
        manager.renderImage(g, indexedWithHoles(), Color.blue, 0, 0, 4, 4, null, 0, null);
        assertEquals(0xff0000ff, g.getSurface().getRGB(0, 0));
        assertEquals(0xffff0000, g.getSurface().getRGB(3, 0));
    }

    @Test
    public void translucentImageUnderHalfSrcOver() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB, 0xff000000);
        g.setComposite(AlphaComposite.SrcOver.derive(0.5f));
        manager.renderImage(g, image(BufferedImage.TYPE_INT_ARGB, 0x80ffffff), null, 0, 0, 4, 4, null, 0, null);
        // Source alpha 0x80 (about 0.5) times extra alpha 0.5 gives weight 0.25, so white over
        // black becomes 255 × 0.25 ≈ 0x40 per channel.
        assertColor(0xff404040, g.getSurface().getRGB(2, 2));
    }

    /** A composite of the test's own: the destination becomes the inverse of the source. */
    static final Composite INVERT = (srcModel, dstModel, hints) -> new CompositeContext() {
        // Writes 255 minus each of the source's first three bands, with a fourth band of 255, for
        // every pixel of the source raster, without reading dstIn.
        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    int[] p = src.getPixel(x, y, (int[]) null);
                    dstOut.setPixel(x, y, new int[] {255 - p[0], 255 - p[1], 255 - p[2], 255});
                }
            }
        }

        public void dispose() {
        }
    };

    @Test
    public void ownCompositeAndXorMode() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB, 0xff000000);
        g.setComposite(INVERT);
        manager.renderImage(g, image(BufferedImage.TYPE_INT_RGB, 0xff102030), null, 1, 1, 2, 2, null, 0, null);
        // 0x10, 0x20, 0x30 inverted are 0xef, 0xdf, 0xcf; (0, 0) lies outside the 2×2 area at (1,
        // 1) and stays black.
        assertEquals(0xffefdfcf, g.getSurface().getRGB(2, 2));
        assertEquals(0xff000000, g.getSurface().getRGB(0, 0));

        g = graphics(BufferedImage.TYPE_INT_RGB, 0xff00ff00);
        g.setComposite(new XORComposite(Color.white));
        assertEquals(2, g.compositeState);
        manager.renderImage(g, image(BufferedImage.TYPE_INT_RGB, 0xff0f0f0f), null, 0, 0, 4, 4, null, 0, null);
        // Here that is 0x00ff00 ^ 0x0f0f0f ^ 0xffffff = 0xf00ff0 under full alpha.
        assertEquals(0xff000000 | (0x00ff00 ^ 0x0f0f0f ^ 0xffffff), g.getSurface().getRGB(1, 1));
    }

    @Test
    public void cacheServesAnotherImage() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB, 0xff000000);
        // The cache from an INT_RGB draw is passed to a draw of an INT_ARGB image; the same object
        // must come back and both images must land correctly.
        Object cache = manager.renderImage(g, image(BufferedImage.TYPE_INT_RGB, 0xff112233), null, 0, 0, 2, 2, null, 0, null);
        assertSame(cache, manager.renderImage(g, image(BufferedImage.TYPE_INT_ARGB, 0xff445566), null, 2, 2, 2, 2, null, 0, cache));
        assertEquals(0xff112233, g.getSurface().getRGB(1, 1));
        assertEquals(0xff445566, g.getSurface().getRGB(3, 3));
    }

    @Test
    public void maskIsReadFromItsOffsetForEveryRow() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB, 0xff000000);
        byte[] mask = {0, 0, (byte) 255, 0, (byte) 255, 0};
        // The mask is read from index 2 for every row, so each row sees coverage 255, 0, 255, 0:
        // columns 0 and 2 turn white and column 1 stays black.
        manager.renderImage(g, image(BufferedImage.TYPE_INT_RGB, 0xffffffff), null, 0, 0, 4, 4, mask, 2, null);
        for (int y = 0; y < 4; y++) {
            assertEquals(0xffffffff, g.getSurface().getRGB(0, y));
            assertEquals(0xff000000, g.getSurface().getRGB(1, y));
            assertEquals(0xffffffff, g.getSurface().getRGB(2, y));
        }
    }

    @Test
    public void paintRasterThroughAMask() {
        SunGraphics2D g = graphics(BufferedImage.TYPE_INT_RGB, 0xff000000);
        Rectangle r = new Rectangle(0, 0, 4, 1);
        // The gradient runs from red at x = 0 to blue at x = 3 across a 4×1 raster, drawn on row 1
        // through a mask whose last byte is 0.
        PaintContext pc = new GradientPaint(0, 0, Color.red, 3, 0, Color.blue)
            .createContext(ColorModel.getRGBdefault(), r, r, new AffineTransform(), new RenderingHints(null));
        byte[] mask = {(byte) 255, (byte) 255, (byte) 255, 0};
        assertNotNull(manager.compositePaintLoop(g, mask, 0, 4, 0, 1, 4, 1, pc.getColorModel(), pc.getRaster(0, 0, 4, 1), null));
        assertEquals(0xffff0000, g.getSurface().getRGB(0, 1));
        // Pixel 2 lies past the gradient's midpoint, so its blue exceeds 0x80, and with red and
        // blue as the only ends it has no green.
        int middle = g.getSurface().getRGB(2, 1);
        assertEquals(0, middle & 0xff00);
        assertEquals(true, (middle & 0xff) > 0x80);
        assertEquals(0xff000000, g.getSurface().getRGB(3, 1));
        assertEquals(0xff000000, g.getSurface().getRGB(0, 0));
    }

    /** A 10x10 image whose row y is the colour y, copied by (dx, dy) on a BufferedImageGraphics2D. */
    static BufferedImage copied(int srcX, int srcY, int w, int h, int dx, int dy) {
        return copied(null, srcX, srcY, w, h, dx, dy);
    }

    /** The same, on a device graphics of devID, or a BufferedImageGraphics2D for null. */
    static BufferedImage copied(String devID, int srcX, int srcY, int w, int h, int dx, int dy) {
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100; i++) {
            // Pixel (x, y) holds green y and blue x, so each pixel's value tells which source
            // position it was copied from.
            image.setRGB(i % 10, i / 10, (i / 10) << 8 | i % 10);
        }
        SunGraphics2D g = (devID == null) ? new BufferedImageGraphics2D(image) : new SunGraphics2D(image, devID);
        manager.copyArea(g, null, 0, 0, srcX, srcY, w, h, dx, dy, null);
        return image;
    }

    static void assertCopied(BufferedImage image, int x, int y, int fromX, int fromY) {
        assertEquals(0xff000000 | fromY << 8 | fromX, image.getRGB(x, y));
    }

    @Test
    public void overlappingCopiesAreBanded() {
        // Each copy overlaps its own source: moving rows 0..5 down by 2 writes rows 2..5 while
        // they still have to be read, so these checks pass only if every row is read before it is
        // overwritten.
        BufferedImage down = copied(0, 0, 10, 6, 0, 2);
        for (int y = 2; y < 8; y++) {
            assertCopied(down, 4, y, 4, y - 2);
        }
        BufferedImage right = copied(0, 0, 7, 10, 3, 0);
        for (int x = 3; x < 10; x++) {
            assertCopied(right, x, 5, x - 3, 5);
        }
        // The 6×6 block at (3, 3) moves by (-2, -3) onto x 1..6 and y 0..5, so (1, 0) comes from
        // (3, 3), (6, 5) from (8, 8), and (9, 9), outside both, is unchanged.
        BufferedImage upLeft = copied(3, 3, 6, 6, -2, -3);
        assertCopied(upLeft, 1, 0, 3, 3);
        assertCopied(upLeft, 6, 5, 8, 8);
        assertCopied(upLeft, 9, 9, 9, 9);
    }

    @Test(timeout = 10000)
    public void windowCopiesUpAndRight() {
        // The device graphics copies rows 3..8 up by 2 into rows 1..6.
        BufferedImage up = copied("WGraphics", 0, 3, 10, 6, 0, -2);
        for (int y = 1; y < 7; y++) {
            assertCopied(up, 4, y, 4, y + 2);
        }
        BufferedImage right = copied("WGraphics", 0, 0, 7, 10, 3, 0);
        for (int x = 3; x < 10; x++) {
            assertCopied(right, x, 5, x - 3, 5);
        }
    }

    @Test
    public void copyLeftOfOrAboveZeroIsClampedToItsSource() {
        // dstX -3: the source start moves right by 3 and the width shrinks from 4 to 1
        BufferedImage left = copied(2, 0, 4, 2, -5, 4);
        // Destination x 0 takes source x 5 while rows 0 and 1 land on rows 4 and 5; (1, 4) lies
        // outside the shrunken copy and keeps its own value.
        assertCopied(left, 0, 4, 5, 0);
        assertCopied(left, 0, 5, 5, 1);
        assertCopied(left, 1, 4, 1, 4);
        // dstY -2: the source start moves down by 2 and the height shrinks from 4 to 2
        BufferedImage above = copied(0, 2, 2, 4, 3, -4);
        // Source rows 4 and 5 at x 0 land on rows 0 and 1 at x 3, so (3, 1) holds (0, 5) and row 2
        // is untouched.
        assertCopied(above, 3, 1, 0, 5);
        assertCopied(above, 3, 2, 3, 2);
        // wholly left of 0: nothing is copied
        assertCopied(copied(2, 0, 4, 2, -20, 4), 0, 4, 0, 4);
    }

    static IntegerComponentRaster argbRaster(int argb) {
        // A 2×1 raster on ARGBModel's sample model with both pixels set to the given ARGB int.
        IntegerComponentRaster r = new IntegerComponentRaster(
            RasterOutputManager.ARGBModel.createCompatibleSampleModel(2, 1), new Point());
        r.setDataElements(0, 0, 2, 1, new int[] {argb, argb});
        return r;
    }

    @Test
    public void argbPaintArgbComposesThroughTheMask() {
        IntegerComponentRaster dst = argbRaster(0xff0000ff);
        // Same blend as SRC_OVER in DrawingTest: full coverage of 0x80ff0000 over blue gives
        // 0xff80007f, and mask byte 0 leaves the second pixel blue.
        RasterOutputManager.ARGBpaintARGB(argbRaster(0x80ff0000), false, dst, AlphaComposite.SRC_OVER, 1f,
                                          new byte[] {(byte) 255, 0}, 0, 2, 0, 0, 0, 0, 2, 1, 0);
        int[] out = (int[]) dst.getDataElements(0, 0, 2, 1, null);
        assertColor(0xff80007f, out[0]);
        assertEquals(0xff0000ff, out[1]);
    }

    @Test
    public void preferredModel() {
        IndexColorModel opaque = new IndexColorModel(8, 2, new byte[] {0, 1}, new byte[2], new byte[2]);
        IndexColorModel bitmask = new IndexColorModel(8, 2, new byte[] {0, 1}, new byte[2], new byte[2], 0);
        Raster r = opaque.createCompatibleWritableRaster(1, 1);
        // The image's own model is kept for Src or SrcOver with no extra alpha, no translucent
        // background and the last flag false; extra alpha 0.5 or the flag set gives XRGBModel, and
        // a background of alpha 10 behind the bitmask model gives ARGBModel.
        assertSame(opaque, manager.getPreferredModel(opaque, r, AlphaComposite.Src, null, false));
        assertSame(opaque, manager.getPreferredModel(opaque, r, AlphaComposite.SrcOver, null, false));
        assertSame(bitmask, manager.getPreferredModel(bitmask, r, AlphaComposite.SrcOver, null, false));
        assertSame(RasterOutputManager.XRGBModel,
                   manager.getPreferredModel(opaque, r, AlphaComposite.SrcOver.derive(0.5f), null, false));
        assertSame(RasterOutputManager.XRGBModel, manager.getPreferredModel(opaque, r, AlphaComposite.Src, null, true));
        assertSame(RasterOutputManager.ARGBModel,
                   manager.getPreferredModel(bitmask, r, AlphaComposite.SrcOver, new Color(0, 0, 0, 10), false));
    }

    @Test
    public void imageWithoutADirectLoopGoesThroughArgb() {
        int[] types = {BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_3BYTE_BGR};
        // No OpaqueBlit loop is registered from 565 RGB to 3BYTE_BGR, yet the magenta block drawn
        // at (1, 0) with size 2×4 must arrive exactly while column 0 stays black.
        assertNull(GraphicsPrimitiveMgr.locate(OpaqueBlit.getMethodSignature(), types, "screen"));
        SunGraphics2D g = graphics(BufferedImage.TYPE_3BYTE_BGR, 0xff000000);
        manager.renderImage(g, image(BufferedImage.TYPE_USHORT_565_RGB, 0xffff00ff), null, 1, 0, 2, 4, null, 0, null);
        assertEquals(0xffff00ff, g.getSurface().getRGB(2, 3));
        assertEquals(0xff000000, g.getSurface().getRGB(0, 3));
    }
}
