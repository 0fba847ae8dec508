/*
 * Stand-in for the host graphics framework's span iterator. A span is {x0, y0, x1, y1}, right
 * and bottom edges exclusive.
 */
package sun.java2d.pipe;

public interface SpanIterator {
    /** Stores the bounds of all spans, same layout as a span. */
    void getPathBox(int[] pathbox);

    /** Stores the next span and returns true, or returns false when there are no more. */
    boolean nextSpan(int[] spanbox);
}
