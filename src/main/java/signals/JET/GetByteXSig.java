/*
 * Pairs a GetByteX descriptor with the Signal base. It can be built by loading from the
 * descriptor's path appended to a cache root, with zero passed to the base, or from in-memory
 * data.
 */
package signals.JET;

import descriptors.JET.GetByteXDesc;

import java.io.IOException;

import signals.Signal;

public class GetByteXSig extends Signal {

	private GetByteXDesc desc;

	public GetByteXSig(String cacheRoot, GetByteXDesc desc) throws IOException {
		super(cacheRoot + desc.path());
		this.desc=desc;
	}	

	public GetByteXSig(GetByteXDesc desc) {
		super(0);
		this.desc=desc;
	}

	public GetByteXSig(GetByteXDesc desc, Object data) {
		// The one-element coordinate array starts with a null entry, so no coordinate vector is
		// supplied.
		super(data, new Object[1]);
		this.desc=desc;
	}

	@Override
	final public GetByteXDesc getDescriptor() {
		return desc;
	}
	
	/**
	 * Returns a string with all details including the name
	 * @return a verbose string
	 */
	@Override
	public String toString() {
		return "GetByteX from '"+desc.toString()+"': "+super.toString();
	}
}
