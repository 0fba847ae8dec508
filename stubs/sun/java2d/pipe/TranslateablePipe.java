/*
 * Stand-in for the host graphics framework's interface of pipes that keep a device origin of
 * their own.
 */
package sun.java2d.pipe;

public interface TranslateablePipe {
    void setOrigin(int x, int y);
}
