package ipp.imse.fusionOptics.apps.imse;

import binaryMatrixFile.BinaryMatrixWriter;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.Util;
import fusionOptics.drawing.VRMLDrawer;
import fusionOptics.surfaces.Plane;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Element;
import fusionOptics.types.Intersection;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;

import ipp.imse.fusionOptics.mse.AugMSESystem;

import net.jafama.FastMath;

import java.text.DecimalFormat;
import java.util.List;

import lanvaVio.ColorMaps;

/** Scans the position of a focusing element to find the smallest spot size on the image plane. */
public class AutoFocus{
	public static String outPath = MinervaOpticsSettings.getAppsOutputPath()+"/rayTracing/autoFocus";

	static final double reHitTolerence = 1e-6;
	
	/** The MSE model. */
	public static AugMSESystem sys = new AugMSESystem(null);
	/** What surface do we want to image onto? */
	public static Plane imagePlane = sys.tubeOptics.fibreEnds;
	public static Plane polarisationPlane = sys.tubeOptics.PEMsFront;
	/** Surface the initial rays are aimed at. */
	public static Element initRaysTarget = sys.mirrorBox.protectionCoverFront;
	/**
	 * This element is shifted during each scan and shifted back afterwards. It defaults to the
	 * image plane itself.
	 */
	public static Element focusingElement = imagePlane;		//The surface whose real-space position is optimised to give the sharpest focus
 
	public static int nRays = 80000;
	public static double minIntensity = 0.01; //Iteration ends when ray intensity < minIntensity
	public static boolean traceReflections = false;
	/** Launch the rays from here. */
	public static double[] rayStart = sys.calibLampPos[1];
	
	//Focus range and steps:
	/** Direction along which the focusing element is moved. */
	public static double[] adjustVec = sys.tubeOptics.fibreEnds.getNormal();
	public static double d0 = -10e-3;		//Start of adjustment range along adjustVec
	public static double d1 = +10e-3;		//End of adjustment range along adjustVec
	/**
	 * Each scan narrows the range to one step either side of the best position. With ±10 mm and 7
	 * steps, dD is about 3.33 mm, so the next scan spans 6.67 mm in 1.11 mm steps.
	 */
	public static int nScans = 7;
	public static int nAdjustmentsPerScan = 7;
	
	//Saved data
	public static BinaryMatrixWriter hitsOut = new BinaryMatrixWriter(outPath+"/hits.bin", 20);
	
	/**
	 * One colour per adjustment step, picked by iD for each hit row.
	 */
	public static double[][] col = ColorMaps.jet(nAdjustmentsPerScan);
 
	private static int nHitsInStats;
	private static double[][] statsCollect;
 
	/** Run the sequential scan. */
	public static void main(String[] args){
		double[] uB = Util.reNorm(Util.cross(AugMSESystem.nbiUnit, new double[]{0, 0, 1}));
		Util.cross(uB, AugMSESystem.nbiUnit);
		
		//Set up visual output:
		VRMLDrawer outlierOut = new VRMLDrawer(outPath+"/outliers.vrml", 1e-4);
		outlierOut.setDrawPolarisationFrames(false);
		
		double nextSD0 = d0;
		double nextSD1 = d1;
		
		double[] origCentre = focusingElement.getBoundarySphereCentre();
 
		for(int iS = 0; iS < nScans; iS++){
			double sd0 = nextSD0, sd1 = nextSD1;
			
			// NaN means no step has had a positive variance yet. If none does, the next scan's
			// range stays NaN.
			nextSD0 = nextSD1 = Double.NaN;
			double bestVar = Double.POSITIVE_INFINITY;
			
			//Move the scan surface to its starting position:
			focusingElement.shift(new double[]{sd0*adjustVec[0], sd0*adjustVec[1], sd0*adjustVec[2]});
			double dD = (sd1 - sd0)/(nAdjustmentsPerScan-1);
			
			System.out.println("Scan "+iS+": "+fmt.format(sd0/1e-3)+" mm --> "+fmt.format(sd1/1e-3)+" mm");
			
			for(int iD = 0; iD < nAdjustmentsPerScan; iD++){
				double D1 = sd0 + iD*dD;		//Current adjustment position.
				// After the last step the element sits at sd0+(n-1)dD = sd1, which the reverse
				// shift below cancels.
				if(iD > 0) focusingElement.shift(new double[]{dD*adjustVec[0], dD*adjustVec[1], dD*adjustVec[2]});		//Move the element to the new trial position.
				
				double[][] dirs = new double[nRays][3];
				
				// statsCollect gets one row per image-plane hit: intensity, u, v and the ray's index j.
				nHitsInStats = 0;
				statsCollect = new double[nRays][];
 
				for(int j = 0; j < nRays; j++){
					RaySegment ray = new RaySegment();
					ray.startPos = rayStart.clone();
					ray.dir = dirs[j] = Tracer.generateRandomRayTowardSurface(ray.startPos, initRaysTarget);
					double[] right = Util.cross(ray.dir, new double[]{0, 0, 1});
					ray.up = Util.reNorm(Util.cross(right, ray.dir));
					ray.E0 = new double[][]{{1, 0, 0, 0}, {0, 0, 1, 0}};
					ray.length = Double.POSITIVE_INFINITY;
					ray.wavelength = 6.53e-7;
					ray.startHit = null;
					Tracer.trace(sys, ray, 50, minIntensity, traceReflections);
 
					processRay(iD, iS, D1, j, ray);
					Pol.recoverAll();
				}
 
				//Apply our merit function:
				double[] stats = processStats();
				double mX = stats[0], mY = stats[1], var = stats[2];
				
				//Draw the outlying rays:
				int nOutliers = 0;
				if(outlierOut != null) nOutliers = drawOutliers(outlierOut, dirs, mX, mY, var);
				
				System.out.println("step = "+iS+","+iD+",\tadjust = "+fmt.format(D1/1e-3)+" mm,\tspotSize = "+fmt.format(FastMath.sqrt(var)/1e-6)+" um,\thits = "+nHitsInStats+" / "+nRays+"\tnOutliers = "+nOutliers);
 
				nHitsInStats = 0;
				// A zero variance, as from a single hit, never counts as best.
				if(var > 0 & var < bestVar){
					bestVar = var;
					nextSD0 = D1 - dD;
					nextSD1 = D1 + dD;
				}
			}
			
			//Move element back to starting position
			focusingElement.shift(new double[]{-sd1*adjustVec[0], -sd1*adjustVec[1], -sd1*adjustVec[2]});
			// The summed shifts should cancel. Drift of more than a thousandth of a step aborts
			// the run.
			double l = Util.length(Util.minus(origCentre, focusingElement.getBoundarySphereCentre()));
			if(l > dD/1000) throw new RuntimeException("Adjustment element doesn't seem to be returning to its start position.");
		}
		
		if(outlierOut != null){
			outlierOut.drawOptic(sys);
			outlierOut.destroy();
		}
		hitsOut.close();
 
	}
 
	private static int drawOutliers(VRMLDrawer out, double[][] dirs, double mX, double mY, double var){
		int nOutliers = 0;
		// Hits more than 5 sigma from the centroid are traced again and drawn.
		double nSigmaOutSq = 5*5;
		for(int i = 0; i < nHitsInStats; i++){
			double d2 = FastMath.pow2(statsCollect[i][1] - mX) + FastMath.pow2(statsCollect[i][2] - mY);
			double s2 = d2/var;
			if(s2 > nSigmaOutSq){
				//Draw this outlier ray:
				RaySegment ray = new RaySegment();
				ray.startPos = rayStart.clone();
				ray.dir = dirs[(int) statsCollect[i][3]];
				double[] right = Util.cross(ray.dir, new double[]{0, 0, 1});
				ray.up = Util.reNorm(Util.cross(right, ray.dir));
				ray.E0 = new double[][]{{1, 0, 0, 0}, {0, 0, 1, 0}};
				ray.length = Double.POSITIVE_INFINITY;
				ray.wavelength = 6.53e-7;
				ray.startHit = null;
				Tracer.trace(sys, ray, 50, minIntensity, traceReflections);
				out.drawRay(ray);
				nOutliers++;
			}
		}
		return nOutliers;
	}
 
	private static void processRay(int iD, int iS, double D1, int iRay, RaySegment ray){
		if(hitsOut == null);
		List<Intersection> imagePlaneHits = ray.getIntersections(imagePlane);
		if(imagePlaneHits.size() == 0) return;
		for(int j = 0; j < imagePlaneHits.size(); j++){
			// Walks back through startHit to the segment that hit polarisationPlane. If the chain
			// ends first, the rest of this ray's hits are skipped.
			Intersection imgHit = imagePlaneHits.get(j);
			
			//Go backwards to find the last ray which intersected the PEMs:
			Intersection polHit = imgHit;
			while(polHit.surface != polarisationPlane) if(polHit.incidentRay.startHit == null) return;
				else polHit = polHit.incidentRay.startHit;
			
			//Rotate polarisation reference frame to the polarisation plane's up direction:
			polHit.incidentRay.rotatePolRefFrame(polarisationPlane.getUp());
			
			double[] imgPos = imagePlane.posXYZToPlaneUR(imgHit.pos);
			
			// The image position is offset by 0.01 per step and per scan so that trials separate
			// when plotted. Intensities are taken at the image plane, and psi/chi where the ray
			// left the PEM plane.
			hitsOut.writeRow(new Object[]{
				iD, iS, D1,
				ray.startPos,
				ray.startPos, imgPos[0] + iD*0.01, imgPos[1] + iS*0.01, col[iD], Pol.intensity(imgHit.incidentRay.E1[0]), Pol.psi(polHit.incidentRay.E1[0]), Pol.chi(polHit.incidentRay.E1[0]), Pol.intensity(imgHit.incidentRay.E1[1]), Pol.psi(polHit.incidentRay.E1[1]), Pol.chi(polHit.incidentRay.E1[1])
			});
			
			//Trial merit-function:
			statsCollect[nHitsInStats] = new double[]{imgHit.incidentRay.endIntensity(), imgPos[0], imgPos[1], iRay};
			nHitsInStats++;
		}
	}
 
	private static DecimalFormat fmt = new DecimalFormat("##0.000");
 
	/**
	 * Gives the intensity-weighted centroid and mean squared radius about it; the printed spot
	 * size is sqrt(var). All three are NaN when there are no hits.
	 */
	private static double[] processStats(){
		if(nHitsInStats == 0) return new double[]{Double.NaN, Double.NaN, Double.NaN};
		//Centroid:
		double mX = 0, mY = 0, sumI = 0;
		for(int i = 0; i < nHitsInStats; i++){
			sumI += statsCollect[i][0];
			mX += statsCollect[i][0] * statsCollect[i][1];
			mY += statsCollect[i][0] * statsCollect[i][2];
		}
		// A zero total intensity makes the centroid NaN.
		mX /= sumI; mY /= sumI;
		//Variance:
		double var = 0;
		for(int i = 0; i < nHitsInStats; i++){
			var += statsCollect[i][0]*(FastMath.pow2(statsCollect[i][1] - mX) + FastMath.pow2(statsCollect[i][2] - mY));
		}
		var /= sumI;
		return new double[]{mX, mY, var};
	}
}
