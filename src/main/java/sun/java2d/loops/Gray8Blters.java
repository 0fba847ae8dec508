/*
 * Registers a copy each way between 8-bit gray and INT_ARGB surfaces, with gray read and written
 * through its colour model.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Copies between BYTE_GRAY and INT_ARGB.
 */
public class Gray8Blters extends LoopSet {
    public Gray8Blters() {
        add(DefaultComponent.copy(BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_ARGB),
            DefaultComponent.copy(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_BYTE_GRAY));
    }
}
