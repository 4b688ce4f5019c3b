/*
 * Lays JET PPF and JPF, byte-array, MAST and TJ-II signals for the server of StandInTestCase,
 * fetches them by descriptor and by path, and checks how each fetcher shapes the result, what it
 * keeps in its disk cache once the server is closed, and which paths it refuses. jet() builds a
 * quiet JetMDSFetcher on the cache folder; the TJ-II test reuses FetchersTest's 2-D signal and its
 * assert2D check.
 */
package mds;

import java.io.File;
import java.util.Arrays;

import descriptors.JET.GetByteXDesc;
import descriptors.JET.PPFDesc;
import descriptors.mast.IDAMDesc;
import descriptors.tj2.TJ2SignalDesc;

import signals.Signal;
import signals.JET.JPF;
import signals.JET.PPF;

/** The JET, MAST and TJ-II fetchers against the stand-in server. */
public class JetMastTj2FetchersTest extends StandInTestCase {
	/**
	 * x is the three-value axis and t the two-value one; the comment, units and status flags are
	 * read back from the cache later.
	 */
	static final String[] PPF2D = { "type float", "shape 3 2", "data 1 2 3 4 5 6", "dim0 float 0.1 0.2 0.3", "dim1 float 40 41",
		"comment pressure profile", "units Pa", "sstat 1", "ustat 2" };
	/**
	 * Six int samples, one time per sample, used for the range and raw reads.
	 */
	static final String[] JPF1D = { "type int", "data 10 11 12 13 14 15", "dim0 double 40 40.1 40.2 40.3 40.4 40.5" };

	JetMDSFetcher jet() {
		JetMDSFetcher f = new JetMDSFetcher("localhost", port, cache.getPath());
		f.setQuiet(true);
		return f;
	}

	/** 2-D PPFs come x fastest and are rotated to data[x][t]; get2DData gives [t][x]. */
	public void testPpfByDescriptorAndPathThenExtrasFromDisk() throws Exception {
		lay("jet/70545/ppf/jetppf/efit/sspr.sig", PPF2D);
		lay("jet/70545/ppf/mbrix/eftf/bvac#2.sig", "type double", "data 2.5 2.6", "dim0 float 40 41");
		lay("jet/70546/ppf/jetppf/magn/ipla.sig", "type float", "data 1", "dim0 float 40");
		JetMDSFetcher f = jet();
		PPF s = (PPF) f.getSig(new PPFDesc(70545, "efit", "sspr"));
		// Flat data 1..6 with x fastest is t0 = 1 2 3 and t1 = 4 5 6; the PPF holds it as
		// data[x][t], so row x0 is { 1, 4 }.
		assertTrue(Arrays.deepEquals(new float[][] { { 1, 4 }, { 2, 5 }, { 3, 6 } }, (float[][]) s.get2DData()));
		assertTrue(Arrays.equals(new float[] { 0.1f, 0.2f, 0.3f }, (float[]) s.getXVector()));
		assertTrue(Arrays.equals(new float[] { 40, 41 }, (float[]) s.getTVector()));
		// The fetcher's own get2DData returns doubles indexed [t][x].
		assertTrue(Arrays.deepEquals(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } }, f.get2DData("/jet/70545/ppf/efit/sspr")));
		// Repeated slashes are ignored and ppf-mbrix picks the owner mbrix, against the jetppf
		// folder used when no owner is given.
		String bvac = "/jet/70545///ppf-mbrix/eftf/////bvac#2";
		assertTrue(Arrays.equals(new double[] { 2.5, 2.6 }, f.get1DData(bvac)));
		assertTrue(Arrays.equals(new double[] { 40, 41 }, f.getTimeVector(bvac)));
		// Highest pulse laid, 70546.
		assertEquals(70546, f.getLatestPulse());
		server.close();
		// A fresh fetcher after the server is closed reads the PPF and its extras from disk.
		s = (PPF) jet().getSig("/jet/70545/ppf/efit/sspr");
		assertEquals("pressure profile        ", s.getComment()); // the 24 and 8 characters the client asked for
		assertEquals("Pa      ", s.getDataUnits());
		assertEquals(1, s.getSystemStatusFlag());
		assertEquals(2, s.getUserStatusFlag());
		// The x vector stays float through the cache.
		assertEquals(0.3f, ((float[]) s.getXVector())[2]);
	}

	/** Samples are counted from 0 in paths; GETSCA reads the time base through _tvec. */
	public void testJpfWholeRangeGetscaRawAndGetByteX() throws Exception {
		// The < in the signal name is kept in the file name; the off folder below holds the
		// offline copy.
		lay("jet/70545/jpf/df/g4-hwp1<pos.sig", JPF1D);
		lay("jet/70545/jpf/off/df/g4-hwp1<pos.sig", "type int", "data 7", "dim0 double 1");
		lay("jet/81200/getbytex/fs/jet/avi/cam/on/0081200.sig", "type byte", "data 1 2 3 4 5 6 7 8");
		JetMDSFetcher f = jet();
		assertTrue(Arrays.equals(new double[] { 10, 11, 12, 13, 14, 15 }, f.get1DData("/jet/70545/jpf/df/g4-hwp1<pos")));
		for (String flag : new String[] { "", "#sca" }) {
			// start and end are both inclusive, counted from 0: start=2&end=4 gives samples 2, 3
			// and 4, that is 12, 13, 14 at 40.2..40.4, with and without #sca.
			JPF j = (JPF) f.getSig("/jet/70545/jpf/df/g4-hwp1<pos?start=2&end=4" + flag);
			assertTrue(flag, Arrays.equals(new int[] { 12, 13, 14 }, (int[]) j.getData()));
			assertTrue(flag, Arrays.equals(new double[] { 40.2, 40.3, 40.4 }, (double[]) j.getTVector()));
		}
		// #sca without a range returns all six samples.
		assertEquals(6, ((int[]) f.getSig("/jet/70545/jpf/df/g4-hwp1<pos#sca").getData()).length);
		// The jet-offline prefix reads the jpf/off copy, whose only value is 7.
		assertTrue(Arrays.equals(new int[] { 7 }, (int[]) f.getSig("/jet-offline/70545/jpf/df/g4-hwp1<pos").getData()));
		JPF raw = (JPF) f.getSig("/jet/70545/jpf/df/g4-hwp1<pos?start=1&end=2#raw");
		// A #raw read carries no time vector.
		assertNull(raw.getTVector());
		// Samples 1 and 2, values 11 and 12, as four bytes each with the low byte first.
		assertTrue(Arrays.equals(new byte[] { 11, 0, 0, 0, 12, 0, 0, 0 }, f.getRawJPF("/jet/70545/jpf/df/g4-hwp1<pos?start=1&end=2#raw")));
		Signal b = f.getSig(new GetByteXDesc(81200, "fs//jet/avi/cam/on/0081200", 2, 3, 1, 1));
		// Three bytes from index 2 of the laid 1..8.
		assertTrue(Arrays.equals(new byte[] { 3, 4, 5 }, (byte[]) b.getData()));
	}

	/** A writeInhibit file in a cache folder given without a trailing slash stops the writes. */
	public void testWriteInhibitWithoutTrailingSlash() throws Exception {
		lay("jet/70546/ppf/jetppf/magn/ipla.sig", "type float", "data 1", "dim0 float 40");
		lay("tj2/2001/ZDASP1_.sig", "type float", "data 1", "dim0 float 0");
		cache.mkdirs();
		new File(cache, "writeInhibit").createNewFile();
		// cache.getPath() has no trailing slash; the marker file must still be found.
		jet().getSig("/jet/70546/ppf/magn/ipla");
		TJ2MDSFetcher tj2 = new TJ2MDSFetcher("localhost", port, cache.getPath());
		tj2.getSig("/tj2/2001/ZDASP1_");
		assertTrue(Arrays.equals(new String[] { "ZDASP1_" }, tj2.getSignalNames(2001)));
		// After fetches from two fetchers the folder holds nothing but the marker file.
		assertTrue(Arrays.equals(new String[] { "writeInhibit" }, cache.list()));
	}

	public void testMalformedJetPathRefused() {
		JetMDSFetcher f = jet();
		// A non-JET prefix, an unknown type cpf, an underscore before the owner, a cut-short type,
		// and an unknown # flag.
		for (String p : new String[] { "/aug/70545/ppf/efit/sspr", "/jet/70545/cpf/efit/sspr", "/jet/70545/ppf_mbrix/efit/sspr", "/jet/70545/pp/efit/sspr", "/jet/70545/jpf/df/x#bad" }) {
			try {
				f.getSig(p);
				fail(p);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/** An empty answer makes the fetcher reconnect and ask again; the new connection goes on.
	 *  Then from the disk cache. */
	public void testMastDataErrorsAndReconnect() throws Exception {
		lay("mast/13500/ip.sig", "type float", "data 0.5 0.9 1", "dim0 float 0 0.1 0.2", "error 0.05 0.05 0.1");
		lay("mast/13500/ip#2.sig", "type float", "data 0.4", "dim0 float 0");
		// A scalar signal: its fetch below fails with a returned-empty message.
		lay("mast/13500/scalar.sig", "type float", "shape", "data 3");
		MastMDSFetcher f = new MastMDSFetcher("localhost", port, cache.getPath());
		f.setQuiet(true);
		Signal s = f.getSig(new IDAMDesc(13500, "ip"));
		assertTrue(Arrays.equals(new float[] { 0.5f, 0.9f, 1f }, (float[]) s.getData()));
		assertTrue(Arrays.equals(new float[] { 0, 0.1f, 0.2f }, (float[]) s.getCoords(0)));
		assertTrue(Arrays.equals(new float[] { 0.05f, 0.05f, 0.1f }, (float[]) f.getSig("/mast/13500/idam/ip#err").getData()));
		MdsPlus first = f.pinchMDSConnection();
		try {
			f.getSig("/mast/13500/idam/scalar");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("returned empty"));
		}
		// The failure replaced the connection.
		assertNotSame(first, f.pinchMDSConnection());
		assertFalse(first.makeRequest("_sig").isStatusOK()); // closed: asks anew, on a connection without _sig
		// The new connection serves the next fetch.
		assertTrue(Arrays.equals(new float[] { 0.4f }, (float[]) f.getSig("/mast/13500/idam/ip#2").getData()));
		server.close();
		// The coordinates come back from disk with the server closed.
		s = new MastMDSFetcher("localhost", port, cache.getPath()).getSig("/mast/13500/idam/ip");
		assertTrue(Arrays.equals(new float[] { 0, 0.1f, 0.2f }, (float[]) s.getCoords(0)));
	}

	/** tj2_sigtype picks tj2_lectur (type 0) or tj2_leep (type 1); the stand-in serves each only by its own call.
	 *  Then from the disk cache. */
	public void testTj2SignalTypesNamesAndLatestPulse() throws Exception {
		lay("tj2/2000/ZDASP1_.sig", FetchersTest.SIG2D);
		// copyOf pads SIG2D's five lines with a null sixth, which is then set to the sigtype line.
		String[] leep = Arrays.copyOf(FetchersTest.SIG2D, 6);
		leep[5] = "sigtype 1";
		lay("tj2/2000/DENSIDAD2_.sig", leep);
		lay("tj2/2001/ZDASP1_.sig", "type float", "data 1", "dim0 float 0");
		TJ2MDSFetcher f = new TJ2MDSFetcher("localhost", port, cache.getPath());
		f.setQuiet(true);
		// ZDASP1_ has no sigtype line and DENSIDAD2_ has sigtype 1; both must come out alike.
		FetchersTest.assert2D(f.getSig(new TJ2SignalDesc(2000, "ZDASP1_")));
		FetchersTest.assert2D(f.getSig("/tj2/2000/DENSIDAD2_"));
		assertTrue(Arrays.equals(new String[] { "DENSIDAD2_", "ZDASP1_" }, f.getSignalNames(2000)));
		assertEquals(2001, f.getLatestPulse());
		try {
			// No file is laid for NONE_.
			f.getSig("/tj2/2000/NONE_");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Could not read signal"));
		}
		server.close();
		f = new TJ2MDSFetcher("localhost", port, cache.getPath());
		// Names and signal come back from the cache with the server closed.
		assertTrue(Arrays.equals(new String[] { "DENSIDAD2_", "ZDASP1_" }, f.getSignalNames(2000)));
		FetchersTest.assert2D(f.getSig("/tj2/2000/DENSIDAD2_"));
	}
}
