package ipp.imse.fusionOptics.imse;

import garlenex.Algorithms;

import fusionOptics.Util;
import fusionOptics.interfaces.Absorber;
import fusionOptics.interfaces.IsoIsoInterface;
import fusionOptics.materials.SchottSFL6;
import fusionOptics.materials.Vacuum;
import fusionOptics.surfaces.Disc;
import fusionOptics.surfaces.Dish;
import fusionOptics.surfaces.Square;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;
import fusionOptics.types.Surface;

/**
 * IMSE optics: a 135 mm lens whose front focal point is the tube's fibre-end plane, the crystal
 * plates in the collimated light behind it, and a 50 mm camera lens with the sensor at its back
 * focal point (the paraxial image plane). The lenses are plano-convex SF L6 singlets, curved faces
 * towards the collimated light, R = f (n - 1) at 653 nm; their principal planes lie t / n inside
 * the flat faces. The plates, like the tube's wave plate, are faces in vacuum that mark where
 * they sit; as 60 mm squares they cover lens 1's 60 mm aperture, so all light between the lenses
 * passes them.
 */
public class IMSEOptics135_50 extends IMSEOptics {
	private static final double designWavelength = 653e-9;

	public Medium lensGlass = new Medium(new SchottSFL6());
	public Interface lensIFace = IsoIsoInterface.ideal();
	public Medium plateGlass = new Medium(new Vacuum());
	public Interface plateIFace = IsoIsoInterface.ideal();

	/**
	 * Angle (rad) of the plates' up from the sensor's up about the optical axis: the same in every
	 * pulse this model knows.
	 */
	public double plateRotation = 0.3385938748868999;

	/**
	 * Angle (rad) that the camera (sensor and plates) is turned by in its mount about the optical
	 * axis, from up along +z towards +y: on AUG's tube (AugMSESystem) it puts the sensor's up within
	 * 0.1 deg of the vertical as seen along the sensor's normal.
	 */
	private static final double cameraRoll = 21 * Math.PI / 180;

	public Disc lens1Flat, lens2Flat;
	public Dish lens1Curve, lens2Curve;
	public Square plate1Back, plate2Front, plate2Back;

	public IMSEOptics135_50() {
		this("IMSEOptics135_50", 1.0);
	}

	/**
	 * @param cameraScale the camera lens (focal length, size, distances) scaled by this; the
	 *            sensor keeps its size
	 */
	protected IMSEOptics135_50(String name, double cameraScale) {
		super(name);
		double n = lensGlass.getRefractiveIndex(designWavelength);
		double[] up = { 0, Math.sin(cameraRoll), Math.cos(cameraRoll) }, back = { -1, 0, 0 }, forward = { 1, 0, 0 };

		double f1 = 0.135, t1 = 0.008, x1 = f1 - t1 / n;
		lens1Flat = new Disc("lens1Flat", new double[] { x1, 0, 0 }, back, 0.030, null, lensGlass, lensIFace);
		lens1Curve = new Dish("lens1Curve", new double[] { x1 + t1, 0, 0 }, back, f1 * (n - 1), 0.030, lensGlass, null, lensIFace);

		double x = x1 + t1 + 0.015;
		plate1 = new Square("plate1", new double[] { x, 0, 0 }, back, up, 0.06, 0.06, null, plateGlass, plateIFace);
		plate1Back = new Square("plate1Back", new double[] { x + 0.010, 0, 0 }, back, up, 0.06, 0.06, plateGlass, null, plateIFace);
		plate2Front = new Square("plate2Front", new double[] { x + 0.015, 0, 0 }, back, up, 0.06, 0.06, null, plateGlass, plateIFace);
		plate2Back = new Square("plate2Back", new double[] { x + 0.025, 0, 0 }, back, up, 0.06, 0.06, plateGlass, null, plateIFace);

		double f2 = 0.050 * cameraScale, t2 = 0.008 * cameraScale, x2 = x + 0.040;
		lens2Curve = new Dish("lens2Curve", new double[] { x2, 0, 0 }, forward, f2 * (n - 1), 0.020 * cameraScale, lensGlass, null, lensIFace);
		lens2Flat = new Disc("lens2Flat", new double[] { x2 + t2, 0, 0 }, forward, 0.020 * cameraScale, null, lensGlass, lensIFace);

		// a 2/3 inch sensor, 8.8 mm x 6.6 mm
		ccdWidth = 0.0088;
		ccdHeight = 0.0066;
		ccd = new Square("ccd", new double[] { x2 + t2 + f2 - t2 / n, 0, 0 }, back, up, ccdHeight, ccdWidth, Absorber.ideal());

		for (Surface s : new Surface[] { lens1Flat, lens1Curve, plate1, plate1Back, plate2Front, plate2Back, lens2Curve,
				lens2Flat, ccd })
			addElement(s);
	}

	/**
	 * Turns the plates' up to plateRotation from the sensor's up towards its right, so that a
	 * polarisation angle psi at the plates is psi + plateRotation at the sensor (the same result
	 * however often it is called)
	 */
	@Override
	public void setupForPulse(int pulse) {
		double[] plateUp = Util.mul(Algorithms.rotationMatrix(ccd.getNormal(), plateRotation), ccd.getUp());
		for (Square s : new Square[] { (Square) plate1, plate1Back, plate2Front, plate2Back })
			s.setUp(plateUp);
	}
}
