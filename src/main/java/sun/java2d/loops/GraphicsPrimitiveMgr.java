package sun.java2d.loops;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of loops. A loop is found by its signature and exactly its surface types, from a
 * set registered for the device asked for or for every device; the first registered wins.
 */
public final class GraphicsPrimitiveMgr {
    /** Each registered loop and its device id, null for every device. */
    private static final Map<GraphicsPrimitive, String> registered = new LinkedHashMap<>();

    private GraphicsPrimitiveMgr() {
    }

    public static synchronized void register(LoopSet set, String devID) {
        for (GraphicsPrimitive loop : set.loops) {
            // A loop is keyed by its object. Registering it again keeps its first position but
            // takes the new device id.
            registered.put(loop, devID);
        }
    }

    public static synchronized GraphicsPrimitive locate(String signature, int[] types, String devID) {
        for (Map.Entry<GraphicsPrimitive, String> entry : registered.entrySet()) {
            GraphicsPrimitive loop = entry.getKey();
            // Entries are scanned in registration order, and -1 matches only -1. An every-device
            // loop registered earlier wins over a device-specific one.
            if (((entry.getValue() == null) || entry.getValue().equals(devID))
                    && loop.signature.equals(signature) && Arrays.equals(loop.types, types)) {
                return loop;
            }
        }
        // No loop matches the signature, the exact types and the device.
        return null;
    }
}
