/*
 * Each descriptor class parses a path, and path() writes the normalised form back. The accessors
 * report the parsed fields, and setFromPath replaces every field, clearing suffixes the new path
 * lacks. The last test runs eleven malformed paths and expects each to be refused with
 * IllegalArgumentException.
 */
package tests;

import descriptors.JET.GetByteXDesc;
import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import descriptors.aug.AUGSignalDesc;
import descriptors.gmds.GMDSSignalDesc;
import descriptors.kstar.KSTARSignalDesc;
import descriptors.mast.IDAMDesc;
import descriptors.tj2.TJ2SignalDesc;

import junit.framework.TestCase;

/** Each descriptor family parses a path and writes it back. */
public class SignalDescTest extends TestCase {

	public void testAUG() {
		// Suffixes come after the signal name: the edition "#3", then the flag "#augdiag".
		AUGSignalDesc d = new AUGSignalDesc("/aug/30000/sig-abc/XYZ/Ip#3#augdiag");
		assertEquals("/aug/30000/sig-abc/XYZ/Ip#3#augdiag", d.path());
		assertEquals(3, d.getEdition());
		assertTrue(d.useAugDiag());
		// Reparsing without suffixes drops both the edition and the augdiag flag from path().
		d.setFromPath("/aug/30000/sig/XYZ/Ip");
		assertEquals("/aug/30000/sig/XYZ/Ip", d.path());
		d.setUseAugDiag(true);
		assertEquals("/aug/30000/sig/XYZ/Ip#augdiag", d.path());
	}

	public void testPPF() {
		PPFDesc d = new PPFDesc("/jet/70545///ppf-MBRIX/eftf//bvac#2");
		// Empty segments are dropped and the user and DDA are lowercased in the path.
		// getDdaFourCharUCase still gives "EFTF".
		assertEquals("/jet/70545/ppf-mbrix/eftf/bvac#2", d.path());
		assertEquals("EFTF", d.getDdaFourCharUCase());
		d.setFromPath("/jet/70545/ppf/eftf/bvac");
		// With no "#" suffix, the sequence number is reset to 0.
		assertEquals(0, d.getSeq());
	}

	public void testJPF() {
		JPFDesc d = new JPFDesc("/jet/79698/jpf/di/g10-q:2?start=10&end=20#sca");
		assertEquals("/jet/79698/jpf/di/g10-q:2?start=10&end=20#sca", d.path());
		assertTrue(d.getUseGETSCA() && !d.isRaw() && !d.isOffline());
		// Each bound is shifted by the argument: 10 + 1 = 11 and 20 + 1 = 21.
		assertEquals("?start=11&end=21", d.getStartEndAppendString(1));
		d = new JPFDesc("/jet-offline/70545/jpf/DC/ke3-spho3#raw");
		// A "/jet-offline/" prefix becomes "/jet/" with "off/" before the lowercased subsystem,
		// but getSubSystem gives "dc" without it.
		assertEquals("/jet/70545/jpf/off/dc/ke3-spho3#raw", d.path());
		assertEquals("dc", d.getSubSystem());
		// Giving "off/dc" and an uppercase name to the constructor yields the same normalised
		// path.
		assertEquals(d.path(), new JPFDesc(70545, "off/dc", "KE3-SPHO3", false, true, -1, -1).path());
		d.setFromPath("/jet/79698/jpf/di/g10-q:2");
		assertEquals("/jet/79698/jpf/di/g10-q:2", d.path());
	}

	public void testGetByteX() {
		GetByteXDesc d = new GetByteXDesc("/jet/12345/getbytex/a/b/_0_10_1_2");
		assertEquals("/jet/12345/getbytex/a/b/_0_10_1_2", d.path());
		assertEquals(2, d.getSzType());
		// A single node segment is accepted as well as two.
		d = new GetByteXDesc("/jet/12345/getbytex/a/_0_10_1_2");
		assertEquals("/jet/12345/getbytex/a/_0_10_1_2", d.path());
		assertEquals("a", d.getNode());
	}

	public void testGMDS() {
		// Leading and doubled slashes collapse, and the signal's segments join with dots.
		GMDSSignalDesc d = new GMDSSignalDesc("//gmds//exp/123/a/b");
		assertEquals("/gmds/exp/123/a/b", d.path());
		assertEquals("a.b", d.getSignalPathWithDots());
	}

	public void testKSTAR() {
		KSTARSignalDesc d = new KSTARSignalDesc("/kstar/12345/NE_TCI01");
		assertEquals("/kstar/12345/NE_TCI01", d.path());
		assertEquals(12345, d.getPulse());
	}

	public void testIDAM() {
		// The space in "amc_plasma current" is kept as is.
		IDAMDesc d = new IDAMDesc("/mast/24000/idam-abc/amc_plasma current#2#err");
		assertEquals("/mast/24000/idam-abc/amc_plasma current#2#err", d.path());
		assertTrue(d.isErrorSignal());
		// The "#err" and sequence suffixes are accepted in either order.
		d = new IDAMDesc("/mast/13500/idam/ip#err#2");
		assertEquals(2, d.getSeq());
		assertTrue(d.isErrorSignal());
		d.setFromPath("/mast/13500/idam/ip");
		assertEquals("/mast/13500/idam/ip", d.path());
	}

	public void testTJ2() {
		TJ2SignalDesc d = new TJ2SignalDesc("/tj2/123/dens#3");
		assertEquals("/tj2/123/dens#3", d.path());
		assertEquals(3, d.getEdition());
	}

	/** A bad pulse, a wrong signal type, a bad suffix or no signal is refused with IllegalArgumentException. */
	public void testMalformedPathRefused() {
		Runnable[] parses = { () -> new AUGSignalDesc("/aug/-5/sig/XYZ/Ip"), () -> new PPFDesc("/jet/abc/ppf/efit/bvac"),
				() -> new JPFDesc("/jet/70545/jpf/df/g4?start=x"), () -> new JPFDesc("/jet/70545/jpf/df"),
				() -> new GetByteXDesc("/jet/12345/ppf/a/_0_1_1_1"), () -> new GMDSSignalDesc("/gmds/exp/x/a"),
				() -> new KSTARSignalDesc("/kstar/0/a"), () -> new IDAMDesc("/mast/1/notidam/a"),
				() -> new TJ2SignalDesc("/tj2/1/dens#x"), () -> new TJ2SignalDesc("/tj2/1/dens#3#x"),
				() -> new GMDSSignalDesc("/gmds/exp/123") };
		// Each parse runs on its own, so an accepted path fails with its index. Only
		// IllegalArgumentException is caught, so any other exception ends the test as an error.
		for(int i = 0; i < parses.length; i++) {
			try {
				parses[i].run();
				fail("malformed path " + i + " accepted");
			} catch(IllegalArgumentException e) {
				// refused
			}
		}
	}
}
