package mds;

/**
 * Unchecked; the MDSplus fetchers' doMDSGetSignal catch it and wrap it in a RuntimeException.
 */
public class MdsPlusException extends RuntimeException {
	public static final long serialVersionUID = 1L;

	MdsPlusException(final String errStr) {
		super(errStr);
	}
	public MdsPlusException(final Exception e) {
		super(e);
	}

}
