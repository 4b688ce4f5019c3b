package garlenex;

import net.jafama.FastMath;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Random;

public final class Algorithms {
   
   private static final double DELTA = 1e-6;
   
   /**
    * Gives the position of the middle point relative to the the total length of
    * the interval for the initial points a, b and c, i.e.
    * (a = first point, b = point between first and last points and c = last point).
    */
   public static final double GSPROPORTION = 0.38196601125011;
   
   /**
    * Index offsets to the eight cells surrounding a cell.
    */
   private static final int[][] corners = {{0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}};
   
   public final static double derf(double f0, double f1, double dx) {
      return (f1 - f0) / dx;
   }
   
   /**
    * Antisymmetric derivation scheme for centered points, where <code>dxl</code> is the
    * distance from the center point to each of the two points.
    * 
    * @return the derivative at the center point
    */
   public final static double der(double fl, double fh, double dxl) {
      // Example: f = x^2 sampled at 1 and 3 around 2 with dxl = 1 gives (9 - 1)/2 = 4.
      return (fh - fl) / (2 * dxl);
   }
   
   public final static double der2(double fl, double fc, double fh, double dx) {
      // Example: f = x^2 at -1, 0 and 1 with dx = 1 gives (1 - 0 + 1)/1 = 2.
      return (fh - 2 * fc + fl) / (dx * dx);
   }
   
   public final static double der2m(double fll, double fhl, double flh, double fhh, double dx, double dy) {
      // The four points lie at +-dx and +-dy around the centre, so they span 2*dx by 2*dy, hence
      // the factor 4.
      return (fhh - flh - fhl + fll) / (4 * dx * dy);
   }
   
   public final static double der2mf(double fll, double fhl, double fhh, double flh, double dx, double dy) {
      // Same difference over the four corners of one dx by dy cell, so there is no factor 4. The
      // arguments put fhh before flh, unlike der2m.
      return (fhh - flh - fhl + fll) / (dx * dy);
   }
   
   public final static double[] diff(double[] f) {
      double[] ret = new double[f.length - 1];
      for (int i = 0; i < ret.length; i++)
         ret[i] = f[i + 1] - f[i];
      return ret;
   }
   
   public final static double[] der(double[] x, double[] f) {
      double[] ret = new double[x.length];
      // The two ends use one-sided differences. At least two points are needed; with exactly two
      // there is no interior point and the method returns here.
      ret[0] = derf(f[0], f[1], x[1] - x[0]);
      ret[ret.length - 1] = derf(f[ret.length - 2], f[ret.length - 1], x[ret.length - 1] - x[ret.length - 2]);
      if (ret.length == 2)
         return ret;
      
      // Interior points use the centred scheme with x[i+1]-x[i] as the half spacing, so x is
      // expected to be evenly spaced.
      for (int i = 1; i < ret.length - 1; i++)
         ret[i] = der(f[i - 1], f[i + 1], x[i + 1] - x[i]);
      return ret;
   }
   
   public final static double dot(double[] a, double[] b) {
      // Only the first three components are used.
      return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
   }
   
   public final static double veclength(double[] a) {
      double sum2 = 0.0;
      for (int i = 0; i < a.length; i++) {
         sum2 += a[i] * a[i];
      }
      return Math.sqrt(sum2);
   }
   
   public final static double[] cross(double[] a, double[] b) {
      return new double[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
      };
   }
   
   /***
    * Normalizes vector to unit length in place.
    * 
    * @param a
    * @return normalized vector of length 1
    */
   public final static double[] reNorm(double[] a) {
      // a itself is changed and returned. A zero vector gives NaN components.
      double l = FastMath.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
      
      a[0] /= l;
      a[1] /= l;
      a[2] /= l;
      return a;
   }
   
   /**
    * Spatial distance from a line given by two points to a third point.
    * 
    * @param a, b, c
    * @return
    */
   public final static double distLinePoint(double[] a, double[] b, double[] c) {
      double[] ab = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
      double[] ac = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
      double[] abxac = cross(ab, ac);
      // |ab x ac| is the area of the parallelogram on ab and ac; dividing by the base |ab| gives
      // its height, the distance. Both stay squared until the single sqrt, and a and b must
      // differ.
      return Math.sqrt(dot(abxac, abxac) / dot(ab, ab));
   }
   
   /**
    * Calculates the signed shortest distance between a line segment defined by the points a=(ax, ay) and b=(bx, by) and a point
    * c=(cx, cy).
    * <p>
    * If the closes point <i>e</i> on the line segment AB from c is not an endpoint the distance is positive if <i>e</i>C is
    * in a counter clock-wise turn from AB, and is negative if it is a clockwise turn from AB.
    * <p>
    * If <i>e</i>=A or <i>e</i>=B the distance is positive if AC (or B) is in a counter clock-wise turn from AB, and is negative if it
    * is a clockwise turn from AB.
    * 
    * @return
    */
   public static double distLinePoint2DSigned(double ax, double ay, double bx, double by, double cx, double cy) {
      double magAB2 = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
      double ABdotAC = (bx - ax) * (cx - ax) + (by - ay) * (cy - ay);
      
      // the 'positive' side is to the left of the line segment
      double ABxAC = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
      
      // fracDist is the projection of C onto AB as a fraction of AB: below 0 lies before A, above
      // 1 lies past B. Example: A = (0,0), B = (2,0), C = (1,1) give fracDist 0.5 and a magnitude
      // of 1. A and B must differ.
      double fracDist = ABdotAC / magAB2;
      
      // At an end point the sign comes from the cross product alone, and an exactly zero cross
      // product, with C on the extension of AB, gets the negative sign.
      if (fracDist < 0.0) {
         // closest point is A
         return (ABxAC > 0.0 ? 1 : -1) * Math.sqrt((cx - ax) * (cx - ax) + (cy - ay) * (cy - ay));
      } else if (fracDist > 1.0) {
         // closest point is B
         return (ABxAC > 0.0 ? 1 : -1) * Math.sqrt((cx - bx) * (cx - bx) + (cy - by) * (cy - by));
      } else {
         // closest point is in middle of line segment
         return ABxAC / Math.sqrt(magAB2);
      }
   }
   
   /**
    * Calculates the minimum distance from each line segment AB on the curve defined by xy to the point C, i.e.
    * the minimum distance from the curve to the point.
    * <p>
    * Note: does this by brute force so only use for small number of curve points.
    * <p>
    * See comment for distLinePoint2DSigned() for details.
    * 
    * @param x
    * @param y
    */
   public static double distCurvePoint2D(double[] x, double[] y, double cx, double cy) {
      double minDistance = Double.MAX_VALUE;
      
      // Each pair of consecutive points forms one segment, and the last point is not joined back
      // to the first. With fewer than two points the result stays Double.MAX_VALUE.
      for (int i = 0; i < x.length - 1; i++) {
         double dist = Math.abs(distLinePoint2DSigned(x[i], y[i], x[i + 1], y[i + 1], cx, cy));
         if (dist < minDistance)
            minDistance = dist;
      }
      
      return minDistance;
   }
   
   /**
    * Calculates the line parameters of the intersection between the line through p1, p2 and the line
    * through p3, p4 in a plane.
    * 
    * @param p1, p2
    * @param p3, p4
    * @return the parameters of the intersection point, or null if the lines are parallel. The intersection
    *         point IP is given by:<br>
    *         <br>
    *         x = p1x + gamma*(p2x-p1x)<br>
    *         y = p1y + gamma*(p2y-p1y)<br>
    *         where gamma is the first element.
    */
   public final static double[] intersectionTwoLineSegments2D(double[] p1, double[] p2, double[] p3, double[] p4) {
      double[] ret = new double[2];
      double n;
      // d is the 2D cross product of the two directions, zero for parallel or collinear lines.
      double d = (p4[1] - p3[1]) * (p2[0] - p1[0]) - (p4[0] - p3[0]) * (p2[1] - p1[1]);
      
      if (d == 0)
         return null;
      
      n = (p4[0] - p3[0]) * (p1[1] - p3[1]) - (p4[1] - p3[1]) * (p1[0] - p3[0]);
      // Example: p1 = (0,0), p2 = (2,0), p3 = (1,-1), p4 = (1,1) give d = 4 and both parameters
      // 0.5, the point (1, 0). The second parameter places the point along p3 to p4 in the same
      // way.
      ret[0] = n / d;
      n = (p2[0] - p1[0]) * (p1[1] - p3[1]) - (p2[1] - p1[1]) * (p1[0] - p3[0]);
      ret[1] = n / d;
      return ret;
   }
   
   /**
    * Calculates where two line segments in 2D coordinates intersect, if they do.
    * <p>
    * Returns true if the line segments intersect and false otherwise. If hitCoord is not null it receives the x and y
    * coordinates of the intersection point of the lines through the segments.
    */
   public final static boolean intersectionTwoLineSegments2D(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double[] hitCoord) {
      
      // The two denominators are the same cross product with opposite signs. For parallel lines
      // they are zero, ua and ub become infinite or NaN, the range test fails and hitCoord
      // receives non-finite values. The bounds are inclusive, so segments that only touch at an
      // end point count as intersecting.
      double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
      double ub = ((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1)) / ((y2 - y1) * (x4 - x3) - (x2 - x1) * (y4 - y3));
      
      if (hitCoord != null) {
         hitCoord[0] = x1 + ua * (x2 - x1);
         hitCoord[1] = y1 + ua * (y2 - y1);
      }
      
      // is the intersection along the segments
      if (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1)
         return true;
      
      return false;
   }
   
   /**
    * Calculates the intersections between a line segment and the edges of a polygon ABCD...A.
    * 
    * @param bx
    * @param by
    * @param x1
    * @param y1
    * @param x2
    * @param y2
    * @return an array with two arrays containing the intersections x and y coordinates.
    */
   public final static double[][] intersectionLineSegmentPolygon2D(double[] bx, double[] by, double x1, double y1, double x2, double y2) {
      DynamicDoubleArray xIntersect = new DynamicDoubleArray();
      DynamicDoubleArray yIntersect = new DynamicDoubleArray();
      double[] hitCoord = new double[2];
      
      // Only consecutive points form edges, so the closing edge exists only when the last point
      // repeats the first. A line through a vertex meets both adjacent edges and reports the same
      // point twice.
      for (int i = 0; i < bx.length - 1; i++) {
         if (intersectionTwoLineSegments2D(x1, y1, x2, y2, bx[i], by[i], bx[i + 1], by[i + 1], hitCoord)) {
            // hitCoord is reused for every edge, and its values are copied into the arrays on each
            // hit.
            xIntersect.add(hitCoord[0]);
            yIntersect.add(hitCoord[1]);
         }
      }
      
      return new double[][] {xIntersect.getTrimmedArray(), yIntersect.getTrimmedArray()};
   }
   
   /**
    * Same as intersectionLineSegmentPolygon2D but sorts intersections so they are ordered as encountered along the line
    * segment starting at (x1,y1).
    * 
    * @param bx
    * @param by
    * @return All intersection as two arrays of x, y-coordinates
    */
   public final static double[][] intersectionLineSegmentPolygon2DOrderedAlongLineSegment(double[] bx, double[] by, double x1, double y1, double x2, double y2) {
      double[][] points = intersectionLineSegmentPolygon2D(bx, by, x1, y1, x2, y2);
      
      int numIntersections = points[0].length;
      
      double[] dist2 = new double[numIntersections];
      
      for (int i = 0; i < numIntersections; i++) {
         // Squared distances sort in the same order as distances, so no sqrt is needed.
         dist2[i] = (points[0][i] - x1) * (points[0][i] - x1) + (points[1][i] - y1) * (points[1][i] - y1);
      }
      
      int[] index = new int[numIntersections];
      
      // quicksort fills index with the original positions in sorted order, which then reorders
      // both coordinate arrays together.
      quicksort(dist2, index);
      
      double[][] pointsSorted = new double[2][numIntersections];
      
      for (int i = 0; i < numIntersections; i++) {
         pointsSorted[0][i] = points[0][index[i]];
         pointsSorted[1][i] = points[1][index[i]];
      }
      return pointsSorted;
   }
   
   /**
    * Performs one step of a golden section search for a local minimum of <code>f</code>.
    * <br><br>
    * The larger of the two intervals is probed at the golden section point and the bracket
    * is narrowed in place.
    *
    * @param xt	array with three elements of position, sorted in ascending order, i.e. x1 < x2 < x3. Updated in place.
    * @param ft	the value of the function at these positions, i.e. f1 = f(x1), f2 = f(x2) and f3 = f(x3). Updated in place.
    * @param f	the function to find a local minimum of.
    */
   public final static void gssearch(double[] xt, double[] ft, IFunction f) {
      double a = xt[0];
      double b = xt[1];
      double c = xt[2];
      
      double x; 
      
      double fx;
      
      // The new point goes into the larger of the two intervals, GSPROPORTION (about 0.382) of
      // that interval away from b. Example: a = 0, b = 1, c = 3 probe x = 1 + 0.382*2 = 1.764.
      if ((b-a) > (c-b)) {
      	x = b-GSPROPORTION*(b-a);
      	fx = f.eval(x);
      	// If x beats the middle point, b becomes the outer bound on that side and x the new
      	// middle; otherwise x becomes the outer bound. Either way xt stays ascending, and a middle
      	// value below both outer values stays below them.
      	if (fx < ft[1]) {
            xt[2] = xt[1];
            ft[2] = ft[1];
            xt[1] = x;
            ft[1] = fx;		
      	} else {
            xt[0] = x;
            ft[0] = fx;
      	}
      } else {	
      	x = b+GSPROPORTION*(c-b);
      	fx = f.eval(x);
      	if (fx < ft[1]) {
            xt[0] = xt[1];
            ft[0] = ft[1];
            xt[1] = x;
            ft[1] = fx;		
      	} else {
            xt[2] = x;
            ft[2] = fx;
      	}
      }
   }
   
   
   /**
    * Parabolic search method trying to find the positon that gives the lowest value of a given function, f. See the documentation
    * of gssearch for more details. The middle point is replaced if the new point gives a lower value.
    * 
    * @return true if the middle point was replaced
    */
   public final static boolean parabolicsearch(double[] xt, double[] ft, IFunction f) {
      double a = xt[0];
      double b = xt[1];
      double c = xt[2];
      
      double fbc = ft[1] - ft[2];
      double fba = ft[1] - ft[0];
      
      // denom is zero exactly when the three points lie on one straight line, where the parabola
      // has no vertex.
      double denom = ((b-a)*fbc - (b-c)*fba);
      
      if (denom == 0)
         return false;
      
      // x is the vertex of the parabola through the three points. Example: f = (x-2)^2 at 0, 1 and
      // 3 gives ft = {4, 1, 1}, denom = -6 and x = 1 - 0.5*12/(-6) = 2. Only the middle point can
      // be replaced, never a or c.
      double x = b-0.5*((b-a)*(b-a)*fbc-(b-c)*(b-c)*fba)/denom;
      
      double fx = f.eval(x);
      
      if (fx < ft[1]) {
         xt[1] = x;
         ft[1] = fx;
         return true;
      } else
         return false;
      
   }
      
   
   /** Trapezoidal integration.
    * 
    * 
    * @param f values of evenly distributed function over the full integration interval
    * @param dx distance between each point in f. 
    * @return
    */
   public final static double trapz(double[] f, double dx) {
      int n = f.length;
      // End points get half weight. Example: f = {1, 2, 3} with dx = 1 gives 0.5*(1 + 3) + 2 = 4.
      double sum = (.5 * (f[0] + f[n - 1]));
      for (int i = 1; i < n - 1; i++)
         sum += (f[i]);
      return sum * dx;
   }
   
   /**
    * Integration that works even if x is not equidistantly distributed, i.e.
    * the vectors do not contain evenly spaced values.
    * 
    * @param f
    * @param x
    * @return
    */
   public final static double trapz(double[] f, double[] x) {
      int n = f.length;
      double sum = 0.0;
      // The absolute spacing makes descending x give the same result as ascending x.
      for (int i = 0; i < n - 1; i++)
         sum += 0.5 * Math.abs(x[i + 1] - x[i]) * (f[i + 1] + f[i]);
      return sum;
   }
   
   /**
    * Works even if positions are not equidistantly distributed, i.e. the vectors do not contain evenly
    * spaced values.
    * 
    * @param x
    * @param f
    * @return
    */
   public final static double trapzNotEquidist(double[] x, double[] f) {
      int n = f.length;
      double[] dist = new double[n - 1];		
      for (int i = 0; i < dist.length; i++)
         dist[i] = x[i + 1] - x[i];
      
      double sum = 0.0;		
      // Each interior point is weighted by half the spacing on either side and each end point by
      // half its single interval, which equals the trapezoidal sum. Example: x = {0, 1, 3}, f =
      // {1, 1, 1} give weights 0.5, 1.5 and 1, for a total of 3. Unlike trapz(f, x), the spacing
      // keeps its sign.
      for (int i = 1; i < n - 1; i++)
         sum += f[i] * 0.5 * (dist[i - 1] + dist[i]);
      sum += f[0] * 0.5 * dist[0];
      sum += f[n - 1] * 0.5 * dist[n - 2];
      return sum;
   }
   
   
   /**
    * Returns the Gauss-Legendre poles and weights on the interval [-1, 1]. The poles are the eigenvalues of the
    * symmetric tridiagonal Jacobi matrix, found with Jacobi rotations, and the weights are derived from the first
    * components of the eigenvectors.
    * 
    * @param order the order of the Legendre polynomial
    * @return an array with two arrays, the first containing the poles and the second the weights.
    */
   public final static double[][] createGaussLegendrePolesAndWeights(int order) {
      // poles first holds the off-diagonal entries of the Jacobi matrix and is overwritten with
      // the eigenvalues at the end. Example, order 2: the single off-diagonal is 1/sqrt(3), about
      // 0.577, the eigenvalues are +-0.577 and each eigenvector has a first component of +-0.707,
      // so both weights are 2 * 0.5 = 1.
      double[] poles = new double[order];
      double[] weights = new double[order];
      double[][] ja = new double[order][]; // lower triangle, including the diagonal, of the symmetric Jacobi matrix
      double[][] jv = new double[order][order]; // eigenvector matrix of ja
      
      for (int i = 0; i < order; i++)
         ja[i] = new double[i + 1];
      
      for (int k = 0; k < order; k++)
         jv[k] = new double[order];
      
      // calculate the nonzero off diagonal entries in ja
      for (int k = 0; k < order - 1; k++)
         poles[k] = (k + 1) / Math.sqrt(4.0 * (k + 1) * (k + 1) - 1.0);
      
      // Only the entry just below the diagonal is non-zero: ja[k][k-1] = poles[k-1], for example
      // ja[1][0] = 1/sqrt(3).
      for (int k = 0; k < order; k++) {
         for (int i = 0; i <= k; i++) {
            if (i == k - 1)
               ja[k][i] = poles[i];
            else
               ja[k][i] = 0.0;
         }
      }
      
      int k = 0, j = 0;
      double PRECISION = 15, teta, t, c, s, r, h, g;
      // PRECISION 15 makes both delta and eps 1e-15. eps is both the threshold below which an
      // entry is not rotated and the convergence threshold.
      double delta = Math.pow(10, -PRECISION), sum = 0, eps = delta, residuum = Double.MAX_VALUE;
      
      // equal to identity matrix
      for (int i = 0; i < order; i++) {
         jv[i][i] = 1.0;
         for (int u = 0; u < order; u++) {
            if (i != u)
               jv[i][u] = 0.0;
         }
      }
      
      // ------- ALGORITHM: Contains a modified Jacobi method ---------
      
      do {
         for (int p = 0; p < order - 1; p++) {
            for (int q = p + 1; q < order; q++) {
               if (Math.abs(ja[q][p]) > eps) {
                  // teta is cot(2*phi) of the rotation angle phi. t = tan(phi) is taken as the
                  // root of smaller magnitude, which keeps the rotation at most pi/4. When teta is
                  // within delta of zero, t stays 1, a 45 degree rotation.
                  teta = (ja[q][q] - ja[p][p]) / (2.0 * ja[q][p]);
                  t = 1.0;
                  if (Math.abs(teta) > delta) {
                     if (teta > 0.0)
                        t = 1.0 / (teta + Math.sqrt(teta * teta + 1.0));
                     else
                        t = 1.0 / (teta - Math.sqrt(teta * teta + 1.0));
                  }
                  c = 1.0 / Math.sqrt(1.0 + t * t);
                  s = c * t;
                  // r = s/(1 + c) = tan(phi/2). The updates below are written with s and r instead
                  // of c and s, which reduces rounding error.
                  r = s / (1.0 + c);
                  ja[p][p] -= t * ja[q][p];
                  ja[q][q] += t * ja[q][p];
                  ja[q][p] = 0.0;
                  
                  // Only the lower triangle is stored (row index >= column index), so rows and
                  // columns p and q are updated in three ranges, j < p, p < i < q and i > q. Each
                  // range indexes with the larger index first.
                  for (j = 0; j < p; j++) {
                     g = ja[q][j] + r * ja[p][j];
                     h = ja[p][j] - r * ja[q][j];
                     ja[p][j] -= s * g;
                     ja[q][j] += s * h;
                  }
                  
                  for (int i = p + 1; i < q; i++) {
                     g = ja[q][i] + r * ja[i][p];
                     h = ja[i][p] - r * ja[q][i];
                     ja[i][p] -= s * g;
                     ja[q][i] += s * h;
                  }
                  
                  for (int i = q + 1; i < order; i++) {
                     g = ja[i][q] + r * ja[i][p];
                     h = ja[i][p] - r * ja[i][q];
                     ja[i][p] -= s * g;
                     ja[i][q] += s * h;
                  }
                  
                  // The same rotation is accumulated into jv, whose columns become the
                  // eigenvectors.
                  for (int i = 0; i < order; i++) {
                     g = jv[i][q] + r * jv[i][p];
                     h = jv[i][p] - r * jv[i][q];
                     jv[i][p] -= s * g;
                     jv[i][q] += s * h;
                  }
               }
            }
         }
         
         // This is the squared off-diagonal part of the lower triangle; doubled, it covers the
         // whole symmetric matrix.
         for (int i = 1; i < order; i++) {
            for (j = 0; j < i; j++)
               sum += ja[i][j] * ja[i][j];
         }
         
         // count the sweeps in which the residual no longer changes
         if (Math.abs(residuum - (2.0 * sum - eps * eps)) < eps)
            k = k + 1;
         residuum = 2.0 * sum - eps * eps;
         // stop when the off diagonal part is small enough or the residual has stagnated 5 times
      } while ((2.0 * sum) > (eps * eps) && k < 5);
      
      // --------- END OF ALGORITHM ---------
      
      for (int i = 0; i < order; i++) {
         // Each weight is 2 times the squared first component of its eigenvector, 2 being the
         // integral of 1 over [-1, 1]. The poles are read off the diagonal in the order the
         // rotations leave them and are not sorted.
         weights[i] = 2.0 * jv[0][i] * jv[0][i];
         poles[i] = ja[i][i];
      }
      
      return new double[][] {poles, weights};
   }
   
   /**
    * Transforms the Gauss-Legendre poles and weights to other limits than [-1,1].
    * 
    * @param pw the poles and weights as returned by createGaussLegendrePolesAndWeights
    * @param lowerLimit the new lower limit
    * @param upperLimit the new upper limit
    * @return the transformed poles and weights
    */
   public final static double[][] transformGaussLegendrePolesAndWeights(double[][] pw, double lowerLimit, double upperLimit) {
      int n = pw[0].length;
      double[] poles = pw[0];
      double[] weights = pw[1];
      // d is half the new interval length. The map x = d*(p + 1) + lowerLimit sends -1 to
      // lowerLimit and 1 to upperLimit. Example: on [0, 2], d = 1, so the pole 0.577 becomes 1.577
      // and the weights keep their values.
      double d = (upperLimit - lowerLimit) / 2.0;
      double[] x = new double[n];
      double[] w = new double[n];
      
      for (int i = 0; i < n; i++) {
         x[i] = d * (poles[i] + 1) + lowerLimit;
         w[i] = d * weights[i];
      }
      
      return new double[][] {x, w};
   }
   
   public final static void bisect(double[] xv, double[] fv, IFunction f) {
      // The sign test uses the current middle: a sign change between the lower end and the middle
      // moves the upper end in, otherwise the lower end moves, including when the product is
      // exactly 0. xv[1] must lie between the ends with fv matching xv. Example: x = {0, 1, 2}
      // with f(x) = x - 1.5 gives fv = {-1.5, -0.5, 0.5}; the product is positive, so x becomes
      // {1, 1.5, 2}.
      if (fv[0] * fv[1] < 0) {
         xv[2] = xv[1];
         fv[2] = fv[1];
      } else {
         xv[0] = xv[1];
         fv[0] = fv[1];
      }
      xv[1] = (xv[0] + xv[2]) / 2;
      fv[1] = f.eval(xv[1]);
      
   }
   
   /**
    * Interface to functions used in algorithms in this class.
    */
   public static interface IFunction {
      double eval(double x);
   }
   
   /**
    * Ordinary differential equation for RungeKutta methods.
    */
   public static interface ODEFunction {
      public void value(double[] x, double t, double[] dxdt);
   }
   
   /**
    * Performs one Runge-Kutta step.
    * 
    * @param h
    * @param xcur
    * @param tcur
    */
   public final static void rungeKuttaStep(ODEFunction f, double h, double[] xcur, double[] tcur, double[][] storage) {
      int dim = xcur.length;
      
      // xcur is overwritten with the evaluation point of each stage, so the start state is saved
      // in storage[0]. storage needs five rows of at least xcur.length, and rows 1 to 4 receive
      // the four slopes.
      for (int i = 0; i < dim; i++)
         storage[0][i] = xcur[i];
      
      double t = tcur[0];
      
      f.value(xcur, t, storage[1]);
      for (int i = 0; i < dim; i++)
         xcur[i] = storage[0][i] + h / 2 * storage[1][i];
      
      f.value(xcur, t + h / 2, storage[2]);
      for (int i = 0; i < dim; i++)
         xcur[i] = storage[0][i] + h / 2 * storage[2][i];
      
      f.value(xcur, t + h / 2, storage[3]);
      for (int i = 0; i < dim; i++)
         xcur[i] = storage[0][i] + h * storage[3][i];
      
      f.value(xcur, t + h, storage[4]);
      
      // Classic fourth-order weights, slopes 1, 2, 2, 1 over 6, all applied to the saved start
      // state.
      for (int i = 0; i < dim; i++)
         xcur[i] = storage[0][i] + h / 6 * (storage[1][i] + 2 * storage[2][i] + 2 * storage[3][i] + storage[4][i]);
      
      tcur[0] = t + h;
   }
   
   
   /**
    * Integrates the ordinary differential equation with the fourth order Runge-Kutta method.
    * 
    * @param f
    * @param xinit
    * @param tinit
    * @param h
    * @param numPoints
    * @return the times in the first array followed by one array for each dimension of x
    */
   
   public final static double[][] rungeKutta(ODEFunction f, double[] xinit, double tinit, double h, int numPoints) {
      int dim = xinit.length;
      // Row 0 holds the times and rows 1 to dim the state. Column 0 is the initial value, so
      // numPoints includes it.
      double[][] ret = new double[dim + 1][numPoints];
      double[][] storage = new double[5][dim];
      double[] xcur = new double[dim];
      double[] tcur = new double[1];
      ret[0][0] = tinit;
      tcur[0] = tinit;
      
      for (int i = 0; i < dim; i++) {
         ret[i + 1][0] = xinit[i];
         xcur[i] = xinit[i];
      }
      
      for (int i = 1; i < numPoints; i++) {
         tcur[0] = tinit + h * (i - 1);
         rungeKuttaStep(f, h, xcur, tcur, storage);
         ret[0][i] = tcur[0];
         for (int j = 0; j < dim; j++)
            ret[j + 1][i] = xcur[j];
      }
      
      return ret;
   }
   
   /**
    * Creates a rotation matrix that rotates about the axis determined by v by an angle theta.
    * This matrix should be pre-multiplied by the vector to be rotated.
    * 
    * @param v rotation axis
    * @param theta angle
    * @return
    */
   public final static double[][] rotationMatrix(double[] v, double theta) {
      double[][] ret = new double[3][3];
      // v must have unit length, and positive theta turns counter-clockwise seen from the tip of
      // v. Example: v = (0, 0, 1) and theta = pi/2 give a matrix that maps (1, 0, 0) to (0, 1, 0).
      double vx = v[0];
      double vy = v[1];
      double vz = v[2];
      
      double c = Math.cos(theta);
      double s = Math.sin(theta);
      double ic = 1 - c;
      
      ret[0][0] = c + ic * vx * vx;
      ret[0][1] = ic * vx * vy - s * vz;
      ret[0][2] = ic * vx * vz + s * vy;
      
      ret[1][0] = ic * vy * vx + s * vz;
      ret[1][1] = c + ic * vy * vy;
      ret[1][2] = ic * vy * vz - s * vx;
      
      ret[2][0] = ic * vz * vx - s * vy;
      ret[2][1] = ic * vz * vy + s * vx;
      ret[2][2] = c + ic * vz * vz;
      
      return ret;
   }
   
   /**
    * Creates a rotation matrix from rotation angles about the x, y and z axes.
    * 
    * @param thetax theta around x
    * @param thetay theta around y
    * @param thetaz theta around z
    * @return rotation matrix
    */
   public final static double[][] rotationMatrix(double thetax, double thetay, double thetaz) {
      double[][] ret = new double[3][3];
      double cx = Math.cos(thetax);
      double cy = Math.cos(thetay);
      double cz = Math.cos(thetaz);

      // The sines are stored negated, and the element formulas below are written for these signs.
      // With all three angles zero the result is the identity.
      double sx = -Math.sin(thetax);
      double sy = -Math.sin(thetay);
      double sz = -Math.sin(thetaz);

      ret[0][0] = cz * cy + sz * sx * sy;
      ret[0][1] = sz * cx;
      ret[0][2] = -cz * sy + sz * sx * cy;

      ret[1][0] = -sz * cy + cz * sx * sy;
      ret[1][1] = cz * cx;
      ret[1][2] = sz * sy + cz * sx * cy;

      ret[2][0] = cx * sy;
      ret[2][1] = -sx;
      ret[2][2] = cx * cy;

      return ret;
   }
   
   /**
    * Creates a rotation matrix that transforms from the coordinate system (x,y,z) to the coordinate system defined by axes.
    *
    * @param axes axes[i] is the x, y and z components of the axis i in the new system (same system as (x,y,z)).
    * @return rotation matrix
    */
   public final static double[][] rotationMatrix(double[][] axes) {
     // asin limits thetax to [-pi/2, pi/2], while atan2 keeps the full quadrant for thetay and
     // thetaz.
     double thetax = Math.asin(axes[1][2]);
     double thetay = -Math.atan2(axes[0][2], axes[2][2]);
     double thetaz = -Math.atan2(axes[1][0], axes[1][1]);
     
     return Algorithms.rotationMatrix(thetax, thetay, thetaz);
   }
  
   /**
    * Multiplies vector r with the 3x3 matrix rot as rot * r.
    * @param rot 3x3 matrix
    * @param r 1x3 vector
    * @return r multiplied with rot as rot * r
    */
   public final static double[] rotateVector(double[][] rot, double[] r) {
      double[] ret = new double[3];
      
      ret[0] = rot[0][0] * r[0] + rot[0][1] * r[1] + rot[0][2] * r[2];
      ret[1] = rot[1][0] * r[0] + rot[1][1] * r[1] + rot[1][2] * r[2];
      ret[2] = rot[2][0] * r[0] + rot[2][1] * r[1] + rot[2][2] * r[2];
      
      return ret;
   }
   
   /**
    * Returns the transformation matrix to the axis system given by <code>axes</code>, where
    * each row of the matrix is a copy of one axis. The transformation matrix from this axis
    * system is the inverse of this matrix, which is the transpose for orthonormal axes.
    * @return the transformation matrix.
    */
   public final static double[][] transformationMatrix(double[][] axes) {
      double[][] ret = new double[3][];
      
      // The rows are cloned, so later changes to axes do not alter the returned matrix.
      ret[0] = axes[0].clone();
      ret[1] = axes[1].clone();
      ret[2] = axes[2].clone();
      
      return ret;
   }
   
   /**
    * Transforms a position vector in real space coordinates to the axes system.
    * 
    * @param trans the real space to axes system transform
    * @param origo the origo of the axes system in real space coordinates.
    * @param rg position vector in real space coordinates.
    * @return
    */
   public final static double[] coordinateTransform(double[][] trans, double[] origo, double[] rg) {
      // Translation comes before rotation here and after it in coordinateTransformInverse. Keeping
      // that order makes the two exact inverses when transinv is the inverse of trans.
      double[] rt = {rg[0] - origo[0], rg[1] - origo[1], rg[2] - origo[2]};
      
      return rotateVector(trans, rt);
   }
   /**
    * Inverse transformation from axes space to real space coordinates.
    * 
    * @param transinv inverse transformation
    * @param origo the origo of the axes system in real space coordinates.
    * @param rl position vector in axes system
    * @return
    */
   public final static double[] coordinateTransformInverse(double[][] transinv, double[] origo, double[] rl) {
      double[] ret = rotateVector(transinv, rl);

      ret[0] += origo[0];
      ret[1] += origo[1];
      ret[2] += origo[2];
      
      return ret;
   }   
   
   /**
    * Multiplies the 3x3 matrix <code>A</code> with the 3x3 matrix <code>B</code>.
    * 
    * @param A,B
    * @return A*B
    */
   public static double[][] mul3x3(double[][] A, double[][] B) {
      
      return new double[][] {
            {A[0][0]*B[0][0] + A[0][1]*B[1][0] + A[0][2]*B[2][0],
             A[0][0]*B[0][1] + A[0][1]*B[1][1] + A[0][2]*B[2][1],
             A[0][0]*B[0][2] + A[0][1]*B[1][2] + A[0][2]*B[2][2]
            },
            {A[1][0]*B[0][0] + A[1][1]*B[1][0] + A[1][2]*B[2][0],
             A[1][0]*B[0][1] + A[1][1]*B[1][1] + A[1][2]*B[2][1],
             A[1][0]*B[0][2] + A[1][1]*B[1][2] + A[1][2]*B[2][2]
            },
            {A[2][0]*B[0][0] + A[2][1]*B[1][0] + A[2][2]*B[2][0],
             A[2][0]*B[0][1] + A[2][1]*B[1][1] + A[2][2]*B[2][1],
             A[2][0]*B[0][2] + A[2][1]*B[1][2] + A[2][2]*B[2][2]
            }
      };
  
   }
   
   /**
    * Returns the inverse of the 3x3 matrix m, calculated from the cofactors divided by the determinant.
    * 
    * @param m input matrix
    * @return m^-1
    */
   public final static double[][] inv3x3(double[][] m) {
      double[][] ret = new double[3][3];
      // A singular matrix gives an infinite deti, and the entries become infinite or NaN.
      double deti = 1.0 / det3x3(m);
      
      ret[0][0] = deti * (m[1][1] * m[2][2] - m[1][2] * m[2][1]);
      ret[0][1] = deti * (m[0][2] * m[2][1] - m[0][1] * m[2][2]);
      ret[0][2] = deti * (m[0][1] * m[1][2] - m[0][2] * m[1][1]);
      
      ret[1][0] = deti * (m[1][2] * m[2][0] - m[1][0] * m[2][2]);
      ret[1][1] = deti * (m[0][0] * m[2][2] - m[0][2] * m[2][0]);
      ret[1][2] = deti * (m[0][2] * m[1][0] - m[0][0] * m[1][2]);
      
      ret[2][0] = deti * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
      ret[2][1] = deti * (m[0][1] * m[2][0] - m[0][0] * m[2][1]);
      ret[2][2] = deti * (m[0][0] * m[1][1] - m[0][1] * m[1][0]);
      
      return ret;
   }
   
   /**
    * Returns the determinant of the 3x3 matrix <code>m</code>.
    * 
    * @param m
    * @return
    */
   public final static double det3x3( double[][] m ) {
      
      return m[0][0] * (m[1][1] * m[2][2] - m[2][1] * m[1][2]) -
             m[0][1] * (m[1][0] * m[2][2] - m[2][0] * m[1][2]) +
             m[0][2] * (m[1][0] * m[2][1] - m[2][0] * m[1][1]);
   }
   
   /**
    * Returns the determinant of the 2x2 matrix <code>m</code>.
    * 
    * @param m the matrix.
    * @return the determinant
    */
   public final static double det2x2(double[][] m) {
      
      return m[0][0] * m[1][1] - m[0][1] * m[1][0];
   }
   
   /**
    * Returns the inverse of the 2x2 matrix <code>m</code>.
    * 
    * @param m the matrix
    * @return m^-1
    */
   public static double[][] inv2x2(double[][] m) {
      double[][] ret = new double[2][2];
      // A singular matrix gives an infinite deti, and the entries become infinite or NaN.
      double deti = 1.0 / det2x2(m);
      
      ret[0][0] =  deti * m[1][1];
      ret[0][1] = -deti * m[0][1];
      ret[1][0] = -deti * m[1][0];
      ret[1][1] =  deti * m[0][0];
      
      return ret;
   }
   
   /**
    * Calculates the lateral cone area of a truncated cone.
    * 
    * @param R
    * @param r
    * @param height
    * @return the lateral surface area
    */
   public static double truncatedLateralConeArea(double R, double r, double height) {
      // This is pi times the sum of the radii times the slant height; with R = r it reduces to
      // 2*pi*r*height, the side of a cylinder.
      return Math.PI * (R + r) * Math.sqrt((height * height + (R - r) * (R - r)));
   }
   
   /**
    * Returns the inverse hyperbolic sine of x.
    * 
    * @param x
    * @return
    */
   public final static double asinh(double x) {
      return Math.log(x + Math.sqrt(1 + x * x));
   }
   
   /**
    * Calculates whether a path in the x-y plane is traversed in a clockwise or
    * counter-clockwise direction.
    * 
    * @param xy x coordinates in array 0, y coordinates in array 1
    * @return clockwise/counterclockwise (true/false)
    */
   public static boolean clockwisePath(double[][] xy) {
      double x[] = xy[0];
      double y[] = xy[1];
      
      // The first segment is the reference. The loop returns at the first following segment that
      // is not parallel to it within EPS, so only that turn decides, and a positive cross product,
      // a left turn, reports false. At least two points are needed.
      double x1 = x[1] - x[0];
      double y1 = y[1] - y[0];
      
      final double EPS = 1.0E-12;
      
      for (int i = 1; i < x.length - 1; i++) {
         double x2 = x[i + 1] - x[i];
         double y2 = y[i + 1] - y[i];
         
         // The cross product between the line segments gives the direction.
         double cross = x1*y2 - y1*x2;
         if (Math.abs(cross) > EPS)
            return !(cross > 0.0);
      }
      
      throw new RuntimeException("Could not determine direction in clockwisePath()");
   }
   
   
   /**
    * Bins the matrix <code>a</code> in both dimensions according to the bin sizes <code>binSizeRows</code>
    * and <code>binSizeColumns</code>. For binning in only one dimension, make binSizeRows or
    * binSizeColumns = 1. Each element of the result is the mean of the elements in its bin.
    * <br><br>
    * If <code>a.length</code>/<code>binSizeRows</code> or <code>a[0].length</code>/<code>binSizeColumns</code> is not
    * an integer the remaining rows or columns at the edge are left out.
    * 
    * @param binSizeRows number of rows to include in one bin.
    * @param binSizeColumns number of columns to include in one bin.
    * @return a binned matrix representation of <code>a</code>.
    */
   public static double[][] bin2D(double[][] a, int binSizeRows, int binSizeColumns) {
      return bin2D(a, binSizeRows, binSizeColumns, false);
   }
   
   /**
    * Bins the matrix <code>a</code> in both dimensions according to the bin sizes <code>binSizeRows</code>
    * and <code>binSizeColumns</code>. For binning in only one dimension, make binSizeRows or
    * binSizeColumns = 1. Each element of the result is the mean of the elements in its bin.
    * <br><br>
    * If <code>a.length</code>/<code>binSizeRows</code> or <code>a[0].length</code>/<code>binSizeColumns</code> is not
    * an integer the remaining rows or columns at the edge are left out.
    * 
    * @param binSizeRows number of rows to include in one bin.
    * @param binSizeColumns number of columns to include in one bin.
    * @param excludeNaN does not include NaN values in binning (a bin is NaN if all its values are NaN).
    * @return a binned matrix representation of <code>a</code>.
    */
   public static double[][] bin2D(double[][] a, int binSizeRows, int binSizeColumns, boolean excludeNaN) {
      // With both bin sizes 1 the input array itself is returned, not a copy.
      if (binSizeRows == 1 && binSizeColumns == 1) {
         return a;
      }
      
      // Integer division drops a partial bin. Example: a 5 by 5 input with bin size 2 gives 2 by 2
      // and ignores the last row and column.
      int binnedImageSizeX = a[0].length / binSizeColumns;
      int binnedImageSizeY = a.length / binSizeRows;
      double[][] ret = new double[binnedImageSizeY][binnedImageSizeX];
      
      for (int i = 0; i < ret.length; i++) {
         for (int j = 0; j < ret[0].length; j++) {
            
            double sum = 0.0;
            int numElementsInSum = 0;
            
            for (int k = 0; k < binSizeRows; k++) {
               for (int l = 0; l < binSizeColumns; l++) {
                  double elem = a[i * binSizeRows + k][j * binSizeColumns + l];
                  
                  if (excludeNaN && Double.isNaN(elem)) {
                     // Do nothing!
                  } else {
                     sum += elem;
                     numElementsInSum++;
                  }
               }
            }            
            // A bin is empty only when excludeNaN skipped all of it. Without excludeNaN, one NaN
            // element makes the bin NaN through the sum.
            ret[i][j] = (numElementsInSum == 0) ? Double.NaN : sum / numElementsInSum;
         }
      }
      
      return ret;
   }
   
   /**
    * Calculates the intersection of a line and a plane.
    * <br><br>
    * The line is given by the point PL and the direction VL, and the plane by the point PP and the two
    * vectors VP1 and VP2 lying in the plane, i.e. S(u,v) = PP + u(VP1) + v(VP2).
    * 
    * @return x,y,z coordinates for the intersection
    */
   public final static double[] intersectionLinePlane(double[] PL, double[] VL, double[] PP, double[] VP1, double[] VP2) {
      // calculate the variables that will be used several times in this calculation
      double A = VL[1] * VP1[0] - VL[0] * VP1[1];
      // The solution divides by t2_down, by B and by VL[0], so all three must be non-zero.
      double B = VL[1] * VP1[2] - VP1[1] * VL[2];
      
      double t2_up = A * (VL[2] * (PP[1] - PL[1]) - VL[1] * (PP[2] - PL[2])) - B * (VL[0] * (PP[1] - PL[1]) - VL[1] * (PP[0] - PL[0]));
      double t2_down = B * (VP2[1] * VL[0] - VP2[0] * VL[1]) - A * (VL[2] * VP2[1] - VP2[2] * VL[1]);
      
      double t2 = t2_up / t2_down;
      double t1 = (VL[2] * (PP[1] + t2 * VP2[1] - PL[1]) - VL[1] * (PP[2] + t2 * VP2[2] - PL[2])) / B;
      double t  = (PP[0] + t1 * VP1[0] + t2 * VP2[0] - PL[0]) / VL[0];

      return new double[] {PL[0] + t * VL[0], PL[1] + t * VL[1], PL[2] + t * VL[2]};
   }
   
   /**
    * Returns a set of grid points inside a 2D circular surface with normal
    * given by <code>normalVector</code> and center point at <code>middlePoint</code>.
    * <br><br>
    * The square around the circle is divided into nGridPointsPerDimension x nGridPointsPerDimension
    * small squares and the grid points are the middle points of the small squares that lie within
    * the circle. Only the central point is returned for nGridPointsPerDimension=1.
    * 
    * @param middlePoint the center point in real space coordinates
    * @param normalVector normal to the circle
    * @param radius the circle radius
    * @param nGridPointsPerDimension the number of grid points along each side of the square around the circle.
    * @return a double vector with three vectors each containing all x, y and z coordinates,
    *           respectively, of all grid points inside the circular surface
    */
   public final static double[][] gridPointsOnCircle(double[] middlePoint, double[] normalVector, double radius, int nGridPointsPerDimension) {
      
      // Returns central point if there are only one point in the circular surface
      if (nGridPointsPerDimension == 1)
         return new double[][] {{middlePoint[0]}, {middlePoint[1]}, {middlePoint[2]}};
      
      // Defines the length of the sides of the small square for each gridpoint.
      double da = 2 * radius / nGridPointsPerDimension;
      // Example: radius 1 with 2 points per dimension gives da = 1 and points at +-0.5 along each
      // axis, all 0.707 from the centre, so all four are kept.
      double db = da;
      
      // Calculates two orthogonal vectors with length 1 that are orthogonal to normalVector.
      double[][] perpVectors = perpVectors(normalVector, true);
      // The perpendicular vectors are normalised, so da and db are real distances in the plane of
      // the circle.
      double[] perpVector1 = perpVectors[0];
      double[] perpVector2 = perpVectors[1];
      
      // Lower left point in grid
      double xStart = middlePoint[0] - radius * perpVector1[0] - radius * perpVector2[0];
      double yStart = middlePoint[1] - radius * perpVector1[1] - radius * perpVector2[1];
      double zStart = middlePoint[2] - radius * perpVector1[2] - radius * perpVector2[2];
      
      // Vectors in which the grid points are stored.
      DynamicDoubleArray xValues = new DynamicDoubleArray();
      DynamicDoubleArray yValues = new DynamicDoubleArray();
      DynamicDoubleArray zValues = new DynamicDoubleArray();
      
      // Calculates the grid
      for (int i = 0; i < nGridPointsPerDimension; i++) {
         for (int j = 0; j < nGridPointsPerDimension; j++) {
            
            double x = xStart + (0.5 + i) * da * perpVector1[0] + (0.5 + j) * db * perpVector2[0];
            double y = yStart + (0.5 + i) * da * perpVector1[1] + (0.5 + j) * db * perpVector2[1];
            double z = zStart + (0.5 + i) * da * perpVector1[2] + (0.5 + j) * db * perpVector2[2]; 
            
            // Only adds gridpoints that are within the circular surface
            if (Algorithms.veclength(new double[] {x -middlePoint[0], y - middlePoint[1], z - middlePoint[2]}) <= radius) {
               xValues.add(x);
               yValues.add(y);
               zValues.add(z);
            }
         }
      }
      
      // Removes unused capacity.
      xValues.trim();
      yValues.trim();
      zValues.trim();
      
      return new double[][] {xValues.getArray(), yValues.getArray(), zValues.getArray()};
   }
   
   /**
    * Returns a normalized vector with <code>length</code> units from input
    * <code>vector</code>. Length should not be negative.
    * 
    * @param vector a vector
    * @param length the length of the normalized vector in units
    * @return a normalized vector.
    */
   public final static double[] normaliseVector(double[] vector, double length) {
      double[] normalisedVec = new double[vector.length];
      
      // Calculates vectors length
      double vectorLength = 0.0;
      for (int i = 0; i < vector.length; i++)
         vectorLength += vector[i] * vector[i];
      // A zero vector gives NaN components.
      vectorLength = Math.sqrt(vectorLength);
      
      // Normalises the input vector and stores the result in normalisedVec
      for (int i = 0; i < vector.length; i++)
         normalisedVec[i] = vector[i] / vectorLength * length;
      
      return normalisedVec;
   }
   
   /**
    * Returns normalized vector with unit length from input
    * <code>vector</code>.
    * 
    * @param vector
    * @return
    */
   public final static double[] normaliseVector(double[] vector) {
      return normaliseVector(vector, 1.0);
   }
   
   /**
    * Finds two arbritrary orthogonal vectors, perpVectors, to vector and stores them in the array
    * perpVectors, where perpVectors[0] = perpVector1 and perpVectors[1] = perpVector2.
    * <br><br>
    * The perpendicular vectors are retrieved in the following way:
    * <ol>
    *    <li>PerpVector1 is the cross product of vector and a constant array. If this is zero another
    *        constant array is used.</li>
    *    <li>PerpVector2 is then calculated using the cross product of vector and perpVector1.</li>
    * </ol>
    * 
    * @param vector
    * @param normaliseToOne
    * @return
    */
   @Deprecated
   public static double[][] perpVectors(double[] vector, boolean normaliseToOne) {
     // Any vector parallel to (1, 1, 1) has a zero cross product with the first constant. The
     // second constant is not parallel to (1, 1, 1), so the fallback is non-zero for any non-zero
     // vector.
     double[][] perpVectors       = new double[2][];
     
     /*
      * Calculate arbitrarily and then using the newly created vector calculate the final
      * vector which is orthogonal to both arbitrarily calculated vector and vector.
      */ 
     perpVectors[0] = Algorithms.cross(vector, new double[] {0.001, 0.001, 0.001});
     
     // If vector is parallel to the constant array, use another one.
     if(Algorithms.veclength(perpVectors[0])==0)
       perpVectors[0] = Algorithms.cross(vector, new double[] {0.101, 0.001, 0.001});
     
     // perpVectors[0] is already orthogonal to vector, so their cross product is orthogonal to
     // both. Without normalising, its length is |vector| times |perpVectors[0]|.
     perpVectors[1] = Algorithms.cross(vector, perpVectors[0]);
     
     if(normaliseToOne){
       // normalise vectors
       perpVectors[0] = normaliseVector(perpVectors[0], 1.0);
       perpVectors[1] = normaliseVector(perpVectors[1], 1.0);
     }
     
     return perpVectors;
   }
   
   /**
    * Finds two oriented orthogonal vectors, perpVectors, to vector and stores them in the array
    * perpVectors, where perpVectors[0] = perpVector1 and perpVectors[1] = perpVector2. The perpendicular
    * axes are oriented such that perpendicular vector 1 is parallel to the xy-plane and perpendicular
    * vector 2 has a non-negative z component.
    * 
    * @param vector a 3 component double array.
    * @param normaliseToOne 
    * @return
    */
   public static double[][] perpVectorsOriented(double[] vector, boolean normaliseToOne) {
     double[][] perpVectors       = new double[2][];
     
     // (1, -vx/vy, 0) has a zero dot product with vector and a zero z component, so it lies in the
     // xy-plane. vector[1] must be non-zero.
     perpVectors[0] = new double[]{1, -vector[0]/vector[1], 0};
     perpVectors[1] = Algorithms.cross(vector, perpVectors[0]);
     
     // Flipping the sign keeps perpVectors[1] orthogonal to both and makes its z component
     // non-negative.
     if (perpVectors[1][2] < 0) {
        perpVectors[1][0] *= -1;
        perpVectors[1][1] *= -1;
        perpVectors[1][2] *= -1;
     }
     
     if(normaliseToOne){
       // normalise vectors
       perpVectors[0] = normaliseVector(perpVectors[0], 1.0);
       perpVectors[1] = normaliseVector(perpVectors[1], 1.0);
     }
     
     return perpVectors;
   }
   
   /**
    * Takes a vector of wrapped phase values and adds multiples of 2 pi to
    * the values to produce continuity.
    * 
    * @param phi the phi values
    * @return array of unwrapped phi values.
    */
   public final static double[] unwrap(double[] phi) {
      double[] ret = new double[phi.length];
      double TWOPI = 2 * Math.PI;
      // Each step is shifted by whole turns into [-pi, pi] before it is added. Example: {3.0,
      // -3.0} has a step of -6.0, shifted to 0.283, giving {3.0, 3.283}. An empty array throws
      // here.
      ret[0] = phi[0];
      
      for (int i = 0;i < phi.length - 1; i++) {
         double dphi = phi[i + 1] - phi[i];
         
         while (dphi >  Math.PI) dphi -= TWOPI;
         while (dphi < -Math.PI) dphi += TWOPI;
         ret[i + 1] = ret[i] + dphi;
      }
      
      return ret;
   }
   
   /**
    * Calculates the cumulative sum of the vector        
    * 
    * @param v
    * @return
    */
   public final static double[] cumsum(double[] v) {
      double[] ret = new double[v.length];

      ret[0] = v[0];
      
      for (int i = 1; i < ret.length; i++)
         ret[i] = ret[i - 1] + v[i];
      
      return ret;
   }
   
   /**
    * Binary search in the ascending array x.
    *
    * @param x an ascending array, for example a cumulative distribution.
    * @param xv the value to search for.
    *
    * @return the index of the last element in x that is less than or equal to xv, -1 if xv is below the
    *         first element and x.length if xv is above the last element.
    **/
   public static final int binarySearch(double[] x, double xv) {
      int num = x.length;

      // Values outside [x[0], x[num-1]] are answered before the search, so the loop only runs for
      // values inside that range.
      if(xv > x[num-1]){
         return x.length;
      }else if(xv < x[0]){
         return -1;
      }
      int ju, jm, jl; //Initialize lower and upper limits.
      // jl = -1 and ju = num act as virtual ends. The loop keeps x[jl] <= xv < x[ju] and stops
      // when the two are adjacent, leaving jl at the last index with x[jl] <= xv. Example: x = {0,
      // 1, 2} and xv = 1.5 give 1.
      jl=-1;
      ju=num;
      while (ju-jl > 1) { //If we are not yet done.
         // ju - jl >= 2 and ju >= 1 here, so the sum is never negative and the shift equals
         // division by 2.
         jm=(ju+jl) >> 1; //Compute a midpoint.
         if (xv >= x[jm])
            jl=jm; //and replace either the lower limit
         else
            ju=jm; // or the upper limit, as appropriate.
      } // Repeat until the test condition is satisfied.

      // A value equal to the first element maps to 0 even when x starts with repeated values, and
      // a value equal to the last element maps to num-2, the start of the last interval, instead
      // of num-1.
      if(xv > x[num-1]){
         return num;
      }else if(xv == x[0]){
         return 0;
      }else if(xv == x[num-1] ){
         return num-2;
      }

      return jl;
   }
   
   /**
    * Creates the contour line segments of the function <code>fp</code> for the value <code>cval</code>.
    * <code>fp[i][j]</code> corresponds to the value of the function at <code>xp[i]</code>, <code>yp[j]</code>.
    * Each cell of the grid is handled with contourSegment.
    *
    * @param xp point coordinates (x).
    * @param yp point coordinates (y).
    * @param fp the function values.
    * @param cval the value of fp at which contours should be created.
    * 
    * @see #contourSegment
    * @return the line segments of the contour, each segment consisting of two points, i.e.<br>
    *         contour = [[[x1, y1], [x2, y2]], ...]
    */
   public final static double[][][] contour(double[] xp, double[] yp, double[][] fp, double cval) {
      ArrayList<double[][]> lineSegs = new  ArrayList<double[][]>();
      double[][][] ret;
      
      // fp is indexed [x][y], so cell (i, j) has the corners fp[i][j], fp[i+1][j], fp[i+1][j+1]
      // and fp[i][j+1] in the order contourSegment expects.
      for(int i=0; i<xp.length-1; i++){
         for(int j=0; j<yp.length-1; j++){
            
            ret = contourSegment(xp[i], yp[j], xp[i+1]-xp[i], yp[j+1]-yp[j], fp[i][j], fp[i+1][j], fp[i+1][j+1], fp[i][j+1],cval, null);
            
            // Cells without a contour return null, and the two-segment cases add both of their
            // segments.
            if(ret!=null)
               for(int h=0; h<ret.length; h++)
                  lineSegs.add(ret[h]);
         }
      }
      
      return lineSegs.toArray(new double[lineSegs.size()][][]);
   }
   
   /**
    * Returns coordinates of the contour line that passes through the cell at
    * <code>ixstart</code>, <code>iystart</code>.
    *
    * @param xp point coordinates (x).
    * @param yp point coordinates (y).
    * @param fp the function values.
    * @param ixstart the i:th cell in xp at which the specified contour should be traced
    * @param iystart the j:th cell in yp at which the specified contour should be traced
    * @param cval the value of fp at which the contour should be traced.
    * 
    * @see #contour
    * 
    * @return the x and y coordinates of the contour line, or null if the start cell contains no contour.
    */
   public final static double[][] contourTrace(double[] xp, double[] yp, double[][] fp, int ixstart, int iystart,double cval) {

      double[][][] firstLineSegs = contourSegment(xp[ixstart], yp[iystart], xp[ixstart+1]-xp[ixstart], yp[iystart+1]-yp[iystart], fp[ixstart][iystart], fp[ixstart+1][iystart], fp[ixstart+1][iystart+1], fp[ixstart][iystart+1], cval, null);
      
      if(firstLineSegs==null)
         return null;
      
      DynamicDoubleArray x0   = new DynamicDoubleArray(100);
      DynamicDoubleArray y0   = new DynamicDoubleArray(100);
      DynamicDoubleArray x1   = new DynamicDoubleArray(100);
      DynamicDoubleArray y1   = new DynamicDoubleArray(100);
      
      // visited is shared by both trace directions, so the reverse trace cannot walk back over
      // cells the forward trace used.
      boolean[][] visited  = new boolean[fp.length][fp[0].length];
      double tol              = 1e-12;
      double[] x              = null;
      double[] y              = null;
      
      // The forward trace starts from the first end of the start cell's segment; the second end is
      // kept to test for a closed loop and to seed the reverse trace.
      x0.add(firstLineSegs[0][0][0]);
      y0.add(firstLineSegs[0][0][1]);
      // If the forward trace ends on the other end of the start segment, the contour went all the
      // way round and is closed. Otherwise a reverse trace from that end supplies the rest of the
      // line.
      visited[ixstart][iystart] = true;
      //trace one direction
      singleSidedContourTrace(xp, yp, fp, ixstart, iystart, visited, cval, x0, y0);
      //if it is not a closed surface include reverse direction
      if(! (Math.abs(x0.getArray()[x0.size()-1] - firstLineSegs[0][1][0]) < tol && Math.abs(y0.getArray()[y0.size()-1] - firstLineSegs[0][1][1]) < tol) ){
         //trace reverse direction
         x1.add(firstLineSegs[0][1][0]);
         y1.add(firstLineSegs[0][1][1]);
         
         singleSidedContourTrace(xp, yp, fp, ixstart, iystart, visited, cval, x1, y1);
         
         // The forward points are reversed, so the joined line runs from the far end of the
         // forward trace, through the start segment, to the far end of the reverse trace.
         double[] xp0 = x0.getTrimmedArray();
         double[] yp0 = y0.getTrimmedArray();
         double[] xp1 = x1.getTrimmedArray();
         double[] yp1 = y1.getTrimmedArray();
         
         x = new double[xp0.length+xp1.length];
         y = new double[xp0.length+xp1.length];

         int i;
         for(i=0; i<xp0.length; i++){
            x[i] = xp0[xp0.length-i-1];
            y[i] = yp0[yp0.length-i-1];
         }

         for(i=0; i<xp1.length; i++){
            x[i+xp0.length] = xp1[i];
            y[i+yp0.length] = yp1[i];
         }
      }else{
         //close the surface
         x0.add(firstLineSegs[0][0][0]);
         // Repeating the seed point makes the first and last points of a closed contour equal.
         y0.add(firstLineSegs[0][0][1]);
         x = x0.getTrimmedArray();
         y = y0.getTrimmedArray();
      }
      
      return new double[][] {x, y};
   }
   
   /**
    * Traces the contour in one direction from the last point in x, y, appending the points
    * found to x and y until no connecting unvisited cell is found.
    * 
    * @param xp
    * @param yp
    * @param fp
    * @param ix
    * @param iy
    * @param visited
    * @param cval
    * @param x
    * @param y
    */
   private final static void singleSidedContourTrace(double[] xp, double[] yp, double[][] fp, int ix, int iy, boolean[][] visited, double cval, DynamicDoubleArray x, DynamicDoubleArray y) {
      int[] n = new int[1];
      int[] ixv = new int[1]; 
      int[] iyv = new int[1];
      int iprevx=-1;
      int iprevy=-1;
      // The buffers must hold exactly the seed point on entry, so index 0 is both the first and
      // the current point.
      double cx = x.getArray()[0];
      double cy = y.getArray()[0];
      double tol = 1e-12;
      double[][][] lineSegs;
      
      // The loop ends when no unvisited neighbour continues the contour, which covers both the
      // grid border and a loop that has come back to the already visited start cell.
      for(;;){
         ixv[0] = ix;
         iyv[0] = iy;
         lineSegs = findSurrounding(xp,  yp, fp, visited, cval, ixv, iyv, n, cx, cy);
         
         if(lineSegs==null)
            break;
         
         iprevx=ix;
         iprevy=iy;
         ix = ixv[0];
         iy = iyv[0];
         
         // The new cell's segment can point either way, so the end that equals the current point
         // is already recorded and the other end is appended.
         if(Math.abs(cx-lineSegs[0][0][0]) < tol && Math.abs(cy-lineSegs[0][0][1]) < tol){
            cx = lineSegs[0][1][0];
            cy = lineSegs[0][1][1];
            
            x.add(cx);
            y.add(cy);
            visited[ix][iy] = true;
         }else if(Math.abs(cx-lineSegs[0][1][0]) < tol && Math.abs(cy-lineSegs[0][1][1]) < tol){
            cx = lineSegs[0][0][0];
            cy = lineSegs[0][0][1];
            
            x.add(cx);
            y.add(cy);
            visited[ix][iy] = true;
         }else{
            break;
         }
      }
   }
   
   

   
   /**
    *
    * Searches the cells surrounding cell icx, icy for an unvisited cell whose contour segment
    * starts or ends at the point (prevx, prevy).
    *
    * @param xp point coordinates (x).
    * @param yp point coordinates (y).
    * @param fp the function values.
    * @param visited cells already visited. Cells without contour are marked as visited.
    * @param cval the value of fp at which contours should be created.
    * @param icx x-index of the cell, changed to x-index of the next cell upon return.
    * @param icy y-index of the cell, changed to y-index of the next cell upon return.
    * @param n receives the contourSegment case of the last cell examined
    * @param prevx the previous x coordinate on the contour.
    * @param prevy the previous y coordinate on the contour.
    * 
    * @return the line segments of the contour in the next cell, or null if none was found.
    */
   public final static double[][][] findSurrounding(double[] xp, double[] yp, double[][] fp, boolean[][] visited, double cval, int[] icx, int[] icy, int[] n, double prevx, double prevy){
      
      int numx = xp.length;
      int numy = yp.length;
      double tol = 1e-12;
      double dx, dy, f00, f10, f11, f01;

      // corners is walked in a fixed ring order, and the first unvisited neighbour whose segment
      // touches (prevx, prevy) is taken, so this order decides the path when two neighbours
      // qualify.
      for(int i=0; i<8; i++){
         int ix = icx[0] + corners[i][0];
         int iy = icy[0] + corners[i][1];
         
         // Cells are indexed by their lower-left grid point, so valid cell indices run up to
         // numx-2 and numy-2.
         if(ix >= 0  &&  ix < numx-1  &&  iy >= 0  &&  iy < numy-1 && !visited[ix][iy]){
            dx  = xp[ix+1] - xp[ix];
            dy  = yp[iy+1] - yp[iy];
            f00 = fp[ix][iy];
            f10 = fp[ix+1][iy];
            f11 = fp[ix+1][iy+1];
            f01 = fp[ix][iy+1];
            
            double[][][] lineSegs =  contourSegment(xp[ix], yp[iy], dx, dy, f00, f10, f11, f01, cval, n);
            
            // Cells without a contour are marked visited here so later searches skip them. Cells
            // with a contour are marked by the caller only once the trace moves into them. Only
            // the first segment is compared, so in the two-segment cases 5 and 10 the second
            // segment is never followed from here.
            if(n[0]!=0 && n[0]!=15){
               // Either end of the neighbour's segment may be the shared point, because segment
               // direction follows the case table and not the tracing direction.
               if(Math.abs(lineSegs[0][0][0] - prevx) < tol  &&  Math.abs(lineSegs[0][0][1] - prevy) < tol){
                  // icx and icy change only on success; when null is returned they still hold the
                  // caller's cell.
                  icx[0] = ix;
                  icy[0] = iy;
                  return lineSegs;
               }else if(Math.abs(lineSegs[0][1][0] - prevx) < tol  &&  Math.abs(lineSegs[0][1][1] - prevy) < tol){
                  icx[0] = ix;
                  icy[0] = iy;
                  return lineSegs;
               }
            }else
               visited[ix][iy] = true;
         }
      }
      
      return null;
   }
   
   
   /**
    * Calculates the contour segments in the cell with the corners (x00, y00), (x00+dx, y00),
    * (x00+dx, y00+dy) and (x00, y00+dy) having the function values f00, f10, f11 and f01,
    * for the contour level <code>cval</code> (marching squares).
    *
    * @param x00 x-position of corner 0
    * @param y00 y-position of corner 0
    * @param dx interval in x-dimension.
    * @param dy interval in y-dimension.
    * @param cval the value at which contours should be created.
    * @param nv receives the cell case if not null. An array of length 1.
    *
    * @return a noSegments*2*2 array with the end points of each segment, or null if the cell has no contour.
    *         noSegments = 1 for all cases but cases 5 and 10 (ambiguous cases) which have noSegments=2.
    */
   public final static double[][][] contourSegment(double x00, double y00, double dx, double dy, double f00, double f10, double f11, double f01, double cval, int[] nv) {
      double[][][] ret = null;
      int n = 0;
      
      // Each corner above cval sets one bit: f00 adds 1, f01 adds 2, f11 adds 4 and f10 adds 8. A
      // case n and its complement 15-n cut the same edges, so they share a branch, and 0 and 15
      // leave ret null. Example: only f00 above cval gives n = 1, a segment from the left edge to
      // the bottom edge.
      if(f00 > cval)     //corner (x00, y00)
         n++;
      if(f10 > cval)     //corner (x00+dx, y00)
         n+=8;
      if(f11 > cval)     //corner (x00+dx, y00+dy)
         n+=4;
      if(f01 > cval)     //corner (x00, y00+dy)
         n+=2;
      
      // Each edge crossing is computed with the same expression and the same corner values as in
      // the neighbour cell that shares the edge, so shared end points come out bit-identical. The
      // 1e-12 end point matching in findSurrounding and singleSidedContourTrace relies on this.
      switch(n){
         case 1:
         case 14:
            ret = new double[1][2][2];
            ret[0][0][0] = x00;
            // A crossing is interpolated linearly along its edge; for example f00 = 0, f01 = 4 and
            // cval = 1 place it a quarter of dy above y00.
            ret[0][0][1] = y00 + dy*(cval - f00)/(f01 - f00);
            ret[0][1][0] = x00 + dx*(cval - f00)/(f10 - f00);
            ret[0][1][1] = y00;
            break;
         case 2:
         case 13:
            ret = new double[1][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy*(cval-f00)/(f01 - f00);
            ret[0][1][0] = x00 + dx*(cval-f01)/(f11-f01);
            ret[0][1][1] = y00 + dy;
            break;
         case 3:
         case 12:
            ret = new double[1][2][2];
            ret[0][0][0] = x00 + dx*(cval - f00)/(f10 - f00);
            ret[0][0][1] = y00;
            ret[0][1][0] = x00 + dx*(cval-f01)/(f11-f01);
            ret[0][1][1] = y00 + dy;
            break;
         case 4:
         case 11:
            ret = new double[1][2][2];
            ret[0][0][0] = x00 + dx*(cval-f01)/(f11-f01);
            ret[0][0][1] = y00 +dy;
            ret[0][1][0] = x00 + dx;
            ret[0][1][1] = y00 + dy*(cval - f10)/(f11 - f10);
            break;
         // n = 5 means f00 and f11 are above cval. The crossings are paired left-bottom and
         // top-right, a fixed pairing that does not look at the cell centre.
         case 5:            //Ambiguous case, two segments
            ret = new double[2][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy*(cval-f00)/(f01 - f00);
            ret[0][1][0] = x00 + dx*(cval - f00)/(f10 - f00);
            ret[0][1][1] = y00;
            ret[1][0][0] = x00 + dx*(cval-f01)/(f11-f01);
            ret[1][0][1] = y00+ dy;
            ret[1][1][0] = x00 + dx;
            ret[1][1][1] = y00 + dy*(cval-f10)/(f11 - f10);
            break;
         case 6:
         case 9:
            ret = new double[1][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy*(cval-f00)/(f01 - f00);
            ret[0][1][0] = x00 + dx;
            ret[0][1][1] = y00 + dy*(cval-f10)/(f11 - f10);
            break;
         case 7:
         case 8:
            ret = new double[1][2][2];
            ret[0][0][0] = x00 + dx*(cval - f00)/(f10 - f00);
            ret[0][0][1] = y00;
            ret[0][1][0] = x00 + dx;
            ret[0][1][1] = y00 + dy*(cval-f10)/(f11 - f10);
            break;
         // n = 10 means f10 and f01 are above cval. The crossings are paired left-top and
         // bottom-right.
         case 10:                     //Ambiguous case, two segments
            ret = new double[2][2][2];
            ret[0][0][0] = x00;
            ret[0][0][1] = y00 + dy*(cval-f00)/(f01 - f00);
            ret[0][1][0] = x00 + dx*(cval-f01)/(f11-f01);
            ret[0][1][1] = y00 + dy;
            ret[1][0][0] = x00 + dx*(cval-f00)/(f10-f00);
            ret[1][0][1] = y00;
            ret[1][1][0] = x00 + dx;
            ret[1][1][1] = y00 + dy*(cval-f10)/(f11 - f10);
            break;
      }

      // nv is written for every cell, including cases 0 and 15, so callers can tell an empty cell
      // from one with a contour.
      if(nv!=null)
         nv[0] = n;

      return ret;
   }

   /************************************************************************************/
   /*                                    Sorting arrays                                */
   /*                     (Array elements that implements Comparable)                  */
   /************************************************************************************/

   /**
    * Sorts the Comparable array in ascending order with quicksort.
    * @param a the array to sort
    * @param ia returns the order of the indices in a that are sorted.
    * */
   public static final void quicksortComparable(Comparable[] a,int[] ia) {
      // ia must be at least as long as a.
      if(ia!=null)
         for(int i=0;i<a.length;i++)
            ia[i] = i;
      quicksortpartComparable(a,0,a.length-1,ia);
   }

   /**
    * Recursive quicksort of the part of a between left and right.
    */
   private static final void quicksortpartComparable(Comparable[] a,int left,int right, int[] ia) {
      int i;
      if(right<=left){return;}
      i = partitionObjectComparable(a,left,right,ia);
      quicksortpartComparable(a,left,i-1,ia);
      quicksortpartComparable(a,i+1,right,ia);
   }

   /**
    * Partitions the part of a between left and right around the element a[right].
    */
   private static final int partitionObjectComparable(Comparable[] a, int left, int right, int[] ia) {
      // Same scheme as partition for doubles, with compareTo in place of <; a[right] is the pivot
      // and the stop for the upward scan.
      int i=left-1,j=right;
      while(true) {
         while(a[++i].compareTo(a[right])<0);
         while(a[right].compareTo(a[--j])<0 && j!=left);
         if(i>=j)
            break;
         Comparable swap = a[i];
         a[i] = a[j];
         a[j] = swap;
         if(ia!=null){
            int iswap = ia[i];
            ia[i] = ia[j];
            ia[j] = iswap;
         }
      }
      Comparable swap = a[i];
      a[i] = a[right];
      a[right] = swap;
      if(ia!=null){
         int iswap = ia[i];
         ia[i] = ia[right];
         ia[right] = iswap;
      }
      return i;
   }


   /**
    * Sorts the array in ascending order with quicksort.
    * @param a the array to sort
    * @param ia order of the sorted indices in a
    * */
   public static final void quicksort(double[] a, int[] ia) {
      // ia starts as the identity 0..n-1 and must be at least as long as a.
      if(ia!=null)
         for(int i=0;i<a.length;i++)
            ia[i] = i;
      quicksortpart(a,0,a.length-1,ia);
   }

   /**
    * Sorts the array in ascending order with quicksort.
    * @param a the array to sort
    * @param ia order of the sorted indices in a
    * */
   public static final void quicksortInt(int[] a, int[] ia) {
      if(ia!=null)
         for(int i=0;i<a.length;i++)
            ia[i] = i;
      quicksortpartInt(a,0,a.length-1,ia);
   }

   /**
    * Reorders the entries in a according to the order of the indices in ia.
    *
    * @param a
    * @param ia the new index order
    */
   public static final void order(double[] a, int[] ia) {
      // The clone keeps the old values readable while a is overwritten. ia[i] is the old position
      // whose value moves to position i, as quicksort produces it.
      double[] ac = a.clone();

      for(int i=0;i<a.length;i++)
         a[i] = ac[ia[i]];
   }

   /**
    * Reorders the entries in a according to the order of the indices in ia.
    *
    * @param a list with entries of any type.
    * @param ia the new index order
    */
   public static final void order(Object[] a, int[] ia) {
      Object[] ac = a.clone();
      for(int i=0;i<a.length;i++)
         a[i] = ac[ia[i]];
   }

   /**
    * Main method for sorting.
    */
   private static final void quicksortpart(double[] a,int left,int right, int[] ia) {
      int i;
      // Ranges of zero or one element are already sorted.
      if(right<=left){return;}
      i = partition(a,left,right,ia);
      quicksortpart(a,left,i-1,ia);
      quicksortpart(a,i+1,right,ia);
   }

   /**
    * Main method for sorting.
    */
   private static final void quicksortpartInt(int[] a,int left,int right, int[] ia) {
      int i;
      if(right<=left){return;}
      i = partitionInt(a,left,right,ia);
      quicksortpartInt(a,left,i-1,ia);
      quicksortpartInt(a,i+1,right,ia);
   }

   /**
    * Partitions the part of a between left and right around the element a[right].
    */
   private static final int partition(double[] a, int left, int right, int[] ia) {
      // a[right] is the pivot and also stops the upward scan, since a[++i] < a[right] is false at
      // i = right, so i never runs past the range. The downward scan has no such stop and is
      // bounded by j != left.
      int i=left-1,j=right;
      // Elements equal to the pivot stop both scans and are swapped, which spreads runs of equal
      // values over both sides.
      while(true) {
         while(a[++i]<a[right]);

         while(a[right]<a[--j] && j!=left);

         if(i>=j)
            break;
         double swap = a[i];
         a[i] = a[j];
         a[j] = swap;
         // ia is permuted in step with a, so after sorting ia[k] is the original index of the k-th
         // smallest value.
         if(ia!=null){
            int iswap = ia[i];
            ia[i]    = ia[j];
            ia[j]    = iswap;
         }
      }
      // Swapping the pivot into position i puts it at its final sorted place, with nothing larger
      // to its left and nothing smaller to its right.
      double swap = a[i];
      a[i] = a[right];
      a[right] = swap;
      if(ia!=null){
         int iswap = ia[i];
         ia[i]    = ia[right];
         ia[right] = iswap;
      }
      return i;
   }

   /**
    * Partitions the part of a between left and right around the element a[right].
    */
   private static final int partitionInt(int[] a, int left, int right, int[] ia) {
      // Same scheme as partition for doubles, applied to ints.
      int i=left-1,j=right;
      while(true) {
         while(a[++i]<a[right]);

         while(a[right]<a[--j] && j!=left);

         if(i>=j)
            break;
         int swap = a[i];
         a[i] = a[j];
         a[j] = swap;
         if(ia!=null){
            int iswap = ia[i];
            ia[i]    = ia[j];
            ia[j]    = iswap;
         }
      }
      int swap = a[i];
      a[i] = a[right];
      a[right] = swap;
      if(ia!=null){
         int iswap = ia[i];
         ia[i]    = ia[right];
         ia[right] = iswap;
      }
      return i;
   }

   /**
    *
    * Intersection points between a number of lines and a volume boundary given by a polygon in (R, Z) rotated
    * around the z-axis. Each line is stepped from its start point with the given step length and an
    * intersection is calculated each time the line passes the boundary.
    *
    * @param positions three arrays with the x, y and z coordinates of the start points of the lines.
    * @param directions three arrays with the x, y and z components of the line directions.
    * @param boundaryR R coordinates of the boundary polygon.
    * @param boundaryZ Z coordinates of the boundary polygon.
    * @param stepLength the step length along the lines.
    * @param maxLength the maximum length to trace each line.
    * @param maxNumIntersectionsReturned the tracing of a line stops when this many intersections are found.
    *
    * @return for each line three arrays with the x, y and z coordinates of the intersections, or null if
    *         the line has no intersections.
    */
   public static double[][][] intersectionLineWithRotatedPolygonVolumeBoundary(final double[][] positions,
         final double[][] directions,
         final double[] boundaryR,
         final double[] boundaryZ,
         double stepLength,
         double maxLength,
         int maxNumIntersectionsReturned){

      // Each line gets three coordinate arrays, or null when it never crosses the boundary.
      double[][][] ret = new double[positions[0].length][3][];

      // Trace all rays
      for(int i=0; i<positions[0].length; i++){
         double[] startPos = {positions[0][i], positions[1][i], positions[2][i]};
         double[] currentPos = startPos.clone();
         double[] nextPos = new double[3];
         double r1, r2, z1, z2; // r and z coordinates for currentPoint and nextPoint.
         // The direction is normalised, so length and dist are in the units of the positions.
         double[] direction = Algorithms.normaliseVector(new double[]{directions[0][i], directions[1][i], directions[2][i]});
         boolean isWithinPolygon;
         boolean currentPosInsideBoundary = Algorithms.isWithinPolygon(Math.sqrt(currentPos[0]*currentPos[0]+ currentPos[1]*currentPos[1]),
                                                                       currentPos[2],
                                                                       boundaryR, boundaryZ);

         int numIntersections = 0;
         ArrayList<double[]> intersectionPoints = new ArrayList<double[]>();

         // Only the inside or outside state at the end of each step is compared, so boundary that
         // is entered and left within one step produces no intersection.
         for(double length = stepLength; length <= maxLength; length += stepLength){

            //Calculate next point
            nextPos[0] = startPos[0] + direction[0] * length;
            nextPos[1] = startPos[1] + direction[1] * length;
            nextPos[2] = startPos[2] + direction[2] * length;

            // Check if next point is within volume
            r2 = Math.sqrt(nextPos[0] * nextPos[0] + nextPos[1] * nextPos[1]);
            z2 = nextPos[2];

            isWithinPolygon = Algorithms.isWithinPolygon(r2, z2, boundaryR, boundaryZ);

            if(isWithinPolygon && !currentPosInsideBoundary){

               // calculated intersection with boundary
               r1 = Math.sqrt(currentPos[0]*currentPos[0]+ currentPos[1]*currentPos[1]);
               z1 = currentPos[2];

               // The 3D step is mapped to the straight chord between its end points in (R, Z), and
               // the first polygon crossing along that chord is used.
               double[][] intersections = Algorithms.intersectionLineSegmentPolygon2DOrderedAlongLineSegment(boundaryR, boundaryZ, r1, z1, r2, z2);

               // derive intersection point
               double dist = Double.NaN;
               // The crossing becomes a distance from currentPos along the 3D line, through z when
               // the line has a z component and through R otherwise.
               if(direction[2]!=0){
                  double zIntersect = intersections[1][0];
                  dist = (zIntersect - z1)/direction[2];
               }else{
                  double rIntersect = intersections[0][0];
                  double directionR = Math.sqrt(direction[0]*direction[0] + direction[1]*direction[1]);
                  dist = (rIntersect - r1)/directionR;
               }

               double[] intersectionPoint = {currentPos[0] + dist*direction[0], currentPos[1] + dist*direction[1], currentPos[2]+ dist*direction[2]};

               intersectionPoints.add(intersectionPoint);
               numIntersections++;

               currentPosInsideBoundary = true;

            }else if(!isWithinPolygon && currentPosInsideBoundary){
                  // calculated intersection with boundary
                  r1 = Math.sqrt(currentPos[0]*currentPos[0]+ currentPos[1]*currentPos[1]);
                  z1 = currentPos[2];

                  double[][] intersections = Algorithms.intersectionLineSegmentPolygon2DOrderedAlongLineSegment(boundaryR, boundaryZ, r1, z1, r2, z2);

                  // derive intersection point
                  double dist = Double.NaN;
                  if(direction[2]!=0){
                     double zIntersect = intersections[1][0];
                     dist = (zIntersect - z1)/direction[2];
                  }else{
                     double rIntersect = intersections[0][0];
                     double directionR = Math.sqrt(direction[0]*direction[0] + direction[1]*direction[1]);
                     dist = (rIntersect - r1)/directionR;
                  }

                  double[] intersectionPoint = {currentPos[0] + dist*direction[0], currentPos[1] + dist*direction[1], currentPos[2]+ dist*direction[2]};

                  intersectionPoints.add(intersectionPoint);
                  numIntersections++;
                  currentPosInsideBoundary = false;
            }

            // Each step adds at most one point and the check follows every step, so no more than
            // maxNumIntersectionsReturned points are collected.
            if(numIntersections >= maxNumIntersectionsReturned)
               break;

            currentPos[0] = nextPos[0];
            currentPos[1] = nextPos[1];
            currentPos[2] = nextPos[2];
         }

         if (numIntersections>0) {
            ret[i][0] = new double[intersectionPoints.size()];
            ret[i][1] = new double[intersectionPoints.size()];
            ret[i][2] = new double[intersectionPoints.size()];

            for(int j=0; j<ret[i][0].length; j++){
               double[] point = intersectionPoints.get(j);

               ret[i][0][j] = point[0];
               ret[i][1][j] = point[1];
               ret[i][2][j] = point[2];
            }
         }
         else
            ret[i] = null;
      }

      return ret;
   }
   
   
   /**
    * Returns the unique values of a.
    * 
    * @param a
    * @return
    */
   public static double[] unique(double[] a) {
      // LinkedHashSet keeps first-occurrence order. Values are compared as Double objects, so all
      // NaNs count as one value while 0.0 and -0.0 stay distinct.
      LinkedHashSet<Double> set = new LinkedHashSet<Double>();
      double[] ret;
      
      for (int i = 0; i < a.length; i++)
         set.add(a[i]);
      
      ret = new double[set.size()];
      
      int index = 0;
      for (Double d : set)
         ret[index++] = d;
      
      return ret;
   }
   
   /**
    * Flip up-down the array a.
    * 
    * @param a
    * @return
    */
   public static double[][] flipud(double[][] a) {
      // Rows are copied, not shared, and every row must be as long as a[0].
      double[][] ret = new double[a.length][a[0].length];
      
      for (int i = 0; i < a.length; i++)
         System.arraycopy(a[i], 0, ret[a.length - 1 - i], 0, a[i].length);
      
      return ret;
   }
   
   /**
    * Flip left-right the array a.
    * 
    * @param a
    * @return
    */
   public static double[] fliplr(double[] a) {
      double[] ret = new double[a.length];
      
      for (int i = 0; i < ret.length; i++)
         ret[i] = a[a.length - 1 - i];
      
      return ret;
   }
   
   
   /**
    * Finds the max array value and also returns the index position in the subarg index if index is
    * not null.
    *
    * @param v
    * @param index
    * @return
    */
   public final static double max(double[] v, int[] index) {
      // A strict > keeps the first of equal maxima. If no element exceeds -Double.MAX_VALUE, as
      // with all -Infinity, all NaN or an empty array, the index stays -1.
      double  maxv   = -Double.MAX_VALUE;
      int     iv = -1;

      for(int i=0;i<v.length;i++){
         if(v[i]>maxv){
            maxv  = v[i];
            iv= i;
         }
      }

      if(index!=null)
         index[0] = iv;

      return maxv;
   }

   /**
    * Finds the max value of the array given.
    */
   public final static double max(double[] v){
      return max(v,null);
   }
   
   
   /**
    * Finds the index of the entry with the highest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int argmax(double[] v) {
      return maxi(v);
   }


   /**
    * Finds the index of the entry with the highest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int maxi(double[] v) {
      int[] index = new int[1];
      max(v,index);
      return index[0];
   }


   /**
    * Finds the (x,y) coordinate for the entry with the highest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int[] argmax(double[][] v) {
      return maxi(v);
   }


   /**
    * Finds the (x,y) coordinate for the entry with the highest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int[] maxi(double[][] v) {
      // Rows may differ in length here. Ties keep the first in row order, and if nothing exceeds
      // negative infinity the result is {-1, -1}.
      double maxx = Double.NEGATIVE_INFINITY;
      int imax = -1;
      int jmax = -1;
      for(int i=0; i<v.length; i++)
         for(int j=0; j<v[i].length; j++)
            if(v[i][j]>maxx){
               maxx = v[i][j];
               imax = i;
               jmax = j;
            }

      return new int[]{imax, jmax};
   }


   /**
    * Finds the (x,y) coordinate for the entry with the lowest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int[] argmin(double[][] v) {
      return mini(v);
   }


   /**
    * Finds the (x,y) coordinate for the entry with the lowest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int[] mini(double[][] v) {
      double minx = Double.POSITIVE_INFINITY;
      int imin = -1;
      int jmin = -1;
      for(int i=0; i<v.length; i++)
         for(int j=0; j<v[i].length; j++)
            if(v[i][j]<minx){
               minx = v[i][j];
               imin = i;
               jmin = j;
            }

      return new int[]{imin, jmin};
   }


   /**
    * Finds the min array value and also returns the index position in the subarg index if index is
    * not null.
    *
    * @param v
    * @param index
    * @return
    */
   public final static double min(double[] v, int[] index) {
      double  minv   = Double.MAX_VALUE;
      int     iv = -1;

      for(int i=0;i<v.length;i++){
         if(v[i]<minv){
            minv  = v[i];
            iv= i;
         }
      }

      if(index!=null)
         index[0] = iv;

      return minv;
   }

   /**
    * Finds the min value of the array given.
    */
   public final static double min(double[] v){
      return min(v,null);
   }

   /**
    * Finds the index of the entry with the lowest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int argmin(double[] v) {
      return mini(v);
   }


   /**
    * Finds the index of the entry with the lowest value in the array v.
    *
    * @param v
    * @return
    */
   public final static int mini(double[] v) {
      int[] index = new int[1];
      min(v,index);
      return index[0];
   }


   /**
    * Finds the max array value and also returns the index position in the subarg index if index is
    * not null.
    *
    * @param v
    * @param index an array of two elements
    * @return
    */
   public final static double max(double[][] v, int[] index) {
      double  maxv   = -Double.MAX_VALUE;
      int     iv = -1;
      int     jv = -1;

      // Every row is scanned up to v[0].length, so the matrix must be rectangular.
      for(int i=0;i<v.length;i++){
         for(int j=0;j<v[0].length;j++){
            if(v[i][j]>maxv){
               maxv  = v[i][j];
               iv    = i;
               jv    = j;
            }
         }
      }

      if(index!=null){
         index[0] = iv;
         index[1] = jv;
      }

      return maxv;
   }

   /**
    * Finds the max value of the array given.
    */
   public final static double max(double[][] v){
      return max(v,null);
   }


   /**
    * Finds the min array value and also returns the index position in the subarg index if index is
    * not null.
    *
    * @param v
    * @param index an array of two elements
    * @return
    */
   public final static double min(double[][] v, int[] index) {
      double  minv   = Double.MAX_VALUE;
      int     iv = -1;
      int     jv = -1;

      // Every row is scanned up to v[0].length, so the matrix must be rectangular.
      for(int i=0;i<v.length;i++){
         for(int j=0;j<v[0].length;j++){
            if(v[i][j]<minv){
               minv  = v[i][j];
               iv    = i;
               jv    = j;
            }
         }
      }

      if(index!=null){
         index[0] = iv;
         index[1] = jv;
      }

      return minv;
   }

   /**
    * Finds the min value of the array given.
    */
   public final static double min(double[][] v){
      return min(v,null);
   }

  /**
    * Finds the max array value and also returns the index position in the subarg index if index is
    * not null.
    *
    * @param v
    * @param index
    * @return
    */
   public final static int max(int[] v, int[] index) {
      // Starting from v[0] makes an empty array throw; ties keep the first index.
      int   maxv   = v[0];
      int   iv = 0;

      for(int i=1;i<v.length;i++){
         if(v[i]>maxv){
            maxv  = v[i];
            iv = i;
         }
      }

      if(index!=null)
         index[0] = iv;

      return maxv;
   }

   /**
    * Finds the max value of the array given.
    */
   public final static int max(int[] v){
      return max(v,null);
   }

   /**
    * Finds the min array value and also returns the index position in the subarg index if index is
    * not null.
    *
    * @param v
    * @param index
    * @return
    */
   public final static int min(int[] v, int[] index) {
      int   minv   = v[0];
      int   iv = 0;

      for(int i=1;i<v.length;i++){
         if(v[i]<minv){
            minv  = v[i];
            iv = i;
         }
      }

      if(index!=null)
         index[0] = iv;

      return minv;
   }

   /**
    * Finds the min value of the array given.
    */
   public final static int min(int[] v){
      return min(v,null);
   }

   /**
    * Calculates the mean value of the array v.
    */
   public final static double mean(double[] v) {
      double ret =0;
      for(int i=0;i<v.length;i++)
         ret+=v[i];
      // An empty array gives 0/0, which is NaN.
      return ret/v.length;
   }

   /**
    * Finding the median of the array v (first sorting it).
    */
   public static final double median(double[] v) {
      if(v.length == 1)
         return v[0];
      // With two elements no sorting is needed, since their mean is the median in either order.
      if(v.length == 2)
         return (v[0] + v[1]) / 2.0;

      // Sorting a copy leaves v unchanged. Example: {3, 1, 2} gives 2, and {4, 1, 3, 2} gives (2 +
      // 3)/2 = 2.5.
      double[] vAscending = v.clone();
      Algorithms.quicksort(vAscending, null);

      if (v.length % 2 != 0)
         return vAscending[(v.length - 1) / 2];
      else
         return (vAscending[v.length / 2 - 1] + vAscending[v.length / 2]) / 2.0;

   }
   
   /**
    * Calculates the mean of a discrete one-dimensional distribution.
    *
    * @param x the positions
    * @param probs probabilities for each position (normalised by their sum).
    */
   public static double meanDiscreteDistribution1D(double[] x, double[] probs){
      double sum = 0;
      double sumProb = 0;

      for(int i=0; i<x.length; i++){
         sum += probs[i]*x[i];
         sumProb += probs[i];
      }

      // Dividing by the sum of probs means the weights need not add up to 1. Example: x = {0, 10}
      // and probs = {1, 3} give 30/4 = 7.5.
      return sum/sumProb;
   }
   
   
   /**
    * Calculates the standard deviation of a discrete one-dimensional distribution.
    *
    * @param x the positions
    * @param probs probabilities for each position (normalised by their sum)
    */
   public static double stdDiscreteDistribution1D(double[] x, double[] probs){
      double sum = 0;
      double sumProb = 0;

      double mean = meanDiscreteDistribution1D(x, probs);

      for(int i=0; i<x.length; i++){
         sum += (x[i]-mean)*(x[i]-mean)*probs[i];
         sumProb += probs[i];
      }

      return Math.sqrt(sum/sumProb);
   }
   

   /**
    * Draws numSamples random samples from the discrete distribution given by x and probs.
    * 
    * @param x the positions
    * @param probs the probabilities for each position in <code>x</code>
    * @param numSamples
    * @return a vector with all samples
    */
   public static double[] sampleDiscreteDistribution1D(double[] x, double[] probs, int numSamples)
   {
      // Creates a cumulative distribution where profiles total to 1

      double[] cprobs = new double[1 + probs.length];

      // cprobs has one more entry than probs and starts at 0, so the interval from cprobs[i] to
      // cprobs[i+1] belongs to x[i]. Example: probs {0.2, 0.8} gives {0, 0.2, 1}, and a draw of
      // 0.5 lands in index 1 and picks x[1].
      cprobs[0] = 0;
      cprobs[1] = probs[0];

      for(int i=2; i<cprobs.length; i++)
         cprobs[i] = cprobs[i-1] + probs[i-1];

      // The last entry must be divided last: it is the divisor for all earlier entries and becomes
      // 1 only at the final step.
      if(cprobs[cprobs.length-1] != 1)
         for(int i=0; i<cprobs.length; i++)
            cprobs[i] /= cprobs[cprobs.length-1];

      // Creates the samples

      double[] samples = new double[numSamples];
      Random random = new Random(); 
      
      int i;

      // nextDouble lies in [0, 1), so binarySearch returns an index from 0 to probs.length-1,
      // never -1 or cprobs.length. A zero probability in the middle gives two equal cprobs
      // entries, and a draw equal to them takes the later index.
      for(i=0; i<numSamples; i++)
         samples[i] = x[Algorithms.binarySearch(cprobs, random.nextDouble())];

      return samples;
   }

  /**
    * Calculates a moving standard deviation profile for the vector v over a moving window.
    *
    * @param v the vector from that the standard deviation distribution will be derived
    * @param window width of the moving window where standard deviation is calculated from 
    * @param method method settings:<br>
    *               MOVINGSTD_CENTER (window must be odd),
    *               MOVINGSTD_BEFORE,
    *               MOVINGSTD_AFTER.
    *
    * @return a vector of length as v where the positions without a full window contain Double.NaN values.
    **/
   public static final int MOVINGSTD_CENTER   = 0;
   public static final int MOVINGSTD_BEFORE   = 1;
   public static final int MOVINGSTD_AFTER    = 2;
   public static final double[] movingStd(double v[], int window, int method){
      if(method == MOVINGSTD_CENTER && window % 2 == 0)
         throw new RuntimeException("Algorithms.movingStd: Window widht must be an odd number if method=MOVINGSTD_CENTER");

      int before;
      int after;

      // Example: window 5 with MOVINGSTD_CENTER uses 2 values before and 2 after; with
      // MOVINGSTD_BEFORE it uses the current value and the 4 before it.
      if(method==MOVINGSTD_CENTER){
         before = window/2;
         after  = before;
      } else if(method==MOVINGSTD_BEFORE){
         before = window-1;
         after  = 0;
      }else if(method==MOVINGSTD_AFTER){
         before = 0;
         after  = window-1;
      }else{
         throw new RuntimeException("Algorithms.movingStd: unknown method: "+method);
      }

      // windowValues is reused for every position and fully overwritten each time, in the order
      // before, current, after.
      double[] windowValues = new double[window];
      double[] ret = new double[v.length];

      int i;

      // set initial points to NaN
      for(i=0; i<before; i++)
         ret[i] = Double.NaN;

      for(i=v.length-after-1; i<v.length; i++)
         ret[i] = Double.NaN;

      
      int index;
      
      for(i=before; i<v.length-after; i++){
         index = 0;

         for(int j=0; j<before; j++)
            windowValues[index++] = v[i-before+j];

         windowValues[index++] = v[i];

         for(int j=0; j<after; j++)
            windowValues[index++] = v[i+1 + j];

         // std divides by the window length, the population form.
         ret[i] = Algorithms.std(windowValues);
      }

      return ret;
   }

   /**
    * Calculates a moving correlation coefficient profile for the vectors v1 and v2 over a moving window.
    *
    * @param v1 sample 1
    * @param v2 sample 2
    * @param window width of the moving window
    * @param method method settings:<br>
    *               MOVINGSTD_CENTER (window must be odd),
    *               MOVINGSTD_BEFORE,
    *               MOVINGSTD_AFTER.
    *
    * @return a vector of length as v1 where the positions without a full window contain Double.NaN values.
    **/
   public static final double[] movingCorr(double v1[], double v2[], int window, int method){
      if(method == MOVINGSTD_CENTER && window % 2 == 0)
         throw new RuntimeException("Algorithms.movingStd: Window widht must be an odd number if method=MOVINGSTD_CENTER");

      int before;
      int after;

      if(method==MOVINGSTD_CENTER){
         before = window/2;
         after  = before;
      } else if(method==MOVINGSTD_BEFORE){
         before = window-1;
         after  = 0;
      }else if(method==MOVINGSTD_AFTER){
         before = 0;
         after  = window-1;
      }else{
         throw new RuntimeException("Algorithms.movingStd: unknown method: "+method);
      }

      double[] windowValues1 = new double[window];
      double[] windowValues2 = new double[window];
      double[] ret = new double[v1.length];

      int i;

      // set initial points to NaN
      for(i=0; i<before; i++)
         ret[i] = Double.NaN;

      for(i=v1.length-after-1; i<v1.length; i++)
         ret[i] = Double.NaN;

      int index;

      for(i=before; i<v1.length-after; i++){
         index = 0;

         for(int j=0; j<before; j++, index++){
            windowValues1[index] = v1[i-before+j];
            windowValues2[index] = v2[i-before+j];
         }

         windowValues1[index] = v1[i];
         windowValues2[index] = v2[i];
         index++;

         for(int j=0; j<after; j++, index++){
            windowValues1[index] = v1[i+1 + j];
            windowValues2[index] = v2[i+1 + j];
         }
         
         ret[i] = Algorithms.corr(windowValues1, windowValues2);
      }

      return ret;
   }
   
   /**
    * Calculates the mean value of the array v and neglects values of Double.NaN and returns
    * Double.NaN when all values are Double.NaN.
    * 
    * @param v
    * @return the mean value of all values excluding Double.NaN values.
    */
   public final static  double nanmean(double[] v) {
      double ret =0;
      int numNaN = 0;
      
      for(int i = 0; i < v.length; i++)
         if(Double.isNaN(v[i]))
            numNaN++;
         else
            ret += v[i];
      
      if(numNaN == v.length)
         return Double.NaN;
      
      return ret / (v.length - numNaN);
   }
   
   /**
    * Calculates the variance of the vector x.
    * 
    * @param x
    * @return variance of x
    */
   public final static  double var(double[] x) {
      double m = 0;
      double m2 = 0;
      
      for (int i = 0; i < x.length; i++) {
         m += x[i];
         m2 += x[i]*x[i];
      }
      
      double n = x.length;
      
      // One pass over the sums of x and x^2, dividing by n (population variance). Example: {1, 2,
      // 3} gives (14 - 36/3)/3 = 0.667.
      return 1 / n *( m2 - m*m / n);
   }
   
   /**
    * Calculates the standard deviation of the vector x.
    * 
    * @param x
    * @return standard deviation of x
    */
   public final static double std(double[] x) {
      return Math.sqrt(var(x));
   }
   
   
   /**
    * Sums up all elements in an array.
    * 
    * @param a
    * @return The sum of elements in a.
    */
   public static double sum(double [] a) {
      double ret = 0;
      
      for(int i = 0; i < a.length; i++)
         ret += a[i];
      
      return ret;
   }
   
   /**
    * Root mean square error, rmse = sqrt(sum((s1-s2).^2)/n) where n is the number of elements in s1.
    * 
    * @param s1
    * @param s2
    * @return
    */
   public static double rmse(double[] s1, double[] s2) {
      double sum2 = 0;
      
      for (int i = 0; i < s1.length; i++) {
         sum2 += (s1[i] - s2[i]) * (s1[i] - s2[i]);
      }
      
      return Math.sqrt(sum2 / s1.length);
   }
   
   /**
    * Normalises a distribution with mean = 0 and variance = 1.
    * 
    * @param d
    * @return
    */
   public static double[] normalise(double[] d) {
      double mean = mean(d);
      // Constant input has std 0 and gives NaN for every element.
      double std = std(d);
      double[] ret = new double[d.length];
      
      for (int i = 0; i < ret.length; i++) {
         ret[i] = (d[i] - mean) / std;
      }
      
      return ret;
   }
   
   /**
    * Create a histogram of a given signal with <code>numBins</code> bins between the minimum and maximum
    * values. Returns a matrix with two vectors containing the positions of the bins and the height of
    * each histogram bar.
    * 
    * @param d
    * @param numBins
    * @return a vector with two components, one containing the position of each bin and one containing the
    *         height of the bars of the histogram.
    */
   public final static double[][] hist(double[] d, int numBins) {
      double dmin = min(d,null);
      double dmax = max(d,null);
      double[] x = new double[numBins];
      // Each x[i] is the lower edge of bin i, spaced so the first is dmin and the last dmax.
      // Example: d = {0, 1, 2, 3, 4} with 5 bins gives x = {0, 1, 2, 3, 4} and one count per bin.
      double dx = (dmax - dmin) / (numBins - 1.0);
      
      for (int i = 0; i < numBins; i++)
         x[i] = dmin + i * dx;
      
      double[] f = new double[numBins];
      
      for (int i = 0; i < d.length; i++){
         // dmax maps to numBins-1, so the last bin holds only values equal to dmax. If all values
         // are equal the ratio is 0/0, and casting NaN to int gives 0, so everything lands in bin
         // 0.
         int left = (int)Math.floor((numBins - 1)*(d[i] - dmin)/(dmax - dmin));
         f[left]++;
      }
      
      return new double[][] {x, f};
   }
   
   /**
    * Calculates the line fit parameters a and b for a linear relationship y = a + b*x.
    * 
    * @param x must have the same length as y
    * @param y
    * @return vector with scalars a and b where y = a + b*x
    */
   public final static double[] lineFit(double[] x, double[] y) {
      // cov and var both divide by n, so their ratio is the least-squares slope. Example: x = {0,
      // 1, 2}, y = {1, 3, 5} give b = (4/3)/(2/3) = 2 and a = 3 - 2*1 = 1.
      double b = cov(x, y)/var(x);
      double a = mean(y) - b*mean(x);
      
      return new double[] {a,b};
   }
   
   /**
    * Calculates the correlation between the vectors x and y.
    * 
    * @param x
    * @param y
    * @return correlation coefficient
    */
   public final static double corr(double[] x, double[] y) {
      double mx = 0;
      double my = 0;
      double mx2 = 0;
      double my2 = 0;
      double mxy = 0;
      
      for (int i = 0; i < x.length; i++) {
         mx += x[i];
         my += y[i];
         mx2 += x[i]*x[i];
         my2 += y[i]*y[i];
         mxy += x[i]*y[i];
      }
      
      if(x.length*mx2 == mx*mx && x.length*my2 == my*my)
         return 1;
      
      return (x.length*mxy - mx*my) / Math.sqrt((x.length*mx2 - mx*mx)*(x.length*my2 - my*my));
   }
   
   public static double corr2(double[] x, double[] y) {
      // Pearson correlation from the population covariance and standard deviations.
      double cov = cov(x, y);
      return cov/std(x)/std(y);
   }
   
   /**
    * Calculates the covariance between the vectors x and y.
    * 
    * @param x
    * @param y
    * @return covariance
    */
   public final static double cov(double[] x, double[] y) {
      double mx = 0;
      double my = 0;
      double mxy = 0;
      
      for (int i = 0; i < x.length; i++) {
         mx += x[i];
         my += y[i];
         mxy += x[i]*y[i];
      }
      
      // Population covariance: mean(x*y) - mean(x)*mean(y).
      return mxy/x.length - mx*my/(x.length*x.length);
   }
   
   /**
    * Returns two arrays of size (<code>y.length</code>,<code>x.length</code>), 
    * which is storage of the grid described by <code>x</code> and <code>y</code>.
    * 
    * @param x first grid dimension
    * @param y second grid dimension
    * @return storage of the grid. The first element (xgrid) of the output array contains all x-values and the second all y-values.
    */
   public final static double[][][] meshgrid(double[] x, double[] y)
   {
      // The grids are indexed [y][x], rows following y and columns following x.
      double[][] xgrid = new double[y.length][x.length];
      double[][] ygrid = new double[y.length][x.length];
      
      for(int i=0; i<y.length; i++)
         for(int j=0; j<x.length; j++){
            xgrid[i][j] = x[j];
            ygrid[i][j] = y[i];
         }
      
      return new double[][][]{xgrid, ygrid};
   }
   
   /**
    * Returns three arrays of size (<code>z.length</code>, <code>y.length</code>, <code>x.length</code>), 
    * which is storage of the grid described by <code>x</code>, <code>y</code> and <code>z</code>.
    * 
    * @param x first grid dimension
    * @param y second grid dimension
    * @param z third grid dimension
    * @return storage of the grid. The first element of the output array contains all x-values, the
    *         second all y-values and the third all z-values.
    */
   public final static double[][][][] meshgrid(double[] x, double[] y, double[] z)
   {
      double[][][] xgrid = new double[z.length][y.length][x.length];
      double[][][] ygrid = new double[z.length][y.length][x.length];
      double[][][] zgrid = new double[z.length][y.length][x.length];
      
      for(int i=0; i<z.length; i++)
         for(int j=0; j<y.length; j++)
            for(int k=0; k<x.length; k++){
               xgrid[i][j][k] = x[k];
               ygrid[i][j][k] = y[j];
               zgrid[i][j][k] = z[i];
            }
      
      return new double[][][][]{xgrid, ygrid, zgrid};
   }
   
   
   /**
    * Determines if a point lies inside a polygon or not, by counting the crossings of a ray from
    * the point with the polygon edges.
    * <br><br>
    * Notes:
    *   1. The last point of bx, by is not used as a vertex, i.e. the polygon is expected to be closed
    *      with the first point repeated at the end.
    *   2. Boundary may be traversed clockwise or counter-clockwise.
    * 
    * @param x x coordinate of point
    * @param y y coordinate of point
    * @param bx x coordinates of the polygon
    * @param by y coordinates of the polygon
    * @return if the point lies within the polygon
    */
   public final static boolean isWithinPolygon(double x, double y, double[] bx, double[] by) {
      boolean c = false;
      int i,j;
      // The last point is taken to repeat the first, so only the npol unique vertices form edges.
      // j trails i, which also includes the closing edge from npol-1 back to 0.
      int npol = bx.length-1;
      
      // The half-open test by[i] <= y < by[j] counts a vertex shared by two edges once and never
      // matches a horizontal edge, so the division is never by zero. An edge is counted when it
      // crosses the horizontal line through the point to the right of x.
      for (i = 0, j = npol-1; i < npol; j = i++) {
         if ((((by[i] <= y) && (y < by[j])) ||
            ((by[j] <= y) && (y < by[i]))) &&
            (x < (bx[j] - bx[i]) * (y - by[i]) / (by[j] - by[i]) + bx[i]))
            c = !c;
      }
      
      return c;
   }
   
   /**
    * Calculates the area of the closed polygon with points (x[i],y[i])
    * where x, y have equal lengths.
    *
    *@param x x coordinate of points
    *@param y y coordinate of points
    */
   public final static double polygonArea(double[] x, double[] y){

      double        area  = 0;
      int n;
      
      // A closed polygon is detected by exact equality of the first and last point. n then
      // excludes the repeat, and % n wraps the last vertex back to the first.
      if(x[0]==x[x.length-1] && y[0]==y[y.length-1])//If the polygon are closed
         n  = x.length-1;
      else//If the polygon are not closed
         n  = x.length;
      
      for(int i=0; i<n; i++) {
         int j=(i+1) % n;
         area+=x[i]*y[j];
         area-=y[i]*x[j];
      }
      // Shoelace sum. Example: the unit square (0,0), (1,0), (1,1), (0,1) gives terms 0, 1, 1 and
      // 0, so the area is 1.
      area/=2;
      
      //Make sure the area is positive:
      return (area< 0 ? -area : area);
   }
   
   /**
    * Calculates the total length of the closed polygon with points (x[i],y[i])
    * where x, y have equal lengths.
    *
    *@param x x coordinate of points
    *@param y y coordinate of points
    */
   public final static double polygonLength(double[] x, double[] y){

      double        length  = 0;
      int n;
      
      if(x[0]==x[x.length-1] && y[0]==y[y.length-1])//If the polygon are closed
         n  = x.length-1;
      else//If the polygon are not closed
         n  = x.length;
      
      for(int i=0; i<n-1; i++)
         length += Math.sqrt((x[i+1]-x[i])*(x[i+1]-x[i]) + (y[i+1]-y[i])*(y[i+1]-y[i]));
      
      // Closing edge from the last unique point back to the first.
      length += Math.sqrt((x[n-1]-x[0])*(x[n-1]-x[0]) + (y[n-1]-y[0])*(y[n-1]-y[0]));
      
      return length;
   }
   
   /**
    * Calculates the angle of the vector (x, y) in [0, 2*pi).
    * <br><br>
    * Note: starts from the x axis.
    * 
    * @param x
    * @param y
    * @return the angle of the vector (x, y)
    */
   public final static double angle(double x, double y) {
      double angle;
      angle = FastMath.atan2(y, x);
      // Negative atan2 results are moved up by 2*pi. Example: (0, -1) gives -pi/2, returned as
      // 3*pi/2.
      return angle < 0 ? 2 * Math.PI + angle : angle;
   }
   
   /**
    * Calculates the smallest difference between two angles between [0, 2*pi].	
    * 
    * @param angle1 angle1 in [0, 2*pi].
    * @param angle2 angle2 in [0, 2*pi].
    * @return the smallest angle difference between two angles between [0, 2*pi].	
    */
   public final static  double angleDiff(double angle1, double angle2) {
	      double absAngleDiff = Math.abs(angle1 - angle2);
	      // Example: 0.1 and 6.2 differ by 6.1 directly and by 2*pi - 6.1 = 0.183 the other way
	      // round, so 0.183 is returned.
	      return Math.min(2 * Math.PI - absAngleDiff, absAngleDiff);
   }
   
   /**
    * Calculates the corresponding angle of each element in (x,y)-pair to Polar coordinate form system,
    * where angle=angle(x, y).
    * @param x x coordinate of points
    * @param y y coordinate of points
    */
   public final static double[] angle(double[] x, double[] y) {
      double[] ret = new double[x.length];
      
      for (int i = 0; i < ret.length; i++) {
         ret[i] = angle(x[i], y[i]);
      }
      
      return ret;
   }
   
   /**
    *	Returns <code>angle</code> between 0 and 2 pi.
    * @param angle angle in radians
    */
   public static double angleBetweenZeroAnd2Pi(double angle) {		
      
      if (angle > 2*Math.PI) {
         // Java's % keeps the sign of the dividend, so a positive input needs no further shift.
         return angle % (2*Math.PI);
      }
      
      if (angle < -2*Math.PI) {
         // Example: -7 becomes -(7 % 2*pi) = -0.717, which the next step turns into 2*pi - 0.717 =
         // 5.566.
         angle = -(-angle % (2*Math.PI));
      }   		
      if (angle < 0)
         return Math.abs(2*Math.PI + angle);
      
      return Math.abs(angle == 2*Math.PI ? 0 : angle); // set angle = 2 pi to zero
   }
   
   /**
    *	Returns <code>angle</code> between -pi and pi instead of 0 to 2pi.
    * @param angle angle in radians
    */
   public static double angleBetweenMinusPiAndPi(double angle) {		
      angle = angleBetweenZeroAnd2Pi(angle);
      // Values above pi map down by one turn; for example 3*pi/2 becomes -pi/2.
      angle = angle > Math.PI ? angle - 2*Math.PI : angle;
      angle = angle == -Math.PI ? Math.PI : angle;          // set angle = -pi to pi
      return angle;
   }
   
   /**
    * Calculates the centroid of the closed polygon with points (x[i],y[i])
    * where x, y have equal lengths. Also returns the area as third argument in array,
    * so result has length 3: x-position, y-position, area.
    *
    *@param x x coordinate of points
    *@param y y coordinate of points
    */
   public final static double[] polygonCentroid(double[] x, double[] y){
      int n;
      if(x[0]==x[x.length-1] && y[0]==y[y.length-1])
         n  = x.length-1;
      else
         n  = x.length;
      
      double        cx=0,cy=0,area=0;
      double        factor=0;
      
      for(int i=0; i<n; i++) {
         int j=(i+1) % n;
         factor=x[i]*y[j]-x[j]*y[i];
         cx+=(x[i]+x[j])*factor;
         cy+=(y[i]+y[j])*factor;
         area+=x[i]*y[j];
         area-=y[i]*x[j];
      }
      area/=2;
      // The signed area is used in the factor so its sign cancels in cx and cy for either winding;
      // only the returned area is made positive. A zero area divides by zero.
      factor=1.0/(6*area);
      cx*=factor;
      cy*=factor;
      return new double[]{cx, cy, Math.abs(area)};
   }
   
   /**
    * Calculates a polygon at the distance outwards from polygon.
    *
    * @param polygon matrix of points describing a polygon, with the x coordinates in the first array and the
    *                y coordinates in the second. The polygon may be closed (last point equal to the first) or not.
    * @param distance the distance to move each point
    *
    * @return the stretched polygon, closed if <code>polygon</code> is closed.
    */
   public final static double[][] stretchPolygon(double[][] polygon, double distance){
      double[][] ret = new double[2][polygon[0].length];
      double[] centre= polygonCentroid(polygon[0], polygon[1]);
      
      // The sign of the z component of (first edge) x (vector to the centroid) gives the winding,
      // judged at the first vertex only.
      double direction = Algorithms.cross(new double[]{polygon[0][1]-polygon[0][0], polygon[1][1]-polygon[1][0], 0}, new double[]{centre[0]-polygon[0][0], centre[1]-polygon[1][0], 0})[2];
      boolean clockwise = direction > 0 ? true : false;
      
      int numPoints = polygon[0].length;
      int numUniquePoints; // the number of points excluding eventual closed points.
      
      if(polygon[0][0] == polygon[0][numPoints-1]  &&  polygon[1][0] == polygon[1][numPoints-1])
         numUniquePoints = numPoints-1;
      else
         numUniquePoints = numPoints;
      
      for(int i=0; i<numUniquePoints; i++){
         int p1,  p2,  p3;
         
         // Neighbours wrap around the unique points, so a closing repeat point is never used as a
         // neighbour.
         if(i==0){
            p1 = numUniquePoints-1;
            p2 = 0;
            p3 = 1;
         } else if(i==numUniquePoints-1){
            p1 = i-1;
            p2 = i;
            p3 = 0;
         }else{
            p1= i-1;
            p2= i;
            p3= i+1;
         }
         
         // the normal angles of the two line segments meeting at the point.
         double theta1 = Algorithms.angle(polygon[1][p2]-polygon[1][p1], polygon[0][p1]-polygon[0][p2]);
         double theta2 = Algorithms.angle(polygon[1][p3]-polygon[1][p2], polygon[0][p2]-polygon[0][p3]);
         // theta bisects the two edge normals; the extra pi turns the bisector round for the other
         // winding.
         double theta = 0.5*(theta1 + theta2) + (clockwise?0:Math.PI);
         
         // When the two normals straddle angle 0, their plain mean points the opposite way, and
         // adding pi corrects it. Example: normals at 350 and 10 degrees average to 180, and
         // adding 180 gives 360, i.e. 0.
         if(( (theta1 >= 3*Math.PI/2  &&  theta2 <= Math.PI) || (theta2 >= 3*Math.PI/2  &&  theta1 <= Math.PI)))
            theta += Math.PI;
         
         // Each point moves distance along the bisector, so its offset from each adjacent edge is
         // distance times the cosine of half the angle between their normals.
         ret[0][i] = polygon[0][i] + distance*Math.cos(theta);
         ret[1][i] = polygon[1][i] + distance*Math.sin(theta);
      }
      
      // A closed input gets its repeat point from the moved first point, so the result stays
      // closed.
      if(numPoints != numUniquePoints){
         ret[0][numPoints-1] = ret[0][0];
         ret[1][numPoints-1] = ret[1][0];
      }
      
      return ret;
   }
   
      /**
    * Calculates an vector perpendicular to the incoming vector
    * 
    * @param x
    * @param y
    * @param clockwise if the perpendicular vector should be turned clockwise from (x, y)
    * 
    * @return the perpendicular vector of length sqrt(x^2+y^2)
    */
   public static double[] perpendicularVector2D(double x, double y, boolean clockwise){
      // Example: (1, 0) gives (0, -1) clockwise and (0, 1) counter-clockwise.
      return new double[]{(clockwise?1:-1)*y, (clockwise?-1:1)*x};
   }

   
   /**
    * Error function.
    * 
    * @param z
    * @return
    */
   public final static double erf(double z) {
      // The polynomial works on |z|, and the sign is restored at the end using erf(-z) = -erf(z).
      double t = 1 / (1 + 0.5 * Math.abs(z));
      
      // use Horner's method
      double ans = 1 - t * FastMath.exp(-z*z - 1.26551223 +
                                          t * ( 1.00002368 +
                                          t * ( 0.37409196 +
                                          t * ( 0.09678418 +
                                          t * (-0.18628806 +
                                          t * ( 0.27886807 +
                                          t * (-1.13520398 +
                                          t * ( 1.48851587 +
                                          t * (-0.82215223 +
                                          t * ( 0.17087277))))))))));
      if (z >= 0) return  ans;
      else        return -ans;
   }
   
   
   /**
    * Cumulative distribution function for normal distribution.
    * 
    * @param mean
    * @param sigma
    * @param x the point
    * @return the probability of <code>x</code> for the given normal
    * distribution.
    */
   public static double cdfNormal(double mean, double sigma, double x) {
      // At x = mean, erf(0) is about 0, giving 0.5. sigma must be positive.
      return 0.5 * (1 + erf((x - mean) / (Math.sqrt(2.0) * sigma)));
   }

   /**
    * One step of the one dimensional Newton algorithm for finding a zero of a function.
    * 
    * @param f one-dimensional function
    * @param xcur start position, replaced by the new position
    * @param fcur value at <code>xcur</code>, replaced by the new value
    * @param delta step used for the numerical derivative
    */
   public final static void newton1D(IFunction f, double[] xcur, double[] fcur, double delta) {
      // fcur must hold f(xcur) on entry, because it is reused as the base of the forward
      // difference. A zero slope gives an infinite step.
      double f1 = f.eval(xcur[0] + delta);
      double dfdx = derf(fcur[0], f1, delta);
      
      xcur[0] -= fcur[0] / dfdx;
      fcur[0] = f.eval(xcur[0]);
   }
   
   /**
    * One step of Newton's method for finding a local minimum or maximum of a function, using numerical
    * first and second derivatives.
    * 
    * @param f the function.
    * @param xcur current point in x. Replaced by new point upon exit.
    * @param fcur the value of the function f at the point x. Replaced by new value upon exit.
    * @param delta positive step used for the numerical derivatives.
    */
   public final static void optNewton1D(IFunction f, double[] xcur, double[] fcur, double delta) {
      // First derivative  
      double f0 = f.eval(xcur[0] - delta);
      double f1 = fcur[0];
      double f2 = f.eval(xcur[0] + delta);            
      // Central differences for both derivatives. Example: f = (x-2)^2 at x = 0 with delta 0.1
      // gives f values 4.41, 4 and 3.61, a slope of -4 and a curvature of 2, so x moves by +2 to
      // the minimum at 2. With negative curvature the step heads for a maximum instead.
      double dfdx = der(f0, f2, delta);    
      // Second derivative
      double d2fdx2 = der2(f0, f1, f2, delta);

      // Calculates step
      xcur[0] -= dfdx / d2fdx2;	
      fcur[0] = f.eval(xcur[0]);
   }
   
   /**
    * One dimensional gradient descent algorithm.
    * 
    * @param f function
    * @param xcur current point in x
    * @param fcur value at <code>xcur</code>.
    */
   public final static void optGradientDescent1D(IFunction f, double[] xcur, double[] fcur, double delta, double step) {
      double f0 = fcur[0];

      double f1 = f.eval(xcur[0] + delta);            
      // Forward-difference slope; x moves against it by step times the slope.
      double dfdx = derf(f0, f1, delta);    

      xcur[0] += -step*dfdx;
      fcur[0]  = f.eval(xcur[0]);
   }
   
   private final static double[] ellipticEA = {1.000000000,
                                                                      0.443251414630,
                                                                      0.0626060122,
                                                                      0.04757383546,
                                                                      0.017365064510 };
   
   private final static double[] ellipticEB = {0.000000000,
                                                                      0.249983683100,
                                                                      0.09200180037,
                                                                      0.04069697536,
                                                                      0.005264496390 };
   
   private final static double[] ellipticKA = {1.38629436112,
                                                                      0.96663442590e-1,
                                                                      0.35900923830e-1,
                                                                      0.37425637130e-1,
                                                                      0.14511962120e-1 };
   
   private final static double[] ellipticKB = {0.5000000000,
                                                                      0.12498593597,
                                                                      0.068802485760,
                                                                      0.033283553460,
                                                                      0.00441787012 };
   
   /**
    * Complete elliptic integral of the second kind.
    * 
    * @param k2 the parameter m = k^2
    * @return
    */
   public final static double ellipticE(double k2)
   {
      return ellipticA(k2,ellipticEA,ellipticEB);
   }
   
   /**
    * Complete elliptic integral of the first kind.
    * 
    * @param k2 the parameter m = k^2
    * @return
    */
   public final static double ellipticK(double k2)
   {
      return ellipticA(k2,ellipticKA,ellipticKB);
   }
   
   public final static double ellipticA(double m, double[] a, double[] b)
   {
      // Polynomial approximation valid in the range [0, 1).
      
      double m1 = 1.0 - m;
      double sum_a = 0;
      double sum_b = 0;
      
      double m1potenz = 1;
      
      // Two fourth-degree polynomials in m1 = 1 - m, with the log term carrying the growth towards
      // m = 1. Check: at m = 0, log(1) = 0, and both ellipticK and ellipticE return the sum of
      // their first table, about 1.5708, i.e. pi/2.
      for(int i = 0; i < 5; i++) {
         sum_a += a[i] * m1potenz;
         sum_b += b[i] * m1potenz;
         m1potenz *= m1;
      }
      
      return sum_a + sum_b * Math.log((1.0/m1));
   }
   
   /**
    * Modulo after division
    *
    *
    * @param a
    * @param b
    * @return
    */
   public static final double mod(double a, double b) {
      double ret = a % b;
      
      // % keeps the sign of a, so a negative remainder is moved up by b. Example: mod(-1, 3) gives
      // -1 + 3 = 2.
      return ret < 0 ? ret + b : ret;
   }

   /**
    * Returns positions along a line segment between <code>p1</code> and <code>p2</code>.
    *
    * @param p1 start position
    * @param p2 ending position. Extrapolation can be obtained if negative <code>distances</code>
    *           or a distance greater than the length between p1 and p2.
    * @param distances distances from p1 where a new position should be returned.
    *
    * @return three arrays with the x, y and z coordinates of a position for each element in <code>distances</code>.
    **/
   public static double[][] pointsAlongLine(double[] p1, double[] p2, double[] distances){
      double[][] ret = new double[3][distances.length];

      // calculate direction
      double[] n = {p2[0]-p1[0],
                    p2[1]-p1[1],
                    p2[2]-p1[2]};

      // The direction is made unit length so distances are absolute; coincident p1 and p2 give NaN
      // positions.
      double length = Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);

      // normalize
      for(int i=0; i<n.length; i++)
         n[i] /= length;

      for(int i=0; i<distances.length; i++){
         ret[0][i] = p1[0] + distances[i]*n[0];
         ret[1][i] = p1[1] + distances[i]*n[1];
         ret[2][i] = p1[2] + distances[i]*n[2];
      }

      return ret;
   }

   /**
    * Returns positions along a line segment between <code>p1</code> and <code>p2</code>.
    *
    * @param p1 start position
    * @param p2 ending position.
    * @param relDistances the distances from p1 relative to the length between p1 and p2.
    *            Extrapolation can be obtained for values outside [0-1].
    *            
    * @return three arrays with the x, y and z coordinates of a position for each element in <code>relDistances</code>.
    **/
   public static double[][] pointsAlongLineRelative(double[] p1, double[] p2, double[] relDistances){
      double length = Algorithms.veclength(new double[]{p2[0]-p1[0], p2[1]-p1[1], p2[2]-p1[2]});

      double[] distances = new double[relDistances.length];

      // Example: a length of 4 and a relative distance of 0.5 give a distance of 2, halfway.
      for(int i=0; i<distances.length; i++)
         distances[i] = length*relDistances[i];

      return Algorithms.pointsAlongLine(p1, p2, distances);
   }

   
   /**
    * Returns points evenly distributed along the length of a path.
    * 
    * @param x vector with x positions of path
    * @param y vector with y positions of path
    * @param numPoints number of positions along the path
    * @return two arrays with the x and y coordinates of the points.
    */
   public static double[][] pointsAlongPath(double[] x, double[] y, int numPoints) {
      
      double[][] ret = new double[2][numPoints];
      
      // Calculates the length of each part of the path. The total length of the path
      // is also calculated.
      double[] lengths = new double[x.length - 1];
      double totalLength = 0.0;
      for(int i=0; i< x.length-1; i++){
         lengths[i] = Math.sqrt((x[i+1]-x[i])*(x[i+1]-x[i]) + (y[i+1]-y[i])*(y[i+1]-y[i]));
         totalLength += lengths[i];
      }
      
      // The distances from the origin of the path to each calculated point is determined.
      double[] pointDistances = new double[numPoints];
      // The points run from the start to the end of the path inclusive, and a single point goes to
      // the middle of the path length.
      if (numPoints != 1) {
         double dx = totalLength/(numPoints - 1.0);
         for(int i=0; i < numPoints; i++)
            pointDistances[i] = i*dx;
      }
      else pointDistances[0] = totalLength/ 2.0;

      // Searches for the path segment containing each point by adding the length of each segment to
      // currentDistance. pathIndex tells us where on the path we are.
      int pathIndex = 0;
      // pointDistances is ascending, so pathIndex only moves forward and the search is a single
      // pass over the segments.
      double currentLength = lengths[pathIndex];
      double currentDistance = 0.0;
      for(int i=0; i < numPoints; i++){
         // The strict > keeps a point that falls exactly on a segment end in the earlier segment.
         // Example: the path (0,0), (1,0), (1,1) with 3 points gives distances 0, 1 and 2 and the
         // points (0,0), (1,0) and (1,1). The last point, whose i*dx can exceed totalLength by
         // rounding, stays in the last segment.
         while (pathIndex < lengths.length - 1 && pointDistances[i] > (currentDistance + currentLength)) {
            currentDistance += lengths[pathIndex];
            pathIndex++;

            currentLength = lengths[pathIndex];
         }

         // Interpolates within the current path segment.
         ret[0][i] = x[pathIndex] + (pointDistances[i] - currentDistance) / currentLength * (x[pathIndex+1] - x[pathIndex]);
         ret[1][i] = y[pathIndex] + (pointDistances[i] - currentDistance) / currentLength * (y[pathIndex+1] - y[pathIndex]);
      }

      return ret;
   }
   
   
   /**
    * Returns points evenly distributed along the length of a 3D path.
    * 
    * @param x vector with x positions of path
    * @param y vector with y positions of path
    * @param z vector with z positions of path
    * @param numPoints number positions along the path
    * @return three arrays with the x, y and z coordinates of the points.
    */
   public static double[][] pointsAlongPath3D(double[] x, double[] y, double[] z, int numPoints) {
      
      double[][] ret = new double[3][numPoints];

      // Calculates the length of each part of the path. The total length of the path is also calculated.
      double[] lengths = new double[x.length - 1];
      double totalLength = 0.0;
      for(int i=0; i< x.length-1; i++){
         lengths[i] = Math.sqrt((x[i+1]-x[i])*(x[i+1]-x[i])+
                                (y[i+1]-y[i])*(y[i+1]-y[i])+
                                (z[i+1]-z[i])*(z[i+1]-z[i]));
         totalLength += lengths[i];
      }
      
      // Tolerance for rounding errors in the search below.
      final double TOL = totalLength*1.0e-15;
      
      // The distances from the origin of the path to each calculated point is determined.
      double[] pointDistances = new double[numPoints];
      if (numPoints != 1) {
         double dx = totalLength/(numPoints - 1.0);
         for(int i=0; i < numPoints; i++)
            pointDistances[i] = i*dx;
      }
      else pointDistances[0] = totalLength/ 2.0;
      
      // Searches for the path segment containing each point by adding the length of each segment to
      // currentDistance. pathIndex tells us where on the path we are.
      int pathIndex = 0;
      double currentLength = lengths[pathIndex];
      double currentDistance = 0.0;
      for(int i=0; i < numPoints; i++){
         // TOL keeps the last point, whose i*dx can exceed totalLength by rounding, in the last
         // segment instead of stepping past the end of lengths.
         while (pointDistances[i] > (currentDistance + currentLength + TOL)) {
            currentDistance += lengths[pathIndex];
            pathIndex++;

            currentLength = lengths[pathIndex];
         }

         // Interpolates within the current path segment.
         ret[0][i] = x[pathIndex] + (pointDistances[i] - currentDistance) / currentLength * (x[pathIndex+1] - x[pathIndex]);
         ret[1][i] = y[pathIndex] + (pointDistances[i] - currentDistance) / currentLength * (y[pathIndex+1] - y[pathIndex]);
         ret[2][i] = z[pathIndex] + (pointDistances[i] - currentDistance) / currentLength * (z[pathIndex+1] - z[pathIndex]);
      }

      return ret;
   }
   
   /**
    * Finds out whether a line intersects a cone and if it does the distance to the intersection points.
    * 
    * @param P the x,y,z coordinate for a point on the line in real space
    * @param D1 the x,y,z direction of the line 
    * @param V the x,y,z coordinate of the vertex in real space
    * @param A the x,y,z vector pointing towards the base from the vertex for the cone 
    * @param theta the slant (half opening) angle of the cone
    * @return the distances from the point on the line to the intersection points with the cone. If no
    *         intersection an empty array is returned.
    */
   public final static double[] coneLineIntersection(double[] P, double[] D1, double[] V, double[] A, double theta) {
      double gamma2 = Math.cos(theta);
      gamma2 *= gamma2;

      // M = A*A^T - cos^2(theta)*I, so Delta^T M Delta = 0 says Delta makes the angle theta with
      // A. A must be unit length. The form does not tell the two halves of the double cone apart,
      // so points on the mirrored cone behind the vertex are also returned.
      double[][] M = {{A[0]*A[0]-gamma2,A[0]*A[1],    A[0]*A[2]},
                      {A[1]*A[0],       A[1]*A[1]-gamma2,A[1]*A[2]},
                      {A[2]*A[0],       A[2]*A[1],    A[2]*A[2]-gamma2}};

      double[] Delta = {P[0]-V[0], P[1]-V[1], P[2]-V[2]};

      double c0 = Delta[0]*(M[0][0]*Delta[0] + M[0][1]*Delta[1] + M[0][2]*Delta[2])+
                  Delta[1]*(M[1][0]*Delta[0] + M[1][1]*Delta[1] + M[1][2]*Delta[2])+
                  Delta[2]*(M[2][0]*Delta[0] + M[2][1]*Delta[1] + M[2][2]*Delta[2]);

      double c1 = D1   [0]*(M[0][0]*Delta[0] + M[0][1]*Delta[1] + M[0][2]*Delta[2])+
                  D1   [1]*(M[1][0]*Delta[0] + M[1][1]*Delta[1] + M[1][2]*Delta[2])+
                  D1   [2]*(M[2][0]*Delta[0] + M[2][1]*Delta[1] + M[2][2]*Delta[2]);

      double c2 = D1   [0]*(M[0][0]*D1   [0] + M[0][1]*D1   [1] + M[0][2]*D1   [2])+
                  D1   [1]*(M[1][0]*D1   [0] + M[1][1]*D1   [1] + M[1][2]*D1   [2])+
                  D1   [2]*(M[2][0]*D1   [0] + M[2][1]*D1   [1] + M[2][2]*D1   [2]);

      // Substituting Delta + t*D1 gives c2*t^2 + 2*c1*t + c0 = 0, with t measured in units of the
      // length of D1. c2 = 0 divides by zero below, and the two roots are not sorted.
      double a  = c2;
      double b  = 2*c1;
      double c  = c0;

      double b24ac = b*b-4*a*c;

      if(b24ac<0)
         return new double[]{};

      double rb24ac = Math.sqrt(b24ac);

      return new double[]{(-b+rb24ac)/(2*a), (-b-rb24ac)/(2*a)};
   }
   
   /**
    * Finds out whether a line intersects an infinite cylinder and if it does the distance to the intersection points.
    * 
    * @param L the x,y,z coordinate for a point on the line in real space
    * @param V the x,y,z direction of the line 
    * @param C the x,y,z coordinate of a point on the cylinder axis in real space
    * @param U the x,y,z direction of the cylinder axis
    * @param r2 (radius)^2 of the cylinder
    * @return the distances from the point on the line to the intersection points with the cylinder. If no
    *         intersection an empty array is returned.
    */
   public final static double[] cylinderLineIntersection(double[] L, double[] V, double[] C, double[] U,double r2) {
      double a, b, c, rb24ac;
      double[] UxV       = new double[3];
      double[] UxCL      = new double[3];
      
      UxV[0]   = U[1]*V[2]-U[2]*V[1];
      UxV[1]   = -U[0]*V[2]+U[2]*V[0];
      UxV[2]   = U[0]*V[1]-U[1]*V[0];
      
      UxCL[0]  = U[1]*(L[2]-C[2])-U[2]*(L[1]-C[1]);
      UxCL[1]  = -U[0]*(L[2]-C[2])+U[2]*(L[0]-C[0]);
      UxCL[2]  = U[0]*(L[1]-C[1])-U[1]*(L[0]-C[0]);
      
      // |U x (L + tV - C)|^2 = r2 with a unit U gives this quadratic in t. A line parallel to the
      // axis has a = b = 0 and ends in the empty result; a tangent line, with a discriminant of
      // exactly 0, is also reported as empty.
      a        = UxV [0] * UxV [0] + UxV [1] * UxV [1] + UxV [2] * UxV [2];
      b        = 2 * (UxV [0] * UxCL[0] + UxV [1] * UxCL[1] + UxV [2] * UxCL[2]);
      c        = UxCL[0] * UxCL[0] + UxCL[1] * UxCL[1] + UxCL[2] * UxCL[2] - r2;
      
      double b24ac    = b * b - 4 * a * c;
      if ( b24ac <= 0 )
        return new double[]{};
      
      rb24ac   = Math.sqrt(b24ac);
      
      return new double[]{(-b + rb24ac) / (2 * a), (-b - rb24ac) / (2 * a)};
   }
   
   /**
    * Returns the distance t along a line defined by the unit direction u and one point A that the line traces as
    * P = tu + A, at the point where the line comes closest to the line defined in the same way by the point B and
    * unit direction v.
    * 
    * @param A a point on the one line
    * @param u the direction of the one line.
    * @param B a point on the other line
    * @param v the direction of the other line.
    * 
    * @return the distance t along the first line. Not finite if the lines are parallel or anti-parallel.
    */
   public final static double pointOnLineNearestAnotherLine(double[] A, double[] u, double[] B, double[] v) {
      double[] C        = {A[0]-B[0], A[1]-B[1], A[2]-B[2]};
      
      double uv         = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
      
      double Cv         = C[0] * v[0] + C[1] * v[1] + C[2] * v[2];
      double Cu         = C[0] * u[0] + C[1] * u[1] + C[2] * u[2];
      
      // Requiring the connecting vector to be orthogonal to both directions and eliminating the
      // other line's parameter gives this expression; u and v must be unit vectors. Example: A =
      // (0,0,0), u = (1,0,0), B = (5,0,1) and v = (0,1,0) give C = (-5,0,-1), uv = 0, Cu = -5 and
      // t = 5.
      return (Cv * uv - Cu) / (1.0-uv*uv);
   }
   
   /**
    * Returns a-b for the three vectors.
    * 
    * @param a
    * @param b
    * @return
    */
   public final static double[] vec3dMinus(double[] a, double[] b) {
      return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
   }
   
   /**
    * Returns the two eigenvectors followed by two eigenvalues for the 2x2 matrix A.
    * 
    * @param A the matrix
    * @return two eigen vectors followed by two eigen values.
    */
   public static final double[][] eigenVecsAndVals2x2(double[][] A) {
      double T = A[0][0] + A[1][1];
      double D1 = A[0][0] * A[1][1] - A[0][1] * A[1][0];
      
      // The eigenvalues are T/2 +- sqrt(T^2/4 - D1), where T is the trace and D1 the determinant.
      // They are real only when T^2/4 >= D1, which holds for every symmetric matrix.
      double rt = FastMath.sqrt(T * T / 4 - D1);
      double l1 = T / 2 + rt;
      double l2 = T / 2 - rt;
      
      double v1x, v1y, v2x, v2y;
      // A diagonal matrix gets the unit axes as eigenvectors and its diagonal as eigenvalues.
      // Otherwise each eigenvector is taken from one matrix row and scaled to unit length.
      if (A[1][0] == 0.0) {
         if (A[0][1] == 0.0) {
            v1x = 1;
            v1y = 0;
            l1 = A[0][0];
            
            v2x = 0;
            v2y = 1;
            l2 = A[1][1];
         } else {
            // With A[1][0] = 0, row 0 is used: (A00 - l)*x + A01*y = 0, scaled to unit length with
            // x >= 0.
            v1x = FastMath.sqrt(A[0][1] * A[0][1] / ((A[0][0] - l1) * (A[0][0] - l1) + A[0][1] * A[0][1]));
            v1y = (l1 - A[0][0]) * v1x / A[0][1];
            
            v2x = FastMath.sqrt(A[0][1] * A[0][1] / ((A[0][0] - l2) * (A[0][0] - l2) + A[0][1] * A[0][1]));
            v2y = (l2 - A[0][0]) * v2x / A[0][1];
         }
      } else {
         // Row 1 gives A10*x + (A11 - l)*y = 0, scaled to unit length with y >= 0. Example: A =
         // [[2, 1], [1, 2]] gives l1 = 3 with (0.707, 0.707) and l2 = 1 with (-0.707, 0.707).
         v1y = FastMath.sqrt(A[1][0] * A[1][0] / ((l1 - A[1][1]) * (l1 - A[1][1]) + A[1][0] * A[1][0]));
         v1x = (l1 - A[1][1]) * v1y / A[1][0];
         
         v2y = FastMath.sqrt(A[1][0] * A[1][0] / ((l2 - A[1][1]) * (l2 - A[1][1]) + A[1][0] * A[1][0]));
         v2x = (l2 - A[1][1]) * v2y / A[1][0];
      }
      
      return new double[][] {{v1x, v1y}, {v2x, v2y}, {l1, l2}};
   }
}
