/*
 * Builds an optical system in AUG coordinates from measured points: a reflecting main mirror, a
 * tube of optics that can carry IMSE optics at its fibre end, and a mirror box. The constructor
 * runs initFaroNov2013, which fits the mirror to its measured frame first and then uses the mirror
 * plane to place and roll the tube, so the mirror must exist before the tube is aligned.
 * setupForPulse then retilts the mirror for one pulse and passes that pulse on to the IMSE optics.
 * Static tables hold beam lines and other measured points, and the static makers turn beam lines
 * into chains of cylinders for viewing.
 */
package ipp.imse.fusionOptics.mse;

import garlenex.Algorithms;

import fusionOptics.Util;
import fusionOptics.interfaces.NullInterface;
import fusionOptics.interfaces.Reflector;
import fusionOptics.surfaces.Cylinder;
import fusionOptics.surfaces.Square;
import fusionOptics.types.Element;
import fusionOptics.types.Optic;

import ipp.imse.fusionOptics.imse.IMSEOptics;

import net.jafama.FastMath;

import java.util.LinkedList;

public class AugMSESystem extends Optic{

	
	/**
	 * Vertical reference (+z), used to build the mirror's first right/up basis and the tube's
	 * zero-roll direction.
	 */
	public static final double[] globalUp = new double[]{0,0,1};
	
	/**Beam start points and unit directions.<p>
	 * [x, y, z] in m in AUG coordinates, one row per beam (total = 8)
	 */
	public static final double[][] nbiStartAll = new double[][]{
		{-1.9025827,-1.3843469, 0.0032065},
		{-1.8864786,-1.4431277,-0.0237673},
		{-1.8792922,-1.4524737, 0.0000000},
		{-1.8930912,-1.3972985, 0.0112388},
		{ 2.3980239, 1.4752788, 0.0000000},
		{ 3.3800075, 1.6501967, 0.0000000},
		{ 3.3800075, 1.6501967, 0.0000000},
		{ 2.3980239, 1.4752788, 0.0000000}
	};
	/**
	 * Row i pairs with row i of nbiStartAll, so a point on beam i at distance l is nbiStartAll[i]
	 * + l*nbiUnitAll[i].
	 */
	public static final double[][] nbiUnitAll = new double[][]{
		{ 0.9181665, 0.3870091,-0.0848193},
		{ 0.9630601, 0.2538445,-0.0898785},
		{ 0.9639529, 0.2519894, 0.0854169},
		{ 0.9190940, 0.3842101, 0.0874582},
		{-0.9659023,-0.2444109,-0.0854169},
		{-0.9878308,-0.1038252,-0.1158040},
		{-0.9878308,-0.1038252, 0.1158040},
		{-0.9659023,-0.2444109, 0.0854169}
	};
	
	/**
	 * Row indices into nbiStartAll and nbiUnitAll.
	 */
	public static final int BEAM_Q1 = 0;
	public static final int BEAM_Q2 = 1;
	public static final int BEAM_Q3 = 2;
	public static final int BEAM_Q4 = 3;
	public static final int BEAM_Q5 = 4;
	public static final int BEAM_Q6 = 5;
	public static final int BEAM_Q7 = 6;
	public static final int BEAM_Q8 = 7;

	public static final int BEAM_MSE_STD = BEAM_Q3;



	/**Specialise to single beam
	 */
	public static final double[] nbiStart = nbiStartAll[BEAM_MSE_STD];
	/**
	 * Both fields refer to the same arrays as row BEAM_MSE_STD of the tables, so changing an
	 * element here also changes nbiStartAll or nbiUnitAll.
	 */
	public static final double[] nbiUnit = nbiUnitAll[BEAM_MSE_STD];
	
	/** For viewing the system.
	 */
	public static final double[] viewPos = new double[]{-0.317,-2.262,-0.390};

	/**Calibration lamp positions, in AUG coords.
	 */
	public static final double[][] calibLampPos = new double[][]{
		{-2.029,-0.926, 0.349},
		{-2.290,-0.305, 0.517},
		{-2.305,-0.154, 0.525}
	};
	
	/**
	 * Eleven points in two rows: z = 0.546 m for the first five, about 0.71 m for the other six.
	 */
	public static final double[][] pslTilePos = new double[][]{
		{-1.88772350,-0.92005440,0.54600000},
		{-1.95131650,-0.77612110,0.54600000},
		{-2.00950450,-0.60982920,0.54600000},
		{-2.05348890,-0.43952650,0.54600000},
		{-2.08303260,-0.26641150,0.54600000},
		{-1.82263430,-0.96401610,0.70749400},
		{-1.88224850,-0.84170060,0.70750100},
		{-1.94603450,-0.68097550,0.70770900},
		{-1.99599140,-0.51533380,0.70820100},
		{-2.03178050,-0.34677810,0.70865900},
		{-2.05225070,-0.17561270,0.71095900}		
	};
	
	/**
	 * Eight points in two groups of four, with z falling within each group.
	 */
	public static final double[][] limiterCornerPos = new double[][] {
		{-2.0387025,-0.6638964, 0.4789160},
		{-2.0756255,-0.6630227, 0.4077360},
		{-2.1063394,-0.6717399, 0.3094660},
		{-2.1221824,-0.6790582, 0.2076820},
		{-1.9711703,-0.7946063, 0.4989030},
		{-2.0068546,-0.8093814, 0.4033970},
		{-2.0329207,-0.8196043, 0.3066940},
		{-2.0486839,-0.8282440, 0.2069920}
	};
	
	/**
	 * Each row is {double[] point, String label}, so readers must cast element 0 to double[] and
	 * element 1 to String.
	 */
	public static final Object[][] faroMirrorBoxStuff =new Object[][]{
	{new double[]{-0.30584590 ,  -2.25255320 ,  -0.37934000},
		"!M_MSE-RAHMEN-SPIEGEL       red      !"},
	{new double[]{-0.34331240 ,  -2.18992840 ,  -0.42208000},
		"!M_KOMPNT001MSE-SPIEGEL6D   green    !"},
	{new double[]{-0.11036330 ,  -1.84030030 ,  -0.47437000},
		"!M_PUNKT009                 blue     !"},
	{new double[]{-0.34418350 ,  -2.19344250 ,  -0.42200000},
		"!M_SPIEGEL-MSE-KOMP-EIN-D6  black    !"},
	{new double[]{-0.86326010 ,  -0.28103740 ,  0.43000000},
		"!M_SPIEGEL_NORMAL           magenta  !"}
	};
	
	
	/**
	 * The string below writes this same angle as a literal, so the two stay in agreement only if
	 * both are edited.
	 */
	public static double vrmlToAUGDDDRotation = 1.963;
	public static String vrmlScaleToAUGDDD = "Separator {\nScale { scaleFactor 1000 1000 1000 }" +
	"\nRotation { rotation 0 0 1  1.963 }";
	
	/**Nominal mirror position and normal, in AUG coords.
	 */
	double[] mirrorPos = new double[]{-0.3105,-2.2253,-0.3839};
	/**
	 * Starting guess only: initFaroNov2013 recomputes mirrorPos from the frame points but keeps
	 * this normal.
	 */
	double[] mirrorNorm = new double[]{-0.8505,-0.2712,0.4510};
	
	/**
	 * Measured frame points; each is projected along the mirror normal onto the mirror plane
	 * before use.
	 */
	double[] mirrorFrameTopLeft = new double[]{-0.3003,-2.1875,-0.3353};
	double[] mirrorFrameBottomLeft = new double[]{-0.3456,-2.1919,-0.4234};
	double[] mirrorFrameBottomEdge = new double[]{-0.3273,-2.2593,-0.4294};
	
	/**
	 * A point on the measured tube line and its direction, which is close to unit length.
	 */
	double[] faroTubePoint = new double[]{-0.3818,-2.5866,-0.3360};
	double[] faroTubeAxis = new double[]{-0.2414,-0.9564,0.1640};
	
	double mirrorLength = 0.2;
	double mirrorHeight;
	
	/**
	 * Border taken off each side of the frame to get the reflecting area.
	 */
	double frameWidth = 0.01;
	
	public Square beamPlane;
	public TubeOptics1 tubeOptics;
	public MirrorBox mirrorBox;
	
	/**Main mirror surface*/
	public Square mainMirror;
	
	public IMSEOptics imseOptics;
	
	/**
	 * Angles in radians: 0.1606 is 9.2 degrees and 0.0541 is 3.1 degrees; the roll angle is added
	 * to the tube roll in initFaroNov2013.
	 */
	double rodsPitchAngle = 0.1605702911834783;
	double rodsRotateAngle = 0.054105206811824215;
	
	
	
	
	/**
	 * Gives a system with no IMSE optics, so the fibre end keeps its own interface.
	 */
	public AugMSESystem(){
		this(null);
	}
	
	/**
	 * The given IMSEOptics is shifted and becomes a child of the tube, so one instance should not
	 * be passed to two systems.
	 */
	public AugMSESystem(IMSEOptics imseOptics){
		super("AugMSESystem");
		this.imseOptics = imseOptics;
		
		initFaroNov2013();
	}//<--constructor
	
	/**Geometry from the FARO measurements*/
	private void initFaroNov2013(){
		/**TubeOpticsStuff*/
		tubeOptics = new TubeOptics1();
		// The IMSE optics are shifted to the fibre-end centre before the tube is rotated and
		// shifted, so they move with the tube from then on.
		if(imseOptics != null){
			imseOptics.shift(tubeOptics.fibreEnds.getCentre());
			tubeOptics.addElement(imseOptics);
			tubeOptics.fibreEnds.setInterface(NullInterface.ideal());
		}//<--have we got mse optics?
		
		/**MainMirror stuff*/
		double[] mirrorRight = Util.reNorm(Util.cross(mirrorNorm, globalUp));
		// First basis from the nominal normal; it only fixes the plane for projecting the frame
		// points.
		double[] mirrorUp = Util.cross(mirrorRight, mirrorNorm);
		
		double[] cTL = Algorithms.intersectionLinePlane(mirrorFrameTopLeft, mirrorNorm,
				mirrorPos, mirrorUp, mirrorRight);
		double[] cBL = Algorithms.intersectionLinePlane(mirrorFrameBottomLeft, mirrorNorm,
				mirrorPos, mirrorUp, mirrorRight);
		double[] cBE = Algorithms.intersectionLinePlane(mirrorFrameBottomEdge, mirrorNorm,
				mirrorPos, mirrorUp, mirrorRight);
		
		// Worked example: the raw top-left and bottom-left points are about 0.099 m apart and
		// nearly in the mirror plane, giving a height near 0.079 m after removing 2 x 0.01 m of
		// frame.
		double mirrorHeight = Util.length(Util.minus(cTL, cBL)) - 2*frameWidth;
		
		// Up is re-aligned with the measured left edge, so the mirror's roll follows the frame and
		// not globalUp.
		mirrorUp = Util.reNorm(Util.minus(cTL, cBL));
		mirrorRight = Util.reNorm(Util.cross(mirrorNorm, mirrorUp));
		
		// Centre is the bottom-left corner moved up by frameWidth plus half the height, and left
		// by frameWidth plus half of mirrorLength: 0.01 + 0.1 = 0.11 m along -right.
		mirrorPos = new double[]{
				cBL[0] + (frameWidth + mirrorHeight/2.0)*mirrorUp[0] + (frameWidth + mirrorLength/2.0)*-mirrorRight[0],
				cBL[1] + (frameWidth + mirrorHeight/2.0)*mirrorUp[1] + (frameWidth + mirrorLength/2.0)*-mirrorRight[1],
				cBL[2] + (frameWidth + mirrorHeight/2.0)*mirrorUp[2] + (frameWidth + mirrorLength/2.0)*-mirrorRight[2]
		};
		
		mainMirror = new Square("mainMirror", mirrorPos, mirrorNorm, mirrorUp,
				mirrorHeight, mirrorLength, new Reflector(0,true));
		addElement(mainMirror);
		
		/**Tube rotations and shifts*/
		//Basic alignment (Virtual optics)
		double[] tubeOrigin = Algorithms.intersectionLinePlane(faroTubePoint, faroTubeAxis,
				mirrorPos, mirrorUp, mirrorRight);
		// This turns the fibre-end normal, which faces back up the tube, onto the measured tube axis
		// reversed (the axis runs from the mirror out along the tube). If the two are already
		// parallel, the cross product is zero.
		double[] rotVec = Util.cross(Util.reNorm(Util.mul(faroTubeAxis, -1)), tubeOptics.fibreEnds.getNormal());
		double[] rotUVec = Util.reNorm(rotVec);
		double rotAngle = -FastMath.acos(Util.dot(Util.reNorm(Util.mul(faroTubeAxis, -1)), tubeOptics.fibreEnds.getNormal()));
		double[][] rotMat = Algorithms.rotationMatrix(rotUVec, rotAngle);
		// Rotating about the global origin before the shift keeps the tube's layout relative to
		// its own origin, which the shift then moves onto the point where the tube line crosses
		// the mirror plane; the reverse order would swing the tube around the origin.
		tubeOptics.rotate(new double[]{0,0,0}, rotMat);
		tubeOptics.shift(tubeOrigin);
		/**This additional rotation is to provide a common reference position for the virtual tube
		 * so that rotations on its axis can be calculated.
		 */
		double[] currentTubeUp = tubeOptics.fibreEnds.getUp();
		// (n x up) x n is globalUp with its component along the fibre-end normal removed, which
		// gives the zero-roll up direction.
		double[] zeroTubeUp = Util.reNorm(Util.cross(Util.cross(
				tubeOptics.fibreEnds.getNormal(), globalUp),tubeOptics.fibreEnds.getNormal()));
		// acos gives an unsigned angle from 0 to pi, and the rotation below always applies it with
		// a negative sign.
		double currentUpFix = FastMath.acos(Util.dot(currentTubeUp, zeroTubeUp));
		tubeOptics.rotate(tubeOptics.fibreEnds.getCentre(), Algorithms.rotationMatrix(
				Util.reNorm(tubeOptics.fibreEnds.getNormal()), -currentUpFix +
				rodsRotateAngle));
		
		
		// The shift is applied before the rotation about the origin, so the final offset is the
		// shift vector itself turned by -11.25 degrees.
		mirrorBox = new MirrorBox();
		mirrorBox.shift(new double[]{0.02,-2.460,-0.513});
		Util.rotateOnZ(mirrorBox, new double[]{0,0,0}, -11.25/180.0*Math.PI);
		
		double[] entraceCentre = new double[]{-0.3882,-2.2035,-0.3569};
		double[] entraceNormal = new double[]{-0.8843,0.2039,0.4210};
		// These are set after the rotation, so they are taken as given in AUG coordinates and are
		// not turned.
		mirrorBox.holeIris.setCentre(entraceCentre);
		mirrorBox.holeIris.setNormal(entraceNormal);
		
		
		addElement(tubeOptics);
		addElement(mirrorBox);
	}//<--initFaroNov2013()
	
	/**Alternative geometry setup, not used by the constructors*/
	private void initCADFiddle(){
		// Same first basis as in initFaroNov2013, built from the unfitted normal.
		double[] mirrorRight = Util.reNorm(Util.cross(mirrorNorm, globalUp));
		double[] mirrorUp = Util.cross(mirrorRight, mirrorNorm);
		
		double shiftUp = 0.03;
		double shiftIn = -0.08;
		mirrorPos = new double[]{
				mirrorPos[0] + mirrorUp[0]*shiftUp + mirrorRight[0]*shiftIn,
				mirrorPos[1] + mirrorUp[1]*shiftUp + mirrorRight[1]*shiftIn,
				mirrorPos[2] + mirrorUp[2]*shiftUp + mirrorRight[2]*shiftIn
		};
		
		// The plane's centre is 0.5 m along the standard beam from its start.
		double dCentre = 0.5;
		double[] beamCentre = new double[]{
				nbiStart[0] + dCentre*nbiUnit[0],
				nbiStart[1] + dCentre*nbiUnit[1],
				nbiStart[2] + dCentre*nbiUnit[2]	
		};
		double[] centralLos = Util.reNorm(Util.minus(mirrorPos, beamCentre));
		double[] beamUp = Util.reNorm(Util.cross(centralLos, nbiUnit));
		double[] beamRight = Util.reNorm(Util.cross(nbiUnit, beamUp));
		// Worked through: beamRight = nbiUnit x (los x nbiUnit) is the part of the line of sight
		// normal to the beam, so this 2 m square contains the beam line and faces the mirror as
		// closely as it can.
		beamPlane = new Square("beamPlane", beamCentre , beamRight, beamUp,
				2, 2, null,null, NullInterface.ideal());
		
		tubeOptics = new TubeOptics1();
		mirrorBox = new MirrorBox();
		
		if(imseOptics != null){
			imseOptics.shift(tubeOptics.fibreEnds.getCentre());
			tubeOptics.addElement(imseOptics);
			tubeOptics.fibreEnds.setInterface(NullInterface.ideal());
		}//<--have we got mse optics?
		

		mirrorBox.shift(new double[]{0.02,-2.471,-0.513});
		Util.rotateOnZ(mirrorBox, new double[]{0,0,0}, -11.25/180.0*Math.PI);
		// Turns of 9.8 and 4.5 degrees, then -104.15 degrees about z, all applied before the tube
		// is shifted to the mirror.
		Util.rotateOnY(tubeOptics, new double[]{0,0,0}, 0.1710422666954443);
		double tubeOpticRotate = 0.07853981633974483;
		tubeOptics.rotate(tubeOptics.fibreEnds.getCentre(),
				Algorithms.rotationMatrix(Util.reNorm(tubeOptics.fibreEnds.getNormal()), tubeOpticRotate)); 
		double ang = -1.8177604159520941;
		Util.rotateOnZ(tubeOptics, new double[]{0,0,0}, ang);
		tubeOptics.shift(mirrorPos);
		tubeOptics.shift(new double[]{0.01,0,0});
		
		addElement(tubeOptics);
		addElement(mirrorBox);
		addElement(mainMirror);	
	}//<--initCADFiddle
	
	
	
	
	
	/**Set up optics properly for pulse*/
	public void setupForPulse(int pulse){
		// Values above 29000 are rejected outright.
		if(pulse > 29000){
			throw new IllegalArgumentException(pulse + " looks like an AUG pulse" +
			" number, this currently only takes the GMDS pulse number.");
		}//<--catch errors
		
		// These two branches set an absolute normal, so calling them again gives the same mirror.
		if(pulse >= 0 && pulse <= 185){
			mainMirror.setNormal(new double[]{
					-0.8502870011673638,-0.27459576598445473,0.44900911009602273});
		}else if(pulse > 250 && pulse <= 368){
			mainMirror.setNormal(new double[]{
					-0.8502870011673638,-0.27459576598445473,0.44900911009602273});
		}else if(pulse < 438 || pulse > 700){
			// Pulses 186 to 250, 369 to 437, other negatives and 701 to 29000 all throw; pulses
			// 438 to 700 pass through and leave the mirror as it is.
			if(pulse != -20130701){
				throw new IllegalArgumentException("Unknown optics setup for pulse " + pulse); 
			}
			
			// These turns are relative to the current pose, so each further call with -20130701
			// tilts the mirror again.
			mainMirror.rotate(mainMirror.getCentre(),
					Algorithms.rotationMatrix(mainMirror.getUp(), Math.PI/600));
			mainMirror.rotate(mainMirror.getCentre(),
					Algorithms.rotationMatrix(mainMirror.getRight(), Math.PI/300));
		}//<--which config?
		
		// Reached only by pulses that did not throw.
		if(imseOptics != null) imseOptics.setupForPulse(pulse);
		
		System.out.println("Optics configured for pulse " + pulse + 
				", hash = " + this.hashCode());
		
	}//<--setupForPulse()
	
	
	
	
	
	/**Make cylinders for all beams with default spacing and width. Return as partial optic.
	 */
	public static Optic makeAllBeamCylds(){
		return makeAllBeamCylds(0.05, 0.160);
	}//<--makeBeamCylds()
	
	/**
	 * Beam segments run from 0.2 m to 2.9 m along each beam.
	 */
	public static Optic makeAllBeamCylds(double dL, double fwhm){
		double l0 = 0.2, l1 = 2.9;
		return makeAllBeamCylds(dL, fwhm, l0, l1);
	}//<--makeBeamCylds()
	
	/**
	 * One sub-optic per beam row, named beamCylds0 to beamCylds7.
	 */
	public static Optic makeAllBeamCylds(double dL, double fwhm, double l0, double l1){
		LinkedList<Element> beams = new LinkedList<Element>();
		for(int i=0;i<nbiStartAll.length;i++){
			Optic beam = makeBeamCylds(i, dL, fwhm, l0, l1);
			beams.add(beam);
		}//<--for i
		
		return new Optic("beamCylds", beams);
	}//<--makeBeamCylds()
	
	
	/**Make cylinders for view of the default beam. Return as partial optic.
	 */
	public static Optic makeBeamCylds(){
		// Uses beam Q2, not BEAM_MSE_STD.
		return makeBeamCylds(BEAM_Q2, 0.100, 0.160);
	}//<--makeBeamCylds()
	
	public static Optic makeBeamCylds(int iB, double dL, double fwhm){
		double l0 = 0.2, l1 = 2.9;
		return makeBeamCylds(iB, dL, fwhm, l0, l1);
	}//<--makeBeamCylds()
	
	/**Make cylinders for view. Return as partial optic.
	 * 
	 * @param dL spacing along the beam
	 * @param fwhm width of spot
	 */
	public static Optic makeBeamCylds(int iB, double dL, double fwhm, double l0, double l1){
		LinkedList<Element> cylds = new LinkedList<Element>();
		// dL must be positive: zero never ends the loop, and l1 <= l0 gives an empty optic. With
		// dL = 0.1 the bound is about 27, giving 27 cylinders, the last at 2.8 m; when the ratio
		// is whole, rounding can add or drop one.
		for(int i=0;i<(l1-l0)/dL;i++){
			double l = l0 + i*dL;
			// Cylinder length equals the spacing dL, so consecutive cylinders meet with no gap and
			// no overlap; the radius is fwhm/2.
			Cylinder cyld = new Cylinder("cyld" + i,
					new double[]{
							nbiStartAll[iB][0] + l*nbiUnitAll[iB][0],
							nbiStartAll[iB][1] + l*nbiUnitAll[iB][1],
							nbiStartAll[iB][2] + l*nbiUnitAll[iB][2]
					},
					nbiUnitAll[iB], fwhm/2.0, dL,
					NullInterface.ideal());
			cyld.setDrawingDetails(8, 10);
			
			cylds.add(cyld);
		}//<--for i
		
		// iB must be 0 to 7, or the table lookups above throw.
		return new Optic("beamCylds" + iB, cylds);
	}//<--makeBeamCylds()
	
}//<--class
