package ipp.imse.fusionOptics.imse;

/**
 * The 135 mm / 50 mm IMSE optics with the camera lens rescaled by 1.4 (to 70 mm), so that the
 * image of the tube's field, about 13 mm across at the fibre ends, spans the sensor's height
 * instead of two thirds of it.
 */
public class IMSEOptics135_50_rescaled extends IMSEOptics135_50 {

	public IMSEOptics135_50_rescaled() {
		super("IMSEOptics135_50_rescaled", 1.4);
	}
}
