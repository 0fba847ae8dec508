package sun.java2d.loops;

/**
 * Registers no loops yet.
 */
public class Gray8Blters extends LoopSet {
}
