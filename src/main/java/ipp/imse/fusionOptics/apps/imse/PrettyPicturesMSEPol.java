/*
 * For each point of a 32 by 24 grid of sight lines, finds where the line passes nearest beam Q3
 * and launches a ray from there back toward the view position. The ray is traced through the
 * optics three times, with a toroidal field of 0, dBt and 2·dBt applied inside the
 * protection-cover glass. The polarisation angle read at plate1 gives a zero-field angle and its
 * slope with field. run stores these with the sign flipped, and with the Savart plate rotation
 * taken off the angle, in theta0.bin and dThetaDBt.bin. The static system is shared and mutated on
 * every pass, and run must set targetPos before getFinalAngles reads it.
 */
package ipp.imse.fusionOptics.apps.imse;

import garlenex.Algorithms;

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
import lanvaVio.StatusOutput;

/**
 * Traces rays from emission points along a 32 by 24 grid of lines of sight, each point being where
 * the sight line passes closest to beam Q3, through the optics. Writes the polarisation angle at
 * zero field and its slope with toroidal field as theta0.bin and dThetaDBt.bin.
 */
public class PrettyPicturesMSEPol {

	/**
	 * Radius at which the applied field magnitude equals the requested dBt; elsewhere the field
	 * scales as this value over R.
	 */
	private double bvacMeasurementLocation  = 1.65;
	
	/**
	 * Subtracted from every stored zero-field angle, in the same radians as the traced angles.
	 */
	private double savartPlateRotation = 0.3385938748868999;
	private static final String outPath = MinervaOpticsSettings.getAppsOutputPath() + "/rayTracing/augImse/prettyPictures/zeeman/";
	private static final int nRaysDraw = 1;
	public static double minIntensity = 0.01;
	public static boolean traceReflections = false; // slow
	/**
	 * Shared by both methods; getFinalAngles swaps its protection-cover media on each pass, so
	 * every trace sees the field set most recently.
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
	 * Set in run before the grid loop; every ray is aimed at it, so getFinalAngles needs run to
	 * have filled it.
	 */
	private double[] targetPos;
	

	public static void main(String[] args) {
		new PrettyPicturesMSEPol().run();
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
		// The lookup name embeds sys.hashCode(), so it changes whenever the optics hash printed
		// above changes.
		String viewPointName = "view (TransformMatch-" + sys.hashCode() + ")";
		 targetPos = xform.getPointByName(viewPointName).getPosXYZ();
		 
		// Indexed [iY][iX], matching the layout of the output arrays below.
		double[][][] losVecs = xform.calcPixelVectors(nGridX, nGridY);
		double[][] theta0 = new double[nGridY][nGridX];
		double[][] dThetaDBt  = new double[nGridY][nGridX];
		
		
		StatusOutput stat = new StatusOutput(PrettyPicturesMSEPol.class, nGridX*nGridY);
		// Row-major order, so the status index runs from 0 to 767 over the 768 points.
		for (int iY=0; iY<nGridY; iY++)	for (int iX=0; iX<nGridX; iX++) {
			// s is the distance along this sight line to the point nearest beam Q3; the ray starts
			// there and is aimed back at targetPos.
			double s =  Algorithms.pointOnLineNearestAnotherLine(targetPos, losVecs[iY][iX], AugMSESystem.nbiStartAll[AugMSESystem.BEAM_Q3], AugMSESystem.nbiUnitAll[AugMSESystem.BEAM_Q3]);
			double[]  startPos = Util.plus(targetPos, Util.mul(losVecs[iY][iX], s));
			// A field step of -2 means the passes use 0, -2 and -4 at bvacMeasurementLocation; a
			// returned slope of -0.01 is stored as 0.01.
			double[] ret = getFinalAngles(startPos, -2);
			// Both results are negated, and theta0 also has savartPlateRotation taken off, so a
			// traced 0.10 becomes -0.10 - 0.3386 = -0.4386; a NaN from a missed plane passes into
			// both arrays.
			theta0[iY][iX] = -ret[0] - savartPlateRotation;
			dThetaDBt[iY][iX] = -ret[1];
			stat.doStatus(iY*nGridX+iX);
		}
		// A non-linear response thrown in getFinalAngles escapes the loop, so neither file is
		// written.
		stat.done();
		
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
    	
    	// Pass iF applies iF times dBt, so pass 0 is the zero-field reference and passes 1 and 2
    	// feed the slope and the linearity test.
    	for (int iF=0; iF<3; iF++) {
		
			// apply magnetic field in 3D model (tangential with correct strength)
			// toroidal field falling as 1/R, equal to dBt at R = bvacMeasurementLocation
			double pos[] = sys.mirrorBox.protectionCoverFront.getBoundarySphereCentre();
			
			double R = FastMath.sqrt(pos[0]*pos[0] + pos[1]*pos[1]);
			double[] B = Util.cross(globaUp, Util.minus(pos, new double[]{0, 0, pos[2]}));
			// Toroidal unit vector scaled by iF·dBt·1.65/R; with R = 2.0 and dBt = -2 this gives
			// -1.65 on pass 1 and -3.3 on pass 2, and the negative sign reverses the direction. R
			// is taken at the cover's sphere centre, so one uniform field fills the glass.
			B = Util.mul(Util.reNorm(B), iF*dBt*bvacMeasurementLocation/R);		
			Material mat = new FusedSilica();
			MediumInMagneticField magGlass = new MediumInMagneticField(mat,null,300,B);
			// apply E0 and startPos to Ray
			
			sys.mirrorBox.protectionCoverFront.setBackMedium(magGlass);
			// The same medium fills the space between the front and back cover surfaces, replacing
			// the field left by the previous pass.
			sys.mirrorBox.protectionCoverBack.setFrontMedium(magGlass);
			RaySegment ray = new RaySegment();
			ray.wavelength = wavelen;
			ray.startPos = startPos.clone();
			ray.dir = Util.reNorm( Util.minus(targetPos, startPos) );
			ray.length = Double.POSITIVE_INFINITY;
			
			// polarisation reference up taken from the toroidal direction
						double[] radial = Util.reNorm(Util.minus(startPos, new double[]{0,0,startPos[2]}));
						double[] toroidalDir = Util.reNorm(Util.cross(radial, globaUp));
						// The reference up is perpendicular to the ray and lies in the plane of
						// the ray and the toroidal direction.
						ray.up = Util.cross(Util.reNorm(Util.cross(ray.dir, toroidalDir)), ray.dir);
										
						vrmlOut.drawPolygonEdge(new double[][]{{ray.startPos[0], ray.startPos[0]+toroidalDir[0]*0.1}, {ray.startPos[1], ray.startPos[1]+toroidalDir[1]*0.1}, {ray.startPos[2], ray.startPos[2]+toroidalDir[2]*0.1}});				
						vrmlOut.drawPolygonEdge(new double[][]{{ray.startPos[0], ray.startPos[0]+ray.up[0]*0.1}, {ray.startPos[1], ray.startPos[1]+ray.up[1]*0.1}, {ray.startPos[2], ray.startPos[2]+ray.up[2]*0.1}});				
		
						
						double rt2 = FastMath.sqrt(2)/2.;
						// Rows 0 and 2 are orthogonal unit states, and row 1 splits equal
						// amplitude between them, which puts it 45° from each.
						ray.E0 = new double[][] {
								{1, 0, 0, 0},		// in-plane part
								{rt2, 0, rt2, 0},	// diagonal part
								{0, 0, 1, 0} }; // out-of-plane part	
						
						double[] upIsh = Util.cross(Util.reNorm(Util.cross(ray.dir, globaUp)), ray.dir);
						vrmlOut.drawPolygonEdge(new double[][]{{ray.startPos[0], ray.startPos[0]+upIsh[0]*0.1}, {ray.startPos[1], ray.startPos[1]+upIsh[1]*0.1}, {ray.startPos[2], ray.startPos[2]+upIsh[2]*0.1}});				
						// Before tracing, re-expresses the three states in a frame whose up is the
						// part of global up perpendicular to the ray.
						ray.rotatePolRefFrame(upIsh);						
						System.out.println("polUp . polField = " + Pol.psi(ray.E0[0])*180/FastMath.PI + "°");
					
		
			
			
			
			Tracer.trace(sys, ray, 100, minIntensity, traceReflections);
			
			if (vrmlOut != null) vrmlOut.drawRay(ray);
			
			
		
			// get final back-transformed POL angle
			List<Intersection> hits = ray.getIntersections(imagePlane);
			// Returns the NaN pair at once, skipping the remaining passes and the linearity test;
			// the covers keep this pass's field until the next call.
			if (hits.size() <= 0) return new double[]{Double.NaN, Double.NaN};
			if (vrmlOut != null) vrmlOut.drawRay(ray);
			
			Intersection imgHit = hits.get(0);
			// Walks back from the ray that reached the CCD to its first earlier hit on plate1,
			// where the angle is read.
			Intersection polHit = imgHit.incidentRay.findFirstEarlierIntersection(polarisationPlane);
			if (polHit == null) return new double[]{Double.NaN, Double.NaN};
			
			double[][] Eproj = Pol.projectToPlanesView(polHit, false);
	
			// Adding 2π and then taking mod π folds each angle into [0, π) for psi from -2π
			// upward; for example, -0.3 becomes 2.8416. These folded values feed only the 45°
			// spacing test.
			double thetaBtA = (Pol.psi(Eproj[0]) + 2*FastMath.PI) % FastMath.PI; 
			double thetaBtB = (Pol.psi(Eproj[1]) + 2*FastMath.PI) % FastMath.PI; 
			double thetaBtC = (Pol.psi(Eproj[2]) + 2*FastMath.PI) % FastMath.PI; 
			
			// the three polarisations should be 45° apart; a mismatch is not treated as an error
			if (FastMath.abs(FastMath.abs(thetaBtB-thetaBtA) - FastMath.PI/4.) > 1e-4 || FastMath.abs(FastMath.abs(thetaBtC-thetaBtB) - FastMath.PI/4.) > 1e-4) {
			}
			
			// The unfolded angle of state 0 is the value used for the slope and the linearity
			// test.
			theta[iF] = Pol.psi(Eproj[0]);
			
			System.out.println("finalPol . plateUp = " + theta[iF]*180/FastMath.PI + "°");
			
			// Re-expresses the plate-incident field against global up, only for the printed
			// diagnostic.
			polHit.incidentRay.rotatePolRefFrame(globaUp);
			System.out.println("finalPol . globalUp = " + Pol.psi(polHit.incidentRay.E1[0])*180/FastMath.PI + "°");
			
			
		}
		
		// check linearity
		if (FastMath.abs( (theta[2]+theta[0])/2 - theta[1] ) > 1e-4)
			throw new RuntimeException("Theta response to Bt is non-linear:"+
					"0 T --> "+theta[0]*180/FastMath.PI+", "+dBt+" T --> "+theta[1]*180/FastMath.PI+", "+2*dBt+" T --> "+theta[2]*180/FastMath.PI+"");
	
		// The check above requires the pass-1 angle to lie within 1e-4 rad of the mean of passes 0
		// and 2. For example, 0.10, 0.12 and 0.14 pass, giving a slope of (0.12 - 0.10)/dBt =
		// -0.01 for dBt = -2. A dBt of zero would give an infinite or NaN slope.
		return new double[]{theta[0], (theta[1]-theta[0])/dBt};
	}
	    

}
