package sun.java2d.loops;

/**
 * Composes INT_ARGB onto BYTE_INDEXED and BYTE_BINARY.
 */
public class IndexedCompositing extends LoopSet {
    public IndexedCompositing() {
        add(DefaultComponent.composite(2, 13), DefaultComponent.composite(2, 12));
    }
}
