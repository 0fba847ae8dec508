package sun.java2d.loops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of loops, built by its constructor, that GraphicsPrimitiveMgr.register takes.
 */
public abstract class LoopSet {
    /**
     * Subclasses fill this in their constructor; the ArrayList keeps insertion order and keeps
     * duplicates.
     */
    final List<GraphicsPrimitive> loops = new ArrayList<>();

    /**
     * Appends in argument order; an empty call adds nothing.
     */
    protected void add(GraphicsPrimitive... more) {
        loops.addAll(Arrays.asList(more));
    }
}
