package seed.minerva.cache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import junit.framework.TestCase;

public class CacheFileTest extends TestCase {

	/** Values put in a cache file come back from a new CacheFile on the same file. */
	public void testReopenedReturnsWhatWasPut() throws Exception {
		File dir = File.createTempFile("cache", "");
		dir.delete();
		String fileName = dir.getPath() + "/sub/psf.cache";
		try {
			CacheFile cache = new CacheFile(fileName);
			cache.put(new Cache.Key("augImse", 1, 2), new double[] { 1.5, -2 });
			cache.put(new Cache.Key("augImse", 2, 1), "other");
			cache.put(new Cache.Key("augImse", 1, 2), new double[] { 3 });	// replaces the first

			CacheFile reopened = new CacheFile(fileName);
			assertTrue(Arrays.equals(new double[] { 3 }, (double[]) reopened.get(new Cache.Key("augImse", 1, 2))));
			assertEquals("other", reopened.get(new Cache.Key("augImse", 2, 1)));
			assertNull(reopened.get(new Cache.Key("augImse", 1)));
		} finally {
			new File(fileName).delete();
			new File(fileName).getParentFile().delete();
			dir.delete();
		}
	}

	/** Entries read before a damaged chunk (here a size cut short) are kept and written back. */
	public void testEntriesBeforeDamageKept() throws Exception {
		File file = File.createTempFile("cache", ".cache");
		try {
			file.delete();
			new CacheFile(file.getPath()).put(new Cache.Key("a"), "kept");
			Files.write(file.toPath(), new byte[] { 0, 0 }, StandardOpenOption.APPEND);
			assertEquals("kept", new CacheFile(file.getPath()).get(new Cache.Key("a")));
			assertEquals("kept", new CacheFile(file.getPath()).get(new Cache.Key("a")));
		} finally {
			file.delete();
		}
	}
}
