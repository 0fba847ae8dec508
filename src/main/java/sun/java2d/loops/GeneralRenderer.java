package sun.java2d.loops;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.function.IntBinaryOperator;

import sun.java2d.pipe.SpanIterator;

/**
 * The loops that draw in one colour (lines, rectangles, polygons, spans) and the one that paints
 * a colour through a coverage mask. They read and write ARGB through the surface's colour model,
 * so this set serves any surface ({-1}); the discrete renderers register the same loops for their
 * own types. Also home of the pixel walk and the compositing arithmetic the other loops share.
 */
public class GeneralRenderer extends LoopSet {

    // Porter-Duff factors of source and destination by AlphaComposite rule (CLEAR 1 .. XOR 12):
    // 0 zero, 1 one, 2 the other's alpha, 3 one minus the other's alpha
    private static final int[] SRC_FACTOR = {0, 0, 1, 1, 3, 2, 0, 3, 0, 0, 2, 3, 3};
    /**
     * Index 0 is never read, because compose returns early for XOR mode. SRC_OVER (3) reads
     * factors 1 and 3: the source as it is, the destination times one minus source alpha.
     */
    private static final int[] DST_FACTOR = {0, 0, 0, 3, 1, 0, 2, 0, 3, 1, 3, 2, 3};

    public GeneralRenderer() {
        // -1 registers one set under the type number -1. locate matches it only when -1 itself is
        // asked for.
        this(-1);
    }

    protected GeneralRenderer(int... types) {
        // Every type gets its own instances of all seven loops, registered in the order the types
        // are given.
        for (int type : types) {
            add(new DrawLine(type) {
                public void DrawLine(ImageData dst, Color color, int x0, int y0, int x1, int y1) {
                    // Points outside the clip are skipped one by one, so a line partly off the
                    // surface still draws its visible part.
                    plot(dst, color.getRGB(), linePoints(x0, y0, x1, y1));
                }
            }, new FillRect(type) {
                public void FillRect(ImageData dst, Color color, int x, int y, int w, int h) {
                    dst.fill(color.getRGB(), x, y, w, h);
                }
            }, new DrawRect(type) {
                public void DrawRect(ImageData dst, Color color, int x, int y, int w, int h) {
                    int argb = color.getRGB();
                    // Edges are w + 1 and h + 1 long so the outline reaches x + w and y + h, and
                    // each corner is set twice. For w = 3, the top edge covers x..x+3.
                    dst.fill(argb, x, y, w + 1, 1);
                    dst.fill(argb, x, y + h, w + 1, 1);
                    dst.fill(argb, x, y, 1, h + 1);
                    dst.fill(argb, x + w, y, 1, h + 1);
                }
            }, new DrawPolygons(type) {
                public void DrawPolygons(ImageData dst, Color color, int[] xPoints, int[] yPoints,
                                         int[] nPoints, int numPolys, boolean closed) {
                    // first is the index of polygon p's first point and advances by nPoints[p].
                    // The arrays must therefore hold the sum of nPoints[0..numPolys-1] points.
                    for (int p = 0, first = 0; p < numPolys; first += nPoints[p++]) {
                        int last = first + nPoints[p] - 1;
                        for (int i = first; i < last; i++) {
                            plot(dst, color.getRGB(),
                                 linePoints(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]));
                        }
                        // A polygon of 0 points draws nothing here. A polygon of 1 point closes
                        // onto itself and sets that one pixel.
                        if (closed && last >= first) {
                            plot(dst, color.getRGB(),
                                 linePoints(xPoints[last], yPoints[last], xPoints[first], yPoints[first]));
                        }
                    }
                }
            }, new FillPolygons(type) {
                public void FillPolygons(ImageData dst, Color color, int[] xPoints, int[] yPoints,
                                         int[] nPoints, int numPolys, boolean closed) {
                    // With even-odd winding, an area covered twice by overlapping polygons stays
                    // unfilled.
                    Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                    for (int p = 0, first = 0; p < numPolys; first += nPoints[p++]) {
                        path.moveTo(xPoints[first], yPoints[first]);
                        for (int i = first + 1; i < first + nPoints[p]; i++) {
                            path.lineTo(xPoints[i], yPoints[i]);
                        }
                        path.closePath();
                    }
                    fillShape(dst, color.getRGB(), path);
                }
            }, new FillSpans(type) {
                public void FillSpans(ImageData dst, Color color, SpanIterator si) {
                    int[] span = new int[4];
                    while (si.nextSpan(span)) {
                        // The span comes back as {x0, y0, x1, y1}, so its width and height are the
                        // differences of the ends.
                        dst.fill(color.getRGB(), span[0], span[1], span[2] - span[0], span[3] - span[1]);
                    }
                }
            }, new ColorPaint(type) {
                public void ColorPaint(ImageData dst, int rule, byte[] mask, int maskOff, int maskScan,
                                       float extraAlpha, Color color) {
                    // A null source makes color stand for every pixel of the locked rectangle. The
                    // XOR colour is 0.
                    walk(null, color.getRGB(), dst, dst.width, dst.height, mask, maskOff, maskScan,
                         (s, d) -> compose(s, d, rule, extraAlpha, 0));
                }
            });
        }
    }

    /** The pixels of a line from (x0, y0) to (x1, y1), both ends included, as x, y pairs. */
    public static int[] linePoints(int x0, int y0, int x1, int y1) {
        // Bresenham's walk steps one pixel along the longer axis each time. For (0, 0) to (3, 1)
        // it gives (0, 0), (1, 0), (2, 1), (3, 1).
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int steps = Math.max(dx, dy);
        // The array holds steps + 1 points of two ints each. A zero-length line yields its single
        // pixel.
        int[] points = new int[2 * steps + 2];
        int sx = Integer.signum(x1 - x0), sy = Integer.signum(y1 - y0);
        int err = dx - dy;
        for (int i = 0, x = x0, y = y0; i <= steps; i++) {
            points[2 * i] = x;
            points[2 * i + 1] = y;
            // Doubling err keeps the midpoint test in whole numbers.
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            // Both tests can pass in one step, which makes a diagonal move.
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
        return points;
    }

    static void plot(ImageData dst, int argb, int[] points) {
        for (int i = 0; i < points.length; i += 2) {
            // The clip is tested per point, so the points array may reach outside the surface.
            if (dst.contains(points[i], points[i + 1])) {
                dst.setRGB(points[i], points[i + 1], argb);
            }
        }
    }

    /** Sets the pixels in the clip whose centres lie inside the shape. */
    static void fillShape(ImageData dst, int argb, Shape shape) {
        // Only the part of the shape's bounding box inside the clip is scanned.
        Rectangle r = dst.clip.intersection(shape.getBounds());
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                // A pixel is set when its centre is inside. An edge running from 0 to 2 therefore
                // covers pixels 0 and 1.
                if (shape.contains(x + 0.5, y + 0.5)) {
                    dst.setRGB(x, y, argb);
                }
            }
        }
    }

    /**
     * Walks width x height pixels of src (null: the colour stands for every source pixel) and
     * dst where both lie in their clips, and writes op(source, destination) blended by the mask
     * byte m (255 with no mask): dst + (composed - dst) * m / 255.
     */
    static void walk(ImageData src, int color, ImageData dst, int width, int height,
                     byte[] mask, int maskOff, int maskScan, IntBinaryOperator op) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The mask is indexed by the walk's row and column, not by surface coordinates.
                // Each byte is read unsigned, 0..255.
                int m = (mask == null) ? 255 : mask[maskOff + row * maskScan + col] & 0xff;
                int dx = dst.x + col, dy = dst.y + row;
                // A zero mask byte leaves the pixel untouched, and so does a pixel outside either
                // clip. Source and destination step together from their rectangles' corners.
                if ((m == 0) || !dst.contains(dx, dy)
                        || ((src != null) && !src.contains(src.x + col, src.y + row))) {
                    continue;
                }
                // The destination is read before op runs, so op composes onto the current pixel.
                int d = dst.getRGB(dx, dy);
                int s = (src == null) ? color : src.getRGB(src.x + col, src.y + row);
                dst.setRGB(dx, dy, blend(d, op.applyAsInt(s, d), m));
            }
        }
    }

    private static int blend(int dst, int composed, int m) {
        if (m == 255) {
            return composed;
        }
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int d = (dst >>> shift) & 0xff;
            int c = (composed >>> shift) & 0xff;
            // Each byte, alpha included, moves from dst toward composed by m / 255. For d = 0, c =
            // 255, m = 128 the result is 128, always between the two.
            result |= (d + Math.round((c - d) * m / 255f)) << shift;
        }
        return result;
    }

    /**
     * Composes two non-premultiplied ARGB values by an AlphaComposite rule, the source alpha
     * times extraAlpha; rule 0 is XOR mode, dst ^ (src ^ xor) on the colour bits.
     */
    static int compose(int src, int dst, int rule, float extraAlpha, int xor) {
        if (rule == 0) {
            // XOR mode keeps the destination alpha and ignores extraAlpha.
            return dst ^ ((src ^ xor) & 0xffffff);
        }
        // extraAlpha scales only the source alpha.
        float sa = (src >>> 24) / 255f * extraAlpha;
        float da = (dst >>> 24) / 255f;
        // A rule outside 0..12 throws ArrayIndexOutOfBoundsException here.
        float fs = factor(SRC_FACTOR[rule], da);
        float fd = factor(DST_FACTOR[rule], sa);
        float ra = sa * fs + da * fd;
        // A zero result alpha returns all channels 0 and avoids dividing by ra below. CLEAR (1)
        // always ends here.
        if (ra <= 0) {
            return 0;
        }
        int result = Math.round(ra * 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            // Channels are weighted by their alphas and divided by the result alpha, so the output
            // stays non-premultiplied. For SRC_OVER, 0x80ff0000 over opaque black gives
            // 0xff800000.
            float c = ((src >> shift) & 0xff) * sa * fs + ((dst >> shift) & 0xff) * da * fd;
            result |= Math.round(c / ra) << shift;
        }
        return result;
    }

    private static float factor(int code, float alpha) {
        return (code == 0) ? 0 : (code == 1) ? 1 : (code == 2) ? alpha : 1 - alpha;
    }
}
