package sun.java2d.loops;

/**
 * Opaque and transparent copies from BYTE_INDEXED to INT_RGB and INT_ARGB.
 */
public class GIFAcceleratorLoops extends LoopSet {
    public GIFAcceleratorLoops() {
        add(DefaultComponent.copy(13, 1), DefaultComponent.copyTransparent(13, 1),
            DefaultComponent.copy(13, 2), DefaultComponent.copyTransparent(13, 2));
    }
}
