/*
 * Pairs a GMDS descriptor with the Signal base. Instances are built from a file at the root joined
 * to the descriptor path, from zero, from data alone, or from data plus coordinates. Coordinates
 * can be given as a full array or as x and t vectors, in that order. Rank checks guard the typed
 * data getters.
 */
package signals.gmds;

import descriptors.gmds.GMDSSignalDesc;

import java.io.IOException;

import signals.Signal;

/**
 * In-memory representation of a signal. This can then be used for visualiuzation or processing.
 *
 *
 */
public class GMDSSignal extends Signal {

    private GMDSSignalDesc desc;

    public GMDSSignal(String root, GMDSSignalDesc desc) throws IOException {
        super(root + desc.path());
        this.desc = desc;
    }

    public GMDSSignal(GMDSSignalDesc desc) {
        super(0);
        this.desc = desc;
    }

    public GMDSSignal(GMDSSignalDesc desc, Object data) {
        super(data);
        this.desc = desc;
    }

    /**
     * Takes any number of coordinate vectors, one per axis in order, for data that the fixed-shape
     * constructors below cannot describe.
     */
    public GMDSSignal(GMDSSignalDesc desc, Object dataVals, Object[] coords) {
        super(dataVals, coords);
        this.desc = desc;
    }

    public GMDSSignal(GMDSSignalDesc desc, Object data, Object xcoords, Object tcoords) {
        super(data, new Object[]{xcoords, tcoords});
        this.desc = desc;
    }

    public GMDSSignal(GMDSSignalDesc desc, Object data, Object tcoords) {
        super(data, new Object[]{tcoords});
        this.desc = desc;
    }


    @Override
    final public GMDSSignalDesc getDescriptor() {
        return this.desc;
    }

    /**
     * Throws for any rank other than 1, so callers should check getRank first for mixed input.
     */
    final public Object get1DData() {
        if (this.getRank() == 1)
            return this.getData();
        else
            throw new RuntimeException("Not a 1D signal!");
    }

    final public Object get2DData() {
        if (this.getRank() == 2)
            return this.getData();
        else
            throw new RuntimeException("Not a 2D signal!");
    }

    /**
     * Returns a string with all details including the name
     *
     * @return a verbose string
     */
    @Override
    public String toString() {
        // Prefixes the label MDSSignal and the descriptor text to the base class string.
        return "MDSSignal from '" + desc.toString() + "': " + super.toString();
    }

}
