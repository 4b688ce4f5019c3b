package garlenex.magnetostatics;

import garlenex.Algorithms;
import garlenex.interfaces.VectorND;

import net.jafama.FastMath;

/**
 * Static magnetostatics kernels in SI units. Every point set uses a [3][n] layout, component
 * first. Every result uses the same layout, with one column per field point. The factor 1.0e-7 is
 * mu0/(4*pi).
 */
public final class Magnetostatics  {

	static FastMath mth;
	
	//MF: magnetic field, VP: vector potential
	
	public static double[][] magneticFieldInfiniteLineFilament(double[] point, double[] direction, double current, double[][] fieldPos) {
		// Field of an infinite straight wire through point along direction. Its magnitude is
		// 2e-7*current/d, where d is the perpendicular distance. For 1 A at d = 1 m that is 2e-7
		// T.
		double[][] ret = new double[3][fieldPos[0].length];
		double[] B = new double[3];
		double[] dv = new double[3];
		
		double[] n = normaliseExpr(new double[3], direction.clone());
		
		for (int i=0;i<fieldPos[0].length;i++) {
			dv[0] = fieldPos[0][i]-point[0];
			dv[1] = fieldPos[1][i]-point[1];
			dv[2] = fieldPos[2][i]-point[2];
			
			// n has unit length, so |n x dv| equals the perpendicular distance from the line. The
			// cross product also gives the azimuthal direction.
			B[0] = crossx(n, dv);
			B[1] = crossy(n, dv);
			B[2] = crossz(n, dv);
			
			double d=magnitude(B);
			// Scaling by 1/d^2 rather than 1/d turns the unnormalised cross product into a unit
			// direction times 1/d. A field point on the line gives d = 0 and a NaN column.
			mulExpr(B, B, 2.0e-7*current/(d*d));
			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}
	
	/**
	 * [N.B. lots of memory churn]
	 * 
	 * Computes the magnetic field directly from the source points, and the current density at those points.
	 * 
	 * @param sourcePos 2D array with outer array of size 3, and inner array of number of source points, in each dimension.
	 * @param sourceCurrentDensity 2D array with outer array of size 3, and inner array of number of source points, in each dimension.
	 * @param sourceDifferentialVolume
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldDirectIntegration(double[][]sourcePos, double[][] sourceCurrentDensity, double[] sourceDifferentialVolume, double[][] fieldPos) {
		return magneticFieldDirectIntegration(sourcePos, sourceCurrentDensity, sourceDifferentialVolume, fieldPos, false);
	}

	/**
	 * [N.B. lots of memory churn]
	 * 
	 * Computes the magnetic field directly from the source points, and the current density at those points.
	 * 
	 * @param sourcePos 2D array with outer array of size 3, and inner array of number of source points, in each dimension.
	 * @param sourceCurrentDensity 2D array with outer array of size 3, and inner array of number of source points, in each dimension.
	 * @param sourceDifferentialVolume
	 * @param fieldPos
	 * @param excludeNearestSourcePoint if true, the contribution of the source point nearest to each field point is left out.
	 * @return
	 */

	public static double[][] magneticFieldDirectIntegration(double[][]sourcePos, double[][] sourceCurrentDensity, double[] sourceDifferentialVolume, double[][] fieldPos, boolean excludeNearestSourcePoint) {
		// Biot-Savart sum: 1e-7 times the sum of J x r * dV / |r|^3, with r running from source
		// point to field point. Cost is fieldPoints*sourcePoints. An empty source set yields zero
		// columns.
		double[][] ret = new double[3][fieldPos[0].length];

		double[] sum;
		double[] r = new double[3];
		double[] jr = new double[3];
		
		int indexOfNearestSourcePoint=0;
		double[] contributionFromNearestSourcePoint;
		
		//outer loop for over field (B) points.
		for (int i=0;i<fieldPos[0].length;i++) {
			// sum, the nearest contribution and minDist are reset for each field point, so nothing
			// carries over between columns.
			sum = new double[3];
			contributionFromNearestSourcePoint = new double[3];
			double minDist = Double.MAX_VALUE;
			//inner loop for over source points, summing contributions.
			for (int j=0;j<sourcePos[0].length;j++) {
				//getters
				r[0] = fieldPos[0][i]-sourcePos[0][j];
				r[1] = fieldPos[1][i]-sourcePos[1][j];
				r[2] = fieldPos[2][i]-sourcePos[2][j];
				jr[0] = sourceCurrentDensity[0][j];
				jr[1] = sourceCurrentDensity[1][j];
				jr[2] = sourceCurrentDensity[2][j];
				
				//calculate additive component to field at this point
				double dist=Algorithms.veclength(r);
				// A source point that coincides with the field point gives dist = 0 and makes this
				// factor infinite.
				double factor=sourceDifferentialVolume[j]/(dist*dist*dist);
				double dsumx=(jr[1]*r[2]-jr[2]*r[1])*factor;
				double dsumy=(jr[2]*r[0]-jr[0]*r[2])*factor;
				double dsumz=(jr[0]*r[1]-jr[1]*r[0])*factor;
				
				//add to B field
				sum[0] += dsumx;
				sum[1] += dsumy;
				sum[2] += dsumz;
				
				//track the nearest source point's contribution if this option is specified.
				if(excludeNearestSourcePoint && dist<minDist) {
					indexOfNearestSourcePoint = j;
					minDist = dist;
					contributionFromNearestSourcePoint[0]=dsumx;
					contributionFromNearestSourcePoint[1]=dsumy;
					contributionFromNearestSourcePoint[2]=dsumz;
				}
			}
			//remove contribution from nearest source point if this option is in use.
			ret[0][i] = (excludeNearestSourcePoint?sum[0]-contributionFromNearestSourcePoint[0]:sum[0])*1.0e-7;
			ret[1][i] = (excludeNearestSourcePoint?sum[1]-contributionFromNearestSourcePoint[1]:sum[1])*1.0e-7;
			ret[2][i] = (excludeNearestSourcePoint?sum[2]-contributionFromNearestSourcePoint[2]:sum[2])*1.0e-7;
		}
		return ret;
	}	
	
	public static double[][] vectorPotentialDirectIntegration(double[][]sourcePos, double[][] sourceCurrentDensity, double[] sourceDifferentialVolume, double[][] fieldPos) {
		// Vector potential: 1e-7 times the sum of J * dV / |r|. Layout and cost match the field
		// version, and each column is a weighted sum of the current density vectors.
		double[][] ret = new double[3][fieldPos[0].length];

		double[] sum;
		double[] r = new double[3];
		double[] jr = new double[3];
		
		//outer loop for over field (A) points.
		for (int i=0;i<fieldPos[0].length;i++) {
			sum = new double[3];
			//inner loop for over source points, summing contributions.
			for (int j=0;j<sourcePos[0].length;j++) {
				//getters
				r[0] = fieldPos[0][i]-sourcePos[0][j];
				r[1] = fieldPos[1][i]-sourcePos[1][j];
				r[2] = fieldPos[2][i]-sourcePos[2][j];
				jr[0] = sourceCurrentDensity[0][j];
				jr[1] = sourceCurrentDensity[1][j];
				jr[2] = sourceCurrentDensity[2][j];
				
				//calculate additive component to field at this point
				double dist=Algorithms.veclength(r);
				double factor=sourceDifferentialVolume[j]/dist;
				sum[0] += jr[0]*factor;
				sum[1] += jr[1]*factor;
				sum[2] += jr[2]*factor;
			}

			ret[0][i] = sum[0]*1.0e-7;
			ret[1][i] = sum[1]*1.0e-7;
			ret[2][i] = sum[2]*1.0e-7;
		}
		return ret;
	}
	
	/**
	 * @param centre
	 * @param normal
	 * @param radius
	 * @param current
	 * @param fieldPos
	 * @return
	 */
	
	public static double[][] magneticFieldCircularFilament(double[] centre, double[] normal, double radius, double current, double[][] fieldPos) {
		// Field of a circular loop of the given radius, centred at centre with axis normal. It is
		// computed from complete elliptic integrals in cylindrical coordinates about that axis.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		// normal is normalised into n so that Z below is a true axial distance and Rv a true
		// radial vector.
		double[] n = normaliseExpr(new double[3], normal);
		double Rprim=radius;
		double Zprim=0;

		double[] dR = new double[3];
		double[] Rv = new double[3];
		double[] r = new double[3];
		double[] tmp = new double[3];
		double[] B = new double[3];
		
		//loop over points
		for (int i=0; i<numPoints;i++) {
			copySingleExpr(r, fieldPos, i);
	
			//calculate Z & R
			minusExpr(dR, r, centre);
			//calcuate Z
			double Z = dot(dR, n);
			//calculate R (component of dR perpendicular to the normal)
			minusExpr(Rv, dR, mulExpr(tmp, copyExpr(tmp, n), Z));
			double R = magnitude(Rv);
			
			double dz=Z-Zprim;
			
			double sr=R+Rprim;
			double t1=sr*sr+dz*dz;
			double t2=1.0/FastMath.sqrt(t1);
			
			// k2 lies in [0,1]. It is 0 on the axis and reaches 1 only at a point on the wire
			// itself (R = radius, dz = 0), where K and t3 are unbounded.
			double k2=4*R*Rprim/t1;
			double t3=k2/(1-k2);
			
			// Algorithms.ellipticE and ellipticK receive k2, not k.
			double E=Algorithms.ellipticE(k2);
			double K=Algorithms.ellipticK(k2);
			
			// Br and the radial direction Rv/R both divide by R, so on the axis the closed form
			// 2*pi*1e-7*current*radius^2/(radius^2+dz^2)^1.5 along n is used instead. At the
			// centre of a 1 m loop carrying 1 A that is about 6.28e-7 T. E and K computed above go
			// unused in this branch.
			if (FastMath.abs(R)<1.0e-12) { //on the axis
				mulExpr(B, n, 2.0*Math.PI*radius*radius/FastMath.pow(radius*radius+dz*dz, 1.5));
			} else {
				double Br=2*dz*t2/R*((1+0.5*t3)*E-K);
				double Bz=t2*(((Rprim-R)/R*t3-2)*E+2*K);
				
				// Rv/R is the unit radial vector, so scaling Rv by Br/R gives the radial
				// component.
				mulExpr(B, Rv, Br/R);
				addExpr(B, B, mulExpr(tmp, n, Bz));
				
			}
			mulExpr(B, B, 1.0E-7*current);
			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}

	public static double[][] vectorPotentialCircularFilament(double[] centre, double[] normal, double radius, double current, double[][] fieldPos) {
		// Vector potential of the same loop: A_phi = (4e-7*current/k)*sqrt(radius/R)*((1-k2/2)K -
		// E), directed along normal x Rv.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		double[] n = normaliseExpr(new double[3], normal);
		double Rprim=radius;
		double Zprim=0;

		double[] dR = new double[3];
		double[] Rv = new double[3];
		double[] r = new double[3];
		double[] tmp = new double[3];
		double[] A = new double[3];
		double[] ePhi = new double[3];
		
		//loop over points
		for (int i=0; i<numPoints;i++) {
			r[0] = fieldPos[0][i];
			r[1] = fieldPos[1][i];
			r[2] = fieldPos[2][i];
	
			//calculate Z & R
			minusExpr(dR, r, centre);
			//calcuate Z
			double Z = dot(dR, n);
			//calculate R (component of dR perpendicular to the normal)
			minusExpr(Rv, dR, mulExpr(tmp, copyExpr(tmp, n), Z));
			double R= magnitude(Rv);
			// On the axis A is zero by symmetry, and the column stays zero.
			if (R<1.0e-12) continue;
			
			double dz=Z-Zprim;
			
			double sr=R+Rprim;
			double t1=sr*sr+dz*dz;
			
			double k2=4*R*Rprim/t1;
			double k=FastMath.sqrt(k2);
			
			double E=Algorithms.ellipticE(k2);
			double K=Algorithms.ellipticK(k2);
			
			double Aphi=1/k*FastMath.sqrt(Rprim/R)*((1-k2/2)*K-E);
			
			//azimuthal unit vector
			crossExpr(ePhi, n, Rv);
			normaliseExpr(ePhi, ePhi);
			mulExpr(A, ePhi, Aphi);
			
			mulExpr(A, A, 4.0E-7*current);
			ret[0][i] = A[0];
			ret[1][i] = A[1];
			ret[2][i] = A[2];
		}
		return ret;
	}
	
	public static double[][] vectorPotentialInfiniteLineFilament(double[] point, double[] direction, double current, double[][] fieldPos) {
		throw new RuntimeException("Not implemented: Vector potential from infinite line filament");
	}
	
	public static double[][] magneticFieldPolygonFilament(double[][] vertices, double current, double[][] fieldPos) {
		// Field of an open polyline of straight segments v[j] -> v[j+1]. A closed loop needs its
		// last vertex equal to its first. Fewer than two vertices, or zero current, yield all-zero
		// columns.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		int numVertices = vertices[0].length;
		
		if(current==0.0) {
			return ret;
		}
		
		double[] bc = new double[3];
		double[] r = new double[3];
		
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] a = new double[3];
		double[] b = new double[3];
		double[] B = new double[3];
		double[] t = new double[3];
		
		for (int i=0;i<numPoints;i++){ //iterate through target points
			copySingleExpr(r, fieldPos, i);
			constExpr(bc, 0);
			
			//iterate through vertices, terminate before the end, v1 is the current vertex (starting at the first), v2 is the next.
			for (int j=0;j<numVertices-1;j++){
				copySingleExpr(v1, vertices, j);
				copySingleExpr(v2, vertices, j+1);
				//get position vectors from current position to vertices v1 and v2.
				minusExpr(a, v1, r);
				minusExpr(b, v2, r);
				//get lengths of these vectors (a -> an).
				double an = magnitude(a);
				double bn = magnitude(b);
				//calculate factor
				
				double ab = an*bn;
				// Segment term with a = v1 - r and b = v2 - r: (|a|+|b|)/(|a||b|(|a||b|+a.b)) * (a
				// x b), later times 1e-7*current. A field point lying on a segment makes the
				// denominator zero. Coincident vertices make a x b zero, so a repeated vertex adds
				// nothing.
				double s = (an+bn)/(ab*(ab+dot(a,b)));
				//accumulate into bc - the accumulated b field from each vertex
				addExpr(bc, bc, mulExpr(t, crossExpr(t, a, b), s));
			}
			mulExpr(B, bc, 1.0E-7*current);
			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
	}
	
	public static double[][] vectorPotentialPolygonFilament(double[][] vertices, double current, double[][] fieldPos) {
		// Vector potential of the same polyline. Each segment adds 1e-7*current times its unit
		// direction times ln(ratio), which is the integral of dl/|r| along a straight segment.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		int numVertices = vertices[0].length;
		
		if(current==0.0) {
			return ret;
		}
		
		double[] dr = new double[3];
		double[] dr0 = new double[3];
		double[] dr1 = new double[3];
		
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] A = new double[3];
		
		double[] r = new double[3];
		double[] t = new double[3];
		
		for (int i=0;i<numPoints;i++){ //iterate through target points
			copySingleExpr(r, fieldPos, i);
			constExpr(A, 0);
			
			//iterate through vertices, terminate before the end, v1 is the current vertex (starting at the first), v2 is the next.
			for (int j=0;j<numVertices-1;j++){
				copySingleExpr(v1, vertices, j);
				copySingleExpr(v2, vertices, j+1);
				
				minusExpr(dr, v2, v1); //dr = v2-v1
				minusExpr(dr0, v1, r); //dr0 = v1-r
				minusExpr(dr1, v2, r); //dr1 = v2-r
				
				// A repeated vertex makes dl zero, and the segment term is then not finite.
				double dl = magnitude(dr);
				// Numerator and denominator both carry a factor dl, so the ratio equals (|dr1| +
				// dr1.u)/(|dr0| + dr0.u), with u the unit segment direction.
				double log = 1/dl*FastMath.log((dot(dr1, dr)+dl*magnitude(dr1))/(dot(dr0, dr)+dl*magnitude(dr0)));
				addExpr(A, A, mulExpr(t, dr, log)); //A += dr*(1/dl*log(...))
			}
			mulExpr(A, A, 1.0E-7*current);
			ret[0][i] = A[0];
			ret[1][i] = A[1];
			ret[2][i] = A[2];
		}
		return ret;
	}

	public static double[][] magneticFieldDipole(double[] pos, double[] moment, double[][] fieldPos) {
		// Point dipole field 1e-7*(3(m.e)e - m)/|rv|^3. It is computed as (3(m.rv)rv -
		// m|rv|^2)/|rv|^5 so that rv never has to be normalised.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		double[] rv = new double[3];
		double[] r = new double[3];
		double[] B = new double[3];
		double[] t1 = new double[3];
		double[] t2 = new double[3];
		
		for (int i=0;i<numPoints;i++){
			copySingleExpr(r, fieldPos, i);
			// rv enters the numerator twice, so its sign does not change the result. A field point
			// at pos gives |rv| = 0 and non-finite values.
			minusExpr(rv, pos, r);
			double rvmag = magnitude(rv);
			//B = μ0/(4π) (3*m.e_r * e_r - m)/|r_v|^3
			minusExpr(B, mulExpr(t2, rv, 3*dot(moment, rv)), mulExpr(t1, moment, rvmag*rvmag));
			mulExpr(B, B, 1e-7/FastMath.pow(rvmag, 5));
			ret[0][i] = B[0];
			ret[1][i] = B[1];
			ret[2][i] = B[2];
		}
		return ret;
		
	}

	public static double[][] vectorPotentialDipole(double[] pos, double[] moment, double[][] fieldPos) {
		// Vector potential of the dipole at pos. The denominator is |rv|^3 with rv = r - pos, and
		// a zero moment gives zero columns.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		double[] rv = new double[3];
		double[] r = new double[3];
		double[] A = new double[3];
		double[] t = new double[3];
		
		for (int i=0;i<numPoints;i++){
			copySingleExpr(r, fieldPos, i);
			minusExpr(rv, r, pos);
			//A = μ0/(4π) (m x r_v)/|r_v|^3
			mulExpr(A, crossExpr(t, moment, rv), 1.0e-7/(magnitude2(rv)*magnitude(rv)));
			ret[0][i] = A[0];
			ret[1][i] = A[1];
			ret[2][i] = A[2];
		}
		return ret;
	}

	/**
	 * Magnetic field of a solid circular arc conductor of rectangular cross section, integrated over the
	 * azimuthal extent with gauss-legendre quadrature.
	 *
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param width
	 * @param height
	 * @param arcAngularExtent
	 * @param current
	 * @param gaussLegendrePolesAndWeights
	 * @param fieldPos
	 * @return
	 */
	public static double[][] magneticFieldSolidCircularArc(double[] centre, double[] normal, double[] r0, double width, double height, double arcAngularExtent, double current, double[][] gaussLegendrePolesAndWeights, double[][] fieldPos) {
		// Field of an arc-shaped conductor with a width x height rectangular cross section and
		// uniform current density current/(width*height). solidCircularArc_contribB does the
		// radial and axial integrals in closed form. The azimuthal integral uses Gauss-Legendre
		// quadrature with the given poles and weights, normalised to [-1,1].
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		if(current==0.0) { return ret; } //return early if the magnetic field will be zero anyway...
		
		double[] t=new double[3];

		// Local frame: x1 points from centre to r0, x3 lies along normal, and x2 = x3 x x1, so r0
		// lies on the local x axis at the mean radius rm. r0 must differ from centre, and normal
		// must not be parallel to r0 - centre; otherwise a zero vector is normalised into NaN.
		double[] x1 = minusExpr(new double[3], r0, centre);
		double[] x3 = normal.clone();
		double[] x2 = crossExpr(new double[3], x3, x1);
		
		normaliseExpr(x1, x1);
		normaliseExpr(x2, x2);
		normaliseExpr(x3, x3);
		
		double[][] axes = new double[3][];
		axes[0]=x1.clone();
		axes[1]=x2.clone();
		axes[2]=x3.clone();
		
		double[][] trans=Algorithms.transformationMatrix(axes);
		double[][] invtrans=Algorithms.inv3x3(trans);
	
		
		double rm=magnitude(minusExpr(t, r0, centre));
		
		//limits
		double r1 = rm-width/2.0; //inner R
		// Example: rm = 1 and width = 0.2 give radial limits 0.9 and 1.1.
		double r2 = rm+width/2.0; //outer R
		double z1 = -height/2.0; // bottom
		double z2 = height/2.0; // top
		
		double[] r = new double[3];

		double[] polesNorm = gaussLegendrePolesAndWeights[0];
		double[] weightsNorm = gaussLegendrePolesAndWeights[1];
		
		for (int i=0; i<numPoints;i++) {
			copySingleExpr(r, fieldPos, i);
			
			double[] p = Algorithms.coordinateTransform(trans, centre, r);
			
			//cylindrical coordinates
			double zf = p[2];
			double rf = FastMath.sqrt(p[0]*p[0] + p[1]*p[1]);
			// atan2 returns phif in (-pi, pi].
			double phif =FastMath.atan2(p[1], p[0]);
			
			//precalculated stuff for the azimuthal integral
			double lowerLimit = 0;
			// The source runs from r0's direction (local angle 0) over arcAngularExtent. The
			// contribution routine works with phis - phif.
			double upperLimit = arcAngularExtent;
			double d = (upperLimit-lowerLimit)/2.0;
			
			double sr = 0;
			double sphi = 0;
			double sz = 0;
			double phi;
			double br=0.0, bphi=0.0, bz=0.0; //sum
			double[] integ = new double[3];
			for (int j=0; j<polesNorm.length;j++) {
				sz=0.0;
				sphi=0.0;
				sr=0.0;
				// Maps pole x in [-1,1] to d*(x+1)+lowerLimit and scales its weight by the
				// half-length d. For an extent of pi/2, d = pi/4 and pole 0 lands at phif + pi/4.
				phi = d*(polesNorm[j]+1)+lowerLimit;
				double w = d*weightsNorm[j];
				//r and z limits of the cross section
				
				solidCircularArc_contribB(r1, z1, phi, rf, zf, phif, integ);
				sr+=integ[0];
				sphi+=integ[1];
				sz+=integ[2];
	
				solidCircularArc_contribB(r2, z1, phi, rf, zf, phif, integ);
				sr-=integ[0];
				sphi-=integ[1];
				sz-=integ[2];
				
				solidCircularArc_contribB(r1, z2, phi, rf, zf, phif, integ);
				sr-=integ[0];
				sphi-=integ[1];
				sz-=integ[2];
				
				solidCircularArc_contribB(r2, z2, phi, rf, zf, phif, integ);
				sr+=integ[0];
				sphi+=integ[1];
				sz+=integ[2];
				
				//accumulate weighted sums
				br+=w*(sr);
				bphi+=w*(sphi);
				bz+=w*(sz);
			}
			//factors
			double f = 1.0e-7*current/(width*height);
			br*= f;
			bphi *= f;
			bz *= f;
	
			//convert from cylindrical to local cartesian components
			double bx = br*FastMath.cos(phif)-bphi*FastMath.sin(phif);
			double by = br*FastMath.sin(phif)+bphi*FastMath.cos(phif);
			
			double blocal[] = {bx, by, bz};
			// The origin passed is zero because B is a direction, not a position, so only the
			// rotation applies.
			double bglobal[] = Algorithms.coordinateTransformInverse(invtrans, new double[]{0.0, 0.0, 0.0}, blocal);
			
			ret[0][i] = bglobal[0]; 
			ret[1][i] = bglobal[1];
			ret[2][i] = bglobal[2];
	
		}
		
		return ret;
	}
	/**
	 * Calculates the contribution to the magnetic field integrals for one corner of the cross section at one quadrature point.
	 * 
	 * @param rs, zs -> cylindrical coordinates describing the point on the source where the field contribution is calculated.
	 * @param phis -> azimuthal angle of the quadrature point on the source.
	 * @param rf, zf, phif -> cylindrical coordinates describing point in space where magnetic field is required.
	 * @param integ -> 3 element array receiving the r, phi and z contributions.
	 */
	private static void solidCircularArc_contribB(double rs, double zs, double phis, double rf, double zf, double phif, double[] integ) {
		// Closed-form antiderivative for one corner (rs, zs) of the cross section at source
		// azimuth phis. B2 is the squared in-plane distance from the source point to the field
		// point (law of cosines), and D1 is the full 3D distance.
		double gamma = zs-zf;
		double phi = phis-phif;
		double c = FastMath.cos(phi);
		double s = FastMath.sin(phi);
		
		double B2 = rs*rs + rf*rf - 2.0*rf*rs*c;
		double G2 = gamma*gamma+rf*rf*s*s;
		double D2 =gamma*gamma+B2;
		double D1=FastMath.sqrt(D2);
		
		double beta1 = (rs-rf*c)/FastMath.sqrt(G2);
		double beta2=gamma/FastMath.sqrt(B2);
		// beta3 divides by rf*sin(phi). atan keeps an infinite argument finite, but a zero
		// numerator as well gives NaN.
		double beta3 = gamma*(rs-rf*c)/(rf*s*D1);
		
		
		double br=c*(D1+rf*c*Algorithms.asinh(beta1));
		
		double bphi=s*(D1+rf*c*Algorithms.asinh(beta1));
		
		double bz=gamma*Algorithms.asinh(beta1)-rf*c*Algorithms.asinh(beta2)-rf*s*FastMath.atan(beta3);
		
		integ[0]=br;
		integ[1]=bphi;
		integ[2]=bz;
	}
	
	/**
	 * Vector potential of a solid circular arc conductor of rectangular cross section, integrated over the
	 * azimuthal extent with gauss-legendre quadrature.
	 *
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param width
	 * @param height
	 * @param arcAngularExtent
	 * @param current
	 * @param gaussLegendrePolesAndWeights
	 * @param fieldPos
	 * @return
	 */
	public static double[][] vectorPotentialSolidCircularArc(double[] centre, double[] normal, double[] r0, double width, double height, double arcAngularExtent, double current, double[][] gaussLegendrePolesAndWeights, double[][] fieldPos) {
		
		// Vector potential of the same conductor, with the same frame, limits, quadrature and
		// corner signs as magneticFieldSolidCircularArc. Only r and phi components are
		// accumulated.
		int numPoints = fieldPos[0].length;
		double[][] ret = new double[3][numPoints];
		if(current==0.0){
			return ret;
		}
		
		double[] t=new double[3];

		double[] x1 = minusExpr(new double[3], r0, centre);
		double[] x3 = normal.clone();
		double[] x2 = crossExpr(new double[3], x3, x1);
		
		normaliseExpr(x1, x1);
		normaliseExpr(x2, x2);
		normaliseExpr(x3, x3);
		
		double[][] axes = new double[3][];
		axes[0]=x1.clone();
		axes[1]=x2.clone();
		axes[2]=x3.clone();
		
		double[][] trans=Algorithms.transformationMatrix(axes);
		double[][] invtrans=Algorithms.inv3x3(trans);
	
		
		double rm=magnitude(minusExpr(t, r0, centre));
		
		//limits
		double r1 = rm-width/2.0; //inner R
		double r2 = rm+width/2.0; //outer R
		double z1 = -height/2.0; // bottom
		double z2 = height/2.0; // top
		
		double[] r = new double[3];
		
		double[] polesNorm = gaussLegendrePolesAndWeights[0];
		double[] weightsNorm = gaussLegendrePolesAndWeights[1];

		for (int i=0; i<numPoints;i++) {
			copySingleExpr(r, fieldPos, i);
			double[] p = Algorithms.coordinateTransform(trans, centre, r);
			//cylindrical coordinates
			double zf = p[2];
			double rf = FastMath.sqrt(p[0]*p[0] + p[1]*p[1]);
			double phif =FastMath.atan2(p[1], p[0]);
			
			//precalculated stuff for the azimuthal integral
			double lowerLimit = 0;
			double upperLimit = arcAngularExtent;
			double d = (upperLimit-lowerLimit)/2.0;
			
			double sr = 0;
			double sphi = 0;
			double phi;
			double ar=0.0, aphi=0.0; //sum
			double[] integ = new double[2];
	
			//integrate over the azimuthal extent of the arc with gauss-legendre quadrature
			for (int j=0; j<polesNorm.length;j++) {
				
				sphi = 0.0;
				sr = 0.0;
				phi = d*(polesNorm[j]+1)+lowerLimit;					
				double w = d*weightsNorm[j];
				
				//r and z limits of the cross section
				solidCircularArc_contribA(r1, z1, phi, rf, zf, phif, integ);
				sr+=integ[0];
				sphi+=integ[1];
				solidCircularArc_contribA(r2, z1, phi, rf, zf, phif, integ);
				sr-=integ[0];
				sphi-=integ[1];
				
				solidCircularArc_contribA(r1, z2, phi, rf, zf, phif, integ);
				sr-=integ[0];
				sphi-=integ[1];
				
				solidCircularArc_contribA(r2, z2, phi, rf, zf, phif, integ);
				sr+=integ[0];
				sphi+=integ[1];
				
				//accumulate weighted sums
				ar+=w*(sr);
				aphi+=w*(sphi);
	
			}
			//factors
			double f = 0.5e-7*current/(width*height);
			ar*= f;
			aphi *= f;
			//convert from cylindrical to local cartesian components
			double ax = ar*FastMath.cos(phif)-aphi*FastMath.sin(phif);
			double ay = ar*FastMath.sin(phif)+aphi*FastMath.cos(phif);
	
			// The local z component is zero because this formulation yields only r and phi parts.
			double alocal[] = {ax, ay, 0.0};
			double aglobal[] = Algorithms.coordinateTransformInverse(invtrans, new double[]{0.0, 0.0, 0.0}, alocal);
			
			ret[0][i] = aglobal[0];
			ret[1][i] = aglobal[1];
			ret[2][i] = aglobal[2];
			
		}
		
		return ret;

	}

	/**
	 * Calculates the contribution to the vector potential integrals for one corner of the cross section at one quadrature point.
	 * 
	 * @param rs, zs -> cylindrical coordinates describing the point on the source where the field contribution is calculated.
	 * @param phis -> azimuthal angle of the quadrature point on the source.
	 * @param rf, zf, phif -> cylindrical coordinates describing point in space where the vector potential is required.
	 * @param integ -> 2 element array receiving the r and phi contributions.
	 */
	protected static void solidCircularArc_contribA(double rs, double zs, double phis, double rf,	double zf, double phif, double[] integ) {
	        // Corner antiderivative for the vector potential. t is the scalar integral, and -t*sin
	        // and t*cos project it onto the field point's radial and azimuthal directions.
	        double gamma=zs-zf;
	        
	        double phi = phis - phif;
	        double c = FastMath.cos(phi);
	        double s = FastMath.sin(phi);
		    
		    double B2 = rs*rs + rf*rf - 2.0*rf*rs*c;
		    double G2 = gamma*gamma+rf*rf*s*s;
		    double D2 =gamma*gamma+B2;
		    double D1=FastMath.sqrt(D2);
		    
		    double beta1 = (rs-rf*c)/FastMath.sqrt(G2);
		    double beta2=gamma/FastMath.sqrt(B2);
		    double beta3 = gamma*(rs-rf*c)/(rf*s*D1);
		    
		    double t = gamma*D1+2*gamma*rf*c*Algorithms.asinh(beta1)+(rs*rs-rf*rf*FastMath.cos(2*phi))*Algorithms.asinh(beta2)-rf*rf*FastMath.sin(2*phi)*FastMath.atan(beta3);
		    
		    double ar=-t*s;
		    
		    double aphi=t*c;
		    
		    integ[0]=ar;
		    integ[1]=aphi;
			
	}

	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param point
	 * @param direction
	 * @param current
	 * @return
	 */
	public static VectorND createMagneticFieldInfiniteLineFilament(final double[] point, final double[] direction, final double current) {
		// The arrays are captured by reference, so later changes to point or direction change what
		// eval returns. The same holds for every factory below.
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.magneticFieldInfiniteLineFilament(point, direction, current, pos);
			}
		};
	}
	
	/**
	 * Not implemented; always throws.
	 * 
	 * @param point
	 * @param direction
	 * @param current
	 * @return
	 */
	public static VectorND createVectorPotentialInfiniteLineFilament(final double[] point, final double[] direction, final double current) {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param centre
	 * @param normal
	 * @param radius
	 * @param current
	 * @return
	 */
	public static VectorND createMagneticFieldCircularFilament(final double[] centre, final double[] normal, final double radius, final double current) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.magneticFieldCircularFilament(centre, normal, radius, current, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param centre
	 * @param normal
	 * @param radius
	 * @param current
	 * @return
	 */
	public static VectorND createVectorPotentialCircularFilament(final double[] centre, final double[] normal, final double radius, final double current) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.vectorPotentialCircularFilament(centre, normal, radius, current, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param vertices
	 * @param current
	 * @return
	 */
	public static VectorND createMagneticFieldPolygonFilament(final double[][] vertices, final double current) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.magneticFieldPolygonFilament(vertices, current, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param vertices
	 * @param current
	 * @return
	 */
	public static VectorND createVectorPotentialPolygonFilament(final double[][] vertices, final double current) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.vectorPotentialPolygonFilament(vertices, current, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param centre
	 * @param moment
	 * @return
	 */
	public static VectorND createMagneticFieldDipole(final double[] centre, final double[] moment) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.magneticFieldDipole(centre, moment, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param centre
	 * @param moment
	 * @return
	 */
	public static VectorND createVectorPotentialDipole(final double[] centre, final double[] moment) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.vectorPotentialDipole(centre, moment, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param width
	 * @param height
	 * @param arcAngularExtent
	 * @param current
	 * @param gaussLegendrePolesAndWeights
	 * @return
	 */
	public static VectorND createMagneticFieldSolidCircularArc(final double[] centre, final double[] normal, final double[] r0, final double width, final double height, final double arcAngularExtent, final double current, final double[][] gaussLegendrePolesAndWeights) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.magneticFieldSolidCircularArc(centre, normal, r0, width, height, arcAngularExtent, current, gaussLegendrePolesAndWeights, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which can be evaluated in a geometry. The implementation is just a
	 * wrapper around the corresponding static magnetostatics algorithm.
	 * 
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param width
	 * @param height
	 * @param arcAngularExtent
	 * @param current
	 * @param gaussLegendrePolesAndWeights
	 * @return
	 */
	public static VectorND createVectorPotentialSolidCircularArc(final double[] centre, final double[] normal, final double[] r0, final double width, final double height, final double arcAngularExtent, final double current, final double[][] gaussLegendrePolesAndWeights) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				return Magnetostatics.vectorPotentialSolidCircularArc(centre, normal, r0, width, height, arcAngularExtent, current, gaussLegendrePolesAndWeights, pos);
			}
		};
	}
	
	/**
	 * Creates an abstract VectorND which evaluates multiple abstract VectorNDs and returns the superposition of the results of each.
	 * 
	 * @param fields
	 * @return
	 */
	public static VectorND createSuperposedField(final VectorND[] fields) {
		return new VectorND() {
			@Override
			public double[][] eval(double[][] pos) {
				// The result is sized from pos, so every field must return at least pos.length
				// rows of pos[0].length values. An empty fields array yields zeros.
				double[][] ret = new double[pos.length][pos[0].length];
				for (VectorND field : fields) {
					double[][] t = field.eval(pos);
					for (int i = 0; i < ret.length; i++) {
						for (int j = 0; j < ret[i].length; j++) {
							ret[i][j] += t[i][j];
						}
					}
				}
				return ret;
			}
		};
	}
	
	/**
	 * Creates a set of vertices to describe a planar circle.
	 * 
	 * @param centre
	 * @param normal
	 * @param r0
	 * @param numVertices
	 * @return
	 */
	public static double[][] createPolygonalCircle(double[] centre, double[] normal, double[] r0, int numVertices) {
		// Vertices of a closed polygon approximating the circle through r0 about centre, with
		// radius |r0 - centre|. It lies in the plane spanned by x1 = r0 - centre and x2 = normal x
		// x1, and the first vertex sits in r0's direction.
		double[][] ret = new double[3][numVertices];
		double[] x1 = minusExpr(new double[3], r0, centre);
		double[] x3 = normal.clone();
		double[] x2 = crossExpr(new double[3], x3, x1);
		normaliseExpr(x1, x1);
		normaliseExpr(x2, x2);
		normaliseExpr(x3, x3);
		
		double[] t1 = new double[3], t2 = new double[3], v = new double[3];
		double r = magnitude(minusExpr(t1, r0, centre)); //resultant radius
		// dphi divides by numVertices - 1, so numVertices must be at least 2.
		double dphi = 1.0/(numVertices-1)*2.0*Math.PI;
		for(int i=0;i<numVertices-1;i++) {
			double cx1 = r*FastMath.cos(i*dphi);
			double cx2 = r*FastMath.sin(i*dphi);
			mulExpr(t1, x1, cx1);
			mulExpr(t2, x2, cx2);
			addExpr(v, centre, addExpr(t1, t1, t2));
			ret[0][i] = v[0];
			ret[1][i] = v[1];
			ret[2][i] = v[2];
		}
		// The last vertex repeats the first, so the polyline routines treat the result as a closed
		// loop.
		ret[0][numVertices-1] = ret[0][0];
		ret[1][numVertices-1] = ret[1][0];
		ret[2][numVertices-1] = ret[2][0];
		
		return ret;
	}
	
	/**
	 * Calculates the x component of the cross product a \times b (a cross b)
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static final double crossx(double[] a, double[] b){
		return a[1]*b[2]-a[2]*b[1];
	}
	
	/**
	 * Calculates the y component of the cross product a \times b (a cross b)
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static final double crossy(double[] a, double[] b){
		return a[2]*b[0]-a[0]*b[2];
	}
	
	/**
	 * Calculates the z component of the cross product a \times b (a cross b)
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static final double crossz(double[] a, double[] b){
		return a[0]*b[1]-a[1]*b[0];
	}
	
	
	/**
	 * Calculates the cross product ret = a \times b (a cross b)
	 * 
	 * Results are stored in ret.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static final double[] crossExpr(double[] ret, double[] a, double[] b){
		// ret must be a different array from a and b, because ret[0] is written before crossy and
		// crossz read the inputs.
		ret[0] = crossx(a, b);
		ret[1] = crossy(a, b);
		ret[2] = crossz(a, b);
		return ret;
	}
	
	/**
	 * Calculates the magnitude of a vector \sqrt(ax^2+ay^2+az^2)
	 * 
	 * @param a
	 * @return
	 */
	public static final double magnitude(double[] a){
		return FastMath.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
	}

	/**
	 * Calculates the squared magnitude of a vector a_x*a_x+a_y*a_y+a_z*a_z
	 * 
	 * @param a
	 * @return
	 */
	public static final double magnitude2(double[] a){
		return a[0]*a[0] + a[1]*a[1] + a[2]*a[2];
	}
	
	/**
	 * ret=a*factor
	 * 
	 * Results are stored in ret.
	 * 
	 * @param ret
	 * @param a
	 * @param factor
	 */
	public static final double[] mulExpr(double[] ret, double[] a, double factor) {
		// Each component reads only its own index, so ret may be the same array as a. The same
		// holds for addExpr and minusExpr.
		ret[0] = a[0]*factor;
		ret[1] = a[1]*factor;
		ret[2] = a[2]*factor;
		return ret;
	}

    /**
     * ret=a+b
     * 
     * Results are stored in ret.
     * 
     * @param a
     * @param b
     * @return
     */
	public static final double[] addExpr(double[] ret, double[] a, double[] b) {
		ret[0] = a[0]+b[0];
		ret[1] = a[1]+b[1];
		ret[2] = a[2]+b[2];
		return ret;
	}

	/**
     * ret=a-b
     * 
     * Results are stored in ret.
     * 
     * @param a
     * @param b
     * @return ret
     */
	public static final double[] minusExpr(double[] ret, double[] a, double[] b) {
		ret[0] = a[0]-b[0];
		ret[1] = a[1]-b[1];
		ret[2] = a[2]-b[2];
		return ret;
	}
	
	/**
	 * ret=(a, a, a)
	 * 
     * Results are stored in ret.
     * 
	 * @param a
	 * @return
	 */
	public static final double[] constExpr(double[] ret, double a){
		ret[0] = a;
		ret[1] = a;
		ret[2] = a;
		return ret;
	}
	
	/**
	 * normalises a to be a unit vector.
	 * 
	 * Results are stored in ret.
	 * 
	 * @param ret
	 * @param a
	 * @return
	 */
	public static final double[] normaliseExpr(double[] ret, double[] a){
		// A zero-length a gives 1/0 and NaN components.
		return mulExpr(ret, a, 1.0/magnitude(a));
	}

	public static final double[] copyExpr(double[] ret, double[] a) {
		ret[0] = a[0];
		ret[1] = a[1];
		ret[2] = a[2];
		return ret;
	}
	
	public static final double[] copySingleExpr(double[] vector, double[][] vectors, int index) {
		// Copies column index of a [3][n] point set into a 3-vector.
		vector[0] = vectors[0][index];
		vector[1] = vectors[1][index];
		vector[2] = vectors[2][index];
		return vector;
	}
	
	/**
	 * Get dot product of a and b (a . b)
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static final double dot(double[] a, double[] b){
		return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];
	}
	
	/**
	 * 
	 * Calculates the divergence of a given vector-valued function by finite differences.
	 * 
	 * @param field-> the vector-valued function, into which the displaced points will be fed.
	 * @param pos -> the points at which the divergence is required.
	 * @param epsilon -> the finite difference by which each individual point is displaced before being fed into 'field'.
	 * @return
	 */

	public static double[] div(VectorND field, double[][] pos, double epsilon) {
		int numPoints = pos[0].length;
		double[] ret = new double[numPoints];
		
		// All 6*numPoints displaced points go to a single eval call, as in curl: base+0..base+5
		// are the point shifted by -x, +x, -y, +y, -z, +z.
		double[][] points = new double[3][6*numPoints];
		
		for (int i=0;i<numPoints;i++) {
			int base = i*6;
			for (int k=0;k<6;k++) {
				points[0][base+k] = pos[0][i];
				points[1][base+k] = pos[1][i];
				points[2][base+k] = pos[2][i];
			}
			points[0][base+0] = pos[0][i]-epsilon;
			points[0][base+1] = pos[0][i]+epsilon;
			
			points[1][base+2] = pos[1][i]-epsilon;
			points[1][base+3] = pos[1][i]+epsilon;
			
			points[2][base+4] = pos[2][i]-epsilon;
			points[2][base+5] = pos[2][i]+epsilon;
		}
		
		double[][] b = field.eval(points);
		
		for (int i=0; i<numPoints;i++) {
			int base = i*6;			
			ret[i] = ((b[0][base+1]-b[0][base] + b[1][base+3]-b[1][base+2] + b[2][base+5]-b[2][base+4])/(2*epsilon));
		}
		
		return ret;
	}
	
	/**
	 * 
	 * Calculates the curl of a given vector-valued function by central finite differences.
	 * 
	 * @param field-> the vector-valued function, into which the displaced points will be fed.
	 * @param pos -> the points at which the curl is required.
	 * @param epsilon -> the finite difference by which each individual point is displaced before being fed into 'field'.
	 * @return
	 */
	public static double[][] curl(VectorND field, double[][] pos, double epsilon) {
		int numPoints = pos[0].length;
		double[][] ret = new double[3][numPoints];
		
		// Six samples per point, at base+0..base+5 in the order -x, +x, -y, +y, -z, +z, all
		// evaluated in one eval call. The index arithmetic below depends on this order.
		double[][] points = new double[3][6*numPoints];
		for (int i=0;i<numPoints;i++) {
			
			int base = i*6;
			points[0][base+0] = pos[0][i]-epsilon;
			points[1][base+0] = pos[1][i];
			points[2][base+0] = pos[2][i];
			
			points[0][base+1] = pos[0][i]+epsilon;
			points[1][base+1] = pos[1][i];
			points[2][base+1] = pos[2][i];
			
			points[0][base+2] = pos[0][i];
			points[1][base+2] = pos[1][i]-epsilon;
			points[2][base+2] = pos[2][i];
			
			points[0][base+3] = pos[0][i];
			points[1][base+3] = pos[1][i]+epsilon;
			points[2][base+3] = pos[2][i];
			
			points[0][base+4] = pos[0][i];
			points[1][base+4] = pos[1][i];
			points[2][base+4] = pos[2][i]-epsilon;
			
			points[0][base+5] = pos[0][i];
			points[1][base+5] = pos[1][i];
			points[2][base+5] = pos[2][i]+epsilon;
		}
		
		double[][] b = field.eval(points);
		
		for (int i=0; i<numPoints;i++) {
			int base = i*6;
		
			// Central differences: curl_x = dBz/dy - dBy/dz, curl_y = dBx/dz - dBz/dx, curl_z =
			// dBy/dx - dBx/dy. The truncation error falls with epsilon^2.
			double fx = (b[2][base+3]-b[2][base+2]-b[1][base+5]+b[1][base+4])/(2*epsilon);
			double fy = (b[0][base+5]-b[0][base+4]-b[2][base+1]+b[2][base+0])/(2*epsilon);
			double fz = (b[1][base+1]-b[1][base+0]-b[0][base+3]+b[0][base+2])/(2*epsilon);
	
			ret[0][i] = fx;
			ret[1][i] = fy;
			ret[2][i] = fz;
		}
		
		return ret;
	}
	
	
	/**
	 * Numerically computes a line integral of a given vector-valued function along a certain path.
	 * 
	 * Uses piece-wise linear path, with gauss legendre quadrature to numerically calculate the line integral along each individual linear part of the path.
	 * 
	 * @param field - the abstract VectorND object, which is a wrapper for any arbitrary vector field
	 * @param path - 2D array of 3 long, and num_points_of_path long. So each path.length element defines a point along the path.
	 * @param gaussLegendrePolesAndWeights - normalised quadrature poles (index 0) and weights (index 1).
	 * 
	 * @return line integral along paths
	 */
	public static double lineIntegral(VectorND field, double[][] path, double[][] gaussLegendrePolesAndWeights) {
		// Sums field . tangent over each straight segment path[i] -> path[i+1]. A path of one
		// point gives 0.
		int numPoints = path[0].length;
		int dim=path.length;
		if(dim!=3) {
			throw new RuntimeException("lineIntegral currently only works for 3D fields");
		}
		double[] n=new double[3];
		double[] v1=new double[3];
		double[] v2=new double[3];
		double[] r=new double[3];
		double[] t=new double[3];
		double[] b=new double[3];
		
		double[] polesNorm = gaussLegendrePolesAndWeights[0];
		double[] weightsNorm = gaussLegendrePolesAndWeights[1];
		
		// pos is reused for every segment and overwritten before each eval.
		double[][] pos = new double[3][polesNorm.length];
		
		double ret = 0.0; 
		for (int i=0; i<numPoints-1;i++) {
			copySingleExpr(v1, path, i);
			copySingleExpr(v2, path, i+1);
			
			//n=v2-v1
			minusExpr(n, v2, v1);

			double lowerLimit = 0.0;
			// The segment length must be read before n is normalised. Consecutive equal path
			// points give zero length and a NaN n, which makes the whole sum NaN.
			double upperLimit = magnitude(n);
					
			normaliseExpr(n, n);
			double d = (upperLimit-lowerLimit)/2.0;
			//quadrature points along this segment
			for (int j=0;j<polesNorm.length;j++) {
				// s runs inside (0, L) on this segment. For L = 2, d = 1, so the weights, which
				// sum to 2 on [-1,1], sum to the length 2 after scaling.
				double s=d*(polesNorm[j]+1)+lowerLimit;
				addExpr(r, v1, mulExpr(t, n, s)); //r=v1+s*n
				pos[0][j] = r[0];
				pos[1][j] = r[1];
				pos[2][j] = r[2];
			}
			
			double[][] bres = field.eval(pos);
			
			//now get line integral over that section
			for (int j=0;j<polesNorm.length;j++) {
				copySingleExpr(b, bres, j);
				double w=d*weightsNorm[j]; //(upperLimit-lowerLimit)/2 * w[i]
				double tt=dot(b, n);
				if(Double.isNaN(tt)){
					System.out.println("Is nan");
				}
				ret+=w*dot(b,n);
			}
		}
		return ret;
	}			
	
	/**
	 * 
	 * Calls the first lineIntegral implementation with poles and weights created for the given integration order.
	 * 
	 * @param field
	 * @param path
	 * @param gaussLegendreIntegrationOrder
	 * @return
	 */
	public static double lineIntegral(VectorND field, double[][] path, int gaussLegendreIntegrationOrder) {
		// Poles and weights are regenerated on every call.
		return lineIntegral(field, path, Algorithms.createGaussLegendrePolesAndWeights(gaussLegendreIntegrationOrder));
	}
	
	/**
	 * 
	 * Just calls the second lineIntegral implementation with a default integration order.
	 * 
	 * @param field
	 * @param path
	 * @return
	 */
	public static double lineIntegral(VectorND field, double[][] path) {
		// Default integration order of 6 per segment.
		return lineIntegral(field, path, 6);
	}
}
