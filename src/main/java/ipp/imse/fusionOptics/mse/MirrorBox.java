/*
 * Builds the mirror box as one Optic made of ideal absorbing faces, an entrance iris and a fused
 * silica cover glass made of two discs. The field initializers run top to bottom, and later ones
 * read earlier ones. The cover normal comes from frontUpper, and the iris position comes from the
 * cover centre and normal. Both cover discs come from the centre, normal, thickness and back
 * shift. Moving a declaration above a field it reads would therefore change the geometry. The
 * constructor then registers the surfaces built this way.
 */
package ipp.imse.fusionOptics.mse;

import fusionOptics.Util;
import fusionOptics.interfaces.Absorber;
import fusionOptics.interfaces.IsoIsoStdFresnel;
import fusionOptics.materials.FusedSilica;
import fusionOptics.surfaces.Disc;
import fusionOptics.surfaces.Iris;
import fusionOptics.surfaces.Square;
import fusionOptics.surfaces.Triangle;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;
import fusionOptics.types.Optic;
import fusionOptics.types.Surface;

/**
 * A basic model of the AUG MSE mirror viewing box
 */
public class MirrorBox extends Optic
{
	// outer dimensions of the mirror box
	private double w = 0.238, h = 0.233, l = 0.300;
	// mirror inner dimensions
	private double a = 0.067, b = 0.158;
	
	// protection cover thickness
	public double protectionCoverThickness = 0.0035;
	
	// lower square side1
	public Square lowerSqSide1 = new Square( "lowerSqSide1",
			new double[] { 0, 0, 0 },
			new double[] { w, 0, 0 },
			new double[] { w, 0, h - b },
			Absorber.ideal() );
	// lower square side2
	public Square lowerSqSide2 = new Square( "lowerSqSide2",
			new double[] { w, l, h - b },
			new double[] { w, l, 0 },
			new double[] { 0, l, 0 },
			Absorber.ideal() );
	// upper square side2
	public Square upperSqSide2 = new Square( "upperSqSide2",
			new double[] { w, l, h },
			new double[] { w, l, h - b },
			new double[] { a, l, h - b },
			Absorber.ideal() );
	// triangular side2
	public Triangle triagSide2 = new Triangle( "triagSide2",
			new double[] { a, l, h },
			new double[] { a, l, h - b },
			new double[] { 0, l, h - b },
			Absorber.ideal() );
	// top
	public Square top = new Square( "top",
			new double[] { a, l, h },
			new double[] { a, 0, h },
			new double[] { w, 0, h },
			Absorber.ideal() );
	// bottom
	public Square bottom = new Square( "bottom",
			new double[] { w, 0, 0 },
			new double[] { 0, 0, 0 },
			new double[] { 0, l, 0 },
			Absorber.ideal() );
	// back
	public Square back = new Square( "back",
			new double[] { w, l, h },
			new double[] { w, 0, h },
			new double[] { w, 0, 0 },
			Absorber.ideal() );
	// front lower
	public Square frontLower = new Square( "frontLower",
			new double[] { 0, l, 0 },
			new double[] { 0, 0, 0 },
			new double[] { 0, 0, h - b },
			Absorber.ideal() );
	// front upper
	public Square frontUpper = new Square( "frontUpper",
			new double[] { 0, l / 2.0, h - b},
			new double[] { 0, 0, h - b},
			new double[] { a, 0, h },
			Absorber.ideal() );
	
	// glass protection cover
	public Medium protectionCoverGlass = new Medium( new FusedSilica() );
	// interface
	public Interface protectionCoverIFace = IsoIsoStdFresnel.ideal();
	// position of the centre of the protection cover glass
	public double[] protectionCoverCentre = { a / 2.0, 3.0 * l / 4.0, h - ( b / 2.0 ) };
	// normal to the viewpoint
	public double[] protectionCoverNormal = frontUpper.getNormal();
	/**
	 * Distance the whole cover glass slab is pushed back along the cover normal from
	 * protectionCoverCentre. With thickness 0.0035, the front disc sits at 0.00175 - 0.02 =
	 * -0.01825 along the normal and the back disc at -0.02175. The iris stays at -1.1 * 0.0035 =
	 * -0.00385, so it lies nearer the centre than either glass face.
	 */
	public double protectionCoverBackShift = 0.02;
	// LOS entrance radius
	public double entraceRadius = 0.070;
	// position of the entrance iris
	public double[] entraceIrisPos = Util.minus( protectionCoverCentre,
			Util.mul( protectionCoverNormal, protectionCoverThickness * 1.1 ) );
	// actual LOS entrace iris
	public Iris holeIris = new Iris( "holeIris", entraceIrisPos, protectionCoverNormal, 0.114, entraceRadius
			, Absorber.ideal() );
	// front of the cover glass
	public Disc protectionCoverFront = new Disc( "holeGlassFront",
			new double[] { protectionCoverCentre[0] + (protectionCoverThickness / 2.0 - protectionCoverBackShift) * protectionCoverNormal[0], 
					protectionCoverCentre[1] + (protectionCoverThickness / 2.0 - protectionCoverBackShift) * protectionCoverNormal[1], 
					protectionCoverCentre[2] + (protectionCoverThickness / 2.0 - protectionCoverBackShift) * protectionCoverNormal[2]},
			protectionCoverNormal, 0.090, null, protectionCoverGlass, protectionCoverIFace);
	// back of the cover glass
	public Disc protectionCoverBack = new Disc( "holeGlassBack",
			new double[] { protectionCoverCentre[0] + (- protectionCoverThickness / 2.0 - protectionCoverBackShift) * protectionCoverNormal[0], 
					protectionCoverCentre[1] + (- protectionCoverThickness / 2.0 - protectionCoverBackShift) * protectionCoverNormal[1], 
					protectionCoverCentre[2] + (- protectionCoverThickness / 2.0 - protectionCoverBackShift) * protectionCoverNormal[2]},
			protectionCoverNormal, 0.090, protectionCoverGlass, null, protectionCoverIFace);
	
	
	/**
	 * By the time the loop below runs, every surface already exists, because Java runs the field
	 * initializers right after the super call returns.
	 */
	public MirrorBox()
	{
		// Name under which the whole box is known as an Optic.
		super( "MirrorBox" );
		
		// Twelve surfaces are registered: the nine absorbing box faces, the entrance iris and both
		// cover glass discs. A surface declared above but left out of this array is never added to
		// the optic.
		for ( Surface s : new Surface[] { lowerSqSide1, lowerSqSide2, upperSqSide2, triagSide2, top, bottom, back,
				frontLower, frontUpper, holeIris, protectionCoverFront, protectionCoverBack } )
		{
			addElement( s );
		}
	}
}
