package sun.java2d.loops;

import java.awt.image.BufferedImage;

/**
 * The copy between any two surfaces ({0, 0}), the converter of last resort.
 */
public class CustomComponent extends LoopSet {
    public CustomComponent() {
        // This loop matches only types {0, 0}, because locate compares types exactly.
        add(DefaultComponent.copy(BufferedImage.TYPE_CUSTOM, BufferedImage.TYPE_CUSTOM));
    }
}
