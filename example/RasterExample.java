/*
 * The example plays the host of the raster back end: it makes an image and a graphics on it, asks
 * the manager for pipes, draws through them and writes target/example.png.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import sun.awt.image.BufferedImageGraphics2D;
import sun.java2d.loops.RasterOutputManager;

public class RasterExample {
    public static void main(String[] args) throws Exception {
        // An opaque INT_RGB target of 240 by 160 pixels, the one written out at the end.
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        BufferedImageGraphics2D g = new BufferedImageGraphics2D(image);
        // Pipes are chosen for g here, before the fillpipe, drawpipe and textpipe calls below use
        // them.
        RasterOutputManager.getManager().validatePipe(g);

        g.setColor(new Color(0x3366cc));
        g.fillpipe.fillRect(g, 10, 10, 80, 50);
        System.out.println("filled rectangle 80x50 at (10, 10)");
        g.setColor(Color.yellow);
        g.drawpipe.drawLine(g, 10, 80, 90, 150);
        // With the line above it forms an X whose strokes cross at about (50, 115).
        g.drawpipe.drawLine(g, 10, 150, 90, 80);
        System.out.println("lines (10, 80)-(90, 150) and (10, 150)-(90, 80)");
        g.setColor(Color.green);
        // The arrays pair up by index, so the points run (110, 35), (160, 10), (210, 35), (185,
        // 65), (135, 65).
        g.drawpipe.drawPolygon(g, new int[] {110, 160, 210, 185, 135}, new int[] {35, 10, 35, 65, 65}, 5);
        System.out.println("polygon of 5 points around (160, 40)");
        g.setColor(Color.red);
        g.fillpipe.fillOval(g, 110, 70, 60, 60);
        System.out.println("filled oval 60x60 at (110, 70)");
        g.setColor(Color.white);
        g.drawpipe.drawArc(g, 175, 70, 60, 60, 30, 240);
        System.out.println("arc from 30 degrees through 240 in a 60x60 box at (175, 70)");
        BufferedImage picture = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 1600; i++) {
            // For column c = i % 40 and row i / 40, alpha is c * 6 in the top byte over orange
            // 0xff8000, so column 0 is fully transparent and column 39 has alpha 234.
            picture.setRGB(i % 40, i / 40, (i % 40 * 6) << 24 | 0xff8000);
        }
        RasterOutputManager.getManager().renderImage(g, picture, null, 80, 40, 40, 40, null, 0, null);
        System.out.println("image 40x40 at (80, 40), orange fading in from left to right");
        g.setColor(Color.white);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.textpipe.drawString(g, "Back end", 130, 150, null);
        System.out.println("text \"Back end\" at (130, 150)");

        File out = new File("target/example.png");
        // A failed write throws out of main, which declares throws Exception.
        ImageIO.write(image, "png", out);
        System.out.println("wrote " + out);
    }
}
