package mds;

import java.util.Arrays;

/** MdsPlus against the stand-in server: both byte orders, _sig kept between requests, errors. */
public class MdsPlusTest extends StandInTestCase {
	/**
	 * The 30000, "AUGD", "MAG" and "Ipa" match the folders of the file laid at
	 * aug/30000/AUGD/MAG/Ipa.sig. The assignment to _sig is what a later dim_of(_sig,0) on the
	 * same connection reads.
	 */
	static final String REQ = "_sig=augsignal(30000, \"MAG\", \"Ipa\", \"AUGD\", 0, , , _oshot, _oedition)";

	public void testRoundTripInBothByteOrders() throws Exception {
		// The indented "  0.3" line carries dim0 on, so the axis has three values, as the data
		// does.
		lay("aug/30000/AUGD/MAG/Ipa.sig", "type float", "data 1.5 -2 3e5", "dim0 double 0.1 0.2", "  0.3");
		for (boolean flip : new boolean[] { false, true }) {
			MdsPlus mds = new MdsPlus("localhost", port, true, false, 5000, flip);
			MDSData d = mds.makeRequest(REQ);
			assertTrue(d.isStatusOK());
			assertTrue(Arrays.equals(new int[] { 3 }, d.dims));
			// The reader follows the flip passed to the constructor: getArray when flipped,
			// getArrayBigEndian otherwise.
			Object data = flip ? d.getArray() : d.getArrayBigEndian();
			assertTrue(Arrays.equals(new float[] { 1.5f, -2f, 3e5f }, (float[]) data));
			d = mds.makeRequest("dim_of(_sig,0)");
			assertTrue(Arrays.equals(new double[] { 0.1, 0.2, 0.3 }, (double[]) (flip ? d.getArray() : d.getArrayBigEndian())));
			mds.close();
		}
	}

	public void testErrorsAreEvenStatusWithText() {
		MdsPlus mds = new MdsPlus("localhost", port, true, true, 5000, false);
		// No file is laid here, so REQ comes back with an error status and text.
		MDSData d = mds.makeRequest(REQ);
		assertFalse(d.isStatusOK());
		assertTrue(d.GetErrorString().contains("Node Not Found"));
		d = mds.makeRequest("dim_of(_sig,0)"); // _sig never set
		assertFalse(d.isStatusOK());
		assertNotNull(mds.makeRequest("no_such_function(1)").GetErrorString());
		mds.close();
	}

	/** A closed MDSConnection opens a new socket on assureConnected. */
	public void testConnectionReopensAfterClose() {
		MDSConnection c = new MDSConnection("localhost", port);
		c.close();
		c.assureConnected();
		c.sendData("me".getBytes(), (short) 2, (byte) 0, (byte) 0, new short[0]);
		assertTrue(c.getReply().isStatusOK());
		c.close();
	}

	public void testNoServerThrowsMdsPlusException() throws Exception {
		// Closing the server first makes the connection fail, and the message must name host and
		// port.
		server.close();
		try {
			new MdsPlus("localhost", port, true, false, 5000, false).makeRequest("auglastshot()");
			fail();
		} catch (MdsPlusException e) {
			assertTrue(e.getMessage().contains("localhost:" + port));
		}
	}
}
