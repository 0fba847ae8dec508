/*
 * Stand-in for the host graphics framework's shape pipes. A shape in user space becomes device
 * pixels within the graphics' composite bounds and, with clipState 2, its clip shape: a fill takes
 * the pixels whose centres lie inside, a draw the 1-pixel outline of the flattened path, the same
 * pixels as the back end's line loop. Simple hands them to a span pipe; Composite hands a coverage
 * tile, fractional when antialiasing, to the alpha pipe.
 */
package sun.java2d.pipe;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import sun.java2d.SunGraphics2D;
import sun.java2d.loops.GeneralRenderer;

public abstract class SpanShapeRenderer {

    /** Hands on the covered pixels: tile[(y - box.y) * box.width + x - box.x] for (x, y) in box. */
    protected abstract void render(SunGraphics2D sg2d, byte[] tile, Rectangle box);

    public void draw(SunGraphics2D sg2d, Shape s) {
        Shape dev = sg2d.transform.createTransformedShape(s);
        Rectangle box = box(sg2d, dev);
        byte[] tile = new byte[box.width * box.height];
        double[] coords = new double[6];
        int lastX = 0, lastY = 0, moveX = 0, moveY = 0;
        for (PathIterator pi = dev.getPathIterator(null, 0.25); !pi.isDone(); pi.next()) {
            int type = pi.currentSegment(coords);
            int x = (type == PathIterator.SEG_CLOSE) ? moveX : (int) Math.floor(coords[0]);
            int y = (type == PathIterator.SEG_CLOSE) ? moveY : (int) Math.floor(coords[1]);
            if (type == PathIterator.SEG_MOVETO) {
                moveX = x;
                moveY = y;
            } else {
                int[] points = GeneralRenderer.linePoints(lastX, lastY, x, y);
                for (int i = 0; i < points.length; i += 2) {
                    if (box.contains(points[i], points[i + 1])) {
                        tile[(points[i + 1] - box.y) * box.width + points[i] - box.x] = (byte) 255;
                    }
                }
            }
            lastX = x;
            lastY = y;
        }
        clipAndRender(sg2d, tile, box);
    }

    public void fill(SunGraphics2D sg2d, Shape s) {
        Shape dev = sg2d.transform.createTransformedShape(s);
        Rectangle box = box(sg2d, dev);
        byte[] tile = new byte[box.width * box.height];
        int n = (sg2d.antialiasHint == 2) ? 4 : 1;      // n x n samples a pixel
        for (int y = 0; y < box.height; y++) {
            for (int x = 0; x < box.width; x++) {
                int hits = 0;
                for (int i = 0; i < n * n; i++) {
                    if (dev.contains(box.x + x + (i % n + 0.5) / n, box.y + y + (i / n + 0.5) / n)) {
                        hits++;
                    }
                }
                tile[y * box.width + x] = (byte) (hits * 255 / (n * n));
            }
        }
        clipAndRender(sg2d, tile, box);
    }

    private static Rectangle box(SunGraphics2D sg2d, Shape dev) {
        Rectangle box = dev.getBounds();
        box.width++;
        box.height++;
        box = box.intersection(sg2d.getCompBounds());
        return box.isEmpty() ? new Rectangle() : box;
    }

    private void clipAndRender(SunGraphics2D sg2d, byte[] tile, Rectangle box) {
        if (box.isEmpty()) {
            return;
        }
        if (sg2d.clipState == 2) {
            Shape clip = sg2d.getClip();
            for (int i = 0; i < tile.length; i++) {
                if (!clip.contains(box.x + i % box.width + 0.5, box.y + i / box.width + 0.5)) {
                    tile[i] = 0;
                }
            }
        }
        render(sg2d, tile, box);
    }

    /** Hands the covered pixels, row by row, as spans to a span pipe. */
    public static class Simple extends SpanShapeRenderer {
        private final SimpleRenderPipe pipe;

        public Simple(SimpleRenderPipe pipe) {
            this.pipe = pipe;
        }

        protected void render(SunGraphics2D sg2d, byte[] tile, Rectangle box) {
            List<Rectangle> spans = new ArrayList<>();
            Rectangle bounds = new Rectangle();
            for (int y = 0; y < box.height; y++) {
                for (int x = 0; x < box.width; x++) {
                    int start = x;
                    while (x < box.width && tile[y * box.width + x] != 0) {
                        x++;
                    }
                    if (x > start) {
                        Rectangle span = new Rectangle(box.x + start, box.y + y, x - start, 1);
                        bounds = spans.isEmpty() ? span : bounds.union(span);
                        spans.add(span);
                    }
                }
            }
            Rectangle pathBox = bounds;
            pipe.fillSpans(sg2d, new SpanIterator() {
                int next;

                public void getPathBox(int[] box) {
                    store(pathBox, box);
                }

                public boolean nextSpan(int[] span) {
                    if (next == spans.size()) {
                        return false;
                    }
                    store(spans.get(next++), span);
                    return true;
                }
            });
        }

        private static void store(Rectangle r, int[] box) {
            box[0] = r.x;
            box[1] = r.y;
            box[2] = r.x + r.width;
            box[3] = r.y + r.height;
        }
    }

    /** Hands the coverage tile to the alpha pipe. */
    public static class Composite extends SpanShapeRenderer {
        private final AlphaColorPipe pipe;

        public Composite(AlphaColorPipe pipe) {
            this.pipe = pipe;
        }

        protected void render(SunGraphics2D sg2d, byte[] tile, Rectangle box) {
            pipe.renderPathTile(sg2d, tile, 0, box.width, box.x, box.y, box.width, box.height);
        }
    }
}
