package tests;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import binaryMatrixFile.BinaryMatrixFile;

import junit.framework.TestCase;

import lanvaVio.SettingsManager;

import mds.AugShotfileFetcher;

import midaRen.MidaRen;

import signals.aug.AUGSignal;

import utils.BMFToSignal;
import utils.SignalToBMF;

/** Reads through the stand-in shotfile library of stubs/ddww, whose folder the build names in DDWW_DATA. */
public class AugShotfileFetcherTest extends TestCase {

	/** A signal laid into the shotfile folder comes back with its data, axes and rank, and the
	 * second time from the disk cache, when the shotfile is gone. */
	public void testShotfileSignalThenDiskCache() throws Exception {
		new SettingsManager("minerva", true);
		File exp = new File(System.getenv("DDWW_DATA"), "TEST"), dir = new File(exp, "30123/MSX/2");
		dir.mkdirs();
		File file = new File(dir, "SG-2");
		try (FileWriter w = new FileWriter(file)) {
			w.write("# channels, time\ndims 2 3\naxis\naxis 0.5 1 1.5\ndata 1 2 3\n4 5 -6.25\n");
		}
		String cache = Files.createTempDirectory("shotfileCache").toString();
		try {
			String path = "/aug/30123/sig-TEST/MSX/SG-2";
			for (int i = 0; i < 2; i++) {
				AugShotfileFetcher fetcher = new AugShotfileFetcher(cache);
				fetcher.setQuiet(true);
				AUGSignal sig = (AUGSignal) fetcher.getSig(path);
				assertEquals(2, sig.getRank());
				assertTrue(Arrays.deepEquals(new float[][] { { 1, 2, 3 }, { 4, 5, -6.25f } }, (float[][]) sig.get2DData()));
				assertNull(sig.getXVector());
				assertTrue(Arrays.equals(new float[] { 0.5f, 1, 1.5f }, (float[]) sig.getTVector()));
				file.delete();
			}
		} finally {
			MidaRen.recursiveDelete(cache);
			MidaRen.recursiveDelete(exp.getPath());
		}
	}

	/** SignalToBMF writes the signal its arguments name to the file they name, and BMFToSignal its
	 * first row back to the GMDS signal that its arguments name, in the settings' cache. */
	public void testSignalToBMFArguments() throws Exception {
		File exp = new File(System.getenv("DDWW_DATA"), "TEST"), dir = new File(exp, "30124/MSX/1");
		dir.mkdirs();
		Files.write(new File(dir, "SG-2").toPath(), "dims 2 3\naxis\naxis 0.5 1 1.5\ndata 1 2 3\n4 5 6\n".getBytes());
		File out = File.createTempFile("msx", ".bin");
		try {
			SignalToBMF.main(new String[] { "aug/30124/sig-TEST/MSX/SG-2", out.getPath() });
			assertTrue(Arrays.deepEquals(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } }, BinaryMatrixFile.mustLoad(out.getPath(), false)));
			File nc = new File("target/signal-cache/gmds/TEST/30124/MSX.nc");
			nc.delete();
			BMFToSignal.main(new String[] { out.getPath(), "gmds/TEST/30124/MSX" });
			assertTrue(nc.isFile());
		} finally {
			MidaRen.recursiveDelete(exp.getPath());
			out.delete();
			new File(out.getPath() + "-time.bin").delete();
		}
	}

	/** A writeInhibit file in a cache folder given without a trailing slash stops the writes. */
	public void testWriteInhibitWithoutTrailingSlash() throws Exception {
		new SettingsManager("minerva", true);
		File cache = Files.createTempDirectory("shotfileCache").toFile();
		try {
			new File(cache, "writeInhibit").createNewFile();
			new AugShotfileFetcher(cache.getPath()).getSig("/aug/29388/sig/EQI/PFM");
			assertTrue(Arrays.equals(new String[] { "writeInhibit" }, cache.list()));
		} finally {
			MidaRen.recursiveDelete(cache.getPath());
		}
	}

	/** A signal the shotfiles lack throws rather than returning nothing, and ensureOnDisk keeps
	 * write-inhibit then; a path without its 'sig' segment is an argument error. */
	public void testMissingSignalThrows() throws Exception {
		new SettingsManager("minerva", true);
		AugShotfileFetcher fetcher = new AugShotfileFetcher((String) null);
		fetcher.setQuiet(true);
		try {
			fetcher.getSig("/aug/29388/sig/EQI/NOSUCH");
			fail("no exception");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ddwwJNI"));
		}
		try {
			fetcher.ensureOnDisk("/aug/29388/sig/EQI/NOSUCH");
			fail("no exception");
		} catch (RuntimeException e) {
			assertTrue(fetcher.isWriteInhibited());
		}
		try {
			fetcher.getSig("/aug/29388/si/EQI/PFM");
			fail("no exception");
		} catch (IllegalArgumentException e) {
		}
	}
}
