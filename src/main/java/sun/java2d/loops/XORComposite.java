package sun.java2d.loops;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

/**
 * The XOR paint mode: the colour bits of the destination are XORed with those of the source and
 * of the XOR colour. The loops draw it (rule 0); it has no context of its own.
 */
public class XORComposite implements Composite {
    /**
     * Stored exactly as given; the constructor does no check.
     */
    private final Color xorColor;

    public XORComposite(Color xorColor) {
        this.xorColor = xorColor;
    }

    public Color getXorColor() {
        return xorColor;
    }

    /**
     * Always throws, so XOR has to take the loops' path; any caller that asks for a context fails
     * here.
     */
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel,
                                          RenderingHints hints) {
        throw new UnsupportedOperationException("XOR mode is drawn by the loops");
    }
}
