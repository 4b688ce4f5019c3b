/*
 * Builds point-spread functions over a 3-D grid of source positions by ray tracing, splitting the
 * work over four threads and, through command-line flags, over several processes. For each grid
 * point, a thread traces up to 100000 random rays toward the mirror-box protection cover. It feeds
 * every CCD intersection to a PointSpreadBuilder and to a per-slice ImageCollector, then stores
 * the finished dual-Gaussian PSF in a cache-backed PSFGrid. The cache is one static object whose
 * tag is set before each write, so tag changes and writes happen inside blocks synchronized on it.
 */
package ipp.imse.fusionOptics.apps.imse;

import seed.minerva.cache.Cache;
import cache.randomAccessCache.RACache;
import cache.randomAccessCache.RACacheService;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.Util;
import fusionOptics.collection.ImageCollector;
import fusionOptics.collection.IntersectionProcessor;
import fusionOptics.pointSpread.DualGaussianPSF;
import fusionOptics.pointSpread.PSFGrid;
import fusionOptics.pointSpread.PointSpreadBuilder;
import fusionOptics.pointSpread.PointSpreadFunction;
import fusionOptics.surfaces.Plane;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Element;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;

import ipp.imse.fusionOptics.imse.IMSEOptics135_50;
import ipp.imse.fusionOptics.mse.AugMSESystem;

import lanvaVio.RandomManager;

/**
 * Batch PSF collector.
 */
public class PSFCollect implements Runnable {
	private static final String outPath = MinervaOpticsSettings.getAppsOutputPath()
			+ "/rayTracing/augImse/psfCollect";
	/**
	 * Per-position ray budget. Once more than nRaysAbortNone rays have been traced with no point
	 * collected, the position is given up.
	 */
	private static final int nRaysPerSource = 100000;
	private static final int nRaysAbortNone = 2000;

	private static final double rt2 = Math.sqrt(2.0);

	private static final String cacheSet = "augImse-withWall-64x44x36";
	/**
	 * The third entry of the Y row (44) sets the default last Y index, 43.
	 */
	private static final double[][] gridDef = {
		{ -2.7, 0.5, 64 },
		{ -1.7, 0.5, 44 },
		{ -0.6, 1.2, 36 }
	};
	
	private static double minIntensity = 0.001;
	private static boolean traceReflections = false;

	private static AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50());
	private static Plane imagePlane = sys.imseOptics.ccd;

	private static Plane polarisationPlane = sys.tubeOptics.PEMsFront;

	private static Element initRaysTarget = sys.mirrorBox.protectionCoverFront;
	private static final double wavelen = 593e-9;

	/**
	 * Extent of the grid positions whose PSF collected at least one point, widened in run.
	 */
	private static double minX = Double.POSITIVE_INFINITY;
	private static double maxX = Double.NEGATIVE_INFINITY;
	private static double minY = Double.POSITIVE_INFINITY;
	private static double maxY = Double.NEGATIVE_INFINITY;
	private static double minZ = Double.POSITIVE_INFINITY;
	private static double maxZ = Double.NEGATIVE_INFINITY;

	private static int iY0 = 0;
	private static int iY1 = (int) gridDef[1][2] - 1;
	private static int diY = 1;

	private static int localID = 0;
	
	private static int nThreads = 4;

	private static boolean inhibitPrevCheck = false;

	private static Cache psfCache;

	private int threadID = 0;

	/**
	 * --localid N sets this process's id in the cache tag, --iY start:step:end picks the Y
	 * indices, and --noPrevCheck recomputes positions already in the cache.
	 */
	public static void main(String[] args) {
		psfCache = RACacheService.instance().getCache("optics.PSF");

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("--localid")) {
				localID = Integer.parseInt(args[i+1]);
				i++;
			}

			if (args[i].equalsIgnoreCase("--iY")) {
				String[] parts = args[i+1].split(":");

				// The middle field is the step; for example, "0:2:43" gives iY0=0, diY=2, iY1=43.
				iY0 = Integer.parseInt(parts[0]);
				diY = Integer.parseInt(parts[1]);
				iY1 = Integer.parseInt(parts[2]);
				i++;
			}
			
			if (args[i].equalsIgnoreCase("--noPrevCheck")) {
				inhibitPrevCheck = true;
			}			
		}
		
		PSFCollect[]rnr = new PSFCollect[nThreads];
		Thread[] thrd = new Thread[nThreads];
		
		for (int iT = 0; iT < nThreads; iT++) {
			rnr[iT] = new PSFCollect(iT);
			thrd[iT] = new Thread(rnr[iT]);
			thrd[iT].start();			
		}

		int nAlive;
		// Waits for all workers by polling liveness every 100 ms; an interrupt only ends that
		// sleep early.
		do {
			try {
	        	Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			nAlive = 0;
			for (int iT = 0; iT < nThreads; iT++) {
				if (thrd[iT].isAlive()) {
					nAlive++;
				}
			}
		} while (nAlive > 0);
	}

	public PSFCollect(int threadID) {
		this.threadID = threadID;
	}

	@Override
	public void run() {
		// The tag is unique per process, thread and Y range, so concurrent writers never share
		// one, nor a psfData file.
		String cacheTag = "localID-" + localID + "-threadID-" + threadID + "-iY-" + iY0 + "-" + diY + "-" + iY1;
		System.out.println(threadID + ": Saving PSFs to cache with tag '" + cacheTag + "'");

		PointSpreadBuilder psfBuild = new PointSpreadBuilder(polarisationPlane,
				outPath + "/psfData-" + cacheTag + ".bin");	// Input calculation builder.

		PSFGrid psfGrid;
		// Setting the tag and building the grid under the lock keeps another thread from switching
		// the shared cache's tag in between.
		synchronized(psfCache) {
			((RACache) psfCache).setCacheTag(cacheTag, false);
			psfGrid = new PSFGrid(psfCache, cacheSet, gridDef, DualGaussianPSF.class);	// Target for values.
		}

		RandomManager randMan = new RandomManager();
		// Thread t starts at iY0+t and steps by diY·nThreads. With iY0=0, diY=2 and four threads,
		// thread 1 handles 1, 9, 17, 25, 33, 41.
		for (int iY = iY0 + threadID; iY <= iY1; iY+=diY*nThreads) {
			ImageCollector imgCollect = new ImageCollector(-0.01, 0.01, 1000, -0.01, 0.01, 1000);

			for (int iZ = 0; iZ < psfGrid.getNZ(); iZ++) {
				for (int iX = 0; iX < psfGrid.getNX(); iX++) {
					PointSpreadFunction psfPrev;

					// Skips positions already present in the cache, so an interrupted run can
					// resume.
					if (!inhibitPrevCheck) {
						if ((psfPrev = psfGrid.get(iX, iY, iZ)) != null) {
							System.out.println("pos " + iX + ", " + iY + ", " + iZ + " already exists");
							continue;
						}
					}

					double[] startPos = psfGrid.gridPos(iX, iY, iZ);

					psfBuild.startNewPSF(startPos, new DualGaussianPSF(50));

					// Trace a number of rays.
					for (int i = 0; i < nRaysPerSource; i++) {
						RaySegment ray = new RaySegment();

						ray.startPos = startPos;
						ray.dir = Tracer.generateRandomRayTowardSurface(randMan, ray.startPos, initRaysTarget);
						ray.length = Double.POSITIVE_INFINITY;
						ray.up = Util.cross(Util.reNorm(Util.cross(ray.dir, new double[] { 0, 0, 1})), ray.dir);
						ray.E0 = PointSpreadFunction.getInputStatesForMuellerCalc();
						ray.wavelength = wavelen;

						Tracer.trace(sys, ray, 100, minIntensity, traceReflections);

						// The same CCD intersections go to both the PSF builder and the image
						// collector.
						ray.processIntersections(imagePlane, new IntersectionProcessor[] { psfBuild });
						ray.processIntersections(imagePlane, new IntersectionProcessor[] { imgCollect });

						psfBuild.nextCoherentSet();

						Pol.recoverAll();

						// A source that yields no points after 2000 rays is abandoned, but its PSF
						// is still stored below.
						if (i > nRaysAbortNone && psfBuild.getNPointsCollected() == 0) {
							break;
						}
					}

					// The tag is set again under the lock before each put, since another thread
					// may have changed it since this grid was built.
					synchronized(psfCache) {
						((RACache) psfCache).setCacheTag(cacheTag, false);	// Just to make sure!
						psfGrid.put(iX, iY, iZ, psfBuild.psfDone(true));
					}

					System.out.println(iX + ", " + iY + ", " + iZ + ": " + psfBuild.getNPointsCollected());

					if (psfBuild.getNPointsCollected() > 0) {
						if (startPos[0] < minX) {
							minX = startPos[0];
						}
						if (startPos[0] > maxX) {
							maxX = startPos[0];
						}
						if (startPos[1] < minY) {
							minY = startPos[1];
						}
						if (startPos[1] > maxY) {
							maxY = startPos[1];
						}
						if (startPos[2] < minZ) {
							minZ = startPos[2];
						}
						if (startPos[2] > maxZ) {
							maxZ = startPos[2];
						}
					}
				}
			}

			// One image per Y slice, holding the hits from every X,Z source in that slice.
			imgCollect.writeImage(outPath + "/image-iY-" + iY + ".bin");
		}
	}
}
