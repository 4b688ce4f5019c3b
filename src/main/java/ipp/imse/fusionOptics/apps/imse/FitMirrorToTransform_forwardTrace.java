/*
 * Fits four parameters of the optics model to the observed feature transform: the main mirror's
 * normal as elevation θ and azimuth φ, the CCD's rotation α about its own normal, and a shift of
 * the mirror centre along its starting normal. doFit records the mirror's starting pose, sets the
 * system up for the pulse, adds a small box at the camera position as the ray target, loads the
 * transform points, and then drives a genetic optimiser with this object as the objective. eval
 * applies a parameter vector through setParams, forward-traces rays from each point to the CCD,
 * and returns a negative log posterior. getParams reads the same four values back from the current
 * geometry.
 */
package ipp.imse.fusionOptics.apps.imse;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.Util;
import fusionOptics.interfaces.NullInterface;
import fusionOptics.optics.Box;
import fusionOptics.surfaces.Square;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Intersection;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;
import fusionOptics.types.Surface;

import ralteVia.proc.transform.FeatureTransform;
import ralteVia.proc.transform.FeatureTransformCubic;

import ipp.imse.fusionOptics.imse.IMSEOptics135_50;
import ipp.imse.fusionOptics.mse.AugMSESystem;
import ipp.imse.fusionOptics.mse.AugMseFaroData;

import net.jafama.FastMath;

import java.util.List;

import mds.GMDSFetcher;

import midaRen.MidaRen;

import lanvaVio.SettingsManager;

import seed.digeom.FunctionND;
import seed.digeom.IDomain;
import seed.digeom.RectangularDomain;
import seed.optimization.genetic.MSHGPPConfig;
import seed.optimization.genetic.MegaSuperHyperGeneticProblemPacifier;

/**
 * Fits the main mirror orientation and position and the CCD rotation,
 * optimising to match observed positional transform data.
 * 
 * Tracing forward from the transform points to the CCD.
 * 
 */
public class FitMirrorToTransform_forwardTrace extends FunctionND {
	/**
	 * Built in doFit from the application output path and the pulse number.
	 */
	private static String outPath;

	private static final int pulse = 178;
	private static final String experiment = "AUG";

	/**
	 * Passed straight to Tracer.trace in eval as the intensity cut-off and the reflection switch.
	 */
	public static double minIntensity = 0.01;
	public static boolean traceReflections = false;

	/**
	 * Reference direction for the CCD frame in setParams and getParams, and for each ray's up
	 * vector. The directions crossed with it must not be parallel to z, or the cross product is
	 * zero.
	 */
	private static final double[] globalUp = { 0, 0, 1 };

	private static final double wavelen = 653e-9;

	/**
	 * Shared by all methods. Every eval call changes its mirror and CCD in place, so the geometry
	 * always reflects the last parameters applied.
	 */
	private static AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50());

	/**
	 * Supplies the fit points: their 3-D positions and the image coordinates imgX, imgY they are
	 * compared against.
	 */
	private FeatureTransformCubic xform;
	/**
	 * Added to sys in doFit; eval aims every random ray at it.
	 */
	private Box cameraBox;

	/**
	 * Fixed reference for parameter 3: setParams places the centre at mirrorZeroPos +
	 * p[3]·mirrorZeroNormal.
	 */
	double[] mirrorZeroPos;
	double[] mirrorZeroNormal;

	public static void main(String[] args) {
		new FitMirrorToTransform_forwardTrace().doFit();
	}

	/**
	 * Prints the three angles in degrees and the shift as it is; for example, p[0]=0.349 rad
	 * prints as about 20.
	 */
	private void dumpParams(double[] p) {
		System.out.println("θ = " + p[0] * 180 / FastMath.PI + ", φ = "
				+ p[1] * 180 / FastMath.PI + ", αinit = " + p[2] * 180
				/ FastMath.PI + ", Δp = " + p[3]);
	}

	public void doFit() {
		outPath = MinervaOpticsSettings.getAppsOutputPath()
				+ "/rayTracing/augImse/transformFit/p_" + pulse;

		// Captured before setupForPulse and before any setParams call, so the p[3] shift is
		// measured from this pose. It is cloned so the reference stays fixed even if the getter
		// returns the mirror's own array.
		mirrorZeroNormal = sys.mainMirror.getNormal().clone();
		mirrorZeroPos = sys.mainMirror.getCentre().clone();

		sys.setupForPulse(pulse);

		AugMseFaroData faro = new AugMseFaroData();
		double[] camPos = faro.getCameraPos(); // Camera system.
		double camSize = .05;
		// Box of size 0.05 in each dimension at the measured camera position, with ideal null
		// interfaces, serving as the aim point for traced rays.
		cameraBox = new Box("cameraPos", camPos, camSize, camSize, camSize,
				null, NullInterface.ideal());
		sys.addElement(cameraBox);

		String serverID = SettingsManager.defaultGlobal().getProperty(
				"ralteVia.cis.gmdsServerID", "pccis");
		GMDSFetcher gmds = GMDSFetcher.defaultInstance(serverID);
		xform = new FeatureTransformCubic(gmds, experiment, pulse);

		// Ensure zero Δ at all interfaces.
		for (Surface s : sys.mirrorBox.getSurfaces()) {
			s.setInterface(NullInterface.ideal());
		}

		/*
		 * Try to minimise positional error of a number of points.
		 */

		MSHGPPConfig cfg = new MSHGPPConfig();
		cfg.populationSize = 20;
		cfg.numChildren = 2;
		cfg.initFromCurrent = false;

		MegaSuperHyperGeneticProblemPacifier opt = new MegaSuperHyperGeneticProblemPacifier(
				cfg);

		System.out.print("mirrorP: ");
		MidaRen.dumpArray(sys.mainMirror.getCentre());

		System.out.print("mirrorN: ");
		MidaRen.dumpArray(sys.mainMirror.getNormal());

		System.out.print("ccdU: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getUp());

		System.out.print("ccdR: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getRight());

		// getParams followed by setParams on the same values should leave the geometry as it was;
		// the dumps before and after allow that comparison.
		double[] pInit = getParams();
		System.out.print("Init: ");
		dumpParams(pInit);
		setParams(pInit);

		System.out.print("mirroP: ");
		MidaRen.dumpArray(sys.mainMirror.getCentre());

		System.out.print("mirrorN: ");
		MidaRen.dumpArray(sys.mainMirror.getNormal());

		System.out.print("ccdU: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getUp());

		System.out.print("ccdR: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getRight());

		opt.setObjectiveFunction(this);

		pInit = getParams();
		// Start vector handed to the optimiser: θ=20°, φ=-160°, α=1°, shift 0.03.
		pInit = new double[] { 20 * FastMath.PI / 180, -160 * FastMath.PI / 180,
				1 * FastMath.PI / 180, 0.03 };
		opt.init(pInit);

		// Cost at the start, kept for the final report. eval also leaves sys set to pInit, which
		// the following dumps show.
		double initCost = eval(pInit);

		System.out.print("mirroP: ");
		MidaRen.dumpArray(sys.mainMirror.getCentre());

		System.out.print("mirrorN: ");
		MidaRen.dumpArray(sys.mainMirror.getNormal());

		System.out.print("ccdU: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getUp());

		System.out.print("ccdR: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getRight());

		// After each refinement, eval(p) re-applies the current position so the geometry matches
		// what is printed.
		for (int i = 0; i < 2000; i++) {
			opt.refine();

			double[] p = opt.getCurrentPos();
			opt.getCurrentValue();

			eval(p);

			System.out.print(i + ": ");
			dumpParams(p);
			System.out.println();
			opt.dumpStatus();
		}

		// Leaves the system at the final parameters so the printed centre, normal and up vectors
		// belong to p.
		double[] p = opt.getCurrentPos();
		setParams(p);

		System.out.println("Init: d=" + initCost + ", θ="
				+ pInit[0] * 180 / FastMath.PI + ", φ="
				+ pInit[1] * 180 / FastMath.PI);

		System.out.print("Init: ");
		dumpParams(pInit);

		System.out.print("Final: ");
		dumpParams(p);

		System.out.print("mirrorP: ");
		MidaRen.dumpArray(sys.mainMirror.getCentre());

		System.out.print("mirrorN: ");
		MidaRen.dumpArray(sys.mainMirror.getNormal());

		System.out.print("ccdU: ");
		MidaRen.dumpArray(sys.imseOptics.ccd.getUp());

		double[] mP = sys.mainMirror.getCentre();
		double[] mN = sys.mainMirror.getNormal();
		double[] cU = sys.imseOptics.ccd.getUp();

		// Prints Java statements setting the fitted mirror centre, mirror normal and CCD up
		// vector, between cut markers, so they can be pasted into a system definition.
		System.out.println("\n--- vvv ------------------ Cut Here ------------------ vvv ---\n"
				+ "// GA optimised, p=" + pulse + ", θ = " + p[0] * 180
				/ FastMath.PI + ", φ = " + p[1] * 180 / FastMath.PI + "\n"
				+ "//  α = " + p[2] * 180 / FastMath.PI + ", (Δr.n) = " + p[3]
				+ "\n" + "mainMirror.setCentre(new double[]{ " + mP[0] + ", "
				+ mP[1] + ", " + mP[2] + " });\n"
				+ "mainMirror.setNormal(new double[]{ " + mN[0] + ", " + mN[1]
				+ ", " + mN[2] + " });\n" + "ccd.setUp(new double[]{ " + cU[0]
				+ ", " + cU[1] + ", " + cU[2] + " });\n"
				+ "--- /666 ------------------ Cut Here ------------------ ^^^ ---\n");
	}

	/**
	 * p[0] and p[1] give a unit mirror normal from elevation and azimuth; for example, θ=20° and
	 * φ=-160° give about (-0.883, -0.321, 0.342).
	 */
	protected void setParams(double[] p) {
		sys.mainMirror.setNormal(new double[] {
				FastMath.cos(p[0]) * FastMath.cos(p[1]),
				FastMath.cos(p[0]) * FastMath.sin(p[1]), FastMath.sin(p[0]) });

		/**
		 * Adjust CCD angle around camera's forward axis.
		 * 
		 * Angle is relative to a frame built from the CCD normal and the
		 * global (z) up vector.
		 */
		double cosCCDAng = FastMath.cos(p[2]);
		double sinCCDAng = FastMath.sin(p[2]);
		double[] ccdN = sys.imseOptics.ccd.getNormal();

		// FR is horizontal and perpendicular to the CCD normal, and FU completes the frame. α=0
		// gives up = FU, and α=90° gives up = FR.
		double[] ccdFR = Util.reNorm(Util.cross(ccdN, globalUp));
		double[] ccdFU = Util.reNorm(Util.cross(ccdFR, ccdN));

		double[] ccdU = new double[] {
				ccdFU[0] * cosCCDAng + ccdFR[0] * sinCCDAng,
				ccdFU[1] * cosCCDAng + ccdFR[1] * sinCCDAng,
				ccdFU[2] * cosCCDAng + ccdFR[2] * sinCCDAng };
		sys.imseOptics.ccd.setUp(ccdU);

		/*
		 * Translation along initial normal.
		 */
		sys.mainMirror.setCentre(Util.plus(mirrorZeroPos,
				Util.mul(mirrorZeroNormal, p[3])));
	}

	/**
	 * Inverts setParams. asin recovers θ only within ±90°, and atan2 returns φ within (-180°,
	 * 180°], so θ=20°, φ=-160° comes back unchanged. p[3] is the displacement of the centre
	 * projected onto the starting normal, so any sideways offset is dropped.
	 */
	protected double[] getParams() {
		double[] mirrorP = sys.mainMirror.getCentre();
		double[] mirrorN = sys.mainMirror.getNormal();

		double[] ccdN = sys.imseOptics.ccd.getNormal();
		double[] ccdU = sys.imseOptics.ccd.getUp();
		sys.imseOptics.ccd.getRight();

		double[] ccdFR = Util.reNorm(Util.cross(ccdN, globalUp));
		double[] ccdFU = Util.reNorm(Util.cross(ccdFR, ccdN));

		return new double[] { FastMath.asin(mirrorN[2]),
				FastMath.atan2(mirrorN[1], mirrorN[0]),
				FastMath.atan2(Util.dot(ccdU, ccdFR), Util.dot(ccdU, ccdFU)),
				Util.dot(Util.minus(mirrorP, mirrorZeroPos), mirrorZeroNormal) };
	}

	/**
	 * Each included point fires up to 2000 random rays at cameraBox and stops after 20 CCD hits.
	 * The mean hit position is compared with the point's imgX, imgY under a Gaussian error, and a
	 * Gaussian prior on each parameter is added after the loop.
	 */
	public double eval(double[] x) {
		// σ²=1e-4, so a point that misses its target by 0.01 adds 0.5 to the cost.
		double sigmaDist2 = FastMath.pow2(0.01);

		double logP = 0.0;
		double nonHitPenaltyDist = 1.0;

		int nRaysPerPoint = 20;
		int maxAttempts = 2000;

		setParams(x);

		for (FeatureTransform.Point p : xform.getPoints()) {
			if (!p.includeInFit()) {
				continue;
			}

			double sumImgX = 0.0;
			double sumImgY = 0.0;
			double sumImgX2 = 0.0;
			double sumImgY2 = 0.0;
			int nHit = 0;

			for (int j = 0; j < maxAttempts; j++) {
				RaySegment ray = new RaySegment();

				sys.imseOptics.ccd.getCentre();
				sys.imseOptics.ccd.getRight();
				sys.imseOptics.ccd.getUp();

				ray.startPos = new double[] { p.x, p.y, p.z };
				ray.dir = Tracer.generateRandomRayTowardSurface(ray.startPos,
						cameraBox);
				ray.length = Double.POSITIVE_INFINITY;
				// up is perpendicular to dir, built from the horizontal direction dir×z.
				ray.up = Util.cross(Util.reNorm(Util.cross(ray.dir, globalUp)),
						ray.dir);
				ray.E0 = new double[][] { { 1, 0, 0, 0 } };
				ray.wavelength = wavelen;

				Tracer.trace(sys, ray, 100, minIntensity, traceReflections);

				List<Intersection> hits = ray.getIntersections(sys.imseOptics.ccd);
				// Only the first CCD intersection of each ray counts. Its plane coordinates are
				// split so that the second component is summed as X and the first as Y.
				if (hits.size() > 0) {
					Intersection imgHit = hits.get(0);
					double[] planePos = ((Square) imgHit.surface)
							.posXYZToPlaneUR(imgHit.pos);

					sumImgX += planePos[1];
					sumImgY += planePos[0];
					sumImgX2 += planePos[1] * planePos[1];
					sumImgY2 += planePos[0] * planePos[0];
					nHit++;

					// Stopping at 20 hits bounds the cost per point; a point that seldom reaches
					// the CCD may use all 2000 attempts.
					if (nHit >= nRaysPerPoint) {
						break;
					}

					Pol.recoverAll();
				}
			}

			// Fewer than 4 hits counts as a miss at distance 1.0, which adds 1/(2·1e-4) = 5000 to
			// the cost.
			if (nHit < 4) {
				// Not enough ray-hits on image. Impose large penalty.
				logP -= nonHitPenaltyDist * nonHitPenaltyDist
						/ (2 * sigmaDist2);
			} else {
				// The mean coordinate is divided by the CCD size and then offset by 0.5, so a mean
				// of 0 maps to 0.5 and a mean of half the width maps to 1.0.
				double planePosX = sumImgX / nHit
						/ sys.imseOptics.ccdWidth + 0.5;
				double planePosY = sumImgY / nHit
						/ sys.imseOptics.ccdHeight + 0.5;

				double dist2 = FastMath.pow2(planePosX - p.imgX)
						+ FastMath.pow2(planePosY - p.imgY);

				logP -= dist2 / (2 * sigmaDist2);
			}
		}

		// Prior centre θ=26.8°, φ=-162.4°, α=0, shift 0, with widths 25°, 25°, 10° and 0.02. For
		// example, θ=20° adds (6.8/25)²/2 ≈ 0.037 to the cost.
		double[] x0 = new double[] { 26.8 * FastMath.PI / 180, -162.4
				* FastMath.PI / 180, 0 * FastMath.PI / 180, 0 };
		double[] sigX = new double[] { 25 * FastMath.PI / 180,
				25 * FastMath.PI / 180, 10 * FastMath.PI / 180, 0.02 };

		for (int i = 0; i < x.length; i++) {
			logP -= (x[i] - x0[i]) * (x[i] - x0[i]) / (2 * sigX[i] * sigX[i]);
		}

		return -logP;
	}

	/**
	 * Search box: θ from 26.5° to 27.2°, φ from -164° to -161°, α from -15° to 5°, shift ±0.1.
	 */
	public IDomain getDomain() {
		return new RectangularDomain(new double[] { 26.5 * FastMath.PI / 180,
				-164 * FastMath.PI / 180, -15 * FastMath.PI / 180, -0.1 },
				new double[] { 27.2 * FastMath.PI / 180,
						-161 * FastMath.PI / 180, 5 * FastMath.PI / 180, 0.1 });
	}
}
