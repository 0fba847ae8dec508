package sun.java2d.loops;

/**
 * Copies between BYTE_INDEXED and BYTE_GRAY.
 */
public class IndexGrayAccelerators extends LoopSet {
    public IndexGrayAccelerators() {
        add(DefaultComponent.copy(13, 10), DefaultComponent.copy(10, 13));
    }
}
