/*
 * Registers two DefaultComponent.copy loops, INT_BGR to INT_ARGB and INT_ARGB to INT_BGR, for
 * direct copies between those types.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Copies between INT_BGR and INT_ARGB.
 */
public class XBGRLoops extends LoopSet {
    public XBGRLoops() {
        add(DefaultComponent.copy(BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_INT_ARGB),
            DefaultComponent.copy(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_BGR));
    }
}
