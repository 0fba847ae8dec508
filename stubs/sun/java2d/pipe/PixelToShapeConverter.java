/*
 * Stand-in for the host graphics framework's converter of pixel calls to shapes: each call
 * becomes a java.awt.geom shape drawn or filled through the shape pipe.
 */
package sun.java2d.pipe;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import sun.java2d.SunGraphics2D;

public class PixelToShapeConverter implements PixelDrawPipe, PixelFillPipe {
    private final SpanShapeRenderer outpipe;

    public PixelToShapeConverter(SpanShapeRenderer outpipe) {
        this.outpipe = outpipe;
    }

    public void drawLine(SunGraphics2D sg2d, int x1, int y1, int x2, int y2) {
        outpipe.draw(sg2d, new Line2D.Float(x1, y1, x2, y2));
    }

    public void drawRect(SunGraphics2D sg2d, int x, int y, int w, int h) {
        outpipe.draw(sg2d, new Rectangle(x, y, w, h));
    }

    public void drawRoundRect(SunGraphics2D sg2d, int x, int y, int w, int h, int arcW, int arcH) {
        outpipe.draw(sg2d, new RoundRectangle2D.Float(x, y, w, h, arcW, arcH));
    }

    public void drawOval(SunGraphics2D sg2d, int x, int y, int w, int h) {
        outpipe.draw(sg2d, new Ellipse2D.Float(x, y, w, h));
    }

    public void drawArc(SunGraphics2D sg2d, int x, int y, int w, int h, int startAngle, int arcAngle) {
        outpipe.draw(sg2d, new Arc2D.Float(x, y, w, h, startAngle, arcAngle, Arc2D.OPEN));
    }

    public void drawPolyline(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints) {
        Path2D.Float path = new Path2D.Float();
        path.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            path.lineTo(xPoints[i], yPoints[i]);
        }
        outpipe.draw(sg2d, path);
    }

    public void drawPolygon(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints) {
        outpipe.draw(sg2d, new Polygon(xPoints, yPoints, nPoints));
    }

    public void fillRect(SunGraphics2D sg2d, int x, int y, int w, int h) {
        outpipe.fill(sg2d, new Rectangle(x, y, w, h));
    }

    public void fillRoundRect(SunGraphics2D sg2d, int x, int y, int w, int h, int arcW, int arcH) {
        outpipe.fill(sg2d, new RoundRectangle2D.Float(x, y, w, h, arcW, arcH));
    }

    public void fillOval(SunGraphics2D sg2d, int x, int y, int w, int h) {
        outpipe.fill(sg2d, new Ellipse2D.Float(x, y, w, h));
    }

    public void fillArc(SunGraphics2D sg2d, int x, int y, int w, int h, int startAngle, int arcAngle) {
        outpipe.fill(sg2d, new Arc2D.Float(x, y, w, h, startAngle, arcAngle, Arc2D.PIE));
    }

    public void fillPolygon(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints) {
        outpipe.fill(sg2d, new Polygon(xPoints, yPoints, nPoints));
    }
}
