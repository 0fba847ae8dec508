/*
 * Renders into raster surfaces for Java2D. validatePipe picks the pipes a SunGraphics2D uses, and
 * the pixel, span, image, area-copy and text methods here serve those pipes. Loops come from
 * GraphicsPrimitiveMgr by method signature and surface types. The Perform helper classes try a
 * direct loop first, then fallbacks that include detours through the intermediate type metaFormat;
 * around those detours, convertFrom and convertTo run copy loops on temporary rasters. Binary work
 * funnels through compositeSrcDst, which picks a plain, transparent, background or composite loop
 * for each rectangle. Most public calls return a cache object that callers pass back, so rasters
 * and lookups are reused.
 */
package sun.java2d.loops;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.awt.font.NativeFontWrapper;
import sun.awt.image.BufferedImageGraphics2D;
import sun.awt.image.IntegerComponentRaster;
import sun.java2d.DeviceClipping;
import sun.java2d.HackWorkAround2DIndexed;
import sun.java2d.SunGraphics2D;
import sun.java2d.SunOutputManager;
import sun.java2d.pipe.AlphaColorPipe;
import sun.java2d.pipe.LineStylePipe;
import sun.java2d.pipe.PixelDrawPipe;
import sun.java2d.pipe.PixelFillPipe;
import sun.java2d.pipe.PixelToShapeConverter;
import sun.java2d.pipe.SimpleRenderPipe;
import sun.java2d.pipe.SpanIterator;
import sun.java2d.pipe.SpanShapeRenderer;
import sun.java2d.pipe.TextPipe;
import sun.java2d.pipe.TranslateablePipe;
import sun.security.action.GetPropertyAction;

/**
     * One of the principal classes in the Java2D rendering engine.
     * This is one specialization of the {@link SunOutputManager} : the
     * lowest level, raster-based operations in the 2D engine.
     */
public class RasterOutputManager extends SunOutputManager
        implements SimpleRenderPipe, PixelDrawPipe, PixelFillPipe, TextPipe
{

    private static final boolean debug = false;

    /**
     * Set from the java2d.newarch.trace property in the static block below. When true, failed loop
     * lookups print their strategy traces and reportError output to standard error.
     */
    static private boolean debugTrace = false;
    /**
     * Set from the java2d.newarch.log property. When true, the lookup helpers print which strategy
     * found a loop, and some blit methods print both rasters when no loop was found.
     */
    static private boolean debugLog = false;
    /**
     * Resolved once in the static block, from the java2d.font.usePlatformFont property or, when
     * that property is absent, from the native getPlatformFontVar. validatePipe reads it through
     * usesPlatformFont to decide whether a DeviceClipping graphics may draw its own text.
     */
    static private boolean usePlatformFont = false;

    /**
     * The single instance; the constructor is private, so getManager and ARGBpaintARGB share this
     * object. Static fields initialize in textual order, so this constructor runs before the
     * static blocks, the color models and the signature fields below are set. During construction
     * debugTrace and debugLog still hold false, and copyID and the models are still null, so the
     * constructor must not rely on them.
     */
    static private RasterOutputManager manager = new RasterOutputManager();

    /**
     * Returns the shared instance created at class load.
     */
    public static final RasterOutputManager getManager() {
        return manager;
    }

    /**
     * Reports the platform font choice fixed during class initialization; nothing in this class
     * changes it afterward.
     */
    public static boolean usesPlatformFont() {
        return usePlatformFont;
    }
    /**
     * Native source for the platform font setting, consulted only when the system property is
     * absent.
     */
    static native boolean getPlatformFontVar();

    /**
     * Surface type used as the common intermediate format. When no loop exists for the real types,
     * the Perform helpers look for one on metaFormat and convert into and out of it.
     */
    static final int metaFormat = 2;
    /**
     * Surface type whose copy loop, registered for the pair defaultFormat to defaultFormat, both
     * createConverter methods fall back to when no copy loop exists for the exact pair.
     */
    static final int defaultFormat = 0;

    /**
     * Registers every loop set with GraphicsPrimitiveMgr, so later locate calls have loops to
     * find; the second argument is null for all of them.
     */
    private RasterOutputManager() {

        GraphicsPrimitiveMgr.register(new CustomComponent(), null);
        GraphicsPrimitiveMgr.register(new GeneralRenderer(), null);
        GraphicsPrimitiveMgr.register(new DefaultComponent(), null);
        GraphicsPrimitiveMgr.register(new ShortCompositing(), null);
        GraphicsPrimitiveMgr.register(new IndexedCompositing(), null);
        GraphicsPrimitiveMgr.register(new GIFAcceleratorLoops(), null);
        GraphicsPrimitiveMgr.register(new XBGRLoops(), null);
        GraphicsPrimitiveMgr.register(new IntDiscreteRenderer(), null);
        GraphicsPrimitiveMgr.register(new ByteDiscreteRenderer(), null);
        GraphicsPrimitiveMgr.register(new ShortDiscreteRenderer(), null);
        GraphicsPrimitiveMgr.register(new ThreeByteRenderer(), null);
        GraphicsPrimitiveMgr.register(new Gray8Blters(), null);
        GraphicsPrimitiveMgr.register(new Gray16Blters(), null);
        GraphicsPrimitiveMgr.register(new TextRendering(), null);
        GraphicsPrimitiveMgr.register(new IndexGrayAccelerators(), null);
    }

    /**
     * Set when os.name equals one specific value; drawBytes then turns its bytes into a String and
     * defers to drawString.
     */
    static boolean useString = false; // are we in OS/390
    /**
     * Set when os.name equals another specific value. The string, char and byte drawing methods
     * then size the narrowed lock region from measured string bounds instead of the rest of the
     * clip width.
     */
    static boolean useBounds = false; // are we on AIX
    /**
     * True unless a particular system property is defined, whatever its value. When true, the text
     * methods narrow the locked region around the baseline for unrotated drawing at unit device
     * scale.
     */
    static boolean doClip    = false; // will clip DrawString calls

    static {
    	// os.name is read inside doPrivileged, so the lookup succeeds even when the calling code
    	// lacks property permission.
    	String osName = (String) AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    return System.getProperty("os.name");
		}
    	    });

    	// Both comparisons are exact and case sensitive; any other value leaves the flags false.
    	if ( osName.equals("OS/390")) {
    	    useString = true;
    	}
    	else {
    	    useString = false;
    	}

	if ( osName.equals("AIX") ){
	    useBounds = true;
	}
	else {
	    useBounds = false;
	}

	// Only presence is tested, so defining the property with any value, even false, turns clipping
	// off.
	if (System.getProperty("ibm.disableClipping") == null){
	    doClip = true;
	}
	else {
	    doClip = false;
	}
    }

    //
    // Stock color models used when converting colors for destinations
    // that do not supply their own preferred model.
    //
    //XXX !isAlphaPre for the models defined below
    public static final ColorModel XRGBModel =
            new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);

    /**
     * Like XRGBModel, but red is in the low byte and blue in bits 16 to 23; it also has no alpha.
     */
    public static final ColorModel XBGRModel =
            new DirectColorModel(24, 0x0000ff, 0x00ff00, 0xff0000);

    /**
     * Reads the debug and platform font properties once at class load. Each recognised value
     * prints a message, and an unrecognised non-null value prints a warning and leaves the default
     * of false.
     */
    static
    {
        // Example: -Djava2d.newarch.trace=true enables tracing, =false prints a message and keeps
        // it off, and =yes prints the unrecognised warning and keeps it off.
        String traceProp = AccessController.doPrivileged(new GetPropertyAction("java2d.newarch.trace"));
        if ("true".equals(traceProp))
        {
            System.out.println("Enabling new 2d architecture trace");
            debugTrace = true;
        }   /* else if it equals false,  or is null, debug is off */
            else if ("false".equals(traceProp))
            {
                System.out.println("Disabling new 2d architecture trace");
                debugTrace = false;
            }
            else if (traceProp != null)
            {
                System.out.println("Unrecognized flag for new 2d architecture: " + traceProp);
            }

        String logProp = AccessController.doPrivileged(new GetPropertyAction("java2d.newarch.log"));
        if ("true".equals(logProp))
        {
            System.out.println("Enabling new 2d architecture logging");
            debugLog = true;
        }   /* else if it equals false,  or is null, debug is off */
            else if ("false".equals(logProp))
            {
                System.out.println("Disabling new 2d architecture logging");
                debugLog = false;
            }
            else if (logProp != null)
            {
                System.out.println("Unrecognized flag for new 2d architecture: " + logProp);
            }

        // When the property is missing, the native setting decides; when the property is present,
        // the native setting is never consulted.
        String platformFontProp =
                AccessController.doPrivileged(
                                              new GetPropertyAction("java2d.font.usePlatformFont"));
        if (platformFontProp == null) {
            // without the property, fall back to the native setting
            usePlatformFont = getPlatformFontVar();
        }

        // Outcome: "true", or a true native setting, gives true. Every other case takes the second
        // branch, because usePlatformFont is false there, so a property value such as yes ends as
        // false without the unrecognised message.
        if ("true".equals(platformFontProp) || usePlatformFont) {
            usePlatformFont = true;
        }   /* else if it equals false,  or is null, platform fonts are off */
            else if ("false".equals(platformFontProp) || !usePlatformFont) {
                usePlatformFont = false;
            }
            else if (platformFontProp != null)
            {
                System.out.println("Unrecognized flag for platform fonts: " +
                                   platformFontProp);
            }

        // A message appears only when the property was given or platform fonts ended up on. With
        // no property and a false native setting, nothing is printed.
        if (platformFontProp != null || usePlatformFont) {
            if (usePlatformFont) {
                System.out.println("Enabling platform fonts. " +
                                   "NOTE: usePlatformFont is now deprecated and " +
                                   "will be removed in the next build.");
            } else {
                System.out.println("Disabling platform fonts");
            }
        }
    }

    /**
     * The default ARGB model, the same model that ARGBModel holds.
     */
    public static final ColorModel model = ColorModel.getRGBdefault();
    /**
     * A 25-bit direct model with one alpha bit above the RGB bytes, so each pixel is either fully
     * opaque or fully transparent.
     */
    public static final ColorModel BitmaskARGBModel =
            new DirectColorModel(25, 0xff0000 , 0x00ff00, 0x0000ff, 0x1000000);
    /**
     * Returned by getPreferredModel for sources that are not opaque, and used by ARGBpaintARGB to
     * wrap int rasters.
     */
    public static final ColorModel ARGBModel = ColorModel.getRGBdefault();
    /**
     * Bitmask counterpart with blue in the high colour byte and red in the low byte, again with a
     * single alpha bit.
     */
    public static final ColorModel BitmaskABGRModel =
            new DirectColorModel(25, 0x0000ff , 0x00ff00, 0xff0000, 0x1000000);
    /**
     * A 32-bit model with alpha in the top byte and red in the low byte.
     */
    public static final ColorModel ABGRModel =
            new DirectColorModel(32, 0x000000FF , 0x0000FF00, 0x00FF0000, 0xFF000000);

    /**
     * A single AlphaColorPipe shared by all graphics and handed out by getColorPipe.
     */
    final static AlphaColorPipe ARGBcolorpipe = new AlphaColorPipe();

    /**
     * Chooses shapepipe, drawpipe, fillpipe and textpipe for sg2d from its paint, composite, clip,
     * antialias and mode states, and sets its device clip. simpleText is cleared first and becomes
     * true again only when rendering and clipping are both simple and compositeState is not 2.
     */
    public void validatePipe(SunGraphics2D sg2d) {
            sg2d.simpleText = false;

            // Example: paintState 0 with compositeState 0 is simple for any graphics.
            // compositeState 2 is simple except on a BufferedImageGraphics2D. Any other paintState
            // or compositeState is not simple.
            boolean simpleRender = ((sg2d.paintState == 0) &&
                                    ((sg2d.compositeState == 0) ||
                                     (sg2d.compositeState == 2)) &&
                                    (! (sg2d instanceof BufferedImageGraphics2D) ||
                                        (sg2d.compositeState != 2)));

            // Any clipState other than 2 counts as simple.
            boolean simpleClip = (sg2d.clipState != 2);

            // In this branch the superclass builds all pipes, after the device clip is removed and
            // the origin reset to 0,0. Only the text pipe is still chosen below.
            if ((sg2d.antialiasHint == 2) &&
                (sg2d.modeState != 1))
                {
                    if (sg2d instanceof DeviceClipping) {
                        ((DeviceClipping)sg2d).removeClip();
                    }
                    if (sg2d instanceof TranslateablePipe) {
                        ((TranslateablePipe)sg2d).setOrigin(0, 0);
                    }
                    super.validatePipe(sg2d);
                } else {
                    // Taken before any pipe is built; it becomes the device clip at the end of
                    // this branch.
                    Rectangle compBounds = sg2d.getCompBounds();
                    // Built first because the non-simple branch wraps sg2d.alphapipe in its span
                    // renderer.
                    constructAlphaPipe(sg2d);
                    if (simpleRender) {
                        SimpleRenderPipe basePipe;
                        // Pixel calls go to the graphics itself when it implements
                        // SimpleRenderPipe, otherwise to this manager's loop-based methods.
                        if (sg2d instanceof SimpleRenderPipe) {
                            basePipe = (SimpleRenderPipe)sg2d;
                        } else {
                            basePipe = this;
                        }
                        // With a simple clip, constructAliasedPipe receives basePipe. Otherwise
                        // shapes are broken into spans that are passed to basePipe.
                        if (simpleClip) {
                            sg2d.simpleText = (sg2d.compositeState != 2);
                            constructAliasedPipe(sg2d, basePipe);
                        } else {
                            // Before basePipe is wrapped by the span renderer, the origin is reset
                            // to 0,0 and the line attributes to zero width with a bevel join.
                            if (basePipe instanceof TranslateablePipe) {
                                ((TranslateablePipe)sg2d).setOrigin(0, 0);
                            }
                            if (basePipe instanceof LineStylePipe) {
                                ((LineStylePipe)basePipe).setLineAttrs(0f, 0f, null, 0f, 0, java.awt.BasicStroke.JOIN_BEVEL);
                            }
                            // Draw and fill calls share one PixelToShapeConverter. It turns them
                            // into shapes for the span renderer, which hands the resulting spans
                            // to basePipe.
                            sg2d.shapepipe = new SpanShapeRenderer.Simple(basePipe);
                            PixelToShapeConverter pipe = new PixelToShapeConverter(sg2d.shapepipe);
                            sg2d.drawpipe = pipe;
                            sg2d.fillpipe = pipe;
                        }
                    } else { // not simpleRender
                        // Non-simple paint or composite: spans are blended through the alpha pipe
                        // built above, again with origin 0,0 and one converter for both draw and
                        // fill calls.
                        if (sg2d instanceof TranslateablePipe) {
                            ((TranslateablePipe)sg2d).setOrigin(0, 0);
                        }
                        sg2d.shapepipe = new SpanShapeRenderer.Composite(sg2d.alphapipe);
                        PixelToShapeConverter pipe = new PixelToShapeConverter(sg2d.shapepipe);
                        sg2d.drawpipe = pipe;
                        sg2d.fillpipe = pipe;
                    }

                    // Install the composite bounds as device clip unless nothing constrains it
                    if (sg2d instanceof DeviceClipping) {
                        // The device clip is dropped when clipState is 0 and no constrainClip is
                        // set; otherwise it is set to the composite bounds captured above.
                        DeviceClipping sgClip = (DeviceClipping)sg2d;
                        if ((sg2d.clipState == 0) &&
                            (sg2d.constrainClip == null))
                            {
                                sgClip.removeClip();
                            } else {
                                sgClip.changeClip(compBounds.x, compBounds.y,
                                                  compBounds.width, compBounds.height,
                                                  true);
                            }
                    }
                }

            // Only when rendering and clipping are both simple may the graphics draw its own text,
            // and then only if it implements TextPipe. A DeviceClipping graphics still uses this
            // manager unless platform fonts are on. Every other case routes text through this
            // manager.
            if (simpleRender && simpleClip) {
                sg2d.simpleText = (sg2d.compositeState != 2);
                if ((sg2d instanceof TextPipe))
                {
                    sg2d.textpipe = (TextPipe) sg2d;
                    if (sg2d instanceof DeviceClipping &&
                        RasterOutputManager.usesPlatformFont() == false) {
                        sg2d.textpipe = this;
                    }
                }
                else {
                    sg2d.textpipe = this;
                }
            } else {
                sg2d.textpipe = this;
            }
    }

    /**
     * Cache for renderImage, bound to one destination graphics. It holds a destination
     * LockableRaster plus three parallel arrays that share one slot per source image: a weak
     * reference to the image, a weak reference to its LockableRaster, and the last opState. Weak
     * references let images and rasters be collected while the cache lives. A slot whose image has
     * been collected is handed to the next new image.
     */
    private class RenderImageCachedState {
        private SunGraphics2D dest2D;
        private LockableRaster lrDst;
        private Object opState[];
        private WeakReference srcImage[];
        private WeakReference lrSrc[];

        RenderImageCachedState(SunGraphics2D sg2d)
        {
            dest2D = sg2d;
        }

        /**
         * Created on first use and kept for the life of the cache; the destination never changes,
         * because validate rejects any other graphics.
         */
        LockableRaster getDstLR()
        {
            if (null == lrDst) {
                lrDst = new LockableRaster(dest2D);
            }
            return lrDst;
        }
        /**
         * getIndex runs first because it allocates the arrays. The raster is held weakly on its
         * own, so it can be collected while the image lives; a cleared reference simply rebuilds
         * it.
         */
        LockableRaster getSrcLR(BufferedImage img)
        {
            int slot = getIndex(img);
            WeakReference wr = lrSrc[slot];
            LockableRaster src = null;
            if (null != wr) {
                src = (LockableRaster) wr.get();
            }
            if (null == src) {
                src = new LockableRaster(img);
                lrSrc[slot] = new WeakReference(src);
            }
            return src;
        }

        /**
         * Stores the lookup returned by compositeSrcDst. When a slot is reused for a new image,
         * the previous image's opState is still there, but the perform methods re-check its
         * signature and surface types before using it.
         */
        void setOpState(BufferedImage img, Object newState)
        {
            int slot = getIndex(img);
            opState[slot] = newState;
        }
        Object getOpState(BufferedImage img)
        {
            int slot = getIndex(img);
            return opState[slot];
        }

        /**
         * Identity comparison: a cache made for one graphics is never reused for another, even an
         * equal one.
         */
        boolean validate(SunGraphics2D sg2d) {
            return (sg2d == this.dest2D);
        }

        /**
         * Returns a slot for img in three passes. The first call allocates ten slots and gives img
         * slot 0. Later calls return the slot already holding img by identity, else the first slot
         * whose reference is null or cleared, else they grow all three arrays by ten. Example:
         * with slots 0 to 9 holding live images, an eleventh image gets slot 10 and the arrays
         * grow to length 20. Synchronized on the cache object, so slot search and growth run for
         * one caller at a time.
         */
        private synchronized int getIndex(BufferedImage img) {
            if (null == srcImage) {
                srcImage = new WeakReference[10];
                opState  = new Object[10];
                lrSrc    = new WeakReference[10];
                srcImage[0] = new WeakReference(img);
                return 0;
            }
            for (int i = 0; i < srcImage.length; i++) {
                WeakReference wr = srcImage[i];
                if ((null != wr) && ((BufferedImage) wr.get() == img)) {
                    return i;
                }
            }
            for (int i = 0; i < srcImage.length; i++)
            {
                WeakReference wr = srcImage[i];
                BufferedImage dead = null;
                if (null != wr) {
                    dead = (BufferedImage) wr.get();
                }
                if (dead == null) {
                    srcImage[i] = new WeakReference(img);
                    return i;
                }
            }
            // no free slot left, so grow the caches
            int base = srcImage.length;
            // Growth copies opState, lrSrc and srcImage together, so a slot number means the same
            // image in all three arrays.
            int newlen = base + 10;
            Object newops[] = new Object[newlen];
            System.arraycopy(opState, 0, newops, 0, base);
            opState = newops;
            WeakReference newlr[] = new WeakReference[newlen];
            System.arraycopy(lrSrc, 0, newlr, 0, base);
            lrSrc = newlr;
            WeakReference newimg[] = new WeakReference[newlen];
            System.arraycopy(srcImage, 0, newimg, 0, base);
            srcImage = newimg;
            srcImage[base] = new WeakReference(img);
            return base;
        }
    }

    /**
     * Composites src, read from its origin, onto dest at x,y for width by height, with an optional
     * mask alpha starting at ao and an optional background bgColor. cachedState must be null or a
     * value this method returned; a cache for another graphics is replaced. The per-image opState
     * is fed into compositeSrcDst, the returned lookup is stored back, and the cache is returned
     * for the next call.
     */
    public Object renderImage(SunGraphics2D dest,
                              BufferedImage src,
                              Color bgColor,
                              int x, int y, int width, int height,
                              byte[] alpha, int ao, Object cachedState) {
        RenderImageCachedState cstate = null;
        if (null != cachedState) {
            cstate = (RenderImageCachedState) cachedState;
            if (!cstate.validate(dest)) {
                cstate = new RenderImageCachedState(dest);
            }
        } else {
            cstate = new RenderImageCachedState(dest);
        }

        // The destination raster is shared by all sources drawn through this cache, while each
        // source image has its own raster slot.
        LockableRaster ddst = cstate.getDstLR();
        LockableRaster dsrc = cstate.getSrcLR(src);
        Object opState = cstate.getOpState(src);
        // The mask scanline argument is 0 here, and the source corner is 0,0.
        opState = compositeSrcDst(dsrc, ddst,
                                  dest.renderHint, dest.compositeState,
                                  dest.getComposite(),
                                  alpha, ao, 0, 0, 0, x, y, width, height,
                                  bgColor, opState);
        cstate.setOpState(src, opState);
        return cstate;
    }

    static final String ditherID = OpaqueDitheredBlit.getMethodSignature();

    /**
     * Signature both createConverter methods use to locate copy loops between surface types.
     */
    static final String copyID = OpaqueBlit.getMethodSignature();

    /**
     * Cache for compositePaintLoop: source and destination rasters plus the last lookup. It stays
     * valid while the graphics is the same object and the source raster and colour model compare
     * equal.
     */
    private class PaintLoopCachedState {
        SunGraphics2D   dest2D;
        Raster          srcRaster;
        ColorModel      srcCM;
        LockableRaster  lrSrc;
        LockableRaster  lrDst;
        Object          opState;

        PaintLoopCachedState(SunGraphics2D sg2d, Raster src, ColorModel cm,
                             LockableRaster ilrSrc, LockableRaster ilrDst)
        {
            dest2D = sg2d;
            srcRaster = src;
            srcCM  = cm;
            lrSrc = ilrSrc;
            lrDst = ilrDst;
            opState = null;
        }

        /**
         * Raster and ColorModel are compared with equals rather than identity, so an equal raster
         * or model keeps the cache.
         */
        public boolean validate(SunGraphics2D sg2d, Raster src, ColorModel cm)
        {
            return (dest2D == sg2d)
                && (srcRaster.equals(src))
                && (srcCM.equals(cm));
        }
    }

    /**
     * Cache for copyArea: two LockableRasters over the same graphics, one read and one written,
     * plus the last lookup.
     */
    private class CopyAreaCachedState {
        SunGraphics2D dest2D;
        LockableRaster  lrSrc;
        LockableRaster  lrDst;
        Object opState;
        CopyAreaCachedState(SunGraphics2D sg2d, LockableRaster src, LockableRaster dst)
        {
            dest2D = sg2d;
            lrSrc = src;
            lrDst = dst;
            opState = null;
        }

        /**
         * Valid only for the identical graphics object.
         */
        public boolean validate(SunGraphics2D sg2d) {
            return (dest2D == sg2d);
        }
    }

    /**
     * Copies a region of the graphics onto itself by (dx, dy). Overlap is handled by banding only
     * for the cases tested below. A "WGraphics" device takes the vertical banding branch when dy > 0,
     * else the horizontal one when dx > 0.
     */
    public Object copyArea(SunGraphics2D sg2d, byte[] alpha, int aScan, int ao,
                           int srcX, int srcY, int width, int height,
                           int dx, int dy, Object cachedState)
    {
        // Both rasters wrap sg2d. They are separate objects because compositeSrcDst locks a source
        // region and a destination region on them within the same call.
        LockableRaster ldst = null;
        LockableRaster lsrc = null;
        CopyAreaCachedState cstate = null;
        // A cache for another graphics is discarded, so new rasters and a new cache are built.
        if (null != cachedState) {
            cstate = (CopyAreaCachedState) cachedState;
            if (cstate.validate(sg2d))
            {
                lsrc = cstate.lrSrc;
                ldst = cstate.lrDst;
            } else {
                cstate = null;
            }
        }
            if (null == lsrc) {
                lsrc = new LockableRaster(sg2d);
            }
            if (null == ldst) {
                ldst = new LockableRaster(sg2d);
            }
            if (cstate == null) {
                cstate = new CopyAreaCachedState(sg2d, lsrc, ldst);
            }
            // daX,daY is the source corner; dstX,dstY below is the shifted destination corner.
            int daX = srcX;
            int daY = srcY;
            sg2d.getDeviceConfiguration().getColorModel();
            // The render hint is passed on to compositeSrcDst, where only the custom composite
            // path uses it.
            int hints = sg2d.renderHint;

            int dstX = (srcX + dx);
            int dstY = (srcY + dy);

            // Overlapping copies are done in bands, starting from the far edge
            if (((sg2d instanceof BufferedImageGraphics2D) && ((dy > 0) && (dy <= height)))
                    || ((dy > 0) && "WGraphics".equals(sg2d.getDevID()))) {
                // Copies bands of dy rows from the bottom up, so rows are read before they are
                // overwritten. Example: srcY 0, height 10, dy 4. Rows 6 to 9 go to 10 to 13, then
                // rows 2 to 5 go to 6 to 9, then the 2-row remainder 0 to 1 goes to 4 to 5, and
                // the loop stops once y_start reaches daY.
                int y_start = daY + height;
                int dst_y_start = dstY + height;
                int band = dy;
                do {
                    // The last band is shorter when height is not a multiple of dy: band shrinks
                    // to the rows left, and both starts snap to the top.
                    if ((y_start - daY) < dy) {
                        band = y_start - daY;
                        y_start = daY;
                        dst_y_start = dstY;
                    } else {
                        y_start -= dy;
                        dst_y_start -= dy;
                    }

                    cstate.opState =
                            compositeSrcDst(lsrc, ldst,
                                            hints,
                                            sg2d.compositeState,
                                            sg2d.getComposite(), alpha,
                                            ao, aScan, daX, y_start, dstX, dst_y_start,
                                            width, band, null, cstate.opState);
                }
                while (y_start > daY);
            } else if ((( sg2d instanceof BufferedImageGraphics2D) && ((dy == 0) && (dx > 0) && (dx <= width)))
                    || ((dx > 0) && "WGraphics".equals(sg2d.getDevID())))  {
                // Same banding by columns from the right edge. A BufferedImageGraphics2D gets here
                // only with dy 0 and 0 < dx <= width; a WGraphics device gets here whenever dx > 0
                // and dy <= 0. Example: srcX 0, width 5, dx 2. Columns 3 to 4 go to 5 to 6, then 1
                // to 2 go to 3 to 4, then column 0 goes to 2.
                int x_start = daX + width;
                int dst_x_start = dstX + width;
                int band = dx;
                do {
                    if ((x_start - daX) < dx) {
                        band = x_start - daX;
                        x_start = daX;
                        dst_x_start = dstX;
                    } else {
                        x_start -= dx;
                        dst_x_start -= dx;
                    }
                    cstate.opState =
                            compositeSrcDst(lsrc, ldst,
                                            hints,
                                            sg2d.compositeState,
                                            sg2d.getComposite(), alpha,
                                            ao, aScan, x_start, daY, dst_x_start, dstY,
                                            band, height, null, cstate.opState);
                }
                while (x_start > daX);
            } else {
                // Negative destination coordinates are clamped to 0 and the source start moves by
                // the same amount, while width and height shrink by it. Example: dstX=-3 gives
                // daX+=3, width-=3, dstX=0. A destination wholly left of or above 0 copies nothing.
                if (dstX < 0) {
                    daX -= dstX;
                    width += dstX;
                    dstX = 0;
                }
                if (dstY < 0) {
                    daY -= dstY;
                    height += dstY;
                    dstY = 0;
                }
                // Every case not taken above is a single copy. After clamping, a width or height
                // of zero or less copies nothing and leaves cstate.opState as it was.
                if ((width > 0) && (height > 0)) {
                    cstate.opState =
                        compositeSrcDst(lsrc, ldst,
                                        hints,
                                        sg2d.compositeState,
                                        sg2d.getComposite(), alpha, ao,
                                        aScan, daX, daY, dstX, dstY, width, height, null, cstate.opState);
                }
            }
        // The cache is returned even when nothing was copied.
        return cstate;
    }

    /**
     * Runs one rectangle from lsrc at daX,daY to ldst at dstX,dstY. It returns the loop lookup for
     * the caller to keep as opState, or null when no loop was found. Without a mask, with
     * compositeState 0 and a source that is not translucent, it copies; every other case
     * composites.
     */
    private Object compositeSrcDst(LockableRaster lsrc, LockableRaster ldst,
                                 int hints, int compState,
                                 Composite c,
                                 byte[] aData, int aO, int aScan,
                                 int daX, int daY,
                                 int dstX, int dstY,
                                 int width, int height,
                                 Color bgColor,
                                 Object opState)
    {
        boolean isAlpha = (c instanceof AlphaComposite);
        boolean isXor   = (c instanceof XORComposite);

        // Copy path: a source with transparent pixels uses the transparent blit, or the background
        // blit when bgColor is given. A source with no transparent pixels uses the opaque blit and
        // ignores bgColor.
        if ((null == aData) && (0 == compState) && (!lsrc.isTranslucent()))
        {
            if (lsrc.containsTransparentPixels()) {
                if (bgColor == null) {
                    return performTransparentBlit(lsrc, ldst,
                                           daX, daY, dstX, dstY,
                                           width, height, opState);
                } else {
                    return performOpaqueBlitBg(lsrc, ldst, bgColor,
                                         daX, daY, dstX, dstY,
                                         width, height, opState);
                }
            }
            return performOpaqueBlit(lsrc, ldst,
                                     daX, daY, dstX, dstY,
                                     width, height, opState);
        } else {
            if (!isAlpha && !isXor) {
                // Other composites work on ARGB copies of source and destination
                BufferedImage srcImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                // Copies the source region into srcImg at 0,0 with AlphaComposite.Src, no mask,
                // compositeState 0 and no cached state, so this inner call takes either the copy
                // path or the SRC-rule composite.
                compositeSrcDst(lsrc, new LockableRaster(srcImg), hints, 0, AlphaComposite.Src,
                                null, aO, aScan, daX, daY, 0, 0, width, height, null, null);
                WritableRaster srcRast = srcImg.getRaster();
                BufferedImage dstImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                WritableRaster dstRast = dstImg.getRaster();
                LockableRaster ltmp = new LockableRaster(dstImg);
                // Copies the destination region into dstImg the same way; ltmp keeps that raster
                // for the final write.
                compositeSrcDst(ldst, ltmp, hints, 0, AlphaComposite.Src,
                                null, aO, aScan, dstX, dstY, 0, 0, width, height, null, null);
                // A hint value of 1 asks the composite for speed; any other value asks for
                // quality.
                RenderingHints rh = new RenderingHints(RenderingHints.KEY_RENDERING,
                                                       (hints == 1) ? RenderingHints.VALUE_RENDER_SPEED
                                                                    : RenderingHints.VALUE_RENDER_QUALITY);
                // The custom composite blends srcRast with dstRast and writes the result into
                // dstRast, which ltmp wraps.
                c.createContext(srcImg.getColorModel(), dstImg.getColorModel(), rh)
                    .compose(srcRast, dstRast, dstRast);
                // Writes the blended pixels back to the real destination with AlphaComposite.Src,
                // the caller's mask and the caller's opState. Its lookup is what the caller keeps.
                return compositeSrcDst(ltmp, ldst, hints, 0, AlphaComposite.Src,
                                       aData, aO, aScan, 0, 0, dstX, dstY, width, height, null, opState);
            }
            // Defaults for the composite loop are the SRC rule, full alpha and a black xor colour.
            // An AlphaComposite supplies its own rule and extra alpha; an XORComposite sets rule 0
            // and supplies its xor colour.
            int rule = AlphaComposite.SRC;
            float alp = 1.0f;
            Color   xor   = Color.black;
            if (isAlpha) {
                AlphaComposite compInfo = (AlphaComposite) c;
                rule = compInfo.getRule();
                alp  = compInfo.getAlpha();
            } else if (isXor) {
                XORComposite compInfo = (XORComposite) c;
                rule = 0;
                xor = compInfo.getXorColor();
            } else {
                throw new InternalError("Unknown composite");
            }
            // A background colour selects the Bg composite loop; otherwise the plain composite
            // loop is used.
            if (null != bgColor) {
                return performBinaryCompositeBg(lsrc, ldst, daX, daY, dstX, dstY,
                                        width, height, aData, aO, aScan,
                                        rule, alp, bgColor, xor, opState);
            }
            return performBinaryComposite(lsrc, ldst, daX, daY, dstX, dstY,
                                   width, height, aData, aO, aScan,
                                   rule, alp, xor, opState);
                                 }
    }


    /**
     * Paints srcRast, read from its origin with colorModel, onto sg2d at dstX,dstY for width by
     * height, masked by alpha from off with scanline aScan. A cache is reused only when it
     * validates for the same graphics, raster and model; otherwise new rasters and a new cache are
     * built. The lookup from compositeSrcDst is stored in the cache, which is returned.
     */
    public Object compositePaintLoop(SunGraphics2D sg2d, byte[] alpha,
                                 int off, int aScan, int dstX, int dstY,
                                 int width, int height,
                                 ColorModel colorModel,
                                 Raster srcRast, Object cachedState)
    {
        LockableRaster lrSource = null;
        LockableRaster lrDest   = null;
        PaintLoopCachedState cstate = null;
        if (null != cachedState) {
            cstate = (PaintLoopCachedState) cachedState;
            if (cstate.validate(sg2d, srcRast, colorModel))
            {
                lrSource = cstate.lrSrc;
                lrDest = cstate.lrDst;
            } else {
                cstate = null;
            }
        }
        if (null == lrSource) {
            lrSource = new LockableRaster(srcRast, colorModel);
        }
        if (null == lrDest) {
            lrDest = new LockableRaster(sg2d);
        }
        // The error text names both rasters if either is missing.
        if ((null == lrDest) || (null == lrSource)) {
            throw new InternalError("Src=" + lrSource + " Dst=" + lrDest);
        }

        if (cstate == null) {
            cstate = new PaintLoopCachedState(sg2d, srcRast, colorModel, lrSource, lrDest);
        }
        // The source corner is always 0,0 here.
        cstate.opState = compositeSrcDst(lrSource, lrDest,
                                         sg2d.renderHint, sg2d.compositeState,
                                         sg2d.getComposite(),
                                         alpha, off, aScan, 0, 0, dstX, dstY,
                                         width, height, null, cstate.opState);

        return cstate;
    }


    // Cached destination and primitive for unary operations such as FillRect
    private class UnaryCachedState {
        /**
         * Graphics the cache was made for; every cached unary method compares it by identity.
         */
        SunGraphics2D           the2D;
        /**
         * Destination raster over the2D, reused while the cache matches.
         */
        LockableRaster          theLR;
        /**
         * The loop lookup is reused only when its signature matches the calling method and its
         * dstType matches theLR.type.
         */
        PerformUnaryGraphicsPrimitive ugp;

        UnaryCachedState(SunGraphics2D sg2d, LockableRaster dst,
                         PerformUnaryGraphicsPrimitive generator) {
            the2D = sg2d;
            theLR = dst;
            ugp   = generator;
        }
    }

    //
    // Locates a binary primitive for a source and destination type,
    // converting either side through metaFormat (type 2) when no direct loop exists.
    private class PerformBinaryGraphicsPrimitive {
        /**
         * Loop found for the surface pair; null means no strategy worked and nothing can be drawn.
         */
        GraphicsPrimitive coreOp;
        /**
         * Non-null only when the chosen strategy needs the source turned into metaFormat first.
         */
        OpaqueBlit        convertSrcOp;
        /**
         * Like readDstOp, set only when the loop runs on a metaFormat copy of the destination:
         * readDstOp fills the copy and writeDstOp stores it back.
         */
        OpaqueBlit        readDstOp;
        OpaqueBlit        writeDstOp;
        /**
         * id, srcType and dstType let the perform methods decide whether a lookup handed back as
         * opState still fits the current call.
         */
        String            id;
        int               srcType;
        int               dstType;
        String            deviceID;

        /**
         * Finds a loop for (source, destination) by trying, in order: a direct loop; converting
         * the source to metaFormat; running on a metaFormat copy of the destination; and
         * converting both sides. On full failure coreOp stays null, which callers treat as
         * "cannot draw".
         */
        public PerformBinaryGraphicsPrimitive(String methodID,
                                              int fromSurface,
                                              int toSurface,
                                              String deviceIdentification)
        {
            id = methodID;
            srcType = fromSurface;
            dstType = toSurface;
            deviceID = deviceIdentification;
            // Strategy 1: a loop for the exact pair needs no converters.
            coreOp = GraphicsPrimitiveMgr.locate(id, new int[]{fromSurface, toSurface}, deviceID);
            if (null != coreOp) {
                if (debugLog)
                    System.err.println("First " + fromSurface +"->" + toSurface);
                return;
            }

            if (debugTrace) {
                System.err.println("First strategy fails for [" +
                                   GraphicsPrimitive.typeStr(fromSurface) +
                                   "] --> [" +
                                   GraphicsPrimitive.typeStr(toSurface) +
                                   "] coreOp=" +
                                   coreOp );
            }

            // Strategy 2 uses a loop from metaFormat into the destination type plus a converter
            // from the source type. If the converter is missing, coreOp is overwritten by the next
            // lookup, so nothing of this attempt remains.
            coreOp = GraphicsPrimitiveMgr.locate(id, new int[]{metaFormat, toSurface}, deviceID);
            if (null != coreOp) {
                convertSrcOp = createConverter(fromSurface, metaFormat);
                if (null != convertSrcOp) {
                    if (debugLog)
                        System.err.println("Binary Strategy 2 " + fromSurface +"->" + metaFormat + "->" + toSurface);
                    return;
                }
            }

            if (debugTrace) {
            System.err.println("Second strategy fails for [" +
                               GraphicsPrimitive.typeStr(fromSurface) +
                               "] --> [" +
                               GraphicsPrimitive.typeStr(metaFormat) +
                               "] convertSrcOp=" +
                               convertSrcOp );
            }

            // Strategy 3: a loop from the source type into metaFormat, run on a metaFormat copy of
            // the destination.
            coreOp = GraphicsPrimitiveMgr.locate(id, new int[]{fromSurface, metaFormat}, deviceID);
            if (null != coreOp) {
                readDstOp  = createConverter(toSurface, metaFormat);
                writeDstOp = createConverter(metaFormat, toSurface);
                // Strategy 3 reads the destination into a metaFormat copy and writes it back
                // afterwards, so both converters are required. Missing either one clears all three
                // fields, and the next strategy starts clean.
                if ((null != readDstOp) && (null != writeDstOp)) {
                    if (debugLog)
                        System.err.println("Binary Strategy 3 " + fromSurface +"->" + metaFormat + toSurface + "->" + metaFormat);

                    return;
                } else {
                    // reportError prints only when debugTrace is on.
                    reportError(id, fromSurface, toSurface);
                    coreOp = null;
                    readDstOp = null;
                    writeDstOp = null;
                }
            }

            if (debugTrace) {
                System.err.println("Third strategy fails for [" +
                                   GraphicsPrimitive.typeStr(metaFormat) +
                                   "] --> [" +
                                   GraphicsPrimitive.typeStr(toSurface) +
                                   "] ReadDstOp=" +
                                   readDstOp + " writeDstOp=" +
                                   writeDstOp );
            }


            // Strategy 4 is the most expensive: three extra copies per call around a metaFormat to
            // metaFormat loop.
            coreOp = GraphicsPrimitiveMgr.locate(id, new int[]{metaFormat, metaFormat}, deviceID);
            // Strategy 4 needs all three converters; if any one is missing, every field is cleared
            // and coreOp ends null.
            if (null != coreOp) {
                convertSrcOp   = createConverter(fromSurface, metaFormat);
                readDstOp      = createConverter(toSurface, metaFormat);
                writeDstOp     = createConverter(metaFormat, toSurface);
                if ((null != convertSrcOp)&&(null != readDstOp) &&(null != writeDstOp)) {
                    if (debugLog)
                        System.err.println("Binary Strategy 4 " + fromSurface +" " + metaFormat + " " + toSurface);

                    return;
                } else {
                    reportError(id, fromSurface, toSurface);
                    coreOp = null;
                    convertSrcOp   = null;
                    readDstOp      = null;
                    writeDstOp     = null;
                }
            }

            if (debugTrace) {
                System.err.println("Four strategy fails for [" +
                             GraphicsPrimitive.typeStr(metaFormat) +
                             "] --> [" +
                             GraphicsPrimitive.typeStr(toSurface) +
                             "] ReadDstOp=" +
                             readDstOp + " writeDstOp=" +
                             writeDstOp + " convertSrcOp=" +
                             convertSrcOp );
            }

            // Reached only when all four strategies failed; coreOp is null here.
            reportError(id, fromSurface, toSurface);
        }

        /**
         * Asks for a copy loop between the exact types first. It then falls back to the loop
         * registered for {defaultFormat, defaultFormat}, which may also be null.
         */
        private OpaqueBlit createConverter(int from, int to) {
            int types[];
            GraphicsPrimitive blitter;

            types = new int[]{from, to};
            // The exact pair is tried first.
            blitter = GraphicsPrimitiveMgr.locate(copyID, types, deviceID);
            if (null != blitter) {
                return (OpaqueBlit) blitter;
            } else {
                types = new int[]{defaultFormat, defaultFormat};
                blitter = GraphicsPrimitiveMgr.locate(copyID, types, deviceID);
                // A null from locate casts to a null OpaqueBlit, which callers test before use.
                return (OpaqueBlit) blitter;
            }
        }

        /**
         * Prints the failing signature and both surface types, as numbers and through typeStr,
         * only when debugTrace is on.
         */
        private void reportError(String methodID, int from, int to) {
            if (!debugTrace) { return; }
            System.err.println("Binary Graphics Operation failed:");
            System.err.println(" primitive: [" + methodID + "]");
            System.err.println(" surfaces: [" + from + "][" + to + "]");
            System.err.println(" surfaces: [" + GraphicsPrimitive.typeStr(from) +
                               "][" + GraphicsPrimitive.typeStr(to) + "]");
        }
    }

    /**
     * Copies width by height pixels from src at srcX,srcY to dst at dstX,dstY with an OpaqueBlit
     * loop. A lookup passed in as opState is reused only if it was made for the OpaqueBlit
     * signature and the same source and destination types; otherwise a new lookup is built.
     * Returns the lookup for the caller to keep, or null when no loop exists, in which case
     * nothing is drawn.
     */
    protected Object performOpaqueBlit(LockableRaster src, LockableRaster dst,
                                       int srcX, int srcY,
                                       int dstX, int dstY,
                                       int width, int height,
                                       Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(OpaqueBlit.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(OpaqueBlit.getMethodSignature(),
                                                    src.type,
                                                    dst.type,
                                                    dst.devID);
        }


        // The constructor never returns null, so only a missing coreOp stops the blit.
        if ((null == sm) || (null == sm.coreOp)) {
            return null;
        }

        // The working rasters and corners start as the real ones and are replaced below when a
        // converter is needed.
        LockableRaster mysrc = src;
        LockableRaster mydst = dst;
        int tmpSX = srcX;
        int tmpSY = srcY;
        int tmpDX = dstX;
        int tmpDY = dstY;

        // The source region is copied into a temporary metaFormat raster, so the loop reads it
        // from 0,0.
        if (null != sm.convertSrcOp) {
            mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
            tmpSX = 0;
            tmpSY = 0;
        }

        // The destination region is read into a temporary raster, so the loop writes at 0,0; the
        // writeDstOp step below copies the result back.
        if (null != sm.readDstOp) {
            mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
            tmpDX = 0;
            tmpDY = 0;
        }

        try {
            OpaqueBlit sgb = (OpaqueBlit) sm.coreOp;
            // Lock flags come from the loop: index 0 is for the source raster and index 1 for the
            // destination.
            int lockFlags[] = sgb.getLockFlags();

            mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
            mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);
            // The loop works on the locked regions through each raster's id.
            sgb.OpaqueBlit(mysrc.id, mydst.id, width, height);
        } catch (RasterLockingException rle) {
        } finally {
            // A locking failure is swallowed, so that call draws nothing. The finally block
            // unlocks the destination before the source in both outcomes.
            mydst.unlock();
            mysrc.unlock();
        }

        // Copies the temporary destination back into the real one at dstX,dstY, after the locks
        // above are released.
        if (null != sm.writeDstOp) {
            convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
        }

        // The lookup is returned so the next call can skip the strategy search.
        return sm;
    }

    /**
     * Like performOpaqueBlit, but with the dithered blit loop. When no dithered loop exists, it
     * falls back to performOpaqueBlit with the same opState, which that method rejects by
     * signature unless it already holds an OpaqueBlit lookup.
     */
    protected Object performOpaqueDitheredBlit(LockableRaster src, LockableRaster dst,
                                                int srcX, int srcY,
                                                int dstX, int dstY,
                                                int width, int height,
                                                Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(OpaqueDitheredBlit.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(OpaqueDitheredBlit.getMethodSignature(),
                                                          src.type,
                                                          dst.type,
                                                          dst.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mysrc = src;
            LockableRaster mydst = dst;
            int tmpSX = srcX;
            int tmpSY = srcY;
            int tmpDX = dstX;
            int tmpDY = dstY;

            if (null != sm.convertSrcOp) {
                mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
                tmpSX = 0;
                tmpSY = 0;
            }

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                OpaqueDitheredBlit dsb = (OpaqueDitheredBlit) sm.coreOp;
                int lockFlags[] = dsb.getLockFlags();

                mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
                mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);

                dsb.OpaqueDitheredBlit(mysrc.id, mydst.id, width, height);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
                mysrc.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
            }
        } else {
            // The value returned here is the plain blit's lookup. A later call that passes it back
            // builds a new dithered lookup, which finds no loop again, so the plain blit then
            // reuses this lookup.
            return performOpaqueBlit(src, dst, srcX, srcY, dstX, dstY,
                                     width, height, opState);
        }

        return sm;
    }

    /**
     * Copies with the OpaqueBlitBg loop, which also receives bgColor. Cache checks, conversions,
     * locking and write-back follow performOpaqueBlit. When no loop exists, both rasters are
     * logged under debugLog and null is returned.
     */
    protected Object performOpaqueBlitBg(LockableRaster src, LockableRaster dst,
                                       Color bgColor,
                                       int srcX, int srcY,
                                       int dstX, int dstY,
                                       int width, int height,
                                       Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(OpaqueBlitBg.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(OpaqueBlitBg.getMethodSignature(),
                                                    src.type,
                                                    dst.type,
                                                    dst.devID);
        }

        if ((null == sm) || (null == sm.coreOp)) {
            if (debugLog) {
                System.err.println("---" + src);
                System.err.println("---" + dst);
            }
            return null;
        }

        LockableRaster mysrc = src;
        LockableRaster mydst = dst;
        int tmpSX = srcX;
        int tmpSY = srcY;
        int tmpDX = dstX;
        int tmpDY = dstY;

        if (null != sm.convertSrcOp) {
            mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
            tmpSX = 0;
            tmpSY = 0;
        }

        if (null != sm.readDstOp) {
            mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
            tmpDX = 0;
            tmpDY = 0;
        }

        try {
            OpaqueBlitBg blit = (OpaqueBlitBg) sm.coreOp;
            int lockFlags[] = blit.getLockFlags();
            mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
            mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);
            // bgColor is passed straight to the loop. compositeSrcDst calls this method only for
            // sources that contain transparent pixels.
            blit.OpaqueBlitBg(mysrc.id, mydst.id, width, height, bgColor);
        } catch (RasterLockingException rle) {
        } finally {
            mydst.unlock();
            mysrc.unlock();
        }

        if (null != sm.writeDstOp) {
            convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
        }

        return sm;
    }

    /**
     * Dithered counterpart of performOpaqueBlitBg. When no dithered background loop exists, the
     * fallback is the plain opaque blit, which does not receive bgColor.
     */
    protected Object performOpaqueDitheredBlitBg(LockableRaster src, LockableRaster dst,
                                                Color bgColor,
                                                int srcX, int srcY,
                                                int dstX, int dstY,
                                                int width, int height,
                                                Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(OpaqueDitheredBlitBg.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(OpaqueDitheredBlitBg.getMethodSignature(),
                                                          src.type,
                                                          dst.type,
                                                          dst.devID);
        }

        if ((null == sm) || (null == sm.coreOp)) {
            // just draw a regular opaque blit so we at least get something on the destination
            return performOpaqueBlit(src, dst, srcX, srcY, dstX, dstY, width, height, opState);
        }

        LockableRaster mysrc = src;
        LockableRaster mydst = dst;
        int tmpSX = srcX;
        int tmpSY = srcY;
        int tmpDX = dstX;
        int tmpDY = dstY;

        if (null != sm.convertSrcOp) {
            mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
            tmpSX = 0;
            tmpSY = 0;
        }

        if (null != sm.readDstOp) {
            mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
            tmpDX = 0;
            tmpDY = 0;
        }

        try {
            OpaqueDitheredBlitBg blit = (OpaqueDitheredBlitBg) sm.coreOp;
            int lockFlags[] = blit.getLockFlags();

            mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
            mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);

            blit.OpaqueDitheredBlitBg(mysrc.id, mydst.id, width, height, bgColor);
        } catch (RasterLockingException rle) {
        } finally {
            mydst.unlock();
            mysrc.unlock();
        }

        if (null != sm.writeDstOp) {
            convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
        }


        return sm;
    }

    /**
     * Copies with the TransparentBlit loop. compositeSrcDst picks it for sources that are not
     * translucent, contain transparent pixels and have no background colour. Cache checks,
     * conversions, locking and write-back follow performOpaqueBlit; null means nothing was drawn.
     */
    protected Object performTransparentBlit(LockableRaster src, LockableRaster dst,
                                       int srcX, int srcY,
                                       int dstX, int dstY,
                                       int width, int height,
                                       Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(TransparentBlit.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(TransparentBlit.getMethodSignature(),
                                                          src.type,
                                                          dst.type,
                                                          dst.devID);
        }

        if ((null == sm) || (null == sm.coreOp)) {
            if (debugLog) {
                System.err.println("---" + src);
                System.err.println("---" + dst);
            }
            return null;
        }

        LockableRaster mysrc = src;
        LockableRaster mydst = dst;
        int tmpSX = srcX;
        int tmpSY = srcY;
        int tmpDX = dstX;
        int tmpDY = dstY;

        if (null != sm.convertSrcOp) {
            mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
            tmpSX = 0;
            tmpSY = 0;
        }

        if (null != sm.readDstOp) {
            mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
            tmpDX = 0;
            tmpDY = 0;
        }

        try {
            TransparentBlit blit = (TransparentBlit) sm.coreOp;
            int lockFlags[] = blit.getLockFlags();

            mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
            mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);

            blit.TransparentBlit(mysrc.id, mydst.id, width, height);
        } catch (RasterLockingException rle) {
        } finally {

            mydst.unlock();
            mysrc.unlock();

        }

        if (null != sm.writeDstOp) {
            convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
        }
        return sm;
    }

    /**
     * Dithered counterpart of performTransparentBlit. Without a dithered loop, it falls back to
     * the plain opaque blit rather than the transparent one.
     */
    protected Object performTransparentDitheredBlit(LockableRaster src, LockableRaster dst,
                                                int srcX, int srcY,
                                                int dstX, int dstY,
                                                int width, int height,
                                                Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(TransparentDitheredBlit.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(TransparentDitheredBlit.getMethodSignature(),
                                                          src.type,
                                                          dst.type,
                                                          dst.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mysrc = src;
            LockableRaster mydst = dst;
            int tmpSX = srcX;
            int tmpSY = srcY;
            int tmpDX = dstX;
            int tmpDY = dstY;

            if (null != sm.convertSrcOp) {
                mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
                tmpSX = 0;
                tmpSY = 0;
            }

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                TransparentDitheredBlit tdb = (TransparentDitheredBlit) sm.coreOp;
                int lockFlags[] = tdb.getLockFlags();

                mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
                mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);

                tdb.TransparentDitheredBlit(mysrc.id, mydst.id, width, height);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
                mysrc.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
            }

        } else {
            return performOpaqueBlit(src, dst, srcX, srcY, dstX, dstY,
                                     width, height, opState);
        }

        return sm;
    }

    /**
     * Blends src into dst with the BinaryComposite loop. The loop receives the rule, the mask
     * alpha with offset alO and scanline alScan, the constant alpha alpha_k, and xorColor. It uses
     * the same lookup caching and metaFormat conversions as the blit methods, and returns null
     * when no loop exists.
     */
    protected Object performBinaryComposite(LockableRaster src,LockableRaster dst,
                                           int srcX, int srcY,
                                           int dstX, int dstY,
                                           int width, int height,
                                           byte[] alpha,
                                           int alO, int alScan,
                                           int rule, float alpha_k, Color xorColor,
                                           Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(BinaryComposite.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(BinaryComposite.getMethodSignature(),
                                                        src.type,
                                                        dst.type,
                                                        dst.devID);
        }

        if ((null == sm) || (null == sm.coreOp)) {
            return null;
        }

        LockableRaster mysrc = src;
        LockableRaster mydst = dst;
        int tmpSX = srcX;
        int tmpSY = srcY;
        int tmpDX = dstX;
        int tmpDY = dstY;

        if (null != sm.convertSrcOp) {
            mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
            tmpSX = 0;
            tmpSY = 0;
        }

        if (null != sm.readDstOp) {
            mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
            tmpDX = 0;
            tmpDY = 0;
        }

        try {
            BinaryComposite cmp = (BinaryComposite) sm.coreOp;
            int lockFlags[] = cmp.getLockFlags();

            mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
            mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);

            // When a converter made temporary rasters, the loop blends against the converted copy
            // of the destination, which is then written back.
            cmp.BinaryComposite(mysrc.id, mydst.id, width, height, rule, alpha, alO, alScan, alpha_k, xorColor);
        } catch (RasterLockingException rle) {
        } finally {
            mydst.unlock();
            mysrc.unlock();
        }

        if (null != sm.writeDstOp) {
            convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
        }

        return sm;
    }

    /**
     * Background variant of performBinaryComposite; bgColor reaches the loop together with the xor
     * colour.
     */
    protected Object performBinaryCompositeBg(LockableRaster src,LockableRaster dst,
                                           int srcX, int srcY,
                                           int dstX, int dstY,
                                           int width, int height,
                                           byte[] alpha,
                                           int alO, int alScan,
                                           int rule, float alpha_k, Color bgColor, Color xorColor,
                                           Object opState)
    {
        PerformBinaryGraphicsPrimitive sm = null;
        if (null != opState) {
            sm = (PerformBinaryGraphicsPrimitive) opState;
            if ((!sm.id.equals(BinaryCompositeBg.getMethodSignature())) ||
                (sm.srcType != src.type) ||
                (sm.dstType != dst.type))
                sm = null;
        }

        if (null == sm) {
            sm = new PerformBinaryGraphicsPrimitive(BinaryCompositeBg.getMethodSignature(),
                                                        src.type,
                                                        dst.type,
                                                        dst.devID);
        }


        if ((null == sm) || (null == sm.coreOp)) {
            return null;
        }

        LockableRaster mysrc = src;
        LockableRaster mydst = dst;
        int tmpSX = srcX;
        int tmpSY = srcY;
        int tmpDX = dstX;
        int tmpDY = dstY;

        if (null != sm.convertSrcOp) {
            mysrc = convertFrom(sm.convertSrcOp, src, srcX, srcY, width, height);
            tmpSX = 0;
            tmpSY = 0;
        }

        if (null != sm.readDstOp) {
            mydst = convertFrom(sm.readDstOp, dst, dstX, dstY, width, height);
            tmpDX = 0;
            tmpDY = 0;
        }

        try {
            BinaryCompositeBg cmp = (BinaryCompositeBg) sm.coreOp;
            int lockFlags[] = cmp.getLockFlags();

            mysrc.lock(lockFlags[0], tmpSX, tmpSY, width, height);
            mydst.lock(lockFlags[1], tmpDX, tmpDY, width, height);

            cmp.BinaryCompositeBg(mysrc.id, mydst.id, width, height, rule, alpha, alO, alScan, alpha_k, bgColor, xorColor);

        } catch (RasterLockingException rle) {
        } finally {
                mydst.unlock();
                mysrc.unlock();
        }

        if (null != sm.writeDstOp) {
            convertTo(sm.writeDstOp, dst, dstX, dstY, width, height, mydst);
        }

        return sm;
    }


    // Copies a region of the source into a new temporary raster using the given converter
    protected LockableRaster convertFrom(OpaqueBlit op,
                                   LockableRaster source,
                                   int x, int y, int width, int height) {
        // A new raster built from width and height, into which the region is copied at 0,0.
        LockableRaster dest = new LockableRaster(width, height);

        // Lock flags come from the copy loop: index 0 for the source and 1 for the temporary
        // raster.
        try {
            int[] lf = op.getLockFlags();
            source.lock(lf[0], x,y,width,height);
            dest.lock(lf[1], 0,0,width, height);
            op.OpaqueBlit(source.id, dest.id, width, height);
        } catch (RasterLockingException rle) {
            // On a locking failure, the temporary raster is returned without the copy. The finally
            // block still unlocks both rasters before the return completes.
            return dest;
        } finally {
            dest.unlock();
            source.unlock();
        }
        return dest;
    }

    // Writes a temporary raster back into a region of the destination
    protected void convertTo(OpaqueBlit op, LockableRaster dest, int x, int y,
                             int width, int height, LockableRaster tmp) {
        // Reads tmp from 0,0 and writes it to dest at x,y. A locking failure returns without
        // writing, and both rasters are unlocked either way.
        try {
            int[] lf = op.getLockFlags();
            tmp.lock(lf[0], 0,0,width,height);
            dest.lock(lf[1], x,y,width, height);
            op.OpaqueBlit(tmp.id, dest.id, width, height);
        } catch (RasterLockingException rle) {
            return;
        } finally {
            dest.unlock();
            tmp.unlock();
        }
    }

    //
    // Locates a unary primitive such as DrawLine for a destination type
    //
    private class PerformUnaryGraphicsPrimitive {
        /**
         * Null when no strategy found a loop.
         */
        GraphicsPrimitive coreOp;
        /**
         * readDstOp and writeDstOp are set together or both stay null. The text methods refuse
         * lookups that need them.
         */
        OpaqueBlit        readDstOp;
        OpaqueBlit        writeDstOp;
        String            id;
        int               srcType;
        int               dstType;
        String            deviceID;

        /**
         * Unary counterpart of the binary lookup: a direct loop for the destination type, then the
         * loop registered for -1, then a loop on a metaFormat copy of the destination. srcType is
         * never set here, so it stays 0 in the debug output.
         */
        public PerformUnaryGraphicsPrimitive(String methodID,
                                             int surface,
                                             String deviceIdentification)
        {
            id = methodID;
            dstType = surface;
            deviceID = deviceIdentification;
            // Strategy 1: a loop registered for the exact destination type.
            coreOp = GraphicsPrimitiveMgr.locate(id, new int[] {dstType}, deviceID);
            if (null != coreOp) { return; }

            // Surface types -8 and BYTE_BINARY never take the loop registered for -1. They go
            // straight to the metaFormat fallback.
            if ((surface != -8) && (surface != BufferedImage.TYPE_BYTE_BINARY)) {
                // Strategy 2: a loop registered under type -1, used without conversions for every
                // surface except the two excluded above.
                coreOp = GraphicsPrimitiveMgr.locate(id, new int [] {-1}, deviceID);
                if (null != coreOp) {
                    if (debugLog)
                        System.err.println("Unary Strategy 2 " + srcType +" " + dstType);

                    return;
                }
            }

            // Strategy 3: a loop for metaFormat, run on a converted copy of the destination. Both
            // converters must exist, or all three fields are cleared.
            coreOp = GraphicsPrimitiveMgr.locate(id, new int[]{metaFormat}, deviceID);
            if (null != coreOp) {
                readDstOp  = createConverter(dstType, metaFormat);
                writeDstOp = createConverter(metaFormat, dstType);
                if ((null != readDstOp) && (null != writeDstOp)) {
                    if (debugLog)
                        System.err.println("Unary Strategy 3 " + srcType +" " + dstType);

                    return;
                } else {
                    reportError(id, dstType);
                    coreOp = null;
                    readDstOp = null;
                    writeDstOp = null;
                }
            }

            reportError(id, dstType);
        }

        /**
         * Same fallback as the binary version: the exact copy loop, else the copy loop for
         * defaultFormat to defaultFormat, else null.
         */
        private OpaqueBlit createConverter(int from, int to) {
            int types[];
            GraphicsPrimitive blitter;

            types = new int[]{from, to};
            blitter = GraphicsPrimitiveMgr.locate(copyID, types, deviceID);
            if (null != blitter) {
                return (OpaqueBlit) blitter;
            } else {
                types = new int[]{defaultFormat, defaultFormat};
                blitter = GraphicsPrimitiveMgr.locate(copyID, types, deviceID);
                return (OpaqueBlit) blitter;
            }
        }

        /**
         * Silent unless debugTrace is on.
         */
        private void reportError(String methodID, int surface) {
            if (!debugTrace) { return; }
            System.err.println("Unary Graphics Operation failed:");
            System.err.println(" primitive: [" + methodID + "]");
            System.err.println(" surface: [" + GraphicsPrimitive.typeStr(surface) + "]");
        }
    }


    /**
     * Paints color into the region dX,dY,width,height of sg2d with the ColorPaint loop, using
     * rule, the constant alpha, and the mask alphaData from offs with scanline aScan. A cache's
     * raster and lookup are reused only when it belongs to sg2d, and the lookup only when it is a
     * ColorPaint lookup for the raster's type. Returns a cache object for the next call, or prints
     * a stack trace and returns null when no loop exists.
     */
    public Object compositeColorLoop(SunGraphics2D sg2d,
                                 int rule, float alpha, byte[] alphaData,
                                 int offs, int aScan,
                                 int dX, int dY, int width, int height,
                                 Color color,
                                 Object cachedState)
    {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState cstate = null;
        if (null != cachedState) {
            cstate = (UnaryCachedState) cachedState;
            if  (cstate.the2D == sg2d) {
                lt = cstate.theLR;
                sm = cstate.ugp;

                // A cache made by another unary method holds a different signature, so the lookup
                // is rebuilt here.
                if ((!sm.id.equals(ColorPaint.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
            sm = new PerformUnaryGraphicsPrimitive(ColorPaint.getMethodSignature(),
                                                         lt.type,
                                                         lt.devID);
        }


        if ((null != sm) && (null != sm.coreOp)) {

            // A new cache is created only when none was passed in.
            if (cstate == null) {
                cstate = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            int tmpDX = dX;
            int tmpDY = dY;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, dX, dY, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                ColorPaint clp = (ColorPaint) sm.coreOp;
                int lockFlags[] = clp.getLockFlags();

                // Only one lock flag is used because ColorPaint touches a single surface.
                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                clp.ColorPaint(mydst.id, rule, alphaData, offs, aScan, alpha, color);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, dX, dY, width, height, mydst);
            }
        } else {
            // The stack trace is only printed; no exception reaches the caller.
            new Exception().printStackTrace();
            return null;
        }

        return cstate;
    }

    /**
     * Intersects two rectangles by their edges. When they do not overlap, the right and bottom
     * edges are raised to the left and top edges, so width and height become 0 instead of
     * negative. Example: (0,0,10,10) with (5,5,10,10) gives (5,5,5,5), and (0,0,2,2) with
     * (5,5,2,2) gives (5,5,0,0).
     */
    private Rectangle myIntersectRect(Rectangle rect1, Rectangle rect2)
    {
        int rect1Left = rect1.x;
        int rect1Right = rect1Left + rect1.width;
        int rect1Top = rect1.y;
        int rect1Bottom = rect1Top + rect1.height;
        int rect2Left = rect2.x;
        int rect2Right = rect2Left + rect2.width;
        int rect2Top = rect2.y;
        int rect2Bottom = rect2Top + rect2.height;

        int resultLeft = (rect1Left > rect2Left) ? rect1Left : rect2Left;
        int resultRight = (rect1Right < rect2Right) ? rect1Right : rect2Right;
        int resultTop = (rect1Top > rect2Top) ? rect1Top : rect2Top;
        int resultBottom = (rect1Bottom < rect2Bottom) ? rect1Bottom : rect2Bottom;

        resultRight = (resultLeft > resultRight) ? resultLeft : resultRight;
        resultBottom = (resultTop > resultBottom) ? resultTop : resultBottom;

        return new Rectangle (resultLeft, resultTop,
                              resultRight - resultLeft,
                              resultBottom - resultTop);
    }

    /**
     * Uncached line drawing: a new raster and a new lookup are made on every call. The region that
     * is locked, and converted when needed, is the inclusive bounding box of the two endpoints;
     * the loop receives the endpoints unchanged.
     */
    public void drawLine(SunGraphics2D sg2d, int sX, int sY, int eX, int eY)
    {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(DrawLine.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            // Example: endpoints (10,5) and (3,8) give left 3, top 5, width 8 and height 4,
            // because both ends are included.
            int left   = (sX > eX) ? eX     : sX;
            int top    = (sY > eY) ? eY     : sY;
            int width  = (sX > eX) ? sX-eX+1 : eX-sX+1;
            int height = (sY > eY) ? sY-eY+1 : eY-sY+1;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                DrawLine dl= (DrawLine) sm.coreOp;
                int lockFlags[] = dl.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dl.DrawLine(mydst.id, sg2d.getColor(), sX,sY,eX,eY);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            // With no loop, the line is not drawn and a stack trace is printed.
            new Exception().printStackTrace();
        }
    }

    /**
     * Uncached rectangle fill. It locks exactly w by h at l,t and gives the loop the corner inside
     * the locked raster, which becomes 0,0 when the destination was converted.
     */
    public void fillRect(SunGraphics2D sg2d, int l, int t, int w, int h) {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(FillRect.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            int tmpDX = l;
            int tmpDY = t;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, l, t, w, h);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                FillRect fr = (FillRect) sm.coreOp;
                int lockFlags[] = fr.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, w, h);
                fr.FillRect(mydst.id, sg2d.getColor(), tmpDX,tmpDY,w,h);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, l, t, w, h, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }
    }

    /**
     * Draws numPolys polygons through the DrawPolygons loop. The vertices are not measured: the
     * lock and any conversion cover the whole composite bounds.
     */
    public void drawPolys(SunGraphics2D sg2d,  int[] xP, int[] yP,
                           int[] nP, int numPolys, boolean isClosed)
    {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(DrawPolygons.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                DrawPolygons dp= (DrawPolygons) sm.coreOp;
                int lockFlags[] = dp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dp.DrawPolygons(mydst.id, sg2d.getColor(), xP, yP, nP, numPolys, isClosed);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }
    }

    /**
     * Filled counterpart of drawPolys; it also locks the whole composite bounds rather than the
     * polygons' extent.
     */
    public void fillPolys(SunGraphics2D sg2d,  int[] xP, int[] yP,
                           int[] nP, int numPolys, boolean isClosed)
    {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(FillPolygons.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                FillPolygons fp= (FillPolygons) sm.coreOp;
                int lockFlags[] = fp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                fp.FillPolygons(mydst.id, sg2d.getColor(), xP, yP, nP, numPolys, isClosed);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }
    }

    /**
     * Fills spans in the current colour. The path box from the iterator gives left, top, right and
     * bottom, so width is right minus left; that box is locked in both branches.
     */
    public void fillSpans(SunGraphics2D sg2d, SpanIterator si) {
        int[] span = new int[4];
        si.getPathBox(span);
        int left   = span[0];
        int top    = span[1];
        int width  = span[2] - left;
        int height = span[3] - top;
        LockableRaster lt = new LockableRaster(sg2d);
        int[] types = new int[] {lt.type};
        // Only a FillSpans loop for the exact destination type is tried here, without the fallback
        // strategies.
        GraphicsPrimitive prim = GraphicsPrimitiveMgr.locate(FillSpans.getMethodSignature(), types, lt.devID);
        if (prim != null) {
            try {
                FillSpans fs = (FillSpans) prim;
                // A locking failure returns with nothing drawn; the raster is unlocked in either
                // case.
                lt.lock(fs.getLockFlags()[0], left, top, width, height);
                fs.FillSpans(lt.id, sg2d.getColor(), si);
            } catch (RasterLockingException rle) {
                return;
            } finally {
                lt.unlock();
            }
        } else {
            // The fallback accepts only a FillRect lookup that works on the destination directly.
            // A missing lookup, or one that needs metaFormat conversion, prints a stack trace and
            // draws nothing.
            PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(FillRect.getMethodSignature(),
                                                                                     lt.type,
                                                                                     lt.devID);
            if ((null == sm) || (null == sm.coreOp) || (null != sm.readDstOp) ||
                (null != sm.writeDstOp)) {
                new Exception().printStackTrace();
                return;
            }
            // no span loop for this surface, so fill each span as a rectangle
            FillRect fr = (FillRect) sm.coreOp;
            Color color = sg2d.getColor();
            try {
                lt.lock(fr.getLockFlags()[0], left, top, width, height);
                ImageData id = lt.id;
                while (si.nextSpan(span)) {
                    // Each span holds x0,y0,x1,y1. Example: span 2,3,7,4 fills a 5 by 1 rectangle
                    // at 2,3.
                    fr.FillRect(id, color, span[0], span[1], span[2] - span[0], span[3] - span[1]);
                }
            } catch (RasterLockingException rle) {
                return;
            } finally {
                lt.unlock();
            }
        }
    }

    /**
     * Uncached outline rectangle. The lock covers w+1 by h+1 pixels because the outline includes
     * both the right and bottom edges; any conversion copies only w by h.
     */
    public void drawRect(SunGraphics2D sg2d, int l, int t, int w, int h) {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(DrawRect.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            int tmpDX = l;
            int tmpDY = t;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, l, t, w, h);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                DrawRect fr = (DrawRect) sm.coreOp;
                int lockFlags[] = fr.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, w+1, h+1);
                fr.DrawRect(mydst.id, sg2d.getColor(), tmpDX,tmpDY,w,h);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, l, t, w, h, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }
    }

    /**
     * Rounded rectangles, ovals and arcs are not drawn by loops here. They are built as float
     * shapes and handed to the shape pipe that validatePipe installed on sg2d.
     */
    public void drawRoundRect(SunGraphics2D sg2d, int x, int y, int w, int h, int arcW, int arcH) {

        sg2d.shapepipe.draw(sg2d,  new RoundRectangle2D.Float(x, y, w, h, arcW, arcH));
    }
    public void drawOval(SunGraphics2D sg2d, int x, int y, int w, int h) {
        sg2d.shapepipe.draw(sg2d,  new Ellipse2D.Float(x, y, w, h));
    }
    public void drawArc(SunGraphics2D sg2d, int x, int y, int w, int h,
                         int startAngle, int endAngle) {

        // endAngle is passed as the Arc2D extent, and OPEN leaves the arc's ends unjoined.
        sg2d.shapepipe.draw(sg2d,  new Arc2D.Float(x, y, w, h, startAngle, endAngle, Arc2D.OPEN));
    }

    /**
     * Draws an open polyline as one DrawPolygons polygon of numPoints vertices with isClosed
     * false, locking the composite bounds.
     */
    public void drawPolyline(SunGraphics2D sg2d,  int[] xP, int[] yP, int numPoints) {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(DrawPolygons.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                int[] numVerts = new int[] {numPoints};
                DrawPolygons dp= (DrawPolygons) sm.coreOp;
                int lockFlags[] = dp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dp.DrawPolygons(mydst.id, sg2d.getColor(), xP, yP, numVerts, 1, false);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }


    }

    /**
     * Same as drawPolyline, but the polygon is passed as closed.
     */
    public void drawPolygon(SunGraphics2D sg2d,  int[] xP, int[] yP, int numPoints) {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(DrawPolygons.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                int[] numVerts = new int[] {numPoints};
                DrawPolygons dp= (DrawPolygons) sm.coreOp;
                int lockFlags[] = dp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dp.DrawPolygons(mydst.id, sg2d.getColor(), xP, yP, numVerts, 1, true);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }
    }

    /**
     * Filled shapes go through sg2d.shapepipe.fill. fillArc uses PIE, so the filled region is
     * closed through the centre.
     */
    public void fillRoundRect(SunGraphics2D sg2d, int x, int y, int w, int h, int arcW, int arcH) {
        sg2d.shapepipe.fill(sg2d,  new RoundRectangle2D.Float(x, y, w, h, arcW, arcH));
    }
    public void fillOval(SunGraphics2D sg2d, int x, int y, int w, int h) {
        sg2d.shapepipe.fill(sg2d,  new Ellipse2D.Float(x, y, w, h));
    }
    public void fillArc(SunGraphics2D sg2d, int x, int y, int w, int h,
                         int startAngle, int endAngle) {
        sg2d.shapepipe.fill(sg2d,  new Arc2D.Float(x, y, w, h, startAngle, endAngle, Arc2D.PIE));
    }
    /**
     * Fills one closed polygon through the FillPolygons loop over the composite bounds.
     */
    public void fillPolygon(SunGraphics2D sg2d,  int xP[], int yP[], int numPoints) {
        LockableRaster lt = new LockableRaster(sg2d);

        PerformUnaryGraphicsPrimitive sm = new PerformUnaryGraphicsPrimitive(FillPolygons.getMethodSignature(),
                                                                                 lt.type,
                                                                                 lt.devID);
        if ((null != sm) && (null != sm.coreOp)) {
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                int[] numVerts = new int[] {numPoints};
                FillPolygons fp= (FillPolygons) sm.coreOp;
                int lockFlags[] = fp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                fp.FillPolygons(mydst.id, sg2d.getColor(), xP, yP, numVerts, 1, true);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
        }
    }

    /**
     * Cached drawLine. A cache is reused only when it belongs to sg2d, and its lookup only when it
     * is a DrawLine lookup for the raster's type. A new cache is made when none was passed in.
     * Returns the cache, or null after a stack trace when no loop exists. The locked region and
     * loop arguments match the uncached version.
     */
    public Object drawLine(SunGraphics2D sg2d, int sX, int sY, int eX, int eY,
                         Object cachedState)
    {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if (c.the2D == sg2d) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(DrawLine.getMethodSignature())) || (sm.dstType != lt.type)) {
                    sm = null;
                }
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(DrawLine.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            int left   = (sX > eX) ? eX     : sX;
            int top    = (sY > eY) ? eY     : sY;
            int width  = (sX > eX) ? sX-eX+1 : eX-sX+1;
            int height = (sY > eY) ? sY-eY+1 : eY-sY+1;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                DrawLine dl= (DrawLine) sm.coreOp;
                int lockFlags[] = dl.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dl.DrawLine(mydst.id, sg2d.getColor(), sX,sY,eX,eY);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached fillRect, with the same reuse rules as the cached drawLine but checking the FillRect
     * signature; the locked region is w by h at l,t.
     */
    public Object fillRect(SunGraphics2D sg2d, int l, int t, int w, int h,
                         Object cachedState) {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if (c.the2D == sg2d) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(FillRect.getMethodSignature())) || (sm.dstType != lt.type)) {
                    sm = null;
                }
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(FillRect.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            int tmpDX = l;
            int tmpDY = t;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, l, t, w, h);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                FillRect fr= (FillRect) sm.coreOp;
                int lockFlags[] = fr.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, w, h);
                fr.FillRect(mydst.id, sg2d.getColor(), tmpDX,tmpDY,w,h);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, l, t, w, h, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached drawPolys; the lookup must carry the DrawPolygons signature, and the locked region is
     * the whole composite bounds.
     */
    public Object drawPolys(SunGraphics2D sg2d,  int[] xP, int[] yP,
                           int[] nP, int numPolys, boolean isClosed,
                           Object cachedState)
    {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if (c.the2D == sg2d) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(DrawPolygons.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(DrawPolygons.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                DrawPolygons dp= (DrawPolygons) sm.coreOp;
                int lockFlags[] = dp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dp.DrawPolygons(mydst.id, sg2d.getColor(), xP, yP, nP, numPolys, isClosed);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached fillPolys; the lookup must carry the FillPolygons signature.
     */
    public Object fillPolys(SunGraphics2D sg2d,  int[] xP, int[] yP,
                           int[] nP, int numPolys, boolean isClosed,
                           Object cachedState)
    {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if ( c.the2D == sg2d ) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(FillPolygons.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(FillPolygons.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                FillPolygons fp= (FillPolygons) sm.coreOp;
                int lockFlags[] = fp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                fp.FillPolygons(mydst.id, sg2d.getColor(), xP, yP, nP, numPolys, isClosed);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached drawRect, locking w+1 by h+1 like the uncached version.
     */
    public Object drawRect(SunGraphics2D sg2d, int l, int t, int w, int h,
                         Object cachedState) {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if ( c.the2D == sg2d ) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(DrawRect.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(DrawRect.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            int tmpDX = l;
            int tmpDY = t;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, l, t, w, h);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                DrawRect fr= (DrawRect) sm.coreOp;
                int lockFlags[] = fr.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, w+1, h+1);
                fr.DrawRect(mydst.id, sg2d.getColor(), tmpDX,tmpDY,w,h);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, l, t, w, h, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached drawPolyline. It shares the DrawPolygons signature with drawPolys and drawPolygon, so
     * a cache from either of them for the same graphics passes the signature check here.
     */
    public Object drawPolyline(SunGraphics2D sg2d,  int[] xP, int[] yP,
                           int numPoints, Object cachedState) {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if ( c.the2D == sg2d ) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(DrawPolygons.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(DrawPolygons.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                int[]num = new int[] {numPoints};
                DrawPolygons dp= (DrawPolygons) sm.coreOp;
                int lockFlags[] = dp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dp.DrawPolygons(mydst.id, sg2d.getColor(), xP, yP, num, 1, false);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached drawPolygon; it passes the closed flag as true.
     */
    public Object drawPolygon(SunGraphics2D sg2d,  int[] xP, int[] yP,
                             int numPoints, Object cachedState) {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if ( c.the2D == sg2d ) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(DrawPolygons.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(DrawPolygons.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                int[]num = new int[] {numPoints};
                DrawPolygons dp= (DrawPolygons) sm.coreOp;
                int lockFlags[] = dp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                dp.DrawPolygons(mydst.id, sg2d.getColor(), xP, yP, num, 1, true);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }

    /**
     * Cached fillPolygon: one closed polygon of numPoints vertices.
     */
    public Object fillPolygon(SunGraphics2D sg2d,  int[] xP, int[] yP,
                             int numPoints, Object cachedState) {
        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        UnaryCachedState c = null;
        if (null != cachedState) {
            c = (UnaryCachedState) cachedState;
            if ( c.the2D == sg2d ) {
                lt = c.theLR;
                sm = c.ugp;
                if ((!sm.id.equals(FillPolygons.getMethodSignature())) || (sm.dstType != lt.type))
                    sm = null;
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (null == sm) {
        sm = new PerformUnaryGraphicsPrimitive(FillPolygons.getMethodSignature(),
                                                             lt.type,
                                                             lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp)) {
            if (c == null) {
                c = new UnaryCachedState(sg2d, lt, sm);
            }
            LockableRaster mydst = lt;
            Rectangle compBounds       = sg2d.getCompBounds();
            int left   = compBounds.x;
            int top    = compBounds.y;
            int width  = compBounds.width;
            int height = compBounds.height;
            int tmpDX = left;
            int tmpDY = top;

            if (null != sm.readDstOp) {
                mydst = convertFrom(sm.readDstOp, lt, left, top, width, height);
                tmpDX = 0;
                tmpDY = 0;
            }

            try {
                int[]num = new int[] {numPoints};
                FillPolygons fp= (FillPolygons) sm.coreOp;
                int lockFlags[] = fp.getLockFlags();

                mydst.lock(lockFlags[0], tmpDX, tmpDY, width, height);
                fp.FillPolygons(mydst.id, sg2d.getColor(), xP, yP, num, 1, true);
            } catch (RasterLockingException rle) {
            } finally {
                mydst.unlock();
            }

            if (null != sm.writeDstOp) {
                convertTo(sm.writeDstOp, lt, left, top, width, height, mydst);
            }
        } else {
            new Exception().printStackTrace();
            return null;
        }
        return c;
    }


    // Draws text through the DrawString loop, falling back to filled outlines
    // for transforms or surfaces the loop cannot handle.
    public Object drawString(SunGraphics2D sg2d, String str, float x, float y, Object cachedState)
    {
        // Outlines are used when simpleText is false or the transform flips y. null is returned,
        // so the caller keeps no cache for this call.
        if ((!sg2d.simpleText) || sg2d.transform.getScaleY() < 0.0)    {
            drawTextOutline(sg2d, str, x, y);
            return null;
        }

        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        TextCachedState c = null;
        int rot = -1;
        // Any TextCachedState is taken as is, without checking its graphics; only its lookup is
        // re-checked. A cache whose lookup is null, as one made on the outline path is, keeps the
        // null.
        if ((null != cachedState) && (cachedState instanceof TextCachedState)) {
            c = (TextCachedState) cachedState;
            lt = c.theLR;
            sm = c.ugp;
            if ((null == sm)  ||
                ((sm.id.equals(DrawString.getMethodSignature())) &&
                 (sm.dstType == lt.type))) {
                ; /* Do Nothing */
            } else { sm = null; }
        }

        Rectangle compBounds = sg2d.getCompBounds();
        int width = compBounds.width;
        int height = compBounds.height;

        // An empty composite region draws nothing and returns the cache unchanged.
        if ((width == 0) || (height == 0)) { return c; }

        // NB: Initialized in isRotated
        double[] dTx = new double[6];
        if (isRotated(c, sg2d, dTx))
        {
            // The rotation answer comes from the cache when it holds one; the native fontCanRotate
            // query runs only when it is still -1.
            if (c != null) {
                rot = c.rotate;
            }
            if (rot == -1) {
                rot = NativeFontWrapper.fontCanRotate(sg2d.getFont());
            }
            // A result of 1 goes straight to the loop. A result of 2 goes to the loop only when
            // the native check accepts this string under dTx with the current antialias and
            // metrics settings. Anything else draws outlines and returns the cache. When none was
            // passed in, the new cache holds the result but no raster or lookup.
            if (rot != 1) {
                boolean doOutline = true;
                FontRenderContext frc = sg2d.getFontRenderContext();
                if ((rot == 2) &&
                    (NativeFontWrapper.fontCanRotateText(sg2d.getFont(), str,
                                                         dTx,
                                                         frc.isAntiAliased(),
                                                         frc.usesFractionalMetrics())))
                {
                    doOutline = false;
                }
                if (doOutline) {
                    if (null == c) {
                        c = new TextCachedState(sg2d, null, null, rot);
                    }
                    drawTextOutline(sg2d, str, x, y);
                    return c;
                }
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        // A BYTE_INDEXED surface on a HackWorkAround2DIndexed graphics always uses outlines. null
        // is returned so the caller keeps no cache for it.
        if (lt.type == BufferedImage.TYPE_BYTE_INDEXED) {
            if (sg2d instanceof HackWorkAround2DIndexed) {
                drawTextOutline(sg2d, str, x, y);
                return null;
            }
        }

        // The lookup is built for the raster's type only when the cache had none that fit.
        if (null == sm) {
            sm = new PerformUnaryGraphicsPrimitive(DrawString.getMethodSignature(),
                                                   lt.type,
                                                   lt.devID);
        }

        // Text loops run only on the destination itself. A lookup that needs metaFormat conversion
        // falls through to outlines and a null return.
        if ((null != sm) && (null != sm.coreOp) && (null == sm.readDstOp) &&
            (null == sm.writeDstOp) ) {

            if (c == null) {
                c = new TextCachedState(sg2d, lt, sm, rot);
            }
            // fastPath was decided when the cache was created. If drawStringSpeed reports false,
            // drawing continues through the loop below.
            if (c.fastPath &&
                NativeFontWrapper.testShapingString(str))
            {
                if (sg2d.drawStringSpeed(str, x, y)) {
                    return c;
                }
            }

            LockableRaster mydst = lt;
            int tmpDX = compBounds.x;
            int tmpDY = compBounds.y;
            // getOrigin maps the user-space point into device space with the linear part of the
            // graphics transform, then adds the translation of the glyph matrix.
            double[] ptr = c.getOrigin(x, y);
            x = (float) ptr[0];
            y = (float) ptr[1];

            if (width == 0 || height == 0) {
                return c;
            }

            try {
                DrawString ds = (DrawString) sm.coreOp;
                // The lock region is narrowed only when clipping is enabled, the device x scale is
                // exactly 1, and the glyph matrix is an unsheared, uniform, positive scale;
                // otherwise the whole composite bounds is locked.
                if (doClip && (c.devTX[0] == 1.0) &&
                    (dTx[0] == dTx[3]) && (dTx[1] == 0.0) && (dTx[2] == 0.0) && (dTx[0] > 0.0))
                {
                    // Example: with iMaxAscent 12 and iMaxDescent 4, text whose chars are all in
                    // range gives mascent 12 and mdescent 6. Other text gives 18 and 10. extent is
                    // 12 in both cases.
                    int mascent  = c.iMaxAscent;
                    int mdescent = c.iMaxDescent;
                    int extent = c.iMaxAscent;

                    // leave extra room above and below the baseline; more
                    // when the text has characters outside the common ranges
                    if (!RasterOutputManager.inBounds(str)){
                        mascent = 3 * mascent / 2;
                        mdescent = 5 * mdescent / 2;
                    }
                    else {
                        mdescent = 3 * mdescent / 2;
                    }

                    // The region starts extent pixels left of x and mascent above y, but never
                    // before the composite bounds. Example: bounds at 0,0, x 100, y 50, extent 12
                    // and mascent 12 give tmpDX 88 and tmpDY 38.
                    tmpDX += (compBounds.x > (((int) x) - extent)) ? 0 : (((int) x) - compBounds.x - extent);
                    tmpDY += (compBounds.y > (y - mascent)) ? 0 : (((int) y) - compBounds.y - mascent);


                    // Example: a string 60 pixels wide with extent 12 gives width 84, unless tmpDX
                    // plus 84 passes the right edge of the bounds; then the rest of the bounds
                    // width is used.
                    if (useBounds) {
                    	// measure the string instead of using the remaining clip width
                    	int tWidth = (int)(c.theFont.getStringBounds(str, c.frc).getWidth());
                    	tWidth += (2*extent);
                        if ((tmpDX + tWidth) > compBounds.x + width) {
                    	    width -= tmpDX - compBounds.x;
                        } else {
                    	    width = tWidth;
                        }
                    } else {
                    	// Without measuring, the region runs from tmpDX to the right edge of the
                    	// composite bounds.
                    	width -= tmpDX - compBounds.x;
                    }

                    // Height is ascent plus descent around the baseline, each cut at the region
                    // top or the bounds bottom. Example: y 50, tmpDY 38, mascent 12, bounds bottom
                    // 200 and mdescent 6 give a height of 18.
                    int tAscent = (y - mascent < tmpDY) ? (((int) y) - tmpDY) : mascent;
                    int tDescent = (y + mdescent > compBounds.y + height) ? (compBounds.y + height - ((int) y)) : mdescent;
                    height  = tAscent + tDescent;

                }

                // The inner finally unlocks after the loop returns. A locking failure is caught
                // outside, skips the loop and ends in return c with nothing drawn.
                mydst.lock(ds.getLockFlags()[0], tmpDX, tmpDY, width, height);
                try {
                    // The loop gets the colour, font and glyph matrix captured in the cache.
                    ds.DrawString(mydst.id, str, x, y, c.theColor, c.theFont, c.matrix,
                                  c.frc.isAntiAliased(), c.frc.usesFractionalMetrics());
                    return c;
                } finally {
                    mydst.unlock();
                }
            } catch (RasterLockingException rle) {
            }
        } else {
            drawTextOutline(sg2d, str, x, y);
            return null;
        }
        return c;
    }


    /**
     * Draws a GlyphVector at xo,yo with the DrawGlyphVector loop, falling back to outlines built
     * from the vector. cachedState must be null or a TextCachedState. The font, glyph matrix and
     * render context come from the glyph vector; the colour comes from the cache.
     */
    public Object drawGlyphVector(SunGraphics2D sg2d, GlyphVector gv,
                                  float xo, float yo,
                               Object cachedState) {

        if ((!sg2d.simpleText) || sg2d.transform.getScaleY() < 0.0) {
                    drawGlyphVectorOutline(sg2d, gv, xo, yo);
            return null;
        }

        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        TextCachedState c = null;
        if (null != cachedState) {
            c = (TextCachedState) cachedState;
            lt = c.theLR;
            sm = c.ugp;
            if ((!sm.id.equals(DrawGlyphVector.getMethodSignature())) ||
                (sm.dstType != lt.type)) {
                sm = null;
            }
        }

        Rectangle compBounds = sg2d.getCompBounds();
        int width = compBounds.width;
        int height = compBounds.height;

        if ((width == 0) || (height == 0)) { return c; }

        Font f = gv.getFont();
        // A cache made for a different Font object, compared by identity, is dropped.
        if ((c != null) && (c.theFont != f)) {
            c = null;
        }
        FontRenderContext frc = gv.getFontRenderContext();

        // The glyph matrix is the graphics transform times the font transform times the render
        // context transform times the font size scale, so a glyph point is scaled by the size
        // first. Example: size 12 with identity transforms gives 12,0,0,12,0,0.
        float fontSize         = f.getSize2D();
        AffineTransform at = frc.getTransform();
        at.scale(fontSize, fontSize);
        at.preConcatenate( f.getTransform() );
        at.preConcatenate( sg2d.transform );
        double[]  dTx = new double[6];
        at.getMatrix(dTx);

        // Unlike in drawString, the rotation answer is not taken from a cache here; fontCanRotate
        // is asked on every call whose matrix is not a uniform positive scale.
        if ((dTx[0] == dTx[3]) && (dTx[1] == 0.0) && (dTx[2] == 0.0) && (dTx[0] > 0.0))
        {
            // the typical case.
        } else {
            int rot = NativeFontWrapper.fontCanRotate(f);
            if (rot != 1) {
                boolean doOutline = true;
                if ((rot == 2) &&
                    (NativeFontWrapper.fontCanRotateGlyphVector(f,
                                                                gv.getGlyphCodes(0, gv.getNumGlyphs(), null),
                                                                dTx,
                                                                frc.isAntiAliased(),
                                                                frc.usesFractionalMetrics())))
                {
                    doOutline = false;
                }
                if (doOutline) {
                    drawGlyphVectorOutline(sg2d, gv, xo, yo);
                    return c;
                }
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (lt.type == BufferedImage.TYPE_BYTE_INDEXED) {
            if (sg2d instanceof HackWorkAround2DIndexed) {
                drawGlyphVectorOutline(sg2d, gv, xo, yo);
                return null;
            }
        }

        if (null == sm) {
            sm = new PerformUnaryGraphicsPrimitive(DrawGlyphVector.getMethodSignature(),
                                                   lt.type,
                                                   lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp) && (null == sm.readDstOp) &&
            (null == sm.writeDstOp) ) {

            if (c == null) {
                // The new cache is bound to the glyph vector's font, with rotate left at -1.
                c = new TextCachedState(sg2d, lt, sm, f);
            }

            LockableRaster mydst = lt;
            int tmpDX = compBounds.x;
            int tmpDY = compBounds.y;

            double[] ptr = c.getOrigin(xo, yo);
            float x = (float) ptr[0];
            float y = (float) ptr[1];

            if (width == 0 || height == 0) {
                return c;
            }

            // For glyph vectors the narrowed region always uses the enlarged margins: 3/2 of the
            // maximum ascent above and 5/2 of the maximum descent below, with the rest of the
            // bounds width. Example: iMaxAscent 12 and iMaxDescent 4 give 18 and 10.
            if (doClip && (c.devTX[0] == 1.0) &&
                (dTx[0] == dTx[3]) && (dTx[1] == 0.0) && (dTx[2] == 0.0) && (dTx[0] > 0.0))
            {
                int mascent  = 3 * c.iMaxAscent / 2;
                int mdescent = 5 * c.iMaxDescent / 2;
                int extent   =     c.iMaxAscent;

                tmpDX += (compBounds.x > (((int) x) - extent)) ? 0 : (((int) x) - compBounds.x - extent);
                tmpDY += (compBounds.y > (y - mascent)) ? 0 : (((int) y) - compBounds.y - mascent);

                width -= tmpDX - compBounds.x;
                int tAscent = (y - mascent < tmpDY) ? (((int) y) - tmpDY) : mascent;
                int tDescent = (y + mdescent > compBounds.y + height) ? (compBounds.y + height - ((int) y)) : mdescent;
                height  = tAscent + tDescent;
            }

            try {
                DrawGlyphVector dgv = (DrawGlyphVector) sm.coreOp;
                mydst.lock(dgv.getLockFlags()[0], tmpDX, tmpDY, width, height);
                // The loop receives both the freshly computed glyph matrix and the cached device
                // transform, plus the vector's antialias and metrics flags.
                dgv.DrawGlyphVector(mydst.id, gv, x, y, c.theColor, f, dTx, c.devTX,
                                    frc.isAntiAliased(), frc.usesFractionalMetrics());
            } catch (RasterLockingException rle) {
                // A locking failure returns the cache without drawing; the finally block still
                // unlocks.
                return c;
            } finally {
                mydst.unlock();
            }
        } else {
            drawGlyphVectorOutline(sg2d, gv, xo, yo);
            return null;
        }
        return c;
    }

    /**
     * Follows the drawString flow for length chars of data from offset, drawn with the DrawChars
     * loop. The device origin from getOrigin is truncated to ints before use. Example: 10.7, 20.2
     * becomes 10, 20.
     */
    public Object drawChars(SunGraphics2D sg2d, char[] data, int offset, int length,
                            int x, int y, Object cachedState)
    {
        if ((!sg2d.simpleText) || sg2d.transform.getScaleY() < 0.0)    {
            drawTextOutline(sg2d, new String(data, offset, length), x, y);
            return null;
        }

        LockableRaster lt = null;
        PerformUnaryGraphicsPrimitive sm = null;
        TextCachedState c = null;
        int rot = -1;
        // Same cache rules as drawString: any TextCachedState is taken, and only a lookup with the
        // DrawChars signature and a matching type survives.
        if ((null != cachedState) && (cachedState instanceof TextCachedState)) {
            c = (TextCachedState) cachedState;
            lt = c.theLR;
            sm = c.ugp;
            if ((null == sm)  ||
                ((sm.id.equals(DrawChars.getMethodSignature())) &&
                 (sm.dstType == lt.type))) {
                ; /* Do Nothing */
            } else { sm = null; }
        }

        Rectangle compBounds = sg2d.getCompBounds();
        int width = compBounds.width;
        int height = compBounds.height;

        if ((width == 0) || (height == 0)) { return c; }

        // NB: Initialized in isRotated
        double[] dTx = new double[6];
        if (isRotated(c, sg2d, dTx))
        {
            if (c != null) {
                rot = c.rotate;
            }
            if (rot == -1) {
                rot = NativeFontWrapper.fontCanRotate(sg2d.getFont());
            }
            if (rot != 1) {
                boolean doOutline = true;
                FontRenderContext frc = sg2d.getFontRenderContext();
                if ((rot == 2) &&
                    (NativeFontWrapper.fontCanRotateText(sg2d.getFont(),
                                                         new String(data, offset, length),
                                                         dTx,
                                                         frc.isAntiAliased(),
                                                         frc.usesFractionalMetrics())))
                {
                    doOutline = false;
                }
                if (doOutline) {
                    if (null == c) {
                        c = new TextCachedState(sg2d, null, null, rot);
                    }
                    drawTextOutline(sg2d, new String(data, offset, length), x, y);
                    return c;
                }
            }
        }

        if (null == lt) {
            lt = new LockableRaster(sg2d);
        }

        if (lt.type == BufferedImage.TYPE_BYTE_INDEXED) {
            if (sg2d instanceof HackWorkAround2DIndexed) {
                drawTextOutline(sg2d, new String(data, offset, length), x, y);
                return null;
            }
        }

        if (null == sm) {
            sm = new PerformUnaryGraphicsPrimitive(DrawChars.getMethodSignature(),
                                                   lt.type,
                                                   lt.devID);
        }

        if ((null != sm) && (null != sm.coreOp) && (null == sm.readDstOp) &&
            (null == sm.writeDstOp) ) {

            if (c == null) {
                c = new TextCachedState(sg2d, lt, sm, rot);
            }
            // The shaping test runs on the chosen slice of data, and the fast path is given a
            // String made from the same slice.
            if (c.fastPath &&
                NativeFontWrapper.testShapingChars(data, offset, length))
            {
                if (sg2d.drawStringSpeed(new String(data, offset, length), x, y)) {
                    return c;
                }
            }

            LockableRaster mydst = lt;
            int tmpDX = compBounds.x;
            int tmpDY = compBounds.y;
            double[] ptr = c.getOrigin(x, y);
            int x1 = (int) ptr[0];
            int y1 = (int) ptr[1];

            if (width == 0 || height == 0) {
                return c;
            }

            try {
                DrawChars ds = (DrawChars) sm.coreOp;
                if (doClip && (c.devTX[0] == 1.0) &&
                    (dTx[0] == dTx[3]) && (dTx[1] == 0.0) && (dTx[2] == 0.0) && (dTx[0] > 0.0))
                {
                    int mascent  = c.iMaxAscent;
                    int mdescent = c.iMaxDescent;
                    int extent = c.iMaxAscent;

                    if (!RasterOutputManager.inBounds(data)) {
                        mascent = 3 * mascent / 2;
                        mdescent = 5 * mdescent / 2;
                    } else {
                        mdescent = 3 * mdescent / 2;
                    }

                    // The offsets match drawString but use the truncated origin x1,y1.
                    tmpDX += (compBounds.x > (x1 - extent)) ? 0 : (x1 - compBounds.x - extent);
                    tmpDY += (compBounds.y > (y1 - mascent)) ? 0 : (y1 - compBounds.y - mascent);

                    // When measuring, the width comes from the bounds of chars offset up to offset
                    // plus length, plus twice extent, capped at the remaining bounds width.
                    if (useBounds) {
                    	// measure the characters instead of using the remaining clip width
                    	int tWidth = (int)(c.theFont.getStringBounds(data, offset, offset+length, c.frc).getWidth());
                    	tWidth += (2*extent);
                        if ((tmpDX + tWidth) > compBounds.x + width) {
                    	    width -= tmpDX - compBounds.x;
                        } else {
                    	    width = tWidth;
                        }
                    } else {
                    	width -= tmpDX - compBounds.x;
                    }

                    int tAscent = (y1 - mascent < tmpDY) ? (y1 - tmpDY) : mascent;
                    int tDescent = (y1 + mdescent > compBounds.y + height) ? (compBounds.y + height - y1) : mdescent;
                    height  = tAscent + tDescent;
                }

                // The inner finally unlocks after the loop; a locking failure skips the loop and
                // falls through to return c.
                mydst.lock(ds.getLockFlags()[0], tmpDX, tmpDY, width, height);
                try {
                    ds.DrawChars(mydst.id, data, offset, length, x1, y1, c.theColor, c.theFont, c.matrix,
                                 c.frc.isAntiAliased(), c.frc.usesFractionalMetrics());
                    return c;
                } finally {
                    mydst.unlock();
                }
            } catch (RasterLockingException rle) {
            }
        } else {
            drawTextOutline(sg2d, new String(data, offset, length), x, y);
            return null;
        }
        return c;
    }

    /**
     * Draws length bytes of data from offset. With useString, the bytes are decoded into a String
     * with the platform default charset and drawn through drawString. Otherwise the DrawBytes loop
     * gets the raw bytes. Outlines, rotation checks and range tests then use String(data, 0,
     * offset, length), which turns each byte into a char from 0 to 255.
     */
    public Object drawBytes(SunGraphics2D sg2d, byte[] data, int offset, int length,
                          int x, int y, Object cachedState)
    {
        if (useString) {
            return drawString(sg2d, new String(data, offset, length), x, y, cachedState);
        }
        else {
            if ((!sg2d.simpleText) ||
                sg2d.transform.getScaleY() < 0.0)    {
                drawTextOutline(sg2d, new String(data, 0, offset, length), x, y);
                return null;
            }

            LockableRaster lt = null;
            PerformUnaryGraphicsPrimitive sm = null;
            TextCachedState c = null;
            int rot = -1;
            // Same cache rules as drawString, checking the DrawBytes signature.
            if ((null != cachedState) && (cachedState instanceof TextCachedState)) {
                c = (TextCachedState) cachedState;
                lt = c.theLR;
                sm = c.ugp;
                if ((null == sm)  ||
                    ((sm.id.equals(DrawBytes.getMethodSignature())) &&
                     (sm.dstType == lt.type))) {
                    ; /* Do Nothing */
                } else { sm = null; }
            }

            Rectangle compBounds = sg2d.getCompBounds();
            int width = compBounds.width;
            int height = compBounds.height;


            if ((width == 0) || (height == 0)) { return c; }

            // NB: Initialized in isRotated
            double[] dTx = new double[6];
            if (isRotated(c, sg2d, dTx))
            {
                if (c != null) {
                    rot = c.rotate;
                }
                if (rot == -1) {
                    rot = NativeFontWrapper.fontCanRotate(sg2d.getFont());
                }
                if (rot != 1)
                {
                    boolean doOutline = true;
                    FontRenderContext frc = sg2d.getFontRenderContext();
                    if ((rot == 2) &&
                        (NativeFontWrapper.fontCanRotateText(sg2d.getFont(),
                                                             new String(data, 0, offset, length),
                                                             dTx,
                                                             frc.isAntiAliased(),
                                                             frc.usesFractionalMetrics())))
                    {
                        doOutline = false;
                    }
                    if (doOutline) {
                        if (null == c) {
                            c = new TextCachedState(sg2d, null, null, rot);
                        }
                        drawTextOutline(sg2d, new String(data, 0, offset, length), x, y);
                        return c;
                    }
                }
            }

            if (null == lt) {
                lt = new LockableRaster(sg2d);
            }

            if (lt.type == BufferedImage.TYPE_BYTE_INDEXED) {
                if (sg2d instanceof HackWorkAround2DIndexed) {
                    drawTextOutline(sg2d, new String(data, 0, offset, length), x, y);
                    return null;
                }
            }

            if (null == sm) {
                sm = new PerformUnaryGraphicsPrimitive(DrawBytes.getMethodSignature(),
                                                       lt.type,
                                                       lt.devID);
            }

            if ((null != sm) && (null != sm.coreOp) && (null == sm.readDstOp) &&
                (null == sm.writeDstOp) ) {

                if (c == null) {
                    c = new TextCachedState(sg2d, lt, sm, rot);
                }
                // Unlike drawString and drawChars, no native shaping test runs before the fast
                // path. The fast path receives the bytes decoded with the default charset.
                if (c.fastPath &&
                    sg2d.drawStringSpeed(new String(data, offset, length), x, y))
                {
                    return c;
                }

                LockableRaster mydst = lt;
                int tmpDX = compBounds.x;
                int tmpDY = compBounds.y;
                // The origin is truncated to ints, as in drawChars.
                double[] ptr = c.getOrigin(x, y);
                int x1 = (int) ptr[0];
                int y1 = (int) ptr[1];

                if (width == 0 || height == 0) {
                    return c;
                }

                try {
                    DrawBytes ds = (DrawBytes) sm.coreOp;
                    if (doClip && (c.devTX[0] == 1.0) &&
                        (dTx[0] == dTx[3]) && (dTx[1] == 0.0) && (dTx[2] == 0.0) && (dTx[0] > 0.0))
                    {
                        int mascent  = c.iMaxAscent;
                        int mdescent = c.iMaxDescent;
                        int extent = c.iMaxAscent;

                        // tStr holds one char per byte and serves both the range test and the
                        // measured width.
                        String tStr =  new String(data, 0, offset, length);
                        if (!RasterOutputManager.inBounds(tStr)) {
                            mascent = 3 * mascent / 2;
                            mdescent = 5 * mdescent / 2;
                        } else {
                            mdescent = 3 * mdescent / 2;
                        }

                        tmpDX += (compBounds.x > (x1 - extent)) ? 0 : (x1 - compBounds.x - extent);
                        tmpDY += (compBounds.y > (y1 - mascent)) ? 0 : (y1 - compBounds.y - mascent);

                        if (useBounds) {
                        	// measure the string instead of using the remaining clip width
                        	int tWidth = (int)(c.theFont.getStringBounds(tStr, c.frc).getWidth());
                        	tWidth += (2*extent);
                            if ((tmpDX + tWidth) > compBounds.x + width) {
                        	    width -= tmpDX - compBounds.x;
                            } else {
                        	    width = tWidth;
                            }
                        } else {
                        	width -= tmpDX - compBounds.x;
                        }

                        int tAscent = (y1 - mascent < tmpDY) ? (y1 - tmpDY) : mascent;
                        int tDescent = (y1 + mdescent > compBounds.y + height) ? (compBounds.y + height - y1) : mdescent;
                        height  = tAscent + tDescent;

                    }

                    // Here the lock sits inside the same try as the loop. A locking failure
                    // returns the cache, and the finally block unlocks.
                    mydst.lock(ds.getLockFlags()[0], tmpDX, tmpDY, width, height);
                    ds.DrawBytes(mydst.id, data, offset, length, x1, y1, c.theColor, c.theFont, c.matrix,
                                 c.frc.isAntiAliased(), c.frc.usesFractionalMetrics());
                } catch (RasterLockingException rle) {
                    return c;
                } finally {
                    mydst.unlock();
                }
            } else {
                drawTextOutline(sg2d, new String(data, 0, offset, length), x, y);
                return null;
            }
            return c;
        }
    }

    /**
     * Text cache: extends the unary cache with values captured from the graphics when it is
     * created, namely the glyph matrix, device transform, font, colour, render context, font
     * metrics and fastPath decision. The string, char and byte methods pass the cached colour,
     * font and matrix to their loops, so a reused cache draws with the state sg2d had at creation.
     */
    private class TextCachedState extends UnaryCachedState {
        /**
         * Glyph matrix in getMatrix order: graphics transform times font transform times render
         * context transform times the font size scale.
         */
        double[] matrix;
        /**
         * The graphics transform alone. Its element 0, the x scale, must be exactly 1 for the
         * narrowed lock region and for the fast path.
         */
        double[] devTX;
        boolean usesFractionalMetrics;
        Font     theFont;
        /**
         * Cached result of fontCanRotate, or -1 when not yet known.
         */
        int      rotate;
        /**
         * The colour at creation; the loops draw with this value.
         */
        Color    theColor;
        FontRenderContext frc;
        /**
         * True only when every condition tested in initTCS holds.
         */
        boolean fastPath;
        FontMetrics theFM;
        /**
         * Maximum ascent and descent of theFont, used to size the narrowed lock region.
         */
        int  iMaxAscent, iMaxDescent;

        /**
         * Used by the string, char and byte methods, with the graphics' current font. nLt and nSm
         * are null for a cache made on the outline path.
         */
        TextCachedState(SunGraphics2D sg2d, LockableRaster nLt,
                        PerformUnaryGraphicsPrimitive nSm,
                        int nRot) {
            super(sg2d, nLt, nSm);
            theFont = sg2d.getFont();
            rotate = nRot;
            initTCS(sg2d);
        }
        /**
         * Used by drawGlyphVector, with the vector's font and a rotation that is not yet known.
         */
        TextCachedState(SunGraphics2D sg2d, LockableRaster nLt,
                        PerformUnaryGraphicsPrimitive nSm, Font nF) {
            super(sg2d, nLt, nSm);
            theFont = nF;
            rotate = -1;
            initTCS(sg2d);
        }

        /**
         * Computes matrix with the same composition as isRotated and drawGlyphVector, copies the
         * device transform, and records the colour and metrics. fastPath requires all of these: a
         * font the native side allows as a platform font, a graphics that is not a
         * BufferedImageGraphics2D, equal diagonal entries with no shear, device x scale 1,
         * compositeState other than 1, and no antialiasing.
         */
        private void initTCS(SunGraphics2D sg2d) {
            float fontSize  = theFont.getSize2D();
            frc       = sg2d.getFontRenderContext();
            AffineTransform tmpTx   = frc.getTransform();
            tmpTx.scale(fontSize, fontSize);
            tmpTx.preConcatenate(theFont.getTransform());
            tmpTx.preConcatenate(sg2d.transform);
            matrix = new double[6];
            tmpTx.getMatrix(matrix);

            devTX  = new double[6];
            sg2d.transform.getMatrix(devTX);

            theColor = sg2d.getColor();

            theFM = sg2d.getFontMetrics(theFont);
            iMaxAscent = theFM.getMaxAscent();
            iMaxDescent = theFM.getMaxDescent();
            if ((NativeFontWrapper.canUsePlatformFont(theFont) &&
                !(sg2d instanceof BufferedImageGraphics2D)) &&
                (matrix[0] == matrix[3]) &&
                (matrix[1] == 0.0) &&
                (matrix[2] == 0.0) &&
                (devTX[0] == 1.0) &&
                (sg2d.compositeState != 1) &&
                !frc.isAntiAliased())
            {
                fastPath = true;
            }
        }

        /**
         * Example: with an identity graphics transform, a size 12 font with identity transforms,
         * and xo,yo of 10,20, the result is 10,20. With the graphics translated by 5,7,
         * deltaTransform ignores the translation and matrix[4] and matrix[5] add it, giving 15,27.
         */
        double[] getOrigin(float xo, float yo) {
            double[] ptr = {xo, yo};
            the2D.transform.deltaTransform(ptr, 0, ptr, 0, 1);
            ptr[0] += matrix[4];
            ptr[1] += matrix[5];
            return ptr;
        }
    }

    /**
     * Fills dTx with the six glyph matrix values, from the cache when it has one. It
     * returns false only for equal positive x and y scales with no shear. A negative scale, a
     * mirror or any shear counts as rotated.
     */
    private boolean isRotated(TextCachedState c, SunGraphics2D sg2d, double[] dTx) {
        // Without a cache, or with one lacking a matrix, the matrix is computed from the graphics;
        // otherwise the cached matrix is copied without being recomputed.
        if ((c == null) || (c.matrix == null)) {
            Font f = sg2d.getFont();
            float fontSize  = f.getSize2D();
            FontRenderContext frc = sg2d.getFontRenderContext();

            AffineTransform tmpTx       = frc.getTransform();
            tmpTx.scale(fontSize, fontSize);
            tmpTx.preConcatenate(f.getTransform());
            tmpTx.preConcatenate(sg2d.transform);
            tmpTx.getMatrix(dTx);
        } else {
            System.arraycopy(c.matrix, 0, dTx, 0, 6);
        }

        // Example: 12,0,0,12 is not rotated. 12,0,0,-12, then 0,12,-12,0, and -12,0,0,-12 all
        // count as rotated.
        if (dTx[0] == dTx[3] &&
            dTx[1] == 0.0 &&
            dTx[2] == 0.0 &&
            dTx[0] > 0)
        {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true at once for an unsheared, uniform, positive scale. For any other glyph matrix,
     * the answer comes from the native check for this string with the current antialias and
     * metrics settings.
     */
    public boolean fontCanRotateText(SunGraphics2D sg2d, String tStr) {
        Font f = sg2d.getFont();
        float fontSize  = f.getSize2D();
        FontRenderContext frc = sg2d.getFontRenderContext();

        AffineTransform tmpTx       = frc.getTransform();
        tmpTx.scale(fontSize, fontSize);
        tmpTx.preConcatenate(f.getTransform());
        tmpTx.preConcatenate(sg2d.transform);
        double[] dTx = new double[6];
        tmpTx.getMatrix(dTx);
        if (dTx[0] == dTx[3] &&
            dTx[1] == 0.0 &&
            dTx[2] == 0.0 &&
            dTx[0] > 0)
        {
            return true;
        }

        return NativeFontWrapper.fontCanRotateText(sg2d.getFont(), tStr,
                                                   dTx,
                                                   frc.isAntiAliased(),
                                                   frc.usesFractionalMetrics());
    }

    /**
     * Same test as fontCanRotateText, but for a glyph vector's codes. The font and render context
     * come from the graphics, not from the vector.
     */
    public boolean fontCanRotateGlyphVector(SunGraphics2D sg2d,
                                            GlyphVector gv) {
        Font f = sg2d.getFont();
        float fontSize  = f.getSize2D();
        FontRenderContext frc = sg2d.getFontRenderContext();

        AffineTransform tmpTx       = frc.getTransform();
        tmpTx.scale(fontSize, fontSize);
        tmpTx.preConcatenate(f.getTransform());
        tmpTx.preConcatenate(sg2d.transform);
        double[] dTx = new double[6];
        tmpTx.getMatrix(dTx);
        if (dTx[0] == dTx[3] &&
            dTx[1] == 0.0 &&
            dTx[2] == 0.0 &&
            dTx[0] > 0)
        {
            return true;
        }

        return NativeFontWrapper.
            fontCanRotateGlyphVector(sg2d.getFont(),
                                     gv.getGlyphCodes(0,gv.getNumGlyphs(),null),
                                     dTx,
                                     frc.isAntiAliased(),
                                     frc.usesFractionalMetrics());
    }

    /**
     * True for every char below 0x80 and for chars in 0xe0 to 0xfc, 0x16f to 0x17f and 0x386 to
     * 0x58f; false for all others. Example: 0x41 and 0x400 are in range; 0xc0 and 0x600 are not.
     */
    public static final boolean inBounds(char c) {

        if ((c >= 0x80) && ( c < 0xe0 || c > 0xfc)
            && (c < 0x16f || c > 0x17f) && (c < 0x386 || c > 0x58f)
            ) {
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * Returns false at the first char outside the ranges; an empty string counts as in bounds.
     */
    public static final boolean inBounds(String tStr) {

        for (int i = 0, len = tStr.length(); i < len; i++) {
            if (RasterOutputManager.inBounds(tStr.charAt(i)) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies the same test to every element of the array; an empty array counts as in bounds.
     */
    public static final boolean inBounds(char[] data) {

        for (char c : data) {

            if (!RasterOutputManager.inBounds(c)){
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the glyph outline natively and fills it through sg2d.shapepipe. dTx is the 2 by 2
     * part of the render context transform times the font transform times the size scale, in
     * getMatrix order, and that transform's translation is added to x and y. sg2d.transform is not
     * folded into dTx or the origin here.
     */
    private void drawTextOutline(SunGraphics2D sg2d, String str, float x, float y)
    {
        Font f = sg2d.getFont();
        float fontSize  = f.getSize2D();
        FontRenderContext frc = sg2d.getFontRenderContext();

        AffineTransform tmpTx       = frc.getTransform();
        tmpTx.scale(fontSize, fontSize);
        tmpTx.preConcatenate(f.getTransform());
        double[] dTx = {tmpTx.getScaleX(), tmpTx.getShearY(),
                        tmpTx.getShearX(), tmpTx.getScaleY()};
        x += (float) tmpTx.getTranslateX();
        y += (float) tmpTx.getTranslateY();
        // An empty path is passed in, and the native call returns the path that is then filled.
        GeneralPath tmpOtlne = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        tmpOtlne =
            NativeFontWrapper.drawStringOutline(str, x , y,
                                                f, dTx,
                                                frc.isAntiAliased(),
                                                frc.usesFractionalMetrics(),
                                                tmpOtlne);
        sg2d.shapepipe.fill(sg2d, tmpOtlne);
    }

    /**
     * Outline fallback for glyph vectors, built the same way from the vector's font and render
     * context.
     */
    private void drawGlyphVectorOutline(SunGraphics2D sg2d,
                                        GlyphVector gv, float x, float y)
    {
        Font f = gv.getFont();
        float fontSize  = f.getSize2D();
        FontRenderContext frc = gv.getFontRenderContext();

        AffineTransform tmpTx       = frc.getTransform();
        tmpTx.scale(fontSize, fontSize);
        tmpTx.preConcatenate(f.getTransform());
        double[] dTx = {tmpTx.getScaleX(), tmpTx.getShearY(),
                        tmpTx.getShearX(), tmpTx.getScaleY()};
        x += (float) tmpTx.getTranslateX();
        y += (float) tmpTx.getTranslateY();
        GeneralPath tmpOtlne = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        tmpOtlne =
            NativeFontWrapper.getGlyphVectorOutline(gv, f, dTx,
                                                frc.isAntiAliased(),
                                                frc.usesFractionalMetrics(),
                                                x , y,
                                                tmpOtlne);
        sg2d.shapepipe.fill(sg2d, tmpOtlne);
    }

    /**
     * Returns the shared pipe created in the static field.
     */
    public AlphaColorPipe getColorPipe() {
        return ARGBcolorpipe;
    }

    /**
     * Picks the colour model a source should be converted to before compositing. An sRGB indexed
     * source keeps its own model when forceDirect is false and extra alpha is at least 1, in three
     * cases: the rule is SRC; the rule is SRC_OVER with an opaque source; or the rule is SRC_OVER
     * with a bitmask source and no background, or an opaque or bitmask background. Otherwise an
     * opaque source gets XRGBModel and any other source gets ARGBModel. Example: a bitmask indexed
     * source with SRC_OVER and alpha 0.5 gets ARGBModel.
     */
    public ColorModel getPreferredModel(ColorModel srcCM, Raster srcRast,
                                        AlphaComposite comp, Color bgColor,
                                        boolean forceDirect)
    {
        // indexed sRGB sources can be kept when no blending is needed
        if (!forceDirect && (srcCM instanceof IndexColorModel) &&
            srcCM.getColorSpace().isCS_sRGB()) {
            // comp is dereferenced only on this branch, so it may be null when forceDirect is set
            // or the source is not indexed sRGB.
            int rule = comp.getRule();
            float alpha = comp.getAlpha();
            int transparency = srcCM.getTransparency();
            if (alpha >= 1.0f) {
                if (rule == AlphaComposite.SRC) {
                    return srcCM;
                }
                if ((rule == AlphaComposite.SRC_OVER) && (transparency == Transparency.OPAQUE)) {
                    return srcCM;
                }
                if ((rule == AlphaComposite.SRC_OVER) && (transparency == Transparency.BITMASK)) {
                    if (bgColor == null) {
                        return srcCM;
                    }
                    int bgTransparency = bgColor.getTransparency();
                    if ((bgTransparency == Transparency.OPAQUE) ||
                        (bgTransparency == Transparency.BITMASK)) {
                        return srcCM;
                    }
                }
            }
        }
        if (srcCM.getTransparency() == Transparency.OPAQUE) {
            return XRGBModel;
        }
        return ARGBModel;
    }

    /**
     * Static entry that composites between two int rasters treated as ARGB, through the shared
     * manager and with no cached lookup. The mask, rule, alpha and xor pixel are passed on to
     * performBinaryComposite.
     */
    public static void ARGBpaintARGB(IntegerComponentRaster src, boolean srcPre,
                                     IntegerComponentRaster dst,
                                     int rule, float alpha,
                                     byte[] mask, int maskOff, int maskScan,
                                     int srcX, int srcY, int dstX, int dstY,
                                     int width, int height, int xorPixel)
    {
        // The xor pixel keeps its alpha byte because the Color is built with hasalpha true.
        Color xorColor = new Color(xorPixel, true);
        LockableRaster lsrc = new LockableRaster(src, ARGBModel);
        LockableRaster ldst = new LockableRaster(dst, ARGBModel);
        manager.performBinaryComposite(lsrc, ldst, srcX, srcY, dstX, dstY,
                                       width, height, mask, maskOff, maskScan,
                                       rule, alpha, xorColor, null);
    }

    /**
     * Device-space rectangle around text drawn at x,y, cut to clip. textBounds is relative to the
     * baseline origin, so it is offset by x,y first.
     */
    private Rectangle getBoundingRect(SunGraphics2D sg2d, float x, float y,
                                      Rectangle2D textBounds, Rectangle clip)
    {
        double width = textBounds.getWidth();
        double height = textBounds.getHeight();
        double left = x + textBounds.getX();
        double top = y + textBounds.getY();
        Rectangle bounds;
        // When the transform state is not 0, the box spans the four transformed corners, truncated
        // to int. Example: a scale of 2 with left 10, top 8, width 50 and height 15 gives
        // 20,16,100,30.
        if (sg2d.transformState != 0) {
            // bounding box of the four transformed corners
            double[] corners = {left, top, left + width, top,
                                left, top + height, left + width, top + height};
            double[] devCorners = new double[8];
            sg2d.transform.transform(corners, 0, devCorners, 0, 4);
            int minX = (int) devCorners[0];
            int maxX = (int) devCorners[0];
            int minY = (int) devCorners[1];
            int maxY = (int) devCorners[1];
            for (int i = 2; i < 8; i += 2) {
                if (devCorners[i] < minX) {
                    minX = (int) devCorners[i];
                }
                if (devCorners[i] > maxX) {
                    maxX = (int) devCorners[i];
                }
                if (devCorners[i + 1] < minY) {
                    minY = (int) devCorners[i + 1];
                }
                if (devCorners[i + 1] > maxY) {
                    maxY = (int) devCorners[i + 1];
                }
            }
            bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        } else {
            // Untransformed, the offset bounds are truncated to int directly. Example: x 10, y 20
            // and bounds 0,-12,50,15 give 10,8,50,15.
            bounds = new Rectangle((int) left, (int) top, (int) width, (int) height);
        }
        // When the text lies wholly outside clip, intersection returns an empty rectangle.
        return bounds.intersection(clip);
    }

}
