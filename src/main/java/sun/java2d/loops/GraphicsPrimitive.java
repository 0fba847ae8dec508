package sun.java2d.loops;

/**
 * Base of every pixel loop: the signature of its kind, the surface types it serves (the numbers
 * of BufferedImage.TYPE_*; -1 any surface, {0, 0} a copy between any two) and the lock flags of
 * the rasters it touches.
 */
public abstract class GraphicsPrimitive {
    /** Lock flags: a raster the loop reads, and one it reads and writes. */
    public static final int READ = 1;
    /**
     * READ_WRITE is READ's bit plus one more, 1 | 2.
     */
    public static final int READ_WRITE = 3;

    private static final String[] TYPE_NAMES = {
        "CUSTOM", "INT_RGB", "INT_ARGB", "INT_ARGB_PRE", "INT_BGR", "3BYTE_BGR", "4BYTE_ABGR",
        "4BYTE_ABGR_PRE", "USHORT_565_RGB", "USHORT_555_RGB", "BYTE_GRAY", "USHORT_GRAY",
        "BYTE_BINARY", "BYTE_INDEXED"
    };

    final String signature;
    final int[] types;
    private final int[] lockFlags;

    protected GraphicsPrimitive(String signature, int... types) {
        this.signature = signature;
        this.types = types;
        // one raster a type, in argument order; the last one is the destination
        lockFlags = new int[types.length];
        java.util.Arrays.fill(lockFlags, READ);
        lockFlags[types.length - 1] = READ_WRITE;
    }

    public int[] getLockFlags() {
        // Returns the array itself, not a copy, so a caller that changes it changes this loop's
        // flags.
        return lockFlags;
    }

    public static String typeStr(int type) {
        if (type == -1) {
            return "ANY";
        }
        // -1 reads as ANY. Numbers from 14 up, or below -1, read as UNKNOWN.
        return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "UNKNOWN " + type;
    }
}
