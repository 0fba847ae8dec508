package sun.java2d.loops;

/**
 * The copy between any two surfaces ({0, 0}), the converter of last resort.
 */
public class CustomComponent extends LoopSet {
    public CustomComponent() {
        add(DefaultComponent.copy(0, 0));
    }
}
