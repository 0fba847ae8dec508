/*
 * Stand-in for the host graphics framework's interface of device graphics that clip in the
 * device itself.
 */
package sun.java2d;

public interface DeviceClipping {
    void removeClip();
    void changeClip(int x, int y, int w, int h, boolean set);
}
