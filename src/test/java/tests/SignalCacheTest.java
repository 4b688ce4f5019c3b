package tests;

import descriptors.aug.AUGSignalDesc;

import java.nio.file.Files;
import java.util.Arrays;

import junit.framework.TestCase;

import midaRen.MidaRen;

import signals.aug.AUGSignal;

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
			assertEquals("/aug/30000/sig-abc/MSE/Ang#2", back.getDescriptor().path());
			assertTrue(Arrays.deepEquals(data, (float[][]) back.get2DData()));
			assertTrue(Arrays.equals(new String[] { "ch1", "ch2" }, (String[]) back.getXVector()));
			assertTrue(Arrays.equals(new double[] { 0.1, 0.2, 0.3 }, (double[]) back.getTVector()));
		} finally {
			MidaRen.recursiveDelete(root);
		}
	}
}
