package signals.JET;

import descriptors.JET.JPFDesc;

import java.io.IOException;

import mds.JetMDSFetcher;

import signals.Signal;

/**
 * In-memory representation of a JPF signal This can then be used for
 * visaulziation or processing.
 * 
 */
public class JPF extends Signal {

	private JPFDesc desc;

	/**
	 * Conmstructor with in-memory data.
	 * 
	 * @param desc
	 *            Descriptor of this signal
	 * @param data
	 *            1D or 2D time series.
	 * @param xcoords
	 *            Time vector
	 */
	public JPF(JPFDesc desc, Object data, Object xcoords) {
		super(data, new Object[] { xcoords }, true);
		this.desc = desc;
	}

	/**
	 * Conmstructor with in-memory data.
	 * 
	 * @param desc
	 *            Descriptor of this signal
	 * @param data
	 *            1D or more time series.
	 */
	public JPF(JPFDesc desc, Object data) {
		super(data);
		this.desc = desc;
	}

	/**
	 * @param root
	 *            Local cache root
	 * @param desc
	 * @throws IOException
	 */
	public JPF(String root, JPFDesc desc) throws IOException {
		super(root + desc.path());
		this.desc = desc;
	}

	/**
	 * Constructor for an empty container without descriptor.
	 * 
	 * @param size
	 *            Ignored; the container is always created with 1.
	 */
	public JPF(int size) {
		// The size argument is unused and desc stays null, so getDescriptor returns null for this
		// instance.
		super(1);
	}

	public static JPF getJPF(int pulse, String subSystem, String signal, boolean useGETSCA, boolean raw, int start, int end) {
		JetMDSFetcher jmds = JetMDSFetcher.defaultInstance();
		JPFDesc desc = new JPFDesc(pulse, subSystem, signal, useGETSCA, raw, start, end);
		// The cast throws ClassCastException if the fetcher returns a signal of another class for
		// this descriptor.
		return (JPF) jmds.getSig(desc);
	}
	
	public static JPF getJPF(int pulse, String subSystem, String signal, boolean useGETSCA, boolean raw) {
		// Both start and end are passed as -1, the same values the shortest overload uses.
		return getJPF(pulse, subSystem, signal, useGETSCA, raw, -1, -1);	
	}

	public static JPF getJPF(int pulse, String subSystem, String signal) {
		return getJPF(pulse, subSystem, signal, false, false, -1, -1);	
	}

	
	
	
	/**
	 * Time is always axis 0 here, whatever the rank, unlike PPF, which uses the last axis.
	 */
	final public Object getTVector() {
		return getCoords(0);
	}

	final public Object getTVectorAsType(Class type) {
		return getCoordsAsType(0, type);
	}

	@Override
	public JPFDesc getDescriptor() {
		return this.desc;
	}

	@Override
	public String toString() {
		return "JPF from '"+desc.toString()+"': "+super.toString();
	}

}
