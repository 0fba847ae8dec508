/*
 * Stand-in for the host graphics framework's span pipe: fills the device-space spans of a shape.
 */
package sun.java2d.pipe;

import sun.java2d.SunGraphics2D;

public interface SimpleRenderPipe {
    void fillSpans(SunGraphics2D sg2d, SpanIterator si);
}
