package garlenex.differentialgeometry;

import garlenex.Algorithms;
import garlenex.exceptions.NotImplementedException;
import garlenex.interfaces.ScalarND;
import garlenex.interfaces.VectorND;

/**
 * A generic implementation of most of the specific metric-tensor {@link Geometry}.
 * Collects a number of generic methods. Generic subclasses must implement
 * {@link #fromCartesianCoords(double[])}, {@link #toCartesianCoords(double[])} and {@link #dim()}.
 * Also {@link #metricCoefficient(double[], int, int, int)} can be specifically overriden in subclasses, in particular
 * for time-efficiency if specific formulas exist.
 */
public abstract class GeometryImpl implements Geometry {
    /**
     * Every construction rewrites the shared static tensor with the same values. Only the six
     * permutations of (0,1,2) are nonzero, so it serves 3D only.
     */
    public GeometryImpl() {
        leviCivita = new double[3][3][3];
        leviCivita[0][1][2]=leviCivita[1][2][0]=leviCivita[2][0][1] = 1;
        leviCivita[0][2][1]=leviCivita[2][1][0]=leviCivita[1][0][2] = -1;
    }

    /**
     * The Levi-Civita tensor.
     */
    public static double[][][] leviCivita = null;

    private static final double defaultStepLengthCoordDerivatives = 1e-8;

    double[] du;

    @Override
    public double[] coToContra(double[] atCoords, double[] coComponents) {
        final int dim = coComponents.length;
        // Raising an index uses the contravariant metric: v^i = g^ij v_j.
        final double[][] g = metricTensor(atCoords, CONTRAVARIANT); // metric tensor with upper components
        final double[] ret = new double[dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++)
                ret[i] += g[i][j] * coComponents[j];
        }
        return ret;
    }

    @Override public double[][] metricTensor(double[] atCoords, int coOrContraMetric) {
        final int dim = atCoords.length;
        final double[][] g = new double[dim][dim];
        // Only the upper triangle is evaluated and mirrored, assuming the metric is symmetric: in
        // 3D that is 6 metricCoefficient calls instead of 9.
        for (int i = 0; i < dim; i++)
            for (int j = i; j < dim; j++) {
                g[i][j] = metricCoefficient(atCoords, i, j, coOrContraMetric);
                g[j][i] = g[i][j];
            }
        return g;
    }

    @Override public double[] contraToCo(double[] atCoords, double[] contraComponents) {
        final int dim = atCoords.length;
        // Lowering an index uses the covariant metric: v_i = g_ij v^j.
        final double[][] g = metricTensor(atCoords, COVARIANT); // metric tensor with lower components
        final double[] ret = new double[dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++)
                ret[i] += g[i][j] * contraComponents[j];
        }
        return ret;
    }

    @Override public double[][] metricTensorFromCoordinateTransform(double[] atCoords, int coOrContraVariant) {
        final int dim = atCoords.length;
        double[] du = getStepLengthCoordDerivatives();
        final double[][] dRdu = new double[dim][dim];
        for (int k = 0; k < dim; k++) {
            // Each coordinate is shifted by -du[k] and +du[k] in turn, then restored, so atCoords
            // comes back unchanged. Row k holds dR/du^k, and only three Cartesian components are
            // read.
            final double old = atCoords[k];
            atCoords[k] = old - du[k];
            final double[] f0 = toCartesianCoords(atCoords);
            atCoords[k] = old + du[k];
            final double[] f1 = toCartesianCoords(atCoords);
            dRdu[k][0] = Algorithms.der(f0[0], f1[0], du[k]);
            dRdu[k][1] = Algorithms.der(f0[1], f1[1], du[k]);
            dRdu[k][2] = Algorithms.der(f0[2], f1[2], du[k]);
            atCoords[k] = old;
        }
        double[][] g = new double[dim][dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                g[i][j] = dRdu[i][0]*dRdu[j][0] + dRdu[i][1]*dRdu[j][1] + dRdu[i][2]*dRdu[j][2];
            }
        }
        // The contravariant metric is the inverse of g_ij = e_i.e_j, and only 3x3 inversion is
        // used here.
        if (coOrContraVariant==CONTRAVARIANT)
            g = Algorithms.inv3x3(g);
        return g;
    }

    @Override public double metricCoefficientFromCoordinateTransform(double[] atCoords, int i, int j, int coOrContraVariant) { // returns in general g^ij for Contravariant, and g_ij for Covariant
        final int dim = atCoords.length;
        final double[] du = getStepLengthCoordDerivatives();
        if (coOrContraVariant==COVARIANT) { // Covariant.
            double[] dRdui = new double[dim];
            double[] dRduj = new double[dim];
            double old = atCoords[i];
            atCoords[i] = old - du[i];
            double[] f0 = toCartesianCoords(atCoords);
            atCoords[i] = old + du[i];
            double[] f1 = toCartesianCoords(atCoords);
            dRdui[0] = Algorithms.der(f0[0], f1[0], du[i]);
            dRdui[1] = Algorithms.der(f0[1], f1[1], du[i]);
            dRdui[2] = Algorithms.der(f0[2], f1[2], du[i]);
            atCoords[i] = old;
            if (j!=i) {
                old = atCoords[j];
                atCoords[j] = old - du[j];
                f0 = toCartesianCoords(atCoords);
                atCoords[j] = old + du[j];
                f1 = toCartesianCoords(atCoords);
                dRduj[0] = Algorithms.der(f0[0], f1[0], du[j]);
                dRduj[1] = Algorithms.der(f0[1], f1[1], du[j]);
                dRduj[2] = Algorithms.der(f0[2], f1[2], du[j]);
                atCoords[j] = old;
            }
            else dRduj = dRdui.clone();
            return dRdui[0] * dRduj[0] + dRdui[1] * dRduj[1] + dRdui[2] * dRduj[2];
        }
        else {// Contravariant.
            double[][] dRdu = new double[dim][dim]; // dRdu[k][c] = dR_c/du_k     (c = X, Y, Z)
            for (int k = 0; k < dim; k++) {
                double old = atCoords[k];
                atCoords[k] = old - du[k];
                double[] f0 = toCartesianCoords(atCoords);
                atCoords[k] = old + du[k];
                double[] f1 = toCartesianCoords(atCoords);
                dRdu[k][0] = Algorithms.der(f0[0], f1[0], du[k]);
                dRdu[k][1] = Algorithms.der(f0[1], f1[1], du[k]);
                dRdu[k][2] = Algorithms.der(f0[2], f1[2], du[k]);
                atCoords[k] = old;
            }
            double J = Algorithms.dot(dRdu[0], Algorithms.cross(dRdu[1], dRdu[2]));
            // grad u^i = (dR/du^j x dR/du^k) / J with (i,j,k) cyclic
            int[] cycl = cycl012(i);
            double[] gradui = Algorithms.cross(dRdu[cycl[0]], dRdu[cycl[1]]);
            for (int k = 0; k < dim; k++)
                gradui[k] /= J;
            cycl = cycl012(j);
            double[] graduj = Algorithms.cross(dRdu[cycl[0]], dRdu[cycl[1]]);
            for (int k = 0; k < dim; k++)
                graduj[k] /= J;
            return gradui[0] * graduj[0] + gradui[1] * graduj[1] + gradui[2] * graduj[2];
        }
    }

    private int[] cycl012(int i) {
        if (i==0) return new int[]{1,2};
        if (i==1) return new int[]{2,0};
        if (i==2) return new int[]{0,1};
        return null;
    }

    @Override
    public double[] flipCoContra(double[] atCoords, double[] components, int componentsCoContra) {
        if (componentsCoContra==COVARIANT)
            return coToContra(atCoords, components);
        return contraToCo(atCoords, components);
    }

    @Override
    public double dot(double[] atCoords, double[] v1Components, double[] v2Components, int coOrContra) {
        final int dim = atCoords.length;
        // Components of one variance are contracted with the metric of the other: covariant inputs
        // (0) use g^ij, contravariant inputs use g_ij.
        final double[][] g = metricTensor(atCoords, (coOrContra==COVARIANT)?CONTRAVARIANT:COVARIANT);
        double ret = 0;
        for (int i = 0; i < dim; i++) {
            for (int j=0; j<dim; j++)
                ret += g[i][j]*v1Components[i]*v2Components[j];
        }
        return ret;
    }

    @Override
    public double[] cross(double atCoords[], double v1[], double v2[], int coOrContra) {
        final int dim = atCoords.length;
        final double[] ret = new double[dim];
        // The epsilon sum yields components of the variance opposite to the inputs. The final flip
        // returns them in the same variance as v1 and v2. Only three result components are
        // written. The tensor is the symbol over sqrtg with upper indices (covariant inputs) and
        // times sqrtg with lower ones.
        final double sqrtg = jacobianDeterminant(atCoords);
        final double eps = (coOrContra==COVARIANT) ? 1/sqrtg : sqrtg;
        for (int i = 0; i < dim; i++) {
            for (int j=0; j<dim; j++) {
                ret[0] += leviCivita[i][j][0]*eps*v1[i]*v2[j];
                ret[1] += leviCivita[i][j][1]*eps*v1[i]*v2[j];
                ret[2] += leviCivita[i][j][2]*eps*v1[i]*v2[j];
            }
        }
        return flipCoContra(atCoords, ret, (coOrContra==COVARIANT) ? CONTRAVARIANT : COVARIANT);
    }

    @Override
    public double jacobianDeterminant(double[] atCoords) {
        double[][] g = metricTensor(atCoords, COVARIANT);
        if (g.length==2) return Math.sqrt(Algorithms.det2x2(g));
        if (g.length==3) return Math.sqrt(Algorithms.det3x3(g));
        return Math.sqrt(determinant(g));
    }

    @Override
    public double[] jacobianDeterminant(double[][] atCoords) {
        // Point arrays are laid out as [coordinate][point]; pos is reused for each point.
        final int dim = atCoords.length;
        final double[] ret = new double[atCoords[0].length];
        final double[] pos = new double[dim];
        for (int i = 0; i < ret.length; i++) {
            for (int j = 0; j < dim; j++)
                pos[j] = atCoords[j][i];
            ret[i] = jacobianDeterminant(pos);
        }
        return ret;
    }

    private static double determinant(double[][] a) { // takes as argument a square matrix, returns the determinant
        final int n = a.length-1;
        // An empty matrix gives 0 rather than 1.
        if (n<0) return 0.0;
        // M[k] has size (k+1)x(k+1); only M[n] aliases the input, so the input is never written.
        double[][][] M = new double[n+1][][]; // M[n] is the current matrix, M[m] holds the (m+1)x(m+1) minors
        M[n] = a;
        for (int i=0; i<n; i++) M[i] = new double[i+1][i+1];  // initialize matrices of all dimensions that might occur 0<=dim<=n
        return determinantRecursive(M,n);
    }

    /**
     * Laplace expansion along the last column, reusing the preallocated minor buffers in M instead
     * of allocating per call. M[m-1] starts as the top m rows of M[m]; walking i downward, copying
     * row i+1 into row i removes row i, and the sign alternates from + for the removed last row.
     * Example [[a,b],[c,d]]: first d*a, then row 0 becomes c and the term is -b*c, giving ad-bc.
     */
    private static double determinantRecursive(double[][][] M, int m) {
        if (m==0) return M[0][0][0]; // single-element matrix.
        // delete last row and last column to get M[m-1]
        int e = +1;
        for (int i=0; i<m; i++)
            for (int j=0; j<m; j++)
                M[m-1][i][j] = M[m][i][j];
        double sum = M[m][m][m] * determinantRecursive(M,m-1);
        for (int i=m-1; i>=0; i--) {
            // set M[m-1] to be M[m] but with row i deleted
            for (int j=0; j<m; j++)
                M[m-1][i][j] = M[m][i+1][j];
            e = -e;
            sum += e * M[m][i][m] * determinantRecursive(M,m-1);
        }
        return sum;
    }

    @Override
    public double[] dl(double[][] atCoords, int forDim, double du) {
        int dim=atCoords.length;
        int numPoints=atCoords[0].length;
        double[] ret = new double[numPoints];
        double[] cur = new double[dim];
        for (int i=0; i<numPoints; i++) {
            for (int j=0; j<dim; j++)
                cur[j] = atCoords[j][i];
            double[][] g = metricTensor(cur, COVARIANT);
            // Line element along one coordinate: sqrt(g_kk) * du.
            ret[i] = Math.sqrt(g[forDim][forDim]) * du;
        }
        return ret;
    }

    @Override
    public double[] dS(double[][] atCoords, int dim1, int dim2, double du1, double du2) {
        // dA = sqrt(g11*g22 - g12^2) * du1 * du2
        int dim=atCoords.length;
        int numPoints=atCoords[0].length;
        double[] ret = new double[numPoints];
        double[] cur = new double[dim];
        for (int i=0; i<numPoints; i++) {
            for (int j=0; j<dim; j++)
                cur[j] = atCoords[j][i];
            double[][] g = metricTensor(cur, COVARIANT);
            // Area element from the 2x2 minor of g for the two coordinates. A negative value under
            // the root gives NaN.
            ret[i] = Math.sqrt(g[dim1][dim1] * g[dim2][dim2] - g[dim1][dim2] * g[dim1][dim2]) * du1 * du2;
        }
        return ret;
    }

    @Override
    public double[] dV(double[][] atCoords, double[] du) {
        int dim=atCoords.length;
        int numPoints=atCoords[0].length;
        double[] ret = new double[numPoints];
        double[] cur = new double[dim];
        for (int i=0; i<numPoints; i++) {
            for (int j=0; j<dim; j++)
                cur[j] = atCoords[j][i];
            // Volume element: jacobianDeterminant times the product of all step sizes.
            double sqrtg = jacobianDeterminant(cur);
            ret[i] = sqrtg;
            for (int j=0; j<dim; j++)
                ret[i] *= du[j];
        }
        return ret;
    }


    /*
     * Generic metric-coefficient-related methods using the default finite-difference based implementations of
     * {@link #metricCoefficient(double[], int, int, int)}, {@link #metricCoefficientFromCoordinateTransform(double[], int, int, int)} and {@link #metricTensor(double[], int)}, here oriented towards 3D.
     */
    @Override 
    public void setStepLengthCoordDerivatives(double[] du) {
        // Copied so later changes to the caller's array do not change the step lengths.
        this.du = du.clone();
    }

    /**
     * Built lazily from dim() on first use, 1e-8 per coordinate. The internal array itself is
     * returned, so writes through it change every later derivative.
     */
    @Override 
    public double[] getStepLengthCoordDerivatives() {
        if (du==null) {
            du = new double[dim()];
            for (int i=0; i<du.length; i++)
                du[i] = defaultStepLengthCoordDerivatives;
        }
        return du;
    }

    @Override
    public double christoffelSymbol2ndKind(double[] atCoords, int j, int i, int k) {
        final int dim = atCoords.length;
        // This only triggers the lazy initialisation of the step lengths; the field is already
        // that array.
        du = getStepLengthCoordDerivatives();
        double ret = 0;
        for (int n = 0; n < dim; n++) { // sum over g^nj, contravariant
            // Gamma^j_ik = 1/2 g^jn (d_k g_ni + d_i g_nk - d_n g_ik).
            ret += 0.5 * metricCoefficient(atCoords, j, n, CONTRAVARIANT) * (metricCoeffDerivative(atCoords, n,i,k, COVARIANT) + metricCoeffDerivative(atCoords, n,k,i, COVARIANT) - metricCoeffDerivative(atCoords, i,k,n, COVARIANT));
        }
        return ret;
    }

    @Override
    public double christoffelSymbol1stKind(double[] atCoords, int j, int i, int k) {
        double ret = 0;
        // Gamma_jik = 1/2 (d_k g_ji + d_i g_jk - d_j g_ik), using the same derivative ordering as
        // above.
        ret += 0.5 * (metricCoeffDerivative(atCoords, j,i,k, COVARIANT) + metricCoeffDerivative(atCoords, j,k,i, COVARIANT) - metricCoeffDerivative(atCoords, i,k,j, COVARIANT));
        return ret;
    }

    @Override 
    public double metricCoeffDerivative(double[] atCoords, int i, int j, int k, int coOrContra) {
        // atCoords is shifted to mid-du[k] and mid+du[k] in place and restored before returning,
        // so the caller's array must not be read elsewhere during the call. The result is d g_ij /
        // du^k, the argument order assumed by both Christoffel methods.
        final double mid = atCoords[k];
        double[] du = getStepLengthCoordDerivatives();
        atCoords[k] = mid - du[k];
        final double f0 = metricCoefficient(atCoords, i, j, coOrContra);
        atCoords[k] = mid + du[k];
        final double f1 = metricCoefficient(atCoords, i, j, coOrContra);
        atCoords[k] = mid;
        return Algorithms.der(f0, f1, du[k]);      // atCoords[k] has been restored
    }


    @Override
    public double[] grad(final ScalarND field, final int returnCoOrContra, double atCoords[]) { // numerical gradient in general curvilinear coordinates
        final int dim = atCoords.length;
        final double[] ret = new double[dim];
        final double[] du = getStepLengthCoordDerivatives();
        // ScalarND.eval takes [coordinate][point]; this holds a single point.
        final double[][] pos = new double[dim][1];
        for (int i=0; i<dim; i++)   // set position
            pos[i][0] = atCoords[i];
        for (int i=0; i<dim; i++) {
            final double old = pos[i][0];
            pos[i][0] = old - du[i];
            final double f0 = field.eval(pos)[0];
            pos[i][0] = old + du[i];
            final double f1 = field.eval(pos)[0];
            ret[i] = Algorithms.der(f0, f1, du[i]);
            pos[i][0] = old; // reset position
        }
        // Partial derivatives of a scalar are covariant components; contravariant output raises
        // them with g^ij.
        return (returnCoOrContra==COVARIANT) ? ret : coToContra(atCoords, ret);
    }

    @Override public double[][] evalVectorField(final VectorND field, final int fieldCoOrContra, final int returnCoOrContra, final double atCoords[][]) {
        int dim = atCoords.length;
        final double[][] a = field.eval(atCoords);
        // The array returned by field.eval is overwritten in place, one point (column) at a time.
        if (fieldCoOrContra!=returnCoOrContra) {
            for (int i=0; i<a[0].length; i++) {
                double[] components = new double[dim];
                double[] coords = new double[dim];
                for (int j=0; j<dim; j++)
                    components[j] = a[j][i];
                for (int j=0; j<dim; j++)
                    coords[j] = atCoords[j][i];
                components = flipCoContra(coords, components, fieldCoOrContra);
                for (int j=0; j<dim; j++)
                    a[j][i] = components[j];
            }
            return a;
        }
        return a;
    }


    @Override public double[] evalVectorField(final VectorND field, final int fieldCoOrContra, final int returnCoOrContra, final double atCoords[]) {
        final int dim = atCoords.length;
        final double[][] a = field.eval(singlePos(atCoords));
        double[] components = new double[dim];
        for (int j=0; j<dim; j++)
            components[j] = a[j][0];
        if (fieldCoOrContra!=returnCoOrContra)
            components = flipCoContra(atCoords, components, fieldCoOrContra);
        return components;
    }

    private static double[][] singlePos(double[] pos) {
        final double[][] ret = new double[pos.length][1];
        for (int i=0;i<pos.length; i++)
            ret[i][0] = pos[i];
        return ret;
    }

    @Override
    public double div(final VectorND field, final int fieldCoOrContra, double atCoords[]) { // numerical divergence in general curvilinear coords
        final int dim = atCoords.length;
        final double[] du = getStepLengthCoordDerivatives();
        final double sqrtg = jacobianDeterminant(atCoords);
        double ret = 0;
        final double[][] pos = new double[dim][1];
        for (int i=0;i<dim;i++)
            pos[i][0] = atCoords[i];
        for (int i=0; i<dim; i++) {
            final double old = pos[i][0];
            pos[i][0] = old - du[i];
            double f0 = evalVectorField(field, fieldCoOrContra, CONTRAVARIANT, pos)[i][0];
            f0 *= jacobianDeterminant(pos)[0];
            pos[i][0] = old + du[i];
            double f1 = evalVectorField(field, fieldCoOrContra, CONTRAVARIANT, pos)[i][0];
            f1 *= jacobianDeterminant(pos)[0];
            ret += Algorithms.der(f0, f1, du[i]);
            pos[i][0] = old; // reset position
        }
        ret *= 1.0/sqrtg;
        return ret;
    }

    private double vectorFieldSimpleDerivative(VectorND field, int fieldCoOrContra, int returnCoOrContra, double[] atCoords, double du, int dimComponent, int dimDerivative) {
        final double old = atCoords[dimDerivative];
        atCoords[dimDerivative] = old - du;
        // Covariant components are always requested here, as the curl formula needs F_k.
        double[] a = evalVectorField(field, fieldCoOrContra, COVARIANT, atCoords);
        double f0 = a[dimComponent];
        atCoords[dimDerivative] = old + du;
        a = evalVectorField(field, fieldCoOrContra, COVARIANT, atCoords);
        double f1 = a[dimComponent];
        atCoords[dimDerivative] = old; // reset position
        return Algorithms.der(f0, f1, du);
    }

    @Override
    public double[] curl(VectorND field, int fieldCoOrContra, int returnCoOrContra, double[] atCoords) {
        // curl F = (1/sqrtg)* eps_ijk d_j (F_k)  where eps is the Levi-Civita symbol and F_k is lower-index vector component.
        // curl is only defined in 3D.
        final int dim = atCoords.length;
        final double[] du = getStepLengthCoordDerivatives();
        final double sqrtg = jacobianDeterminant(atCoords);
        double[] ret = new double[dim];
        // x-component, i = 0;
        ret[0] += vectorFieldSimpleDerivative(field, fieldCoOrContra, COVARIANT, atCoords, du[1], 2,1);
        ret[0] -= vectorFieldSimpleDerivative(field, fieldCoOrContra, COVARIANT, atCoords, du[2], 1,2);
        ret[0] *= 1.0/sqrtg;
        // y-component, i = 1;
        ret[1] += vectorFieldSimpleDerivative(field, fieldCoOrContra, COVARIANT, atCoords, du[2], 0,2);
        ret[1] -= vectorFieldSimpleDerivative(field, fieldCoOrContra, COVARIANT, atCoords, du[0], 2,0);
        ret[1] *= 1.0/sqrtg;
        // z-component, i = 2;
        ret[2] += vectorFieldSimpleDerivative(field, fieldCoOrContra, COVARIANT, atCoords, du[0], 1,0);
        ret[2] -= vectorFieldSimpleDerivative(field, fieldCoOrContra, COVARIANT, atCoords, du[1], 0,1);
        ret[2] *= 1.0/sqrtg;
        // the result is computed in upper-index vector components
        if (returnCoOrContra!=CONTRAVARIANT)
            ret = flipCoContra(atCoords, ret, CONTRAVARIANT); // lower index
        return ret;
    }

    /**
     * Convert cartesian coordinates to the coordinates of this coordinate system at the specified point.
     * This method must be implemented in each concrete class representing a specific geometry.
     * @param coordsXYZ Cartesian coordinates of point.
     * @return The coordinates of this geometry at that point.
     */
    @Override
    public double[] fromCartesianCoords(double coordsXYZ[]) {
        throw new NotImplementedException();
    }
    /**
     * Gets a set of basis vectors for this space at the specified coordinates, seen "from Cartesian space".
     * I.e. does not attempt to express the basis vectors in the local coordinates of said point but bring the
     * vectors up into Cartesian coordinates (and components).
     * In other words, returns the Jacobian matrix flipped to the desired co- or contravariance:
     * <br/><br/>
     * For {@link Geometry#COVARIANT}, return <code>{@link #jacobian(double[]) jacobian(atCoords)}<sup>T</sup></code>
     * <br/>
     * For {@link Geometry#CONTRAVARIANT}, return {@link #flipCartesianBasis(double[], int, double[][]) flipCartesianBasis}<code>(</code><var>atCoords</var><code>, </code>{@link Geometry#COVARIANT}<code>, </code><code>{@link #jacobian(double[]) jacobian(atCoords)}<sup>T</sup></code><code>)</code>.
     *
     * @param atCoords The point at which to evaluate.
     * @param coOrContraBasisVectors One of {@link Geometry#COVARIANT} or {@link Geometry#CONTRAVARIANT}, to specify how the basis vectors are expressed.
     * @return An array of the basis vectors; the first index represents the vector number, the second represents the cartesian axis.
     * @see #metricTensor(double[], int)
     * @see #jacobian(double[])
     */
    @Override
    public double[][] cartesianBasisVectors(double[] atCoords, int coOrContraBasisVectors) {
        // jacobian is [cartesian axis][coordinate]; transposing makes row j the covariant basis
        // vector dR/du^j.
        double[][] coBasis = transpose(jacobian(atCoords));
        if (coOrContraBasisVectors!=COVARIANT) {
            return flipCartesianBasis(atCoords, COVARIANT, coBasis);
        }
        return coBasis;
    }

    private static final double[][] transpose(double[][] dIn) {
        int ni = dIn.length;
        // An empty input gives a 0x0 array without reading dIn[0].
        if (ni<=0)  return new double[0][0];
        int nj = dIn[0].length;
        double[][] dOut = new double[nj][ni];
        for (int i = 0; i < ni; i++)
            for (int j = 0; j < nj; j++)
                dOut[j][i] = dIn[i][j];
        return dOut;
    }


    /**
     * Jacobian for coordinate transform at given point. Consists of partial derivatives used for coordinate transformation. X,Y,Z mapped to first dimension, the coordinates of this geometry to second dimension.
     * @param atCoords The coordinate of the point where the Jacobian is evaluated.
     * @return The Jacobian, J[i][j] = dX_i/du_j.
     * */
    @Override
    public double[][] jacobian(double[] atCoords) {
        int dim = atCoords.length;
        double[][] ret = new double[dim][dim];
        for (int i = 0; i < dim; i++) {
            for (int j=0; j < dim; j++)
                ret[i][j] = jacobianElement(atCoords, i,j);
        }
        return ret;
    }

    @Override
    public double jacobianElement(final double[] atCoords, final int i, final int j) {
        final double[] du = getStepLengthCoordDerivatives();
        final double old = atCoords[j];
        atCoords[j] = old - du[j];
        double[] xyz = toCartesianCoords(atCoords);
        final double f0 = xyz[i];
        atCoords[j] = old + du[j];
        xyz = toCartesianCoords(atCoords);
        final double f1 = xyz[i];
        double ret = Algorithms.der(f0, f1, du[j]); // dX_i/du_j
        atCoords[j] = old; // reset position
        return ret;
    }

    protected double[][] flipCartesianBasis(double[] atCoords, int coOrContra, double[][] cartesianBasis) { // cartesianBasis[vector][xyz]
        int dim = atCoords.length;
        // Covariant input vectors (0) are raised with g^ij: e^i = g^ik e_k. Otherwise they are
        // lowered with g_ij.
        final double[][] g = metricTensor(atCoords, (coOrContra==COVARIANT)?CONTRAVARIANT:COVARIANT);
        final double[][] ret = new double[dim][dim];
        for (int i=0; i<dim; i++) // resulting basis vector
            for (int j=0; j<dim; j++) // xyz dim
                for (int k=0; k<dim; k++) // summed basis vector
                    ret[i][j] += g[i][k]*cartesianBasis[k][j];
        return ret;
    }

    @Override public double[] toCartesianComponents(double[] atCoords, double[] components,
                                      int componentsCoOrContra) {
        // Contravariant components pair with covariant basis vectors and vice versa, hence the
        // opposite variance: V = v^j e_j = v_j e^j.
        final double[][] baseInCartesian = cartesianBasisVectors(atCoords, (componentsCoOrContra==COVARIANT)?CONTRAVARIANT : COVARIANT);
        final int dim = components.length; // size of components must equal dim for cartesianBasis
        double[] ret = new double[dim];
        for (int i=0; i<dim; i++)
            for (int j=0; j<dim; j++)
                ret[i] += components[j]*baseInCartesian[j][i];
        return ret;
    }

    @Override public double[] fromCartesianComponents(double atCoords[], double componentsXYZ[], int returnCoOrContra) {
        final int dim = atCoords.length;
        if (dim!=3)
            throw new RuntimeException("fromCartesianComponents only implemented for 3D, but dimension was "+dim);
        // Solve by inverting the matrix of basis vectors
        double[][] e = returnCoOrContra==COVARIANT ? transpose(cartesianBasisVectors(atCoords, CONTRAVARIANT)) : transpose(cartesianBasisVectors(atCoords, COVARIANT));
        final double[] components = mul(Algorithms.inv3x3(e), componentsXYZ);
        return components;
    }

    /**
     * Assumes a square matrix matching v; the result has v.length entries.
     */
    private static double[] mul(double[][] m, double[] v) {
        double[] ret = new double[v.length];
        for (int i=0; i<m.length; i++)
            for (int j=0; j<m[i].length; j++)
                ret[i] += m[i][j]*v[j];
        return ret;
    }
}
