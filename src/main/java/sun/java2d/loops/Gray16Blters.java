package sun.java2d.loops;

/**
 * Registers no loops yet.
 */
public class Gray16Blters extends LoopSet {
}
