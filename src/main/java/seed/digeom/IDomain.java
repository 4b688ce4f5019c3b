package seed.digeom;

/** The region of R^N on which a function is defined, bounded by a box. */
public interface IDomain {

	/** The lower corner of the box that holds the domain. */
	double[] getBoundaryMin();

	/** The upper corner of the box that holds the domain. */
	double[] getBoundaryMax();
}
