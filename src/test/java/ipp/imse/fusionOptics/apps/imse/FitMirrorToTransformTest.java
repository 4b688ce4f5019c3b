package ipp.imse.fusionOptics.apps.imse;

import fusionOptics.Util;
import fusionOptics.interfaces.NullInterface;
import fusionOptics.optics.Box;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Intersection;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;
import fusionOptics.types.Surface;

import garlenex.Algorithms;

import binaryMatrixFile.BinaryMatrixFile;
import binaryMatrixFile.BinaryMatrixWriter;

import ipp.imse.fusionOptics.mse.AugMSESystem;
import ipp.imse.fusionOptics.mse.AugMseFaroData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import lanvaVio.RandomManager;

import mds.GMDSFetcher;

import ralteVia.proc.transform.FeatureTransform;
import ralteVia.proc.transform.FeatureTransformCubic;

import seed.digeom.FunctionND;
import seed.digeom.IDomain;
import seed.digeom.RectangularDomain;
import seed.optimization.genetic.MSHGPPConfig;
import seed.optimization.genetic.MegaSuperHyperGeneticProblemPacifier;

/**
 * FitMirrorToTransform_forwardTrace's cost against a transform traced through its own model, the
 * genetic minimiser that drives it, and AutoFocus's scans.
 */
public class FitMirrorToTransformTest extends TestCase {

	private static Object field(Object obj, String name) throws Exception {
		Field f = FitMirrorToTransform_forwardTrace.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	private static void setField(Object obj, String name, Object value) throws Exception {
		Field f = FitMirrorToTransform_forwardTrace.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/**
	 * The fit set up as doFit sets it up, its transform made of points on beam Q3 whose image
	 * positions are traced through the fit's own model set to parameters p0 in the domain: p0 must
	 * cost far less than a corner of the domain.
	 */
	public void testCostLowestAtTheGeometryThatMadeTheTransform() throws Exception {
		FitMirrorToTransform_forwardTrace fit = new FitMirrorToTransform_forwardTrace();
		AugMSESystem sys = (AugMSESystem) field(null, "sys");
		fit.mirrorZeroNormal = sys.mainMirror.getNormal().clone();
		fit.mirrorZeroPos = sys.mainMirror.getCentre().clone();
		sys.setupForPulse(178);
		AugMseFaroData faro = new AugMseFaroData();
		Box cameraBox = new Box("cameraPos", faro.getCameraPos(), .05, .05, .05, null, NullInterface.ideal());
		sys.addElement(cameraBox);
		for (Surface s : sys.mirrorBox.getSurfaces())
			s.setInterface(NullInterface.ideal());
		setField(fit, "cameraBox", cameraBox);
		double[] p0 = { 26.8 * Math.PI / 180, -162.4 * Math.PI / 180, 2 * Math.PI / 180, 0 };
		fit.setParams(p0);
		assertEquals(p0[2], fit.getParams()[2], 1e-9);

		FeatureTransform traced = new FeatureTransform() {
			public double[] latlonToXY(double lat, double lon) { return null; }
			public double[] xyToLatLon(double x, double y) { return null; }
			public boolean isValid() { return false; }
		};
		double[] view = faro.getCameraPos(), vv = faro.getCameraViewVec();
		for (int i = -2; i <= 2; i++)
			for (int j = -2; j <= 2; j++) {
				double lat = Math.asin(vv[2]) + 0.04 * i, lon = Math.atan2(vv[1], vv[0]) + 0.04 * j;
				double[] d = { Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat) };
				RaySegment ray = new RaySegment();
				ray.startPos = Util.plus(view, Util.mul(d, Algorithms.pointOnLineNearestAnotherLine(view, d,
						AugMSESystem.nbiStartAll[AugMSESystem.BEAM_Q3], AugMSESystem.nbiUnitAll[AugMSESystem.BEAM_Q3])));
				ray.dir = Util.mul(d, -1);
				ray.up = Util.createPerp(ray.dir);
				ray.length = Double.POSITIVE_INFINITY;
				ray.E0 = new double[][] { { 1, 0, 0, 0 } };
				ray.wavelength = 653e-9;
				Tracer.trace(sys, ray, 100, 0.01, false);
				Pol.recoverAll();
				List<Intersection> hits = ray.getIntersections(sys.imseOptics.ccd);
				if (hits.isEmpty())
					continue;
				double[] ur = sys.imseOptics.ccd.posXYZToPlaneUR(hits.get(0).pos);
				FeatureTransform.Point p = new FeatureTransform.Point("beam " + i + "," + j);
				p.x = ray.startPos[0];
				p.y = ray.startPos[1];
				p.z = ray.startPos[2];
				p.lat = lat;
				p.lon = lon;
				p.imgX = ur[1] / sys.imseOptics.ccdWidth + 0.5;
				p.imgY = ur[0] / sys.imseOptics.ccdHeight + 0.5;
				p.mode = FeatureTransform.MODE_FIT;
				traced.getPoints().add(p);
			}
		assertTrue(traced.getPoints().size() >= 10);
		File cache = Files.createTempDirectory("gmdsCache").toFile();
		try {
			traced.savePoints(new GMDSFetcher(null, 0, cache.getPath()), "AUG", 178);
			setField(fit, "xform", new FeatureTransformCubic(new GMDSFetcher(null, 0, cache.getPath()), "AUG", 178));
		} finally {
			for (File f : new File(cache, "gmds/AUG/178/Transform").listFiles())
				f.delete();
			for (File f = new File(cache, "gmds/AUG/178/Transform"); !f.equals(cache.getParentFile()); f = f.getParentFile())
				f.delete();
		}

		IDomain dom = fit.getDomain();
		double atP0 = fit.eval(p0), atCorner = fit.eval(dom.getBoundaryMin());
		// at p0 the bundles' mean positions lie within a few hundredths of the chief rays'; at the
		// corner most points get no hits (5000 each)
		assertTrue(atP0 + " vs " + atCorner, atCorner > 100 * atP0);
		// eval leaves the model at the parameters it was given
		assertEquals(dom.getBoundaryMin()[3], fit.getParams()[3], 1e-12);
	}

	/** A bowl whose floor is inside the box and one whose floor is outside it, 3 dimensions. */
	public void testGeneticMinimiserFindsTheFloorWithinTheBox() {
		final double[] floor = { 0.3, -0.2, 0.7 };
		for (final double shift : new double[] { 0, 1 }) {
			FunctionND bowl = new FunctionND() {
				public double eval(double[] x) {
					double s = 0;
					for (int k = 0; k < 3; k++)
						s += (x[k] - floor[k] - shift) * (x[k] - floor[k] - shift);
					return s;
				}

				public IDomain getDomain() {
					return new RectangularDomain(new double[] { -1, -1, -1 }, new double[] { 1, 1, 1 });
				}
			};
			MSHGPPConfig cfg = new MSHGPPConfig();
			cfg.initFromCurrent = false;
			MegaSuperHyperGeneticProblemPacifier opt = new MegaSuperHyperGeneticProblemPacifier(cfg);
			opt.setObjectiveFunction(bowl);
			opt.init(new double[] { -0.9, 0.9, -0.9 });
			double first = opt.getCurrentValue();
			for (int i = 0; i < 150; i++)
				opt.refine();
			double[] best = opt.getCurrentPos();
			assertEquals(bowl.eval(best), opt.getCurrentValue(), 1e-12);
			assertTrue(opt.getCurrentValue() <= first);
			// inside: the floor; outside: the box's nearest corner (1, 0.8, 1)
			double[] expected = shift == 0 ? floor : new double[] { 1, 0.8, 1 };
			for (int k = 0; k < 3; k++)
				assertEquals(expected[k], best[k], 0.01);
		}
	}

	/**
	 * AutoFocus, one scan at a time: seven steps 0.5 m apart across the fibre ends, of which only
	 * the middle one gets hits; then seven steps near the focus, whose outlying hits it draws.
	 */
	public void testAutoFocusScans() throws Exception {
		Field rnd = RandomManager.class.getDeclaredField("random");
		rnd.setAccessible(true);
		((Random) rnd.get(RandomManager.instance())).setSeed(22);
		AutoFocus.nScans = 1;
		AutoFocus.nRays = 2000;
		AutoFocus.adjustVec = AutoFocus.imagePlane.getUp();
		AutoFocus.d0 = -1.5;
		AutoFocus.d1 = 1.5;
		AutoFocus.main(new String[0]);
		double[][] hits = BinaryMatrixFile.mustLoad(AutoFocus.outPath + "/hits.bin", false);
		assertTrue(hits.length > 20);
		for (double[] row : hits)
			assertEquals(3.0, row[0]);

		AutoFocus.hitsOut = new BinaryMatrixWriter(AutoFocus.outPath + "/hits.bin", 20);
		AutoFocus.nRays = 20000;
		AutoFocus.adjustVec = AutoFocus.imagePlane.getNormal();
		AutoFocus.d0 = AutoFocus.d1 = 0.8e-3;
		AutoFocus.main(new String[0]);
		// each ray drawn from the lamp, traced again, reaches the fibre ends
		double[] s = AutoFocus.rayStart;
		String start = " point [ " + s[0] + " " + s[1] + " " + s[2] + ", ";
		int nDrawn = 0;
		for (String line : Files.readAllLines(Paths.get(AutoFocus.outPath, "outliers.vrml")))
			if (line.contains(start)) {
				String[] p = line.substring(line.indexOf(start) + start.length()).split("[ \\]}]+");
				double[] to = { Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]) };
				RaySegment ray = new RaySegment();
				ray.startPos = s.clone();
				ray.dir = Util.reNorm(Util.minus(to, s));
				ray.up = Util.createPerp(ray.dir);
				ray.length = Double.POSITIVE_INFINITY;
				ray.E0 = new double[][] { { 1, 0, 0, 0 } };
				ray.wavelength = 6.53e-7;
				Tracer.trace(AutoFocus.sys, ray, 50, AutoFocus.minIntensity, false);
				Pol.recoverAll();
				assertEquals(1, ray.getIntersections(AutoFocus.imagePlane).size());
				nDrawn++;
			}
		assertTrue(nDrawn > 0);
	}
}
