/*
 * Pairs a generic Signal with a TJ2SignalDesc, built either from a cache file or from data plus
 * coordinate arrays. Axis getters pick coordinates by position: X is always the first, Y the
 * second, and T the last. The 1D and 2D getters return the data only when the rank matches and
 * throw otherwise.
 */
package signals.tj2;

import descriptors.tj2.TJ2SignalDesc;

import java.io.IOException;

import signals.Signal;

public class TJ2Signal extends Signal {

	private TJ2SignalDesc desc;
	private String timeUnits, dataUnits;

	public TJ2Signal(String cache, TJ2SignalDesc desc) throws IOException {
		// As in IDAM, the descriptor path is appended with no extension and no separator.
		super(cache + desc.path());
		this.desc = desc;
	}

	public TJ2Signal(TJ2SignalDesc desc) {
		super(0);
		this.desc = desc;
	}

	public TJ2Signal(TJ2SignalDesc desc, Object z, Object[] coords) {
		super(z, coords);
		this.desc = desc;
	}

	public TJ2Signal(TJ2SignalDesc desc, Object z, Object x, Object t) {
		// Coordinates are stored as {x, t}, so X is index 0 and T is index rank-1.
		super(z, new Object[]{x, t});
		this.desc = desc;
	}

	public TJ2Signal(TJ2SignalDesc desc, Object z, Object t) {
		super(z, new Object[]{t});
		this.desc = desc;
	}

	@Override
	public final TJ2SignalDesc getDescriptor() { return desc; }

	public final Object getTVector() {
		return getCoords(getRank() - 1);
	}

	public final Object getXVector() {
		return getCoords(0);
	}

	public final Object getYVector() {
		// For rank 2, index 1 is also rank-1, so Y and T return the same coordinate.
		return getCoords(1);
	}

	public final Object getTVectorAsType(Class<?> type) {
		return getCoordsAsType(getRank() - 1, type);
	}

	public final Object getXVectorAsType(Class<?> type) {
		return getCoordsAsType(0, type);
	}

	public final Object getYVectorAsType(Class<?> type) {
		return getCoordsAsType(1, type);
	}

	public String getTUnits() { return timeUnits; }
	public String getDataUnits() { return dataUnits; }

	public final Object get1DData() {
		if (getRank() == 1) {
			return getData();
		} else {
			// A rank mismatch surfaces as an unchecked exception, not a null.
			throw new RuntimeException("Not a 1D signal!");
		}
	}

	public final Object get2DData() {
		if (getRank() == 2) {
			return getData();
		} else {
			throw new RuntimeException("Not a 2D signal!");
		}
	}

	@Override
	public String toString() { return "TJ2Signal from '" + desc.toString() + "': " + super.toString(); }

}
