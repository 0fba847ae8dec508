/*
 * Stand-in for the host graphics framework's device graphics. Its pixels sit in a BufferedImage;
 * it holds the state the host sets (colour, font, composite, a device-space clip), the state the
 * back end reads, and the pipes validatePipe chooses.
 */
package sun.java2d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import sun.java2d.loops.XORComposite;
import sun.java2d.pipe.AlphaColorPipe;
import sun.java2d.pipe.PixelDrawPipe;
import sun.java2d.pipe.PixelFillPipe;
import sun.java2d.pipe.SpanShapeRenderer;
import sun.java2d.pipe.TextPipe;

public class SunGraphics2D {
    public int paintState;          // 0: a solid colour
    public int compositeState;      // 0 copy, 1 alpha, 2 XOR
    public int clipState;           // 0 none, 1 rectangle, 2 shape
    public int transformState;
    public int antialiasHint;       // 2: antialiasing on
    public int renderHint;          // 1: speed
    public int modeState;
    public boolean simpleText;
    public Shape constrainClip;
    public AffineTransform transform = new AffineTransform();

    public PixelDrawPipe drawpipe;
    public PixelFillPipe fillpipe;
    public SpanShapeRenderer shapepipe;
    public TextPipe textpipe;
    public AlphaColorPipe alphapipe;

    private final BufferedImage surface;
    private final String devID;
    private Color color = Color.white;
    private Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
    private Composite composite = AlphaComposite.SrcOver;
    private Shape clip;

    public SunGraphics2D(BufferedImage surface, String devID) {
        this.surface = surface;
        this.devID = devID;
    }

    public BufferedImage getSurface() {
        return surface;
    }

    public String getDevID() {
        return devID;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        font = f;
    }

    public Composite getComposite() {
        return composite;
    }

    /** An opaque SrcOver copies, an XORComposite is XOR mode, any other composite blends. */
    public void setComposite(Composite c) {
        composite = c;
        compositeState = (c instanceof XORComposite) ? 2 : AlphaComposite.SrcOver.equals(c) ? 0 : 1;
    }

    public Shape getClip() {
        return clip;
    }

    /** The clip in device space; null for none. */
    public void setClip(Shape deviceClip) {
        clip = deviceClip;
        clipState = (clip == null) ? 0 : (clip instanceof Rectangle) ? 1 : 2;
    }

    /** The clip's bounds within the surface. */
    public Rectangle getCompBounds() {
        Rectangle bounds = new Rectangle(surface.getWidth(), surface.getHeight());
        return (clip == null) ? bounds : bounds.intersection(clip.getBounds());
    }

    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, antialiasHint == 2, false);
    }

    public FontMetrics getFontMetrics(Font f) {
        return surface.createGraphics().getFontMetrics(f);
    }

    /** There is no platform text engine here, so the back end always draws the text itself. */
    public boolean drawStringSpeed(String s, float x, float y) {
        return false;
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return new GraphicsConfiguration() {
            public GraphicsDevice getDevice() { return null; }
            public ColorModel getColorModel() { return surface.getColorModel(); }
            public ColorModel getColorModel(int transparency) { return surface.getColorModel(); }
            public AffineTransform getDefaultTransform() { return new AffineTransform(); }
            public AffineTransform getNormalizingTransform() { return new AffineTransform(); }
            public Rectangle getBounds() { return new Rectangle(surface.getWidth(), surface.getHeight()); }
        };
    }
}
