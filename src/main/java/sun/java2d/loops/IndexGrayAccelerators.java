/*
 * Registers copies both ways between indexed and 8-bit gray surfaces, with pixels passing as ARGB
 * through each surface's colour model.
 */
package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * Copies between BYTE_INDEXED and BYTE_GRAY.
 */
public class IndexGrayAccelerators extends LoopSet {
    public IndexGrayAccelerators() {
        add(DefaultComponent.copy(BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_BYTE_GRAY),
            DefaultComponent.copy(BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_BYTE_INDEXED));
    }
}
