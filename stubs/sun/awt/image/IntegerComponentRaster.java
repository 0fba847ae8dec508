/*
 * Stand-in for the host graphics framework's raster of int pixels.
 */
package sun.awt.image;

import java.awt.Point;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class IntegerComponentRaster extends WritableRaster {
    public IntegerComponentRaster(SampleModel sampleModel, Point origin) {
        super(sampleModel, origin);
    }
}
