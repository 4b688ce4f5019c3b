/*
 * Pairs a KSTAR descriptor with the Signal base and adds accessors for data and coordinates that
 * depend on rank. Time is always the last coordinate axis and x the first, so for 1-D data both
 * name the same vector. Instances load from the root joined to the descriptor path, take zero, or
 * take in-memory data with a coordinate array or with x and t vectors.
 */
package signals.kstar;

import descriptors.kstar.KSTARSignalDesc;

import java.io.IOException;

import signals.Signal;

public class KSTARSignal extends Signal {

    private KSTARSignalDesc desc;

    public KSTARSignal(String root, KSTARSignalDesc desc) throws IOException {
        super(root + desc.path());
        this.desc = desc;
    }

    public KSTARSignal(KSTARSignalDesc desc) {
        super(0);
        this.desc = desc;
    }

    /**
     * The coordinate array is passed through as given, one entry per axis.
     */
    public KSTARSignal(KSTARSignalDesc desc, Object dataVals, Object[] coords) {
        super(dataVals, coords);
        this.desc = desc;
    }

    public KSTARSignal(KSTARSignalDesc desc, Object data, Object xcoords, Object tcoords) {
        super(data, new Object[]{xcoords, tcoords});
        this.desc = desc;
    }

    public KSTARSignal(KSTARSignalDesc desc, Object data, Object tcoords) {
        super(data, new Object[]{tcoords});
        this.desc = desc;
    }

    @Override
    final public KSTARSignalDesc getDescriptor() {
        return this.desc;
    }

    /**
     * Get the coordinate vector of the desired axis Axis 0 = x; Axis 1= t (if
     * 2-D data is present)
     *
     * @return Coordinate vector
     */
    final public Object getTVector() {
        // With rank 2 this reads axis 1, the tcoords from the four-argument constructor; with rank
        // 1 it reads axis 0.
        return getCoords(this.getRank() - 1);
    }

    /**
     * For 2-D signals, get the strange x vector. Yes - sometimes it looks like
     * this - don't ask.
     *
     * @return x vector
     */
    final public Object getXVector() {
        // Always axis 0, whatever the rank.
        return getCoords(0);
    }

    final public Object getTVectorAsType(Class type) {
        return getCoordsAsType(this.getRank() - 1, type);
    }

    final public Object getXVectorAsType(Class type) {
        return getCoordsAsType(0, type);
    }

    final public Object get1DData() {
        // Returns the raw data only at rank 1 and throws a RuntimeException for any other rank.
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


    @Override
    public String toString() {
        // The label shows the descriptor text followed by the base class's own string.
        return "MDS+ Signal from '" + desc.toString() + "': " + super.toString();
    }


}
