/*
 * Stand-in for the host graphics framework's interface of pipes that draw styled lines
 * themselves.
 */
package sun.java2d.pipe;

public interface LineStylePipe {
    void setLineAttrs(float width, float miterLimit, float[] dash, float dashPhase, int cap, int join);
}
