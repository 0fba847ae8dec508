package sun.java2d.loops;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A locked rectangle of a raster: the rectangle asked for and its clip to the raster's lockable
 * area, in the surface's own coordinates. Loops walk the rectangle asked for and touch only the
 * pixels inside the clip. Pixels are read and written as ARGB through the colour model, so one
 * loop serves every surface type.
 */
public class ImageData {
    public final Raster raster;
    public final ColorModel colorModel;
    /**
     * These describe the rectangle asked for, which may reach outside the clip.
     */
    public final int x, y, width, height;
    public final Rectangle clip;

    ImageData(Raster raster, ColorModel colorModel, Rectangle rect, Rectangle clip) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
        this.clip = clip;
    }

    public boolean contains(int px, int py) {
        // Only the clip counts. A point in the asked rectangle that lies off the lockable area is
        // outside.
        return clip.contains(px, py);
    }

    public int getRGB(int px, int py) {
        // With null, the raster allocates a new array for each pixel read.
        return colorModel.getRGB(raster.getDataElements(px, py, null));
    }

    /**
     * The cast throws ClassCastException when the raster isn't a WritableRaster.
     */
    public void setRGB(int px, int py, int argb) {
        ((WritableRaster) raster).setDataElements(px, py, colorModel.getDataElements(argb, null));
    }

    /** Sets the pixels of the rectangle that lie in the clip. */
    void fill(int argb, int rx, int ry, int rw, int rh) {
        // A zero or negative width or height, or a rectangle off the clip, sets nothing.
        Rectangle r = clip.intersection(new Rectangle(rx, ry, rw, rh));
        for (int py = r.y; py < r.y + r.height; py++) {
            for (int px = r.x; px < r.x + r.width; px++) {
                setRGB(px, py, argb);
            }
        }
    }
}
