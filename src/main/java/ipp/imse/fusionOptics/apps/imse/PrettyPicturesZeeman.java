/*
 * Traces four fixed emission points through the same optics, each aimed at the view position and
 * run at a toroidal field of 0, dBt and 2·dBt with dBt = -0.1. Each ray carries three linear
 * states, each set just after a change of reference frame: up perpendicular to the ray, the
 * toroidal direction, and a direction tilted slightly below toroidal. Angles at plate1 are printed
 * on each pass and the rays are drawn into the VRML scene. The returned values are discarded, and
 * run then writes the two grid arrays.
 */
package ipp.imse.fusionOptics.apps.imse;

import binaryMatrixFile.BinaryMatrixFile;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.Util;
import fusionOptics.drawing.VRMLDrawer;
import fusionOptics.interfaces.IsoIsoInterface;
import fusionOptics.materials.FusedSilica;
import fusionOptics.media.MediumInMagneticField;
import fusionOptics.surfaces.Plane;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Intersection;
import fusionOptics.types.Material;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;

import ralteVia.proc.transform.FeatureTransformCubic;

import ipp.imse.fusionOptics.imse.IMSEOptics135_50_rescaled;
import ipp.imse.fusionOptics.mse.AugMSESystem;

import net.jafama.FastMath;

import java.util.List;

import mds.GMDSFetcher;

import lanvaVio.SettingsManager;

public class PrettyPicturesZeeman {

	/**
	 * Radius at which the applied field equals the requested dBt; elsewhere the field scales as
	 * this value over R.
	 */
	private double bvacMeasurementLocation  = 1.65;
	private double savartPlateRotation = 0.3385938748868999;
	private static final String outPath = MinervaOpticsSettings.getAppsOutputPath() + "/rayTracing/augImse/prettyPictures/zeemanPoints/";
	private static final int nRaysDraw = 1;
	public static double minIntensity = 0.01;
	public static boolean traceReflections = false; // slow
	/**
	 * Shared static system; each pass of getFinalAngles replaces its protection-cover media.
	 */
	private static AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
	private static  final int pulse =  178;
	private static Plane imagePlane =  sys.imseOptics.ccd;
	private static Plane polarisationPlane =  sys.imseOptics.plate1;
	private static final double wavelen = 6.53e-07;
	private static final double[] globaUp = {0,0,1};
	int nGridX = 32;
	int nGridY = 24;
	private VRMLDrawer vrmlOut;
	/**
	 * Filled in run from the transform's view position; every ray is aimed at it.
	 */
	private double[] targetPos;
	

	public static void main(String[] args) {
		new PrettyPicturesZeeman().run();
	}

	private void run() {
		sys.setupForPulse(pulse);
		System.out.println("optics hash: " + sys.hashCode());
		// just pictures from inside tube
		sys.mirrorBox.protectionCoverFront.setInterface(IsoIsoInterface.ideal());
		sys.mirrorBox.protectionCoverBack.setInterface(IsoIsoInterface.ideal());

		vrmlOut = new VRMLDrawer(outPath + "/pictures.vrml");
		if (vrmlOut != null) {
			vrmlOut.setSmallLineLength(0.002);
			vrmlOut.setDrawPolarisationFrames(true);
			vrmlOut.addVRML(AugMSESystem.vrmlScaleToAUGDDD);
			vrmlOut.setSkipRays(0);
		}
		
		String serverID = SettingsManager.defaultGlobal().getProperty("ralteVia.cis.gmdsServerID", "pccis");
		GMDSFetcher gmds = GMDSFetcher.defaultInstance(serverID);
		FeatureTransformCubic xform = new FeatureTransformCubic(gmds, "AUG", pulse);
		String viewPointName = "view (TransformMatch-" + sys.hashCode() + ")";
		 // The aim point here is the transform's view position rather than a point looked up by
		 // name.
		 targetPos = xform.getViewPosition();
		 
		xform.calcPixelVectors(nGridX, nGridY);
		double[][] theta0 = new double[nGridY][nGridX];
		double[][] dThetaDBt  = new double[nGridY][nGridX];
		
		// trace a few fixed start positions
		   getFinalAngles(new double[] {-2,-0.8,0.3}, -0.1);
		   // Each call runs three field passes, at 0, -0.1 and -0.2 at the reference radius. A
		   // missed plane returns NaN early, and a non-linear response throws, which ends run
		   // before the files are written.
		   getFinalAngles(new double[] {-2.1,-0.25,0.5}, -0.1);
		   getFinalAngles(new double[] {-2.03,-0.95,0.34}, -0.1);
		   getFinalAngles(new double[] {-1.95,-0.76,0.55}, -0.1);
		
		if (vrmlOut != null) {
			vrmlOut.drawOptic(sys);
			vrmlOut.addVRML("}");
			vrmlOut.destroy();
		}
		BinaryMatrixFile.mustWrite(outPath + "/theta0.bin", theta0, false);
		BinaryMatrixFile.mustWrite(outPath + "/dThetaDBt.bin", dThetaDBt, false);
		
	}
	
	
	 
	
	/** startPos is the emission point in the full 3D model. Returned value - {theta_0, dThetaDBt} (radians)*/
    private double[] getFinalAngles(double[] startPos, double dBt) {
    	Pol.recoverAll();
    	double[] theta = new double[3];
    	
    	// Pass iF applies iF times dBt, with pass 0 as the zero-field reference.
    	for (int iF=0; iF<3; iF++) {
		
			// apply magnetic field in 3D model (tangential with correct strength)
			// toroidal field falling as 1/R, equal to dBt at R = bvacMeasurementLocation
			double pos[] = sys.mirrorBox.protectionCoverFront.getBoundarySphereCentre();
			
			double R = FastMath.sqrt(pos[0]*pos[0] + pos[1]*pos[1]);
			double[] B = Util.cross(globaUp, Util.minus(pos, new double[]{0, 0, pos[2]}));
			// Same 1/R scaling: at R = 2.0, a dBt of -0.1 gives -0.0825 on pass 1 and -0.165 on
			// pass 2.
			B = Util.mul(Util.reNorm(B), iF*dBt*bvacMeasurementLocation/R);		
			Material mat = new FusedSilica();
			MediumInMagneticField magGlass = new MediumInMagneticField(mat,null,300,B);
			// apply E0 and startPos to Ray
			
			sys.mirrorBox.protectionCoverFront.setBackMedium(magGlass);
			// Both cover surfaces share this medium, replacing the field left by the previous
			// pass.
			sys.mirrorBox.protectionCoverBack.setFrontMedium(magGlass);
			RaySegment ray = new RaySegment();
			ray.wavelength = wavelen;
			ray.startPos = startPos.clone();
			ray.dir = Util.reNorm( Util.minus(targetPos, startPos) );
			ray.length = Double.POSITIVE_INFINITY;
			// Three rows, one per polarisation state, filled below after successive changes of
			// reference frame.
			ray.E0 = new double[3][4];
			// world up direction
			ray.up = Util.cross(Util.reNorm(Util.cross(ray.dir, globaUp)), ray.dir);
			// world up
			ray.E0[0] = new double[]{1, 0, 0, 0};
			// radial direction
			double[] radial = Util.reNorm(Util.minus(startPos, new double[]{0,0,startPos[2]}));
			// Radial has no z part, so its cross product with global up is horizontal.
			double[] toroidalDir = Util.reNorm(Util.cross(radial, globaUp));
		    // Moves the reference frame to the toroidal direction; state 0 was set in the earlier
		    // up frame, so the order of these steps decides which reference each state follows.
		    ray.rotatePolRefFrame(toroidalDir);	     
			
		    ray.E0[1] = new double[]{1, 0, 0, 0};
			// Angle of state 0 minus that of state 1, both read in the toroidal frame, in degrees.
			System.out.println("up-toroidal in torus = " + (Pol.psi(ray.E0[0])-Pol.psi(ray.E0[1]))*180/FastMath.PI );
			// Toroidal direction tilted downward by atan(0.1), about 5.7°, with length
			// 1/sqrt(1.01) before renormalising.
			double[] aBitOfBZDir = Util.reNorm(Util.plus(toroidalDir, Util.mul(new double[] {0,0,-1}, 0.1)));
		    ray.rotatePolRefFrame(aBitOfBZDir);
		    // State 2 is set after the tilt, so it follows the tilted reference.
		    ray.E0[2] = new double[]{1, 0, 0, 0};
					
		 
			
			// Draws 0.1-long markers from the start point along the toroidal direction and global
			// up.
			vrmlOut.drawPolygonEdge(new double[][]{{ray.startPos[0], ray.startPos[0]+toroidalDir[0]*0.1}, {ray.startPos[1], ray.startPos[1]+toroidalDir[1]*0.1}, {ray.startPos[2], ray.startPos[2]+toroidalDir[2]*0.1}});				
			vrmlOut.drawPolygonEdge(new double[][]{{ray.startPos[0], ray.startPos[0]+globaUp[0]*0.1}, {ray.startPos[1], ray.startPos[1]+globaUp[1]*0.1}, {ray.startPos[2], ray.startPos[2]+globaUp[2]*0.1}});
			
			Tracer.trace(sys, ray, 100, minIntensity, traceReflections);
			
			if (vrmlOut != null) vrmlOut.drawRay(ray);
			
			
		
			// get final back-transformed POL angle
			List<Intersection> hits = ray.getIntersections(imagePlane);
			if (hits.size() <= 0) return new double[]{Double.NaN, Double.NaN};
			if (vrmlOut != null) vrmlOut.drawRay(ray);
			
			Intersection imgHit = hits.get(0);
			// The angle is read at plate1, the first earlier intersection on the path that reached
			// the CCD.
			Intersection polHit = imgHit.incidentRay.findFirstEarlierIntersection(polarisationPlane);
			if (polHit == null) return new double[]{Double.NaN, Double.NaN};
			
			double[][] Eproj = Pol.projectToPlanesView(polHit, false);
	
			double thetaBtA = (Pol.psi(Eproj[0]) + 2*FastMath.PI) % FastMath.PI; 
			double thetaBtB = (Pol.psi(Eproj[1]) + 2*FastMath.PI) % FastMath.PI; 
			
			// Only state 0 feeds the slope and the linearity test.
			theta[iF] = Pol.psi(Eproj[0]);
			System.out.println("finalPol . plateUp = " + theta[iF]*180/FastMath.PI + "°");
			// Re-expresses the plate-incident field against global up, only for the printed angle.
			polHit.incidentRay.rotatePolRefFrame(globaUp);
			System.out.println("finalPol . globalUp = " + Pol.psi(polHit.incidentRay.E1[0])*180/FastMath.PI + "°");
			
			
		}
		
		// check linearity
		if (FastMath.abs( (theta[2]+theta[0])/2 - theta[1] ) > 1e-4)
			throw new RuntimeException("Theta response to Bt is non-linear:"+
					"0 T --> "+theta[0]*180/FastMath.PI+", "+dBt+" T --> "+theta[1]*180/FastMath.PI+", "+2*dBt+" T --> "+theta[2]*180/FastMath.PI+"");
		// The check above needs the pass-1 angle within 1e-4 rad of the mean of passes 0 and 2;
		// the slope divides by dBt, so angles of 0.10 and 0.11 give -0.1 per unit field.
		return new double[]{theta[0], (theta[1]-theta[0])/dBt};
	}
	    

}
