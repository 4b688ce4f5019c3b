package signals.aug;

import descriptors.aug.AUGSignalDesc;

import java.io.IOException;

import signals.Signal;

public class AUGSignal extends Signal {
	private AUGSignalDesc desc;

	public AUGSignal(String root, AUGSignalDesc desc) throws IOException {
		super(root + desc.path());
		this.desc = desc;
	}

	public AUGSignal(AUGSignalDesc desc) {
		super(0);
		this.desc = desc;
	}

	public AUGSignal(AUGSignalDesc desc, Object data) {
		super(data);
		this.desc = desc;
	}

	public AUGSignal(AUGSignalDesc desc, Object dataVals, Object[] coords) {
		super(dataVals, coords);
		this.desc = desc;
	}

	public AUGSignal(AUGSignalDesc desc, Object data, Object xcoords, Object tcoords) {
		// Coordinate order is x then t, matching getXVector and getTVector.
		super(data, new Object[] { xcoords, tcoords });
		this.desc = desc;
	}

	public AUGSignal(AUGSignalDesc desc, Object data, Object tcoords) {
		super(data, new Object[] { tcoords });
		this.desc = desc;
	}

	@Override
	final public AUGSignalDesc getDescriptor() {
		return this.desc;
	}

	/**
	 * Get the coordinate vector of the desired axis Axis 0 = x; Axis 1= t (if
	 * 2-D data is present)
	 * 
	 * @return Coordinate vector
	 */
	final public Object getTVector() {
		// Time is the last axis, so 3-D data reads axis 2 and 1-D data reads axis 0.
		return getCoords(this.getRank() - 1);
	}

	/**
	 * For 2-D signals, get the strange x vector. Yes - sometimes it looks like
	 * this - don't ask.
	 * 
	 * @return x vector
	 */
	final public Object getXVector() {
		return getCoords(0);
	}

	/**
	 * For 3-D signals, get the Y vector.
	 * 
	 * @return y vector
	 */
	final public Object getYVector() {
		// This is always axis 1. For 3-D data it is y, but for 2-D data it is the same axis
		// getTVector returns.
		return getCoords(1);
	}

	final public Object getTVectorAsType(Class type) {
		return getCoordsAsType(this.getRank() - 1, type);
	}

	final public Object getXVectorAsType(Class type) {
		return getCoordsAsType(0, type);
	}

	final public Object getYVectorAsType(Class type) {
		return getCoordsAsType(1, type);
	}

	final public Object get1DData() {
		// Rank 3 data cannot be read through get1DData or get2DData, since both throw for it.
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
	 * @return a verbose string
	 */
	@Override
	public String toString() {
		return "AUGSignal from '"+desc.toString()+"': "+super.toString();
	}

}
