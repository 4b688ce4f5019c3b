package mds;

/**
 * Unchecked, and caught and wrapped by MastMDSFetcher.doMDSGetSignal.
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
