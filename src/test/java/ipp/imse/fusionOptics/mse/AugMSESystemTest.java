package ipp.imse.fusionOptics.mse;

import garlenex.Algorithms;

import fusionOptics.Util;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Intersection;
import fusionOptics.types.Optic;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;
import fusionOptics.types.Surface;

import ipp.imse.fusionOptics.imse.IMSEOptics135_50;
import ipp.imse.fusionOptics.imse.IMSEOptics135_50_rescaled;

import java.util.List;

import junit.framework.TestCase;

/**
 * The AUG MSE optics model on the fusionOptics stand-in: its pulse setups, the beam cylinders,
 * the FARO data it is built from, and light from the beam reaching the IMSE camera.
 */
public class AugMSESystemTest extends TestCase {
	private static final double[] normalSet = { -0.8502870011673638, -0.27459576598445473, 0.44900911009602273 };

	private static void assertVec(double[] expected, double[] actual, double tol) {
		for (int i = 0; i < 3; i++)
			assertEquals(expected[i], actual[i], tol);
	}

	public void testSetupForPulseInEachRange() {
		AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
		double[] n0 = sys.mainMirror.getNormal().clone();
		sys.setupForPulse(500); // 438..700 keeps the mirror as built
		assertVec(n0, sys.mainMirror.getNormal(), 1e-12);
		for (int pulse : new int[] { 100, 300 }) {
			sys.setupForPulse(pulse);
			assertVec(normalSet, sys.mainMirror.getNormal(), 1e-9);
		}
		// the IMSE plates are turned from the camera's up towards its right
		assertEquals(0.3385938748868999, Math.acos(Util.dot(sys.imseOptics.plate1.getUp(), sys.imseOptics.ccd.getUp())), 1e-9);
		assertEquals(Math.sin(0.3385938748868999), Util.dot(sys.imseOptics.plate1.getUp(), sys.imseOptics.ccd.getRight()), 1e-9);

		AugMSESystem tilted = new AugMSESystem(new IMSEOptics135_50_rescaled());
		tilted.setupForPulse(-20130701); // pi/600 about the mirror's up, then pi/300 about its right
		assertEquals(Math.cos(Math.PI / 600) * Math.cos(Math.PI / 300), Util.dot(n0, tilted.mainMirror.getNormal()), 1e-12);
	}

	public void testAugPulseNumberRefused() {
		AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
		double[] n0 = sys.mainMirror.getNormal().clone();
		for (int pulse : new int[] { 30000, 200 }) {
			try {
				sys.setupForPulse(pulse);
				fail("pulse " + pulse + " accepted");
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(pulse == 30000 ? "AUG pulse" : "Unknown optics setup"));
			}
		}
		assertVec(n0, sys.mainMirror.getNormal(), 0);
	}

	public void testMakeAllBeamCylds() {
		Optic beams = AugMSESystem.makeAllBeamCylds();
		assertEquals(8 * 54, beams.getSurfaces().size()); // 8 beams, 0.2 .. 2.9 m in 5 cm steps

		// a ray across beam Q3, 1 m along it, passes in and out of the cylinder there (16th, 16 cm wide)
		double[] centre = Util.plus(AugMSESystem.nbiStartAll[AugMSESystem.BEAM_Q3], Util.mul(AugMSESystem.nbiUnitAll[AugMSESystem.BEAM_Q3], 1.0));
		double[] across = Util.createPerp(AugMSESystem.nbiUnitAll[AugMSESystem.BEAM_Q3]);
		RaySegment ray = newRay(Util.minus(centre, Util.mul(across, 0.5)), across);
		Tracer.trace(beams, ray, 1000, 0, false);
		Surface cyld = beams.getSurfaces().get(2 * 54 + 16);
		assertEquals("cyld16", cyld.getName());
		List<Intersection> hits = ray.getIntersections(cyld);
		assertEquals(2, hits.size());
		for (Intersection hit : hits)
			assertEquals(0.08, Util.length(Util.minus(hit.pos, centre)), 1e-9);
	}

	public void testFaroLinesOfSight() {
		AugMseFaroData faro = new AugMseFaroData();
		double[][][] closest = faro.getBeamClosestApproaches(AugMSESystem.nbiStart, AugMSESystem.nbiUnit);
		assertEquals(10, closest.length);
		for (int ch = 0; ch < 10; ch++) {
			assertEquals(3, closest[ch].length);
			assertEquals(1.70 + 0.03 * ch, closest[ch][1][0], 1e-3); // the middle fibres look at the beam axis
		}
		double[] toBeam = Util.reNorm(Util.minus(faro.getPosA()[4][1], faro.getCameraPos()));
		assertTrue(Util.dot(toBeam, faro.getCameraViewVec()) > 0.99);
		// the horizontal field of view is twice the widest angle of a fibre towards the unit right
		double[] right = Util.reNorm(Util.cross(faro.getCameraViewVec(), new double[] { 0, 0, 1 }));
		double maxH = 0;
		for (double[][] fibres : faro.getUnitVecs())
			for (double[] u : fibres)
				maxH = Math.max(maxH, Util.dot(u, right));
		assertEquals(2 * Math.asin(maxH), faro.getHorizFieldOfView(), 1e-12);

		// makeCylds(1): a fibre's cylinder runs from A to B, so a ray across the line 5 cm inside A
		// crosses it and one 5 cm beyond A (1.25 m segment) does not
		Optic cylds = faro.makeCylds(1.0);
		double[] a = faro.getPosA()[0][0], u = faro.getUnitVecs()[0][0], across = Util.createPerp(u);
		for (double s : new double[] { 0.05, -0.05 }) {
			RaySegment ray = newRay(Util.minus(Util.plus(a, Util.mul(u, s)), Util.mul(across, 0.01)), across);
			Tracer.trace(cylds, ray, 10, 0, false);
			assertEquals("s = " + s, s > 0 ? 2 : 0, ray.getIntersections(cylds.getSurfaces().get(0)).size());
		}
	}

	public void testFaroNov2013Points() {
		AugFaroNov2013 faro = new AugFaroNov2013();
		AugMSESystem sys = new AugMSESystem();
		assertEquals(6, faro.getNames().length);
		assertVec(sys.mirrorFrameTopLeft, faro.getPos("Spiegelrahmen oben links"), 1e-7);
		assertVec(sys.faroTubePoint, faro.getPos("Rohr"), 1e-7);
		assertVec(sys.faroTubeAxis, faro.getUVec("Rohr"), 1e-7);
		assertEquals(0.124, faro.getDiameter("Rohr"), 1e-12);
		assertTrue(Double.isNaN(faro.getDiameter("Spiegel")));
		// each surface of the mirror box has a name of its own
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (Surface s : sys.mirrorBox.getSurfaces())
			assertTrue(s.getName(), names.add(s.getName()));
	}

	public void testRayFromBeamReachesCCD() {
		AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
		sys.setupForPulse(351);
		double[] camera = new AugMseFaroData().getCameraPos();
		double[][] img = new double[3][];
		for (int i = 0; i < 3; i++) {
			// from the beam at R = 1.82 m (twice) and 1.85 m, along the sight line (the second 5 mm off it)
			double[] start = beamPointAt(i < 2 ? 1.82 : 1.85);
			RaySegment ray = newRay(start, Util.minus(Util.plus(camera, new double[] { 0, 0, i == 1 ? 0.005 : 0 }), start));
			Tracer.trace(sys, ray, 100, 0.01, false);

			List<Intersection> hits = ray.getIntersections(sys.imseOptics.ccd);
			assertEquals(1, hits.size());
			RaySegment last = hits.get(0).incidentRay;
			for (Surface s : new Surface[] { sys.mainMirror, sys.tubeOptics.lens1Front, sys.tubeOptics.fibreEnds, sys.imseOptics.plate1 })
				assertNotNull(s.getName(), last.findFirstEarlierIntersection(s));
			// only the protection cover's Fresnel reflections take light away
			assertTrue(last.endIntensity() > 0.85 && last.endIntensity() < 0.99);
			img[i] = sys.imseOptics.ccd.posXYZToPlaneUR(hits.get(0).pos);
		}
		// the sensor is at the image plane: one source point images to one point, the next channel apart
		assertTrue(Math.hypot(img[0][0] - img[1][0], img[0][1] - img[1][1]) < 1e-4);
		assertTrue(Math.hypot(img[0][0] - img[2][0], img[0][1] - img[2][1]) > 4e-4);
	}

	public void testEveryRayOnTheSensorCrossedThePlates() {
		AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
		sys.setupForPulse(351);
		double[] start = beamPointAt(1.85);
		int nHit = 0;
		for (int i = 0; i < 20000; i++) {
			Pol.recoverAll();
			RaySegment ray = newRay(start, Tracer.generateRandomRayTowardSurface(start, sys.mainMirror));
			Tracer.trace(sys, ray, 100, 0.01, false);
			List<Intersection> hits = ray.getIntersections(sys.imseOptics.ccd);
			if (hits.isEmpty())
				continue;
			assertNotNull("ray " + i, hits.get(0).incidentRay.findFirstEarlierIntersection(sys.imseOptics.plate1));
			nHit++;
		}
		assertTrue(nHit > 50);
	}

	/** The sensor's roll about its normal from global z, as FitMirrorToTransform_forwardTrace.setParams takes α */
	public void testSensorRollInsideTheFitsRange() {
		AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50());
		sys.setupForPulse(178);
		double[] ccdN = sys.imseOptics.ccd.getNormal();
		double[] fr = Util.reNorm(Util.cross(ccdN, new double[] { 0, 0, 1 })), fu = Util.reNorm(Util.cross(fr, ccdN));
		double alpha = Math.atan2(Util.dot(sys.imseOptics.ccd.getUp(), fr), Util.dot(sys.imseOptics.ccd.getUp(), fu)) * 180 / Math.PI;
		assertTrue("alpha = " + alpha, alpha >= -15 && alpha <= 5);
	}

	/** Where beam Q3 first reaches major radius R */
	private static double[] beamPointAt(double R) {
		double t = Algorithms.min(Algorithms.cylinderLineIntersection(AugMSESystem.nbiStart, AugMSESystem.nbiUnit,
				new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 }, R * R));
		return Util.plus(AugMSESystem.nbiStart, Util.mul(AugMSESystem.nbiUnit, t));
	}

	private static RaySegment newRay(double[] start, double[] dir) {
		RaySegment ray = new RaySegment();
		ray.startPos = start;
		ray.dir = Util.reNorm(dir);
		ray.up = Util.reNorm(Util.cross(Util.cross(ray.dir, new double[] { 0, 0, 1 }), ray.dir));
		ray.E0 = new double[][] { { 1, 0, 0, 0 }, { 0, 0, 1, 0 } };
		ray.wavelength = 653e-9;
		return ray;
	}
}
