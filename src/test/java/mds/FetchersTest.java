/*
 * Lays signal files for the server of StandInTestCase, fetches them through the AUG, GMDS and
 * KSTAR fetchers, then closes the server and reads them again from each fetcher's disk cache.
 * assert2D is the shared check: the laid data come first-axis fastest and the fetchers give them
 * back with the axes reversed, so the shape 3 2 file becomes two rows of three. Other tests cover
 * the writeInhibit marker file, the memory cache, and the exceptions for missing signals and
 * malformed paths.
 */
package mds;

import java.io.File;
import java.util.Arrays;

import descriptors.aug.AUGSignalDesc;
import descriptors.gmds.GMDSSignalDesc;

import signals.Signal;

/** The AUG, GMDS and KSTAR fetchers against the stand-in server, then from their disk caches. */
public class FetchersTest extends StandInTestCase {
	static final String[] SIG2D = { "type float", "shape 3 2", "data 1 2 3 4 5 6", "dim0 double 0.5 1.5 2.5", "dim1 double 10 20" };
	static final float[][] DATA2D = { { 1, 2, 3 }, { 4, 5, 6 } };

	/** data[t][x] with coords[0] the t axis (dim_of 1) and coords[1] the x axis (dim_of 0). */
	static void assert2D(Signal s) {
		assertTrue(Arrays.deepEquals(DATA2D, (float[][]) s.getData()));
		assertTrue(Arrays.equals(new double[] { 10, 20 }, (double[]) s.getCoords(0)));
		assertTrue(Arrays.equals(new double[] { 0.5, 1.5, 2.5 }, (double[]) s.getCoords(1)));
	}

	public void testAugByDescriptorAndPathThenFromDiskWithNoServer() throws Exception {
		lay("aug/30000/AUGD/MAG/Ipa.sig", SIG2D);
		// Fetched below as /aug/30001/sig/MAG/Ipa#2, so the #2 suffix reaches the file name.
		lay("aug/30001/AUGD/MAG/Ipa#2.sig", SIG2D);
		AugMDSFetcher f = new AugMDSFetcher("localhost", port, cache.getPath());
		assert2D(f.getSig(new AUGSignalDesc(30000, "MAG", "Ipa")));
		assert2D(f.getSig("/aug/30001/sig/MAG/Ipa#2"));
		// The highest pulse laid, 30001.
		assertEquals(30001, f.getLatestPulse());
		server.close();
		// A new fetcher on the same cache folder, with the server gone, gets the signal from the
		// disk file the first fetcher wrote.
		f = new AugMDSFetcher("localhost", port, cache.getPath());
		assert2D(f.getSig("/aug/30000/sig/MAG/Ipa"));
		try {
			// The second argument skips the caches, so the request goes to the closed server and
			// fails with an MdsPlusException message.
			f.getSig("/aug/30000/sig/MAG/Ipa", true);
			fail("overrideCaches must go to the server");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("MdsPlusException"));
		}
	}

	public void testGmdsStarPathDumpsTreeToDiskThenCacheTree() throws Exception {
		lay("trees/TESTTREE/500/A/B.sig", SIG2D);
		// An int signal one level deeper, with a single float axis, so the tree under A has to be
		// walked into C.
		lay("trees/TESTTREE/500/A/C/D.sig", "type int", "data 7 8", "dim0 float 0 1");
		lay("trees/TESTTREE/501/A/B.sig", SIG2D);
		GMDSFetcher f = new GMDSFetcher(cache.getPath(), "localhost:" + port);
		f.setLogLevel(0);
		assertEquals(501, f.getLatestPulse("TESTTREE"));
		// dumpTree lists the signals under A on the server, relative to A, in the order asserted
		// here.
		assertTrue(Arrays.equals(new String[] { "A/C/D", "A/B" }, f.dumpTree("TESTTREE", 500, "A")));
		assertEquals(GMDSSignalDesc.class, f.getSig("/gmds/TESTTREE/500/A/*").getDescriptor().getClass());
		server.close();
		// Cached paths come with a leading slash and are sorted before comparing.
		String[] cached = f.dumpCacheTree("TESTTREE", 500, "A");
		Arrays.sort(cached);
		assertTrue(Arrays.equals(new String[] { "/B", "/C/D" }, cached));
		f = new GMDSFetcher(cache.getPath(), "localhost:" + port);
		assert2D(f.getSig("/gmds/TESTTREE/500/A/B"));
		Signal d = f.getSig(new GMDSSignalDesc(500, "TESTTREE", "A/C/D"));
		// The int signal comes back as int[] from the cache, with the server closed.
		assertTrue(Arrays.equals(new int[] { 7, 8 }, (int[]) d.getData()));
	}

	public void testKstarTagThenFromDiskWithNoServer() throws Exception {
		lay("trees/KSTAR/9000/DIAG/NE.sig", SIG2D);
		KstarMDSFetcher f = new KstarMDSFetcher("localhost", port, cache.getPath());
		f.setQuiet(true);
		assert2D(f.getSig("/kstar/9000/NE"));
		server.close();
		f = new KstarMDSFetcher("localhost", port, cache.getPath());
		assert2D(f.getSig("/kstar/9000/NE"));
	}

	public void testWriteInhibitEnsureOnDiskAndMemoryCache() throws Exception {
		lay("aug/30000/AUGD/MAG/Ipa.sig", SIG2D);
		cache.mkdirs();
		// An empty writeInhibit file in the cache folder makes the fetcher write-inhibited.
		new File(cache, "writeInhibit").createNewFile();
		AugMDSFetcher f = new AugMDSFetcher("localhost", port, cache.getPath());
		f.setQuiet(true);
		f.setUseMemoryCache(true);
		assertTrue(f.isWriteInhibited());
		Signal s = f.getSig("/aug/30000/sig/MAG/Ipa");
		// With the memory cache on, the second fetch returns the same object.
		assertSame(s, f.getSig("/aug/30000/sig/MAG/Ipa"));
		File file = new File(cache, "aug/30000/sig/MAG/Ipa.nc");
		assertFalse(file.exists());
		f.clearMemoryCache();
		// ensureOnDisk writes the file despite the inhibit and leaves the inhibit on afterwards.
		f.ensureOnDisk("/aug/30000/sig/MAG/Ipa");
		assertTrue(file.exists());
		assertTrue(f.isWriteInhibited());
		try {
			f.writeToCache(s);
			fail();
		} catch (RuntimeException e) {
		}
		// Relays the signal with one new value; passing true bypasses the memory and disk copies,
		// so 9 comes back rather than the cached six values.
		lay("aug/30000/AUGD/MAG/Ipa.sig", "type float", "data 9", "dim0 double 0");
		assertTrue(Arrays.equals(new float[] { 9 }, (float[]) f.getSig("/aug/30000/sig/MAG/Ipa", true).getData()));
	}

	/** ensureOnDisk restores write-inhibit when the fetch fails. */
	public void testEnsureOnDiskFailureKeepsWriteInhibit() {
		AugMDSFetcher a = new AugMDSFetcher("localhost", port, null);
		GMDSFetcher g = new GMDSFetcher("localhost", port, null);
		KstarMDSFetcher k = new KstarMDSFetcher("localhost", port, null);
		// No signal is laid in this test, so each ensureOnDisk fails.
		Runnable[] cases = { () -> a.ensureOnDisk("/aug/30000/sig/MAG/Ipa"), () -> g.ensureOnDisk("/gmds/KSTAR/9000/TE"), () -> k.ensureOnDisk("/kstar/9000/TE") };
		for (Runnable c : cases) {
			try {
				c.run();
				fail();
			} catch (RuntimeException e) {
			}
		}
		assertTrue(a.isWriteInhibited() && g.isWriteInhibited() && k.isWriteInhibited());
	}

	/** KSTAR: ensureOnDisk writes a signal held only in memory; the five-argument constructor takes
	 *  its connect-now and byte-order arguments. */
	public void testKstarEnsureOnDiskAndFiveArgumentConstructor() throws Exception {
		lay("trees/KSTAR/9000/DIAG/NE.sig", SIG2D);
		cache.mkdirs();
		new File(cache, "writeInhibit").createNewFile();
		KstarMDSFetcher f = new KstarMDSFetcher("localhost", port, cache.getPath(), false, true);
		f.setQuiet(true);
		f.setUseMemoryCache(true);
		f.getSig("/kstar/9000/NE");
		f.ensureOnDisk("/kstar/9000/NE");
		assertTrue(new File(cache, "kstar/9000/NE.nc").exists());
		// With the byte-order flag false the connection reports no endian flip.
		assertFalse(new KstarMDSFetcher("localhost", port, null, false, false).pinchMDSConnection().getFlipEndianess());
		server.close();
		try {
			// Connect-now true makes the constructor contact the closed server, which must throw
			// MdsPlusException.
			new KstarMDSFetcher("localhost", port, null, true, true);
			fail("no connection attempted");
		} catch (MdsPlusException e) {
		}
	}

	/** GMDS wildcard on a write-inhibited cache: a failing signal leaves the inhibit on; a root
	 *  without signals throws; a freed signal leaves dumpMemoryCache working. */
	public void testGmdsWildcardOnInhibitedCacheAndFreedSignal() throws Exception {
		lay("trees/TESTTREE/500/A/B.sig", SIG2D);
		// C.sig holds an unusable type, so C fails while B still loads; E is a folder with no
		// signals.
		lay("trees/TESTTREE/500/A/C.sig", "type nonsense");
		new File(data, "trees/TESTTREE/500/E").mkdirs();
		cache.mkdirs();
		new File(cache, "writeInhibit").createNewFile();
		GMDSFetcher f = new GMDSFetcher(cache.getPath(), "localhost:" + port);
		f.setLogLevel(0);
		assert2D(f.getSig("/gmds/TESTTREE/500/A/*"));
		assertTrue(f.isWriteInhibited());
		// B reached the cache through the wildcard fetch even though the cache is write-inhibited.
		assertTrue(new File(cache, "gmds/TESTTREE/500/A/B.nc").exists());
		try {
			f.getSig("/gmds/TESTTREE/500/E/*");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No signals"));
		}
		f.freeFromMemory(f.getSig("/gmds/TESTTREE/500/A/B"));
		// Must not throw after B was freed from memory.
		f.dumpMemoryCache();
	}

	/** Testing for a writeInhibit file leaves it closed. */
	public void testWriteInhibitFileNotLeftOpen() throws Exception {
		cache.mkdirs();
		File inhibit = new File(cache, "writeInhibit");
		inhibit.createNewFile();
		String c = cache.getPath();
		new AugMDSFetcher(null, 0, c);
		new AugShotfileFetcher(c);
		new GMDSFetcher(null, 0, c);
		new JetMDSFetcher(null, 0, c);
		new KstarMDSFetcher(null, 0, c);
		new MastMDSFetcher(null, 0, c);
		new TJ2MDSFetcher(null, 0, c);
		// Each open descriptor of this process is listed under /proc/self/fd on Linux; none may
		// resolve to the writeInhibit file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalFile().equals(inhibit.getCanonicalFile()));
	}

	public void testMissingSignalThrowsFetcherException() throws Exception {
		// Laid at pulse 9000 outside DIAG; the last case asks for pulse 9001, where nothing is
		// laid.
		lay("trees/KSTAR/9000/NE.sig", SIG2D);
		Object[][] cases = {
			{ new AugMDSFetcher("localhost", port, null), "/aug/30000/sig/MAG/Ipa" },
			{ new GMDSFetcher("localhost", port, null), "/gmds/KSTAR/9000/TE" },
			{ new KstarMDSFetcher("localhost", port, null), "/kstar/9000/TE" },
			{ new KstarMDSFetcher("localhost", port, null), "/kstar/9001/NE" } };
		for (Object[] c : cases) {
			try {
				((base.SignalFetcher) c[0]).getSig((String) c[1]);
				fail(c[1] + " gave no exception");
			} catch (RuntimeException e) {
				// (?s) lets .* cross line breaks; either a read failure or a tree-open failure
				// with its server error text is accepted.
				assertTrue(e.getMessage(), e.getMessage().matches("(?s)Could not (read signal|open tree).*(Not Found|Error opening).*"));
			}
		}
		try {
			// si is no known path part, so the path is refused with IllegalArgumentException
			// rather than a fetch error.
			new AugMDSFetcher("localhost", port, null).getSig("/aug/30000/si/MAG/Ipa");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
