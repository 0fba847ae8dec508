package sun.java2d.loops;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;

import sun.java2d.SunGraphics2D;

/**
 * A surface the loops can lock: a graphics' surface (lockable within its composite bounds), an
 * image or a raster (within its bounds), or a new INT_ARGB temporary. lock() sets id to the
 * ImageData of a rectangle clipped to the lockable area; unlock() clears it.
 */
public class LockableRaster {
    /** The surface type, a BufferedImage.TYPE_* number. */
    public final int type;
    /**
     * Null for images and rasters, so those surfaces match only loops registered for every device.
     */
    public final String devID;
    /**
     * Null until lock() and again after unlock().
     */
    public ImageData id;

    private final Raster raster;
    private final ColorModel colorModel;
    private final SunGraphics2D sg2d;

    public LockableRaster(SunGraphics2D sg2d) {
        this(sg2d.getSurface().getRaster(), sg2d.getSurface().getColorModel(),
             sg2d.getSurface().getType(), sg2d.getDevID(), sg2d);
    }

    public LockableRaster(BufferedImage image) {
        this(image.getRaster(), image.getColorModel(), image.getType(), null, null);
    }

    public LockableRaster(Raster raster, ColorModel colorModel) {
        // A raster without a recognised INT layout gets type 0, so only loops typed with 0 can
        // serve it.
        this(raster, colorModel, typeOf(raster, colorModel), null, null);
    }

    /** A temporary INT_ARGB raster. */
    public LockableRaster(int width, int height) {
        // The temporary is type 2, INT_ARGB, which DefaultComponent's loops are keyed to.
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private LockableRaster(Raster raster, ColorModel colorModel, int type, String devID,
                           SunGraphics2D sg2d) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.type = type;
        this.devID = devID;
        this.sg2d = sg2d;
    }

    /**
     * id keeps the whole rectangle and cuts only its clip. On a 100x100 raster, locking 90, 90,
     * 20, 20 gives the clip 90, 90, 10, 10.
     */
    public void lock(int flags, int x, int y, int width, int height) throws RasterLockingException {
        Rectangle rect = new Rectangle(x, y, width, height);
        // A graphics locks within its composite bounds, and any other surface within its raster's
        // bounds.
        Rectangle area = (sg2d != null) ? sg2d.getCompBounds() : raster.getBounds();
        Rectangle clip = area.intersection(rect);
        // A rectangle wholly outside, or of zero width or height, throws instead of locking
        // nothing.
        if (clip.isEmpty()) {
            throw new RasterLockingException(rect + " lies outside " + area);
        }
        id = new ImageData(raster, colorModel, rect, clip);
    }

    public void unlock() {
        id = null;
    }

    /**
     * True only for TRANSLUCENT. A BITMASK model answers false here and true for
     * containsTransparentPixels.
     */
    public boolean isTranslucent() {
        return colorModel.getTransparency() == Transparency.TRANSLUCENT;
    }

    public boolean containsTransparentPixels() {
        return colorModel.getTransparency() == Transparency.BITMASK;
    }

    /** The INT_* type of a packed int raster with a matching colour model; 0 for any other. */
    private static int typeOf(Raster raster, ColorModel colorModel) {
        if (!(colorModel instanceof DirectColorModel) || raster.getTransferType() != DataBuffer.TYPE_INT) {
            return 0;
        }
        DirectColorModel cm = (DirectColorModel) colorModel;
        // Every INT_* layout keeps green at 0xff00, so any other green mask rules them all out.
        if (cm.getGreenMask() != 0xff00) {
            return 0;
        }
        // The BGR layout is recognised only without alpha.
        if (cm.getRedMask() == 0xff && cm.getBlueMask() == 0xff0000 && cm.getAlphaMask() == 0) {
            return BufferedImage.TYPE_INT_BGR;
        }
        if (cm.getRedMask() != 0xff0000 || cm.getBlueMask() != 0xff) {
            return 0;
        }
        if (cm.getAlphaMask() == 0) {
            return BufferedImage.TYPE_INT_RGB;
        }
        // An alpha mask other than 0 or 0xff000000 matches no INT_* type.
        if (cm.getAlphaMask() != 0xff000000) {
            return 0;
        }
        // The premultiplied flag alone separates ARGB from ARGB_PRE.
        return cm.isAlphaPremultiplied() ? BufferedImage.TYPE_INT_ARGB_PRE : BufferedImage.TYPE_INT_ARGB;
    }
}
