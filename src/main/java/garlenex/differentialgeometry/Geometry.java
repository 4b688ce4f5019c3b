package garlenex.differentialgeometry;

import garlenex.interfaces.ScalarND;
import garlenex.interfaces.VectorND;

/**
 * Differential geometry functions and constants.
 *
 */
public interface Geometry {

	/**
	 * CylinderGeometry compares only against COVARIANT, so any other value, not just 1, selects
	 * the contravariant form.
	 */
	public static final int COVARIANT = 0;
	/**
	 * The contravariant metric g^ij is the matrix inverse of g_ij. For a diagonal metric each
	 * entry is the reciprocal, e.g. g_11 = 4 gives g^11 = 0.25. Both must describe the same point,
	 * so pass the same atCoords when mixing them.
	 */
	public static final int CONTRAVARIANT = 1;

	/**
	 * Returns covariant/contravariant metric tensor (g_ij) or (g^ij) for
	 * this geometry at calculation position.
	 *
	 * @param atCoords Calculation position at which to evaluate tensor field.
	 * @param metricCoOrContra Covariant or contravariant metric, value 0/1
	 * @return Matrix [3][3]
	 */
	double[][] metricTensor(final double[] atCoords, int metricCoOrContra);

	/**
	 * Get metric coefficient numerically using the coordinate transformation.
	 * This function is used for debugging, checking that the coordinate transformation equations
	 * are correct.
	 *
	 * @param atCoords Calculation position at which to evaluate tensor field.
	 * @param i i-th diagonal matrix 0..2
	 * @param j j-th diagonal matrix 0..2
	 * @param coOrContra Covariant or contravariant metric, value 0/1
	 * @return Metric coefficient g_ij at atCoords position.
	 */
	double metricCoefficientFromCoordinateTransform(final double[] atCoords, int i, int j, int coOrContra);

	/**
	 * Returns covariant/contravariant metric tensor (g_ij) or (g^ij) for this
	 * geometry at calculation position, using numeric evaluation of coordinate transform.
	 * <p>
	 * Only used for debugging.
	 *
	 * @param atCoords Calculation position at which to evaluate tensor field.
	 * @param coOrContra Covariant or contravariant metric, value 0/1
	 * @return Matrix [3][3]
	 */
	double[][] metricTensorFromCoordinateTransform(final double[] atCoords, int coOrContra);

	/**
	 * Compute covariant/contravariant metric coefficient from metric tensor
	 * g_ij (or g^ij) at position atCoords. Returns the metric coefficient element
	 * of the covariant/contravariant metric tensor matrix [i][j].
	 *
	 * @param atCoords Calculation position at which to evaluate tensor field.
	 * @param i i-th diagonal matrix 0..2
	 * @param j j-th diagonal matrix 0..2
	 * @param coOrContra Covariant or contravariant metric, value 0/1
	 * @return Metric coefficient g_ij (unit vectors' length) (dx^i/du^i)^2.
	 */
	double metricCoefficient(final double[] atCoords, int i, int j, int coOrContra);

    /**
     * Returns the spatial derivative of the covariant/contravariant metric coefficient g_ij (or g^ij)
     * with respect to u^k coordinate component.
     *
     * @param atCoords Position of grid to evaluate.
     * @param i i-th diagonal matrix 0..2
     * @param j j-th diagonal matrix 0..2
     * @param k k-th diagonal matrix used as derivative index 0..2
     * @param coOrContra Covariant or contravariant metric, value 0/1
     * @return Spatial derivative of the metric coefficient, dg_ij / du^k.
     */
    double metricCoeffDerivative(double[] atCoords, int i, int j, int k, int coOrContra);

	/**
	 * Converts covariant tensor components into contravariant components.
	 *
	 * @param atCoords Position to evaluate
	 * @param coComponents Components ordered by index [0..n]
	 * @return Contravariant tensor components.
	 */
	double[] coToContra(final double[] atCoords, final double[] coComponents);

	/**
	 * Converts contravariant tensor components into covariant components.
	 *
	 * @param atCoords Position to evaluate
	 * @param contraComponents Components ordered by index [0..n]
	 * @return Covariant tensor components.
	 */
	double[] contraToCo(final double[] atCoords, final double[] contraComponents);

	/**
	 * Converts tensor components into contravariant or covariant components.
	 * Components can be either contravariant or covariant; flip to the other
	 * flavor.
	 *
	 * @param atCoords Position to evaluate
	 * @param components Components ordered by index [0..n]
	 * @param coOrContra Flipped components covariant or contravariant: value 0/1
	 * @return Covariant/contravariant tensor components depending on coOrContra, with other the inverse of the input.
	 */
	double[] flipCoContra(final double[] atCoords, final double[] components, int coOrContra);

	/**
	 * Calculate determinant of jacobian matrix of this geometry at
	 * specified coordinates.
	 * <p>
	 * <code>dV = sqrt|g|  du^1 du^2 ... du^n</code>
	 *
	 * @param atCoords Position to evaluate.
	 * @return Jacobian determinant
	 */
	double jacobianDeterminant(final double[] atCoords);

	/**
	 * Jacobian determinant evaluated from an already computed jacobian matrix.
	 *
	 * @param jacobianMatrix Evaluated jacobian matrix, see jacobian().
	 * @return Jacobian determinant evaluated from jacobian matrix.
	 */
	double[] jacobianDeterminant(final double[][] jacobianMatrix);

	/**
	 * Calculates jacobian matrix of grid geometry. Jacobian matrix
	 * is a generalization of the gradient for vector-valued functions of several variables.
	 *
	 * @param atCoords Position to evaluate.
	 * @return J(i, j) = d(x^i)/d(u^j)
	 */
	double[][] jacobian(final double[] atCoords);

	/**
	 * Get element i,j of the jacobian matrix.
	 *
	 * @param atCoords		Position to evaluate.
	 * @param i					First dimension of Jacobian component.
	 * @param j					Second dimension of Jacobian component.
	 * @return 					jacobianMat[i][j]
	 */
	double jacobianElement(double[] atCoords, int i, int j);

	/**
	 * Dot product of two vectors, using metric g_ij g^ij (or components).
	 *
	 * @param atCoords  Position
	 * @param a Vector a
	 * @param b Vector b
 	 * @param coOrContra Covariant or contravariant vectors. ==0 covariant, ==1 contravariant
	 * @return <code>a . b</code>
	 */
	double dot(final double[] atCoords, final double[] a, final double[] b, int coOrContra);

	/**
	 * Cross product of two vectors, using metric g_ij g^ij (or components).
	 *
	 * @param atCoords     Where to evaluate
	 * @param a Vector a
	 * @param b Vector b
 	 * @param coOrContra Covariant or contravariant vectors. ==0 covariant, ==1 contravariant
	 * @return    Cross product <code>(a \times b)</code>
	 */
	double[] cross(final double[] atCoords, final double[] a, final double[] b, int coOrContra);

	/**
	 * Grid line segment defined by the unit vectors e and differential
	 * step lengths.
	 *
	 * @param basisVectors Covariant or contravariant unit vectors.
	 * @param i    Index of unit vector used as line direction.
	 * @param stepLength			Step length to move
	 * @return    Line segment along line of the i-th unit vector.
	 */
	double[] dl(double[][] basisVectors, int i, double stepLength);

	/**
	 * Grid surface segment element defined by the unit vectors e_i and e_j,
	 * and the differential step lengths.
	 *
	 * @param basisVectors		Covariant or contravariant unit vectors.
	 * @param i								First unit vector direction
	 * @param j								Second unit vector direction
	 * @param stepLength1			First unit vector direction step length
	 * @param stepLength2			Second unit vector direction step length
	 * @return    Surface segment spanned by the two unit vectors.
	 */
	double[] dS(double[][] basisVectors, int i, int j, double stepLength1, double stepLength2);

	/**
	 * Grid volume segment element defined by the unit vectors
	 * and the differential step lengths.
	 *
	 * @param basisVectors Covariant or contravariant unit vectors.
	 * @param stepLengths the step lengths in each direction
	 * @return    Volume segment spanned by the unit vectors.
	 */
	double[] dV(double[][] basisVectors, double[] stepLengths);

	/**
	 * Get the Christoffel symbol of the second kind at position atCoords for coordinate directions i, j and k.
	 *
	 * Christoffel symbols of the second kind \Gamma^k_ij are used to formulate e.g. the covariant derivative.
	 * They are zero in Cartesian geometry.
	 *
	 * @param atCoords Position to evaluate.
	 * @param i	The first index, int 0..2
	 * @param j	The second index, int 0..2
	 * @param k	The third index, int 0..2
	 * @return Christoffel symbol of second kind, \Gamma^k_ij, for given indices.
	 */
	double christoffelSymbol2ndKind(double[] atCoords, int i, int j, int k);

	/**
	 * Get the Christoffel symbol of the first kind at position atCoords for the coordinate directions i, j and k.
	 *
	 * They are zero in Cartesian geometry.
	 *
	 * @param atCoords Position to evaluate.
	 * @param i	The first index, int 0..2
	 * @param j	The second index, int 0..2
	 * @param k	The third index, int 0..2
	 * @return Christoffel symbol of first kind for given indices.
	 */
	double christoffelSymbol1stKind(double[] atCoords, final int i, final int j, final int k);

	void setStepLengthCoordDerivatives(double[] coordDerivatives);

	public double[] getStepLengthCoordDerivatives();

	double[][] evalVectorField(VectorND field, int fieldCoOrContra, int returnCoOrContra, double[][] atCoords);

 	double[] evalVectorField(VectorND field, int fieldCoOrContra, int returnCoOrContra, double[] atCoords);

 	double div(VectorND field, int fieldCoOrContra, double[] atCoords);

	double[] grad(ScalarND field, int returnCoOrContra, double[] atCoords);

	double[] curl(VectorND field, int fieldCoOrContra, int returnCoOrContra, double[] atCoords);

	/**
	 * Each row holds one basis vector's cartesian components, and row order follows the coordinate
	 * index order. CylinderGeometry builds the covariant rows directly and derives the
	 * contravariant set from them through flipCartesianBasis. That means a degenerate covariant
	 * row, such as the phi row at R = 0, also affects the contravariant result.
	 */
	double[][] cartesianBasisVectors(final double[] pos, final int coOrContra);

 	/**
 	 * coOrContra takes the COVARIANT/CONTRAVARIANT constants above, and pos must be in this
 	 * geometry's coordinates, not cartesian ones.
 	 */
 	double[] toCartesianComponents( final double[] pos, final double[] curvilinearComp, final int coOrContra);

	/**
	 * Same conventions as toCartesianComponents. Use the same pos and flavor in both directions to
	 * get the original components back.
	 */
	double[] fromCartesianComponents( final double[] pos, final double[] cartesianComp, final int coOrContra);

	/**
	 * The number of dimensions in the geometry implementation.
	 *
	 * @return int Dimensions; usually 3
	 */
	int dim();

    /**
     * Convert given coordinates into cartesian x, y, z coordinate units.
     *
     * @param coords	Source coordinates, depends on geometry dimension(s)
     * @return Coordinates in cartesian units
     */
    public abstract double[] toCartesianCoords(double[] coords);

    /**
     * Convert from cartesian coordinates to coordinates of this geometry.
     *
     * @param coordsXYZ source coordinates x, y, z
     * @return Coordinates of this geometry.
     */
    public abstract double[] fromCartesianCoords(double[] coordsXYZ);
}
