package utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import lanvaVio.SettingsManager;

import mds.StandInTestCase;

/** MdsFetch over pulse-list and signal-list files into the disk cache, from the stand-in server. */
public class MdsFetchTest extends StandInTestCase {

	public void testPulseListAndSignalListIntoCache() throws Exception {
		String[] sig = { "type double", "data 1 2", "dim0 double 0 1" };
		lay("aug/30000/AUGD/MAG/Ipa.sig", sig);
		lay("aug/30000/AUGD/DCN/H-1.sig", sig);
		lay("aug/30001/AUGD/MAG/Ipa.sig", sig); // 30001 has no DCN/H-1: logged, the rest goes on
		lay("trees/TESTTREE/500/A/B.sig", sig);
		File pulses = new File(dir, "pulses.txt"), sigs = new File(dir, "signals.txt");
		Files.write(pulses.toPath(), "30000\n30001\n".getBytes());
		Files.write(sigs.toPath(), "// AUG magnetics\nsig/MAG/Ipa\n\n  // interferometer\n/sig/DCN/H-1\n".getBytes());
		String c = cache.getPath(), p = "" + port;
		MdsFetch.main(new String[] { "aug", pulses.getPath(), sigs.getPath(), c, "localhost", p });
		MdsFetch.main(new String[] { "gmds/TESTTREE", "500", "A/B", c, "localhost^", p });
		for (String f : new String[] { "aug/30000/sig/MAG/Ipa", "aug/30000/sig/DCN/H-1", "aug/30001/sig/MAG/Ipa", "gmds/TESTTREE/500/A/B" })
			assertTrue(f, new File(cache, f + ".nc").isFile());
		assertFalse(new File(cache, "aug/30001/sig/DCN/H-1.nc").exists());
		Files.write(sigs.toPath(), "/\nsig/MAG/Ipa\n/\n".getBytes()); // a lone '/' is an entry, not a comment
		assertEquals(Arrays.asList("/", "sig/MAG/Ipa", "/"), Arrays.asList(MdsFetch.readSignalList(sigs.getPath())));
	}

	/** With a cache folder and no server, MAST's server is the setting data-signals.server.mast. */
	public void testMastServerFromSettings() throws Exception {
		lay("mast/13500/ip.sig", "type float", "data 0.5 0.9 1", "dim0 float 0 0.1 0.2");
		File settings = new File(dir, "minerva.properties");
		Files.write(settings.toPath(), ("data-signals.server.mast=localhost:" + port + "\n").getBytes());
		System.setProperty("minerva.settings", settings.getPath());
		try {
			new SettingsManager("minerva", true);
			MdsFetch.main(new String[] { "mast", "13500", "idam/ip", cache.getPath() });
		} finally {
			System.clearProperty("minerva.settings");
			new SettingsManager("minerva", true);
		}
		assertTrue(new File(cache, "mast/13500/idam/ip.nc").isFile());
	}
}
