/*
 * Models the optical tube as a row of surfaces along the +x axis. In order, the row holds a
 * window, a first lens, a half-wave plate, a second lens, a PEM slab and a pair of lenses 3A and
 * 3B. It ends in an absorbing square at the fibre ends, at x = 1.621017. Each lens or plate is a
 * pair of faces bounding a medium and is mostly preceded by an absorbing iris that sets its clear
 * aperture. Ideal absorbing cylinders stand for the tube walls. The constructor adds the surfaces
 * to one Optic, and their positions are fixed when the object is built.
 */
package ipp.imse.fusionOptics.mse;

import fusionOptics.interfaces.Absorber;
import fusionOptics.interfaces.IsoIsoInterface;
import fusionOptics.materials.SchottSFL6;
import fusionOptics.materials.Vacuum;
import fusionOptics.surfaces.Cylinder;
import fusionOptics.surfaces.Disc;
import fusionOptics.surfaces.Dish;
import fusionOptics.surfaces.Iris;
import fusionOptics.surfaces.Square;
import fusionOptics.types.Interface;
import fusionOptics.types.Medium;
import fusionOptics.types.Optic;
import fusionOptics.types.Surface;

/**
 * Model of the whole tube optics leading up to the fibre ends
 */
public class TubeOptics1 extends Optic
{
	/**
	 * Window and lens glass are separate Medium objects of the same SFL6 material, so either one
	 * can be swapped without affecting the other.
	 */
	public Medium windowGlass = new Medium( new SchottSFL6() );
	public Interface windowIFace = IsoIsoInterface.ideal();
	public Medium lensGlass = new Medium( new SchottSFL6() );
	public Interface lensIFace = IsoIsoInterface.ideal();
	/**
	 * The half-wave plate and the PEM slab are given vacuum media. Their faces are placed as
	 * surfaces, but the plate material itself is not modelled.
	 */
	public Medium hwpGlass = new Medium( new Vacuum() );
	public Interface hwpIFace = IsoIsoInterface.ideal();
	public Medium pemsGlass = new Medium( new Vacuum() );
	public Interface pemsIFace = IsoIsoInterface.ideal();
	
	
	// define elements :
	// 1st window
	public Iris window1Iris = new Iris( "window1Iris", new double[] { 0.196, 0, 0 }, new double[] { -1, 0, 0 }, 0.059, 0.05, Absorber.ideal() );
	/**
	 * The front face at 0.196 points to -x and the back face at 0.204 points to +x. Both put the
	 * glass in the same medium slot, which with opposite normals places it in the 8 mm slab
	 * between them.
	 */
	public Disc window1Front = new Disc( "window1Front", new double[] { 0.196, 0, 0 }, new double[] { -1, 0, 0 }, 0.05, null, windowGlass, windowIFace );
	public Disc window1Back = new Disc( "window1Back", new double[] { 0.204, 0, 0 }, new double[] { 1, 0, 0 }, 0.05, null, windowGlass, windowIFace );
	/**
	 * Absorbing wall of radius 0.059, matching the window iris outer radius, centred at 0.214 with
	 * length 0.058.
	 */
	public Cylinder window1InnerTube = new Cylinder( "window1InnerTube", new double[] { 0.214, 0, 0 }, new double[] { 1, 0, 0 }, 0.059, 0.058, Absorber.ideal() );
	
	// 1st white beam lens
	public Iris lens1Iris = new Iris( "lens1Iris", new double[] { 0.2595, 0, 0 }, new double[] { -1, 0, 0 }, 0.062, 0.025, Absorber.ideal() );
	/**
	 * Curved front with radius argument 0.311 and aperture 0.025, followed by a flat back at
	 * 0.264, giving 4.5 mm of glass on axis.
	 */
	public Dish lens1Front = new Dish( "lens1Front", new double[] { 0.2595, 0, 0 }, new double[] { 1, 0, 0 }, 0.311, 0.025, lensGlass, null, lensIFace );
	public Disc lens1Back = new Disc( "lens1Back", new double[] { 0.264, 0, 0 }, new double[] { 1, 0, 0 }, 0.025, null, lensGlass, lensIFace );
	
	// Half-wave plate
	public Iris hwpIris = new Iris( "hwpIris", new double[] { 0.5, 0, 0 }, new double[] { -1, 0, 0 }, 0.062, 0.030, Absorber.ideal() );
	/**
	 * The plate is 0.5067 - 0.5 = 6.7 mm thick.
	 */
	public Disc hwpFront = new Disc( "hwpFront", new double[] { 0.5, 0, 0 }, new double[] { -1, 0, 0 }, 0.030, null, hwpGlass, hwpIFace );
	public Disc hwpBack = new Disc( "hwpBack", new double[] { 0.5067, 0, 0 }, new double[] { 1, 0, 0 }, 0.030, null, hwpGlass, hwpIFace );
	
	// 2nd white beam lens
	public Iris lens2Iris = new Iris( "lens2Iris", new double[] { 0.761, 0, 0 }, new double[] { -1, 0, 0 }, 0.062, 0.058, Absorber.ideal() );
	/**
	 * Flat front at 0.761 and a curved back at 0.773 with radius argument 0.243, so the lens is 12
	 * mm thick on axis.
	 */
	public Disc lens2Front = new Disc( "lens2Front", new double[] { 0.761, 0, 0 }, new double[] { -1, 0, 0 }, 0.058, null, lensGlass, lensIFace );
	public Dish lens2Back = new Dish( "lens2Back", new double[] { 0.773, 0, 0 }, new double[] { -1, 0, 0 }, 0.243, 0.058, lensGlass, null, lensIFace );
	
	// 3A white beam lens 
	public Iris lens3AIris = new Iris( "lens3AIris", new double[] { 1.535, 0, 0 }, new double[] { -1, 0, 0 }, 0.062, 0.040, Absorber.ideal() );
	/**
	 * The curved front at 1.52774 lies 7.26 mm before the flat back at 1.535, where the 3A iris
	 * also sits.
	 */
	public Dish lens3AFront = new Dish( "lens3AFront", new double[] { 1.52774, 0, 0 }, new double[] { 1, 0, 0 }, 0.128, 0.040, lensGlass, null, lensIFace );
	public Disc lens3ABack = new Disc( "lens3ABack", new double[] { 1.535, 0, 0 }, new double[] { 1, 0, 0 }, 0.040, null, lensGlass, lensIFace );
	
	// 3B white beam lens
	public Iris lens3BIris = new Iris( "lens3BIris", new double[] { 1.54779, 0, 0 }, new double[] { -1, 0, 0 }, 0.064, 0.037, Absorber.ideal() );
	/**
	 * Lens 3B starts 0.96 mm after the back of 3A. Its back face puts the glass in the opposite
	 * slot to its front, and its iris at 1.54779 comes after the back face.
	 */
	public Dish lens3BFront = new Dish( "lens3BFront", new double[] { 1.53596, 0, 0 }, new double[] { 1, 0, 0 }, 0.064, 0.037, lensGlass, null, lensIFace );
	public Dish lens3BBack = new Dish( "lens3BBack", new double[] { 1.54318, 0, 0 }, new double[] { 1, 0, 0 }, 0.128, 0.037, null, lensGlass, lensIFace );
	
	// fibre ends
	public Square fibreEnds = new Square( "fibreEnds", new double[] { 1.621017, 0, 0 }, new double[] { -1, 0, 0 }, new double[] { 0, 0, 1 }, 0.100, 0.100, Absorber.ideal() );
	
	// tube inner
	public Cylinder innerTube = new Cylinder( "innerTube", new double[] { 0.692, 0, 0 }, new double[] { 1, 0, 0 }, 0.062, 0.937, Absorber.ideal() );
	
	// PEMs modulator glass
	public Square PEMsFront = new Square( "PEMSFront",
			new double[] { 1.420, -0.120, -0.120 }, new double[] { 1.420, -0.120, 0.120 }, new double[] { 1.420, 0.216, 0.120 }, null, pemsGlass, pemsIFace ); 
	/**
	 * Same rectangle as PEMsFront, shifted to x = 1.455 and listed with its corners in reverse
	 * winding. The slab is 35 mm thick and spans y from -0.120 to 0.216.
	 */
	public Square PEMsBack = new Square( "PEMsBack",
			new double[] { 1.455, 0.216, 0.120 }, new double[] { 1.455, -0.120, 0.120 }, new double[] { 1.455, -0.120, -0.120 }, null, pemsGlass, pemsIFace );
	
	
	public TubeOptics1()
	{
		// Name under which the whole tube is known as an Optic.
		super( "tube" );
		
		// The 23 surfaces are added mostly in increasing x. A surface declared above but missing
		// from this array is never added to the optic.
		for ( Surface s : new Surface[] { window1Iris, window1Front, window1Back, window1InnerTube, lens1Iris, lens1Front, lens1Back,
				hwpIris, hwpFront, hwpBack, lens2Iris, lens2Front, lens2Back, PEMsFront, PEMsBack, lens3AIris, lens3AFront, lens3ABack,
				lens3BFront, lens3BBack, lens3BIris, fibreEnds, innerTube } )
		{
			addElement( s );
		}
	}

}
