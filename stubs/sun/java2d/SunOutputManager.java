/*
 * Stand-in for the host graphics framework's output manager, the superclass of the raster back
 * end: the antialiased pipes, the alpha and aliased pipe set-up, and the load of the platform
 * library that RasterOutputManager's native method lives in.
 */
package sun.java2d;

import sun.java2d.pipe.AlphaColorPipe;
import sun.java2d.pipe.PixelDrawPipe;
import sun.java2d.pipe.PixelFillPipe;
import sun.java2d.pipe.PixelToShapeConverter;
import sun.java2d.pipe.SimpleRenderPipe;
import sun.java2d.pipe.SpanShapeRenderer;

public abstract class SunOutputManager {

    static {
        System.loadLibrary("platformfont");
    }

    public abstract AlphaColorPipe getColorPipe();

    /** Antialiased rendering: shapes become coverage tiles for the alpha pipe. */
    public void validatePipe(SunGraphics2D sg2d) {
        constructAlphaPipe(sg2d);
        sg2d.shapepipe = new SpanShapeRenderer.Composite(sg2d.alphapipe);
        PixelToShapeConverter pipe = new PixelToShapeConverter(sg2d.shapepipe);
        sg2d.drawpipe = pipe;
        sg2d.fillpipe = pipe;
    }

    protected void constructAlphaPipe(SunGraphics2D sg2d) {
        sg2d.alphapipe = getColorPipe();
    }

    /** The pipe draws and fills itself; shapes become spans for it. */
    protected void constructAliasedPipe(SunGraphics2D sg2d, SimpleRenderPipe pipe) {
        sg2d.drawpipe = (PixelDrawPipe) pipe;
        sg2d.fillpipe = (PixelFillPipe) pipe;
        sg2d.shapepipe = new SpanShapeRenderer.Simple(pipe);
    }
}
