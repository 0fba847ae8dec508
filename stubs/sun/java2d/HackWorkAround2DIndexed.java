/*
 * Stand-in for the host graphics framework's marker of device graphics whose indexed surfaces
 * take text as outlines.
 */
package sun.java2d;

public interface HackWorkAround2DIndexed {
}
