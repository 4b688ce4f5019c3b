/*
 * Checks the signal cache files. An AUGSignal written to a folder reads back equal through a
 * descriptor parsed from its own path. Failed writes and loads of Signal are checked against the
 * count of the process's open file descriptors. A file written with compression is compared in
 * size with one written without.
 */
package tests;

import descriptors.aug.AUGSignalDesc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import junit.framework.TestCase;

import midaRen.MidaRen;

import signals.Signal;
import signals.aug.AUGSignal;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;

public class SignalCacheTest extends TestCase {

	/** A typed signal written to a cache folder reads back equal through its descriptor. */
	public void testTypedSignalReadsBackFromCache() throws Exception {
		String root = Files.createTempDirectory("signalCache").toString();
		try {
			AUGSignalDesc desc = new AUGSignalDesc(30000, "MSE", "Ang", "abc", 2);
			float[][] data = { { 1.5f, 2, 3 }, { 4, 5, -6 } };
			AUGSignal sig = new AUGSignal(desc, data, new String[] { "ch1", "ch2" }, new double[] { 0.1, 0.2, 0.3 });
			sig.writeToCache(root);

			AUGSignal back = new AUGSignal(root, new AUGSignalDesc(desc.path()));
			// The author suffix "-abc" and edition "#2" given to the descriptor survive the write
			// and the reparse.
			assertEquals("/aug/30000/sig-abc/MSE/Ang#2", back.getDescriptor().path());
			assertTrue(Arrays.deepEquals(data, (float[][]) back.get2DData()));
			assertTrue(Arrays.equals(new String[] { "ch1", "ch2" }, (String[]) back.getXVector()));
			assertTrue(Arrays.equals(new double[] { 0.1, 0.2, 0.3 }, (double[]) back.getTVector()));
		} finally {
			MidaRen.recursiveDelete(root);
		}
	}

	/** A write that fails (ragged data) or a load that does (no dataset 'data') leaves no file open,
	 * and the write no file. */
	public void testFailedWriteOrLoadClosesFile() throws Exception {
		String root = Files.createTempDirectory("signalCache").toString();
		try {
			// A netCDF-3 file holding only a variable "other", so loading it finds no dataset
			// 'data'.
			NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, root + "/nodata.nc");
			w.addVariable(null, "other", DataType.INT, new ArrayList<Dimension>());
			w.create();
			w.close();
			new Signal(new int[] { 1 }).writeToFile(root + "/one"); // libraries loaded before counting
			// /proc/self/fd lists the process's open descriptors, so this count works only on
			// Linux.
			int open = new File("/proc/self/fd").list().length;
			// Three rounds, so a descriptor left open by each failure would raise the count by
			// three or more.
			for (int i = 0; i < 3; i++) {
				try {
					new Signal(new int[][] { { 1, 2 }, { 3, 4, 5 } }).writeToFile(root + "/ragged");
					fail("ragged data written");
				} catch (IOException e) {
				}
				try {
					new Signal(root + "/nodata");
					fail("no dataset 'data' loaded");
				} catch (IOException e) {
				}
			}
			assertEquals(open, new File("/proc/self/fd").list().length);
			// writeToFile adds ".nc" to the name, and the ragged write must leave no such file.
			assertFalse(new File(root + "/ragged.nc").exists());
		} finally {
			MidaRen.recursiveDelete(root);
		}
	}

	/** A signal is written compressed unless compression is disabled. */
	public void testCompressedUnlessDisabled() throws Exception {
		String root = Files.createTempDirectory("signalCache").toString();
		try {
			// 500 x 1000 shorts, all zero, must compress to under a tenth of the plain file's
			// size.
			Signal sig = new Signal(new short[500][1000]);
			sig.writeToFile(root + "/packed");
			sig.disableCompression();
			sig.writeToFile(root + "/plain");
			assertTrue(new File(root + "/packed.nc").length() * 10 < new File(root + "/plain.nc").length());
		} finally {
			MidaRen.recursiveDelete(root);
		}
	}
}
