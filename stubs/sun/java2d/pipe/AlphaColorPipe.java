/*
 * Stand-in for the host graphics framework's alpha colour pipe: paints the graphics' colour
 * through a coverage tile with the back end's compositeColorLoop, under the graphics' composite.
 * In XOR mode (rule 0) the colour painted is the graphics' colour XOR the XOR colour.
 */
package sun.java2d.pipe;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;

import sun.java2d.SunGraphics2D;
import sun.java2d.loops.RasterOutputManager;
import sun.java2d.loops.XORComposite;

public class AlphaColorPipe {

    public void renderPathTile(SunGraphics2D sg2d, byte[] tile, int offset, int scan,
                               int x, int y, int w, int h) {
        Color color = sg2d.getColor();
        Composite comp = sg2d.getComposite();
        int rule = 0;
        float alpha = 1.0f;
        if (comp instanceof XORComposite) {
            color = new Color(color.getRGB() ^ ((XORComposite) comp).getXorColor().getRGB(), true);
        } else {
            rule = ((AlphaComposite) comp).getRule();
            alpha = ((AlphaComposite) comp).getAlpha();
        }
        RasterOutputManager.getManager().compositeColorLoop(sg2d, rule, alpha, tile, offset, scan,
                                                            x, y, w, h, color, null);
    }
}
