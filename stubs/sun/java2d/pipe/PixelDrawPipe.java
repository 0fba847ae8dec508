/*
 * Stand-in for the host graphics framework's pixel drawing pipe: the outline calls a graphics
 * hands to the pipe validatePipe chose.
 */
package sun.java2d.pipe;

import sun.java2d.SunGraphics2D;

public interface PixelDrawPipe {
    void drawLine(SunGraphics2D sg2d, int x1, int y1, int x2, int y2);
    void drawRect(SunGraphics2D sg2d, int x, int y, int w, int h);
    void drawRoundRect(SunGraphics2D sg2d, int x, int y, int w, int h, int arcW, int arcH);
    void drawOval(SunGraphics2D sg2d, int x, int y, int w, int h);
    void drawArc(SunGraphics2D sg2d, int x, int y, int w, int h, int startAngle, int arcAngle);
    void drawPolyline(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints);
    void drawPolygon(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints);
}
