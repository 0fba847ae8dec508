package sun.java2d.loops;

/**
 * Registers no loops yet.
 */
public class XBGRLoops extends LoopSet {
}
