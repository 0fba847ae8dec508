package sun.java2d.loops;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.function.IntBinaryOperator;

/**
 * The loops that copy and compose pixels between INT_ARGB surfaces. They read and write ARGB
 * through the colour models, so the other blit and compositing sets register the same
 * loops, made here, for their own pairs of types.
 */
public class DefaultComponent extends LoopSet {

    public DefaultComponent() {
        add(copy(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB),
            copyBg(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB),
            copyTransparent(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB),
            composite(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB),
            compositeBg(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB));
    }

    /** Copies the pixels, alpha included. */
    static OpaqueBlit copy(int srcType, int dstType) {
        return new OpaqueBlit(srcType, dstType) {
            public void OpaqueBlit(ImageData src, ImageData dst, int width, int height) {
                blit(src, dst, width, height, (s, d) -> s);
            }
        };
    }

    /** Copies the pixels; those with alpha 0 become the background colour. */
    static OpaqueBlitBg copyBg(int srcType, int dstType) {
        return new OpaqueBlitBg(srcType, dstType) {
            public void OpaqueBlitBg(ImageData src, ImageData dst, int width, int height, Color bgColor) {
                // Only alpha exactly 0 is replaced. Alpha 1 is copied as it is, without blending
                // onto bgColor.
                blit(src, dst, width, height, (s, d) -> ((s >>> 24) == 0) ? bgColor.getRGB() : s);
            }
        };
    }

    /** Copies the pixels whose alpha isn't 0. */
    static TransparentBlit copyTransparent(int srcType, int dstType) {
        return new TransparentBlit(srcType, dstType) {
            public void TransparentBlit(ImageData src, ImageData dst, int width, int height) {
                // The destination pixel is kept only where the source alpha is 0. Any other alpha,
                // even 1, overwrites it without blending.
                blit(src, dst, width, height, (s, d) -> ((s >>> 24) == 0) ? d : s);
            }
        };
    }

    /**
     * Composes the source onto the destination by rule through the mask. xorColor.getRGB() is
     * called for every composed pixel, whatever the rule.
     */
    static BinaryComposite composite(int srcType, int dstType) {
        return new BinaryComposite(srcType, dstType) {
            public void BinaryComposite(ImageData src, ImageData dst, int width, int height, int rule,
                                        byte[] mask, int maskOff, int maskScan, float extraAlpha,
                                        Color xorColor) {
                GeneralRenderer.walk(src, 0, dst, width, height, mask, maskOff, maskScan,
                    (s, d) -> GeneralRenderer.compose(s, d, rule, extraAlpha, xorColor.getRGB()));
            }
        };
    }

    /** Composes the source laid over the background colour. */
    static BinaryCompositeBg compositeBg(int srcType, int dstType) {
        return new BinaryCompositeBg(srcType, dstType) {
            public void BinaryCompositeBg(ImageData src, ImageData dst, int width, int height, int rule,
                                          byte[] mask, int maskOff, int maskScan, float extraAlpha,
                                          Color bgColor, Color xorColor) {
                // The background step uses extraAlpha 1, so extraAlpha applies once, to the backed
                // source. Over an opaque bgColor, a source of alpha 0 composes as bgColor itself.
                GeneralRenderer.walk(src, 0, dst, width, height, mask, maskOff, maskScan,
                    (s, d) -> GeneralRenderer.compose(
                        GeneralRenderer.compose(s, bgColor.getRGB(), AlphaComposite.SRC_OVER, 1f, 0),
                        d, rule, extraAlpha, xorColor.getRGB()));
            }
        };
    }

    /**
     * With no mask every byte counts as 255, so each pixel inside both clips takes op's result
     * unblended.
     */
    private static void blit(ImageData src, ImageData dst, int width, int height, IntBinaryOperator op) {
        GeneralRenderer.walk(src, 0, dst, width, height, null, 0, 0, op);
    }
}
