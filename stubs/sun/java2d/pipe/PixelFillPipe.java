/*
 * Stand-in for the host graphics framework's pixel filling pipe: the fill calls a graphics hands
 * to the pipe validatePipe chose.
 */
package sun.java2d.pipe;

import sun.java2d.SunGraphics2D;

public interface PixelFillPipe {
    void fillRect(SunGraphics2D sg2d, int x, int y, int w, int h);
    void fillRoundRect(SunGraphics2D sg2d, int x, int y, int w, int h, int arcW, int arcH);
    void fillOval(SunGraphics2D sg2d, int x, int y, int w, int h);
    void fillArc(SunGraphics2D sg2d, int x, int y, int w, int h, int startAngle, int arcAngle);
    void fillPolygon(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints);
}
