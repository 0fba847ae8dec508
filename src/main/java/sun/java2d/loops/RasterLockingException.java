package sun.java2d.loops;

/**
 * Thrown when nothing of the rectangle asked for lies in a raster's lockable area.
 */
public class RasterLockingException extends Exception {
    /**
     * A checked exception, so every caller that locks a raster must catch or declare it.
     */
    public RasterLockingException(String message) {
        super(message);
    }
}
