package signals.mast;

import descriptors.mast.IDAMDesc;

import java.io.IOException;

import signals.Signal;

public class IDAM extends Signal {

	private IDAMDesc desc;

	public IDAM(String cache, IDAMDesc desc) throws IOException {
		// The cache file path is the cache prefix, then the descriptor path, with no separator
		// added; the reader tries the known extensions, as writeToCache's ".nc". For example "c/"
		// and "a/b" give "c/a/b.nc".
		super(cache + desc.path());
		this.desc = desc;
	}

	/** The int argument is only used to select this overload, which reads the "E.hdf" cache file. */
	public IDAM(String cache, IDAMDesc desc, int assim) throws IOException {
		super(cache + desc.path() + "E.hdf");
		this.desc = desc;
	}

	/**
	 * Coordinates are stored x first, then t, so time is always the last index.
	 */
	public IDAM(IDAMDesc desc, Object z, Object x, Object t) {
		super(z, new Object[]{x, t});
		this.desc = desc;
	}

	public IDAM(IDAMDesc desc, Object z, Object t) {
		super(z, new Object[]{t});
		this.desc = desc;
	}

	@Override
	public final IDAMDesc getDescriptor() { return desc; }

	public final Object getTVector() {
		return getCoords(getRank() - 1);
	}

	public final Object getXVector() {
		return getCoords(0);
	}

	public final Object getTVectorAsType(Class<?> type) {
		return getCoordsAsType(getRank() - 1, type);
	}

	public final Object getXVectorAsType(Class<?> type) {
		return getCoordsAsType(0, type);
	}

	/**
	 * Throws rather than returning data of another rank.
	 */
	public final Object get1DData() {
		if (getRank() == 1) {
			return getData();
		} else {
			throw new RuntimeException("Not a 1D PPF!");
		}
	}

	public final Object get2DData() {
		if (getRank() == 2) {
			return getData();
		} else {
			throw new RuntimeException("Not a 2D PPF!");
		}
	}

	@Override
	public String toString() { return "IDAM from '" + desc.toString() + "': " + super.toString(); }

}
