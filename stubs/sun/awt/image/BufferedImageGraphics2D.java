/*
 * Stand-in for the host graphics framework's graphics on a BufferedImage.
 */
package sun.awt.image;

import java.awt.image.BufferedImage;

import sun.java2d.SunGraphics2D;

public class BufferedImageGraphics2D extends SunGraphics2D {
    public BufferedImageGraphics2D(BufferedImage image) {
        super(image, "BufferedImage");
    }
}
