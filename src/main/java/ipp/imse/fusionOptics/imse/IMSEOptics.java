package ipp.imse.fusionOptics.imse;

import fusionOptics.surfaces.Plane;
import fusionOptics.surfaces.Square;
import fusionOptics.types.Optic;

/**
 * Imaging MSE optics behind the tube: they re-image the tube's fibre-end plane onto a camera
 * through the crystal plates. Built with that object plane at the origin, light travelling along
 * +x and up along +z; AugMSESystem shifts them to the fibre ends.
 */
public abstract class IMSEOptics extends Optic {
	/** The camera sensor, at the image plane; height along its up, width along its right */
	public Square ccd;
	/** Front face of the first crystal plate: where the polarisation is taken */
	public Plane plate1;
	/** Sensor size (m) */
	public double ccdWidth, ccdHeight;

	public IMSEOptics(String name) {
		super(name);
	}

	/** Sets the optics up as they were for the (GMDS) pulse */
	public abstract void setupForPulse(int pulse);
}
