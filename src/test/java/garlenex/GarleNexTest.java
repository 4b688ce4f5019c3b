package garlenex;

import net.jafama.FastMath;

import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import binaryMatrixFile.AsciiMatrixFile;
import midaRen.MidaRen;

/**
 * JUnit 3 tests for the numeric routines in Algorithms and the interpolation classes. Most
 * expected values come from a closed form or a short hand calculation.
 */
public class GarleNexTest extends TestCase {

	/**
	 * Runs this class with the JUnit 3 text runner.
	 */
	public static void main(String args[]) {
		junit.textui.TestRunner.run(GarleNexTest.class);
	}

	public void testgssearch() {

		Algorithms.IFunction f = new Algorithms.IFunction() {
			public double eval(double x) {
				return (1 + (x - 5) * (x - 5));
			}
		};

		// Set up some initial points
		double xt[] = new double[] { -10, 0, 11 };
		// With f = 1 + (x-5)^2 the bracket values are 226, 26 and 37, so the middle point is the
		// lowest of the three.
		double ft[] = new double[] { f.eval(xt[0]), f.eval(xt[1]),
				f.eval(xt[2]) };

		// Try the gss
		Algorithms.gssearch(xt, ft, f);

		// The new point goes into the longer subinterval [0, 11], at 0.381966·11 ≈ 4.2016 from its
		// start. Its value ≈ 1.64 beats the middle, so it becomes the new middle and -10 is
		// dropped.
		assertEquals(0.0, xt[0], 1.0e-12);
		assertEquals(4.201626123751209, xt[1], 1.0e-12);
		assertEquals(11.0, xt[2], 1.0e-12);
		// ft must be kept in step with xt.
		assertEquals(f.eval(xt[0]), ft[0], 1.0e-12);
		assertEquals(f.eval(xt[1]), ft[1], 1.0e-12);
		assertEquals(f.eval(xt[2]), ft[2], 1.0e-12);

		// Set up some new initial points
		xt = new double[] { -20, 0, 11 };
		ft = new double[] { f.eval(xt[0]), f.eval(xt[1]), f.eval(xt[2]) };

		// Try the gss
		Algorithms.gssearch(xt, ft, f);

		// Here the longer subinterval is [-20, 0], giving 0 - 0.381966·20 ≈ -7.6393. Its value ≈
		// 160.7 is worse than the middle, so it becomes the left end and 0 stays in the middle.
		assertEquals(-7.6393202250022, xt[0], 1.0e-12);
		assertEquals(0.0, xt[1], 1.0e-12);
		assertEquals(11.0, xt[2], 1.0e-12);
		assertEquals(f.eval(xt[0]), ft[0], 1.0e-12);
		assertEquals(f.eval(xt[1]), ft[1], 1.0e-12);
		assertEquals(f.eval(xt[2]), ft[2], 1.0e-12);

		// And again, a number consecutive times to check that it keeps on
		// working
		for (int i = 0; i < 20; i++) {
			Algorithms.gssearch(xt, ft, f);
		}
		// After repeated steps the two subintervals should settle to a length ratio of 1.618,
		// within 0.01.
		final double GOLDENRATIO = (1 + Math.sqrt(5)) / 2; // Golden ratio

		// Check that it is actually like the golden ratio
		assertEquals(
				GOLDENRATIO,
				xt[1] - xt[0] > xt[2] - xt[1] ? (xt[1] - xt[0])
						/ (xt[2] - xt[1]) : (xt[2] - xt[1]) / (xt[1] - xt[0]),
				0.01);

	}

	public void testparabolicsearch() {

		Algorithms.IFunction f = new Algorithms.IFunction() {
			public double eval(double x) {
				return (1 + (x - 5) * (x - 5));
			}
		};

		// Set up some initial points
		double xt[] = new double[] { -10, 0, 11 };
		double ft[] = new double[] { f.eval(xt[0]), f.eval(xt[1]),
				f.eval(xt[2]) };

		// Try the parabolic search
		Algorithms.parabolicsearch(xt, ft, f);

		// A parabola through three points of a quadratic has its vertex exactly at the minimum x =
		// 5. The vertex replaces the middle point and the ends stay.
		assertEquals(-10.0, xt[0], 1.0e-12);
		assertEquals(5, xt[1], 1.0e-12);
		assertEquals(11.0, xt[2], 1.0e-12);

	}

	public void testTrapz() {

		double f[] = new double[10];
		double a = -2, b = 4;
		// Ten samples from -2 to 4 span nine intervals, so dx = 6/9.
		double dx = 1.0 / 9.0 * (b - a);

		for (int i = 0; i < f.length; i++) {
			double x = a + i * dx;
			f[i] = 3 * x + 2; // Go with the linear function
		}

		// The numerically calculated value
		double v1 = Algorithms.trapz(f, dx);

		// The analytically calculated value
		final double v2 = 1.5 * Math.pow(b, 2) + 2.0 * b
				- (1.5 * Math.pow(a, 2) + 2.0 * a);

		// Check it
		assertEquals(v2, v1, 1.0e-12);
	}

	public void testBisect() {

		Algorithms.IFunction f = new Algorithms.IFunction() {
			public double eval(double x) {
				return x - 1;
			}
		};

		double xv[], fv[];

		// Test the bisection algorithm
		xv = new double[] { -10, 0, 10 };
		fv = new double[] { f.eval(xv[0]), f.eval(xv[1]), f.eval(xv[2]) };
		// f(x) = x - 1 changes sign in [0, 10] (fv -1 and 9), so -10 is dropped and the new
		// midpoint is 5 with f = 4. fv is updated together with xv.
		Algorithms.bisect(xv, fv, f);
		// Check the results
		assertEquals(0.0, xv[0], 1.0e-12);
		assertEquals(10.0, xv[2], 1.0e-12);
		assertEquals(5, xv[1], 1.0e-12);
		assertEquals(-1.0, fv[0], 1.0e-12);
		assertEquals(9.0, fv[2], 1.0e-12);
		assertEquals(4.0, fv[1], 1.0e-12);

		// The sign change is now in [0, 5], giving midpoint 2.5. The next call gives [0, 2.5] with
		// midpoint 1.25.
		Algorithms.bisect(xv, fv, f);
		// Check the results
		assertEquals(0.0, xv[0], 1.0e-12);
		assertEquals(5.0, xv[2], 1.0e-12);
		assertEquals(2.5, xv[1], 1.0e-12);

		assertEquals(f.eval(xv[0]), fv[0], 1.0e-12);
		assertEquals(f.eval(xv[2]), fv[2], 1.0e-12);
		assertEquals(f.eval(xv[1]), fv[1], 1.0e-12);

		Algorithms.bisect(xv, fv, f);
		// Check the results
		assertEquals(0.0, xv[0], 1.0e-12);
		assertEquals(2.5, xv[2], 1.0e-12);
		assertEquals(1.25, xv[1], 1.0e-12);

		assertEquals(f.eval(xv[0]), fv[0], 1.0e-12);
		assertEquals(f.eval(xv[2]), fv[2], 1.0e-12);
		assertEquals(f.eval(xv[1]), fv[1], 1.0e-12);
	}

	public void testRotationMatrixVectorAngle() {

		double v[] = new double[] { 0, 0, 1 };
		double theta = Math.PI / 2;
		double rot[][];
		double r[];

		// Create the rotation matrix
		rot = Algorithms.rotationMatrix(v, theta);
		// Test that rotation about the same vector does nothing
		r = Algorithms.rotateVector(rot, v);
		// A vector along the rotation axis is unchanged.
		assertEquals(v[0], r[0], 1.0e-12);
		assertEquals(v[1], r[1], 1.0e-12);
		assertEquals(v[2], r[2], 1.0e-12);
		// Test that four consecutive rotations brings us to start again
		r = Algorithms.rotateVector(rot, new double[] { 1, 0, 0 });
		// A +pi/2 turn about z maps x to y, the right-hand sense.
		assertEquals(0.0, r[0], 1.0e-12);
		assertEquals(1.0, r[1], 1.0e-12);
		assertEquals(0.0, r[2], 1.0e-12);
		r = Algorithms.rotateVector(rot, r);
		assertEquals(-1.0, r[0], 1.0e-12);
		assertEquals(0.0, r[1], 1.0e-12);
		assertEquals(0.0, r[2], 1.0e-12);
		r = Algorithms.rotateVector(rot, r);
		assertEquals(0.0, r[0], 1.0e-12);
		assertEquals(-1.0, r[1], 1.0e-12);
		assertEquals(0.0, r[2], 1.0e-12);
		r = Algorithms.rotateVector(rot, r);
		assertEquals(1.0, r[0], 1.0e-12);
		assertEquals(0.0, r[1], 1.0e-12);
		assertEquals(0.0, r[2], 1.0e-12);

		v = new double[] { 0, 1, 0 };
		theta = Math.PI / 2;

		// Create the rotation matrix
		rot = Algorithms.rotationMatrix(v, theta);
		// Test that rotation about the same vector does nothing
		r = Algorithms.rotateVector(rot, v);
		assertEquals(v[0], r[0], 1.0e-12);
		assertEquals(v[1], r[1], 1.0e-12);
		assertEquals(v[2], r[2], 1.0e-12);

		// Now test something more complicated,
		// Using a vector built from the components 3, 4 and 5
		double l = Math.sqrt(3 * 3 + 4 * 4 + 5 * 5);
		// The axis is passed as a unit vector, (3,4,5)/sqrt(50).
		v = new double[] { 3.0 / l, 4.0 / l, 5.0 / l };
		theta = 0.745;

		// Create the rotation matrix
		rot = Algorithms.rotationMatrix(v, theta);
		// Test that rotation about the same vector does nothing
		r = Algorithms.rotateVector(rot, v);
		assertEquals(v[0], r[0], 1.0e-12);
		assertEquals(v[1], r[1], 1.0e-12);
		assertEquals(v[2], r[2], 1.0e-12);

		// Test that we can rotate back for a different angle
		rot = Algorithms.rotationMatrix(v, -theta);
		r = Algorithms.rotateVector(rot, r);
		assertEquals(v[0], r[0], 1.0e-12);
		assertEquals(v[1], r[1], 1.0e-12);
		assertEquals(v[2], r[2], 1.0e-12);

	}

	public void testRotationMatrixAngles() {

		// Test the rotation along x axis
		double v[] = new double[] { 1, 0, 0 };
		double theta = Math.PI / 2;
		double rot1[][], rot2[][];
		double r[], r1[], r2[];

		// Create the rotation matrix
		rot1 = Algorithms.rotationMatrix(v, theta);
		// A single non-zero angle must match the axis-angle form about x, y or z respectively, so
		// the three arguments are angles about x, y and z in that order.
		rot2 = Algorithms.rotationMatrix(theta, 0, 0);
		// Both rotations must give the same result
		r = new double[] { 0, 1, 0 };
		r1 = Algorithms.rotateVector(rot1, r);
		r2 = Algorithms.rotateVector(rot2, r);
		assertEquals(r1[0], r2[0], 1.0e-12);
		assertEquals(r1[1], r2[1], 1.0e-12);
		assertEquals(r1[2], r2[2], 1.0e-12);

		// Test the rotation along y axis
		v = new double[] { 0, 1, 0 };
		theta = -0.4545;
		// Create the rotation matrix
		rot1 = Algorithms.rotationMatrix(v, theta);
		rot2 = Algorithms.rotationMatrix(0, theta, 0);
		// Both rotations must give the same result
		r = new double[] { 3, 4.4, -1.9};
		r1 = Algorithms.rotateVector(rot1, r);
		r2 = Algorithms.rotateVector(rot2, r);
		assertEquals(r1[0], r2[0], 1.0e-12);
		assertEquals(r1[1], r2[1], 1.0e-12);
		assertEquals(r1[2], r2[2], 1.0e-12);

		// Test the rotation along z axis
		v = new double[] { 0, 0, 1 };
		theta = 4.545;
		// Create the rotation matrix
		rot1 = Algorithms.rotationMatrix(v, theta);
		rot2 = Algorithms.rotationMatrix(0, 0, theta);
		// Both rotations must give the same result
		r = new double[] { -3, 4.4, 2.2};
		r1 = Algorithms.rotateVector(rot1, r);
		r2 = Algorithms.rotateVector(rot2, r);
		assertEquals(r1[0], r2[0], 1.0e-12);
		assertEquals(r1[1], r2[1], 1.0e-12);
		assertEquals(r1[2], r2[2], 1.0e-12);

	}

	public void testRotationMatrixAxes() {

		// Test a coordinate transform where x and y axes have been interchanged
		// And therefore an equal rotation by coordinate transform and vector
		// rotation can be used
		double axes[][] = new double[][] { { 0, 1, 0 }, // x axis
				{ -1, 0, 0 }, // y axis
				{ 0, 0, 1 } // z axis
		};
		double v[] = new double[] { 0, 0, 1 };
		double theta = Math.PI / 2;
		double rot1[][], rot2[][];
		double r[], r1[], r2[];

		// Create the rotation matrix
		rot1 = Algorithms.rotationMatrix(v, theta);
		// The rows of axes are the new x, y and z axes. New x = old y and new y = -old x, the same
		// as a +pi/2 turn about z, so both matrices must rotate vectors alike.
		rot2 = Algorithms.rotationMatrix(axes);

		r = new double[] { 0, 1, 0 };
		r1 = Algorithms.rotateVector(rot1, r);
		r2 = Algorithms.rotateVector(rot2, r);
		assertEquals(r1[0], r2[0], 1.0e-12);
		assertEquals(r1[1], r2[1], 1.0e-12);
		assertEquals(r1[2], r2[2], 1.0e-12);

		r = new double[] { 7, -8, 3.3 };
		r1 = Algorithms.rotateVector(rot1, r);
		r2 = Algorithms.rotateVector(rot2, r);
		assertEquals(r1[0], r2[0], 1.0e-12);
		assertEquals(r1[1], r2[1], 1.0e-12);
		assertEquals(r1[2], r2[2], 1.0e-12);

	}

	public void testCoordinateTransform() {
		// Test a new coordinate system where x and y axes have been
		// interchanged
		double axes[][] = new double[][] { { 0, 1, 0 }, // x axis
				{ -1, 0, 0 }, // y axis
				{ 0, 0, 1 } // z axis
		};
		// ... and make a rotation matrix of it
		double rot[][] = Algorithms.transformationMatrix(axes);

		// Make new origin
		double origo[] = new double[] { 1, 1, 1 };
		double r[], rl[];

		r = new double[] { 4, 5, 7 };
		// The result is (r - origo) projected on each axis row. (4,5,7) - (1,1,1) = (3,4,6),
		// giving 4 on new x (0,1,0), -3 on new y (-1,0,0) and 6 on z.
		rl = Algorithms.coordinateTransform(rot, origo, r);
		assertEquals(4.0, rl[0], 1.0e-12);
		assertEquals(-3.0, rl[1], 1.0e-12);
		assertEquals(6.0, rl[2], 1.0e-12);

		// Now use only a translation
		axes = new double[][] { { 1, 0, 0 }, // x axis
				{ 0, 1, 0 }, // y axis
				{ 0, 0, 1 } // z axis
		};
		// ... and make a rotation matrix of it
		rot = Algorithms.transformationMatrix(axes);

		// Make new origin
		origo = new double[] { 1, 1, 1 };

		r = new double[] { 4, 5, 7 };
		// With identity axes only the shift remains, giving (3, 4, 6).
		rl = Algorithms.coordinateTransform(rot, origo, r);
		assertEquals(3.0, rl[0], 1.0e-12);
		assertEquals(4.0, rl[1], 1.0e-12);
		assertEquals(6.0, rl[2], 1.0e-12);
	}

	public void testInv3x3() {

		double m1[][] = new double[][] { { 1, 2, 3 }, { 4, -2, 7 },
				{ -0.4, 3, 2 }};
		// Invert twice
		double m2[][] = Algorithms.inv3x3(Algorithms.inv3x3(m1));
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				assertEquals(m1[i][j], m2[i][j], 1.0e-12);
		}
	}

	public void testDet3x3() {

		double m[][] = new double[][] { { 1, 2, 3 }, { 4, -2, 7 },
				{ -0.4, 3, 2 }};
		double d1 = det3x3_direct(m);
		double d2 = Algorithms.det3x3(m);
		assertEquals(d1, d2, 1.0e-12);
	}

	/**
	 * Rule of Sarrus: the three forward diagonal products minus the three backward ones.
	 */
	protected double det3x3_direct(double m[][]) {
		return m[0][0] * m[1][1] * m[2][2] + m[0][1] * m[1][2] * m[2][0]
				+ m[0][2] * m[1][0] * m[2][1] - m[0][0] * m[1][2] * m[2][1]
				- m[0][1] * m[1][0] * m[2][2] - m[0][2] * m[1][1] * m[2][0];
	}

	public void testLinearInterpolation1DNonMonotonical() {

		int nump = 10;
		double xp[] = new double[nump];
		double yp[] = new double[nump];
		double a = 4.0, k = 3;

		// Now create a function and feed it into the interpolating object
		for (int i = 0; i < nump; i++) {
			xp[i] = i;
			yp[i] = a + k * i;
		}

		// How can we distrupt the monotonicity of the points?
		// We will just change the value of some points
		int num = 100;
		double x[] = new double[num];
		for (int i = 0; i < num; i++) {
			x[i] = i / 10.0;
		}

		// Now, just make the first value the last value
		double ex = xp[0];
		xp[0] = xp[nump - 1];
		xp[nump - 1] = ex;
		ex = yp[0];
		yp[0] = yp[nump - 1];
		yp[nump - 1] = ex;

		// and the fourth and the sixth
		ex = xp[3];
		xp[3] = xp[5];
		xp[5] = ex;
		ex = yp[3];
		yp[3] = yp[5];
		yp[5] = ex;

		// Now create the interpolating object
		LinearInterpolation1D ip = new LinearInterpolation1D(xp, yp);

		// Knots were swapped pairwise (0 with 9, 3 with 5) but as a set are still 0..9. Equal
		// spacing must be detected regardless of input order, and the linear results only hold if
		// knots are used in x order.
		assertTrue(ip.isEquallySpaced());

		// Try a serie of x values
		double y[] = ip.eval(x);
		for (int i = 0; i < num; i++) {
			assertEquals(a + k * x[i], y[i], 1.0e-12);
		}

	}

	public void testLinearInterpolation1D() {

		// Create a function
		int nump = 10;
		double xp[] = new double[nump];
		double yp[] = new double[nump];
		double a = 4.0, k = 3;

		// Now create a function and feed it into the interpolating object
		for (int i = 0; i < nump; i++) {
			xp[i] = i;
			yp[i] = a + k * i;
		}
		int num = 100;
		double x[] = new double[num];
		for (int i = 0; i < num; i++) {
			// x runs from 0 to 9.9, so 9.1..9.9 lie past the last knot and rely on extrapolation
			// of the end segment.
			x[i] = i / 10.0;
		}
		// Create the interpolating object
		LinearInterpolation1D ip = new LinearInterpolation1D(xp, yp);

		assertTrue(ip.isEquallySpaced());

		// Try a serie of x values
		double y[] = ip.eval(x);
		for (int i = 0; i < num; i++) {
			assertEquals(a + k * x[i], y[i], 1.0e-12);
		}

		// Now try with another function
		a = -7.0;
		k = -2.8;
		// Now create a function and feed it into the interpolating object
		for (int i = 0; i < nump; i++) {
			xp[i] = i;
			yp[i] = a + k * i;
		}
		// Create the interpolating object
		ip = new LinearInterpolation1D(xp, yp);

		assertTrue(ip.isEquallySpaced());

		// Try a serie of x values
		y = ip.eval(x);
		for (int i = 0; i < num; i++) {
			assertEquals(a + k * x[i], y[i], 1.0e-12);
		}

		// Try a serie of x values that exceeds the length
		x = new double[num];
		for (int i = 0; i < num; i++) {
			// x runs from -10 to 19.7 in steps of 0.3, beyond both ends. On a straight line the
			// extrapolation must stay exact.
			x[i] = -nump + i * (3.0 * nump) / num;
		}
		y = ip.eval(x);
		for (int i = 0; i < num; i++) {
			assertEquals(a + k * x[i], y[i], 1.0e-12);
		}

		// Try on points
		y = ip.eval(xp);
		for (int i = 0; i < nump; i++) {
			assertEquals(yp[i], y[i], 1.0e-12);
		}

		// Try a value that does not match with any of the x input values
		xp = new double[] { 1, 2, 3 };
		yp = new double[] { 1, 2, 8 };
		ip = new LinearInterpolation1D(xp, yp);
		// Past the last knot the last segment's slope continues. Here that slope is (8-2)/(3-2) =
		// 6, giving 8 + 6·1 = 14.
		Double result = new Double(ip.eval(4.0));
		assertEquals(new Double(14.0), result);

		// Extrapolate beyond an irregularly spaced last point
		xp = new double[] { 1, 2, 5 };
		yp = new double[] { 1, 2, 8 };
		ip = new LinearInterpolation1D(xp, yp);
		// Only the last segment counts even with irregular spacing. The slope is (8-2)/(5-2) = 2,
		// giving 8 + 2·1 = 10.
		result = Double.valueOf(ip.eval(6));
		assertEquals(new Double(10.0), result);

		// The last of equally spaced points is inside: its value, not the extrapolation value.
		ip = new LinearInterpolation1D(new double[] { 1, 2, 3 }, new double[] { 1, 2, 8 }, 5.555);
		assertEquals(8.0, ip.eval(3.0), 1e-12);

	}

	public void testInterpolatorFlooringSpeed() {

		int nTests = 3000000;
		int nSets = 1;

		Random randGen = new Random();
		double x0 = -3.2, x1 = 6.7;
		double tst0 = -10, tst1 = 10;
		// create a vector of equidistant points
		double x[] = new double[10], y[] = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			// Ten equally spaced knots from -3.2 to 6.7, step 1.1.
			x[i] = x0 + i * (x1 - x0) / (x.length - 1);
			// create y with magnitudes between 0.001 and 1000
			y[i] = (-1 + 2 * randGen.nextDouble())
					* Math.pow(10, -3 + 6 * randGen.nextDouble());
		}
		// create a test vector
		double xTest[] = new double[nTests];
		for (int i = 0; i < nTests; i++) {
			double f = randGen.nextDouble() * 1.2;
			// f spans [0, 1.2). Values up to 1 give points across [-10, 10], beyond the knot range
			// on both sides. Values above 1.1 pick a knot exactly. Values between 1 and 1.1 add
			// 10^-k (k = 0..19) to a knot; steps far below the knot's magnitude vanish in
			// rounding, so these test the segment choice at and just past a knot.
			if (f > 1.1)
				// This will give points exaclty at the x values
				xTest[i] = x[(int) ((f - 1.1) / .1 * x.length)];
			else if (f > 1)
				// an epsilon step beyond the x vector
				xTest[i] = x[(int) ((f - 1) / .1 * x.length)]
						+ Math.pow(10, -randGen.nextInt(20));
			else
				// within tst0 and tst1
				xTest[i] = tst0 + (f) * (tst1 - tst0);
		}

		// Create interpolators with different edge handling
		LinearInterpolation1D interpA = new LinearInterpolation1D(x, y,
				3, 0);
		// The third argument selects edge handling, as the reference values below show. 3
		// extrapolates the end segments linearly, 1 returns the fourth argument (5.555) outside
		// the knots, and 2 holds the end value.
		LinearInterpolation1D interpB = new LinearInterpolation1D(x, y,
				1, 5.555);
		LinearInterpolation1D interpC = new LinearInterpolation1D(x, y,
				2, 0);

		double yTestA[] = null;
		double yTestB[] = null;
		double yTestC[] = null;
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < nSets; i++) {
			yTestA = interpA.eval(xTest);
			yTestB = interpB.eval(xTest);
			yTestC = interpC.eval(xTest);
		}
		double t = System.currentTimeMillis() - t0;
		for (int i = 0; i < nTests; i++) {
			int idx = MidaRen.getNearestLowerIndex(x, xTest[i]);
			// Clamping to x.length - 2 keeps idx + 1 in range, so points on or past the last knot
			// use the last segment.
			if (idx >= x.length - 1) {
				idx = x.length - 2;
			}
			double yGoodA = y[idx] + (xTest[i] - x[idx])
					/ (x[idx + 1] - x[idx]) * (y[idx + 1] - y[idx]);
			double yGoodB;
			double yGoodC;
			if (xTest[i] < x[0]) {
				yGoodB = 5.555;
				yGoodC = y[0];
			} else if (xTest[i] > x[x.length - 1]) {
				yGoodB = 5.555;
				yGoodC = y[x.length - 1];
			} else {
				yGoodB = yGoodA;
				yGoodC = yGoodA;
			}
			assertEquals("x = " + xTest[i], yGoodA, yTestA[i], 1.0e-12);
			assertEquals("x = " + xTest[i], yGoodB, yTestB[i], 1.0e-12);
			assertEquals("x = " + xTest[i], yGoodC, yTestC[i], 1.0e-12);
		}

		System.out.println("Linear interp time = " + t + " ms = " + t
				/ (nTests * nSets) + " ms per point");

	}

	public void testCubicInterpolation1DNonMonotonical() {

		// Create a function
		int nump = 10;
		double xp[] = new double[nump];
		double yp[] = new double[nump];
		double k = 3.0;
		double a = nump / 2.0;

		// Now create a function and feed it into the interpolating object
		for (int i = 0; i < nump; i++) {
			xp[i] = i;
			yp[i] = k * (i - a) * (i - a);
		}

		// Now, just make the first value the last value
		double ex = xp[0];
		xp[0] = xp[nump - 1];
		xp[nump - 1] = ex;
		ex = yp[0];
		yp[0] = yp[nump - 1];
		yp[nump - 1] = ex;
		// and the fourth and the sixth
		ex = xp[3];
		xp[3] = xp[5];
		xp[5] = ex;
		ex = yp[3];
		yp[3] = yp[5];
		yp[5] = ex;

		CubicInterpolation1D ip = new CubicInterpolation1D(xp, yp);
		assertTrue(ip.isEquallySpaced());

		// Try a serie of x values
		double y[] = ip.eval(xp);
		for (int i = 0; i < nump; i++) {
			// A tolerance of 1e-23 in effect demands exact reproduction at the knots.
			assertEquals(yp[i], y[i], 1.0e-23);
		}
	}

	public void testCubicInterpolation1D() {

		// Create a function
		int nump = 10;
		double xp[] = new double[nump];
		double yp[] = new double[nump];
		double k = 3.0;
		double a = nump / 2.0;

		// Now create a function and feed it into the interpolating object
		for (int i = 0; i < nump; i++) {
			xp[i] = i;
			yp[i] = k * (i - a) * (i - a);
		}

		CubicInterpolation1D ip = new CubicInterpolation1D(xp, yp);
		assertTrue(ip.isEquallySpaced());

		// Try a serie of x values
		double y[] = ip.eval(xp);
		for (int i = 0; i < nump; i++) {
			assertEquals(yp[i], y[i], 1.0e-23);
		}

		// Try with derivatives
		// Get the result
		double der[] = new double[y.length];
		// A second array argument is filled with first derivatives at the evaluation points.
		ip.eval(xp, der);
		// The first and last it differs, but not the rest
		for (int i = 1; i < nump - 1; i++)
			assertEquals(2.0 * k * (i - a), der[i], 1.0e-23);
		// Interior knots get the central difference (f[i+1] - f[i-1]) / 2, which is exact for a
		// parabola. For example, at i = 1: (27 - 75)/2 = -24 = 2·3·(1-5). End knots get the
		// one-sided difference: der[0] = f(1) - f(0) = 48 - 75 = -27 and der[9] = f(9) - f(8) = 48
		// - 27 = 21.
		assertEquals(k * (1 - a) * (1 - a) - k * (a) * a, der[0], 1.0e-23);
		assertEquals(k * (nump - 1 - a) * (nump - 1 - a) - k
				* (nump - 2 - a)* (nump - 2 - a), der[nump - 1], 1.0e-23);

		// Now check differences. Get the derivatives numerical and analytical
		double df[] = new double[nump - 2];
		double xright[] = new double[nump - 2];
		double xleft[] = new double[nump - 2];
		// A central difference with h = 1e-6 around each interior knot must match the exact
		// derivative within 1e-5.
		double h = 1.0e-6;
		for (int i = 0; i < df.length; i++) {
			df[i] = 2.0 * k * (i + 1 - a);
			xleft[i] = xp[i + 1] - h;
			xright[i] = xp[i + 1] + h;
		}
		double fleft[] = ip.eval(xleft);
		double fright[] = ip.eval(xright);
		// Compare the results
		for (int i = 0; i < df.length; i++)
			assertEquals(df[i], (fright[i] - fleft[i]) / (2 * h), 1.0e-5);

		// OK, now here is a really good test. Try calculating the derivatives a
		// h
		// distance away from the knot, to both the left and the right
		for (int i = 0; i < df.length; i++) {
			df[i] = 2.0 * k * (i + 1 - a);
			// Difference quotients taken wholly left of the knot (x-3h to x-h) and wholly right
			// (x+h to x+3h) must agree within 1e-4. This requires the first derivative to be
			// continuous at every interior knot.
			xleft[i] = xp[i + 1] - 3 * h;
			xright[i] = xp[i + 1] - h;
		}
		fleft = ip.eval(xleft);
		fright = ip.eval(xright);
		// ... and score the result
		double dfl[] = new double[nump - 2]; // Derivative to the left of knot
		for (int i = 0; i < dfl.length; i++)
			dfl[i] = (fright[i] - fleft[i]) / (2 * h);
		// And now to the right of the knot
		for (int i = 0; i < df.length; i++) {
			df[i] = 2.0 * k * (i + 1 - a);
			xleft[i] = xp[i + 1] + h;
			xright[i] = xp[i + 1] + 3 * h;
		}
		fleft = ip.eval(xleft);
		fright = ip.eval(xright);
		// ... and score the result
		double dfh[] = new double[nump - 2]; // Derivative to the right of knot
		for (int i = 0; i < dfl.length; i++)
			dfh[i] = (fright[i] - fleft[i]) / (2 * h);
		// Compare the results
		for (int i = 0; i < dfl.length; i++)
			assertEquals(dfl[i], dfh[i], 1e-4);

	}
	
	public void testCubicInterpolation1DIrregular() {
		String outPath = System.getProperty("java.io.tmpdir") + "/algoTests/cubicInterp1D";

		double[] x, y;
		x = MidaRen.linSpace(0, 1, 0.02);
		int n = x.length;
		y = new double[n];
		double waveLen = 0.2;
		
		for (int i = 0; i < n; i++) {
			// Square roots pack the knots closer together toward x = 1, so the spacing is uneven.
			x[i] = Math.sqrt(x[i]);	// to the power 0.5
			y[i] = Math.sin(2 * Math.PI * x[i] / waveLen);
		}

		// Nothing is asserted. Knots and evaluated values are written under the temp directory for
		// inspection.
		AsciiMatrixFile.mustWrite(outPath + "/sineKnots.txt",
				new double[][] { x, y }, true);

		CubicInterpolation1D interp =
				new CubicInterpolation1D(x, y);
		
		double[] evalX = MidaRen.linSpace(0, 1, 0.001);
		AsciiMatrixFile.mustWrite(outPath + "/sineEval.txt",
				new double[][] { evalX, interp.eval(evalX)}, true);
	}

	public void testLinearInterpolation2D() {

		// Setup limits and points
		double minx = -1;
		double maxx = 2;
		double miny = 0;
		double maxy = 4;
		int numx = 10;
		int numy = 10;
		double dx = (maxx - minx) / (numx - 1);
		double dy = (maxy - miny) / (numy - 1);

		// Setup the function
		double f[][] = new double[numx][numy];
		double dfdx[][] = new double[numx][numy];
		double dfdy[][] = new double[numx][numy];
		double d2fdxdy[][] = new double[numx][numy];
		double x, y;

		// And fill it with values
		double xp[] = new double[numx];
		double yp[] = new double[numy];
		for (int i = 0; i < numx; i++) {
			x = minx + i * dx;
			xp[i] = x;
			for (int j = 0; j < numy; j++) {
				y = miny + j * dy;
				yp[j] = y;
				f[i][j] = Math.exp(-x * x - y * y) + (x - 1) * (x - 1)
						+ (y - 2) * (y - 2);
				dfdx[i][j] = -2 * x * Math.exp(-x * x - y * y) + 2 * (x - 1);
				dfdy[i][j] = -2 * y * Math.exp(-x * x - y * y) + 2 * (y - 2);
				d2fdxdy[i][j] = 4 * x * y * Math.exp(-x * x - y * y);
			}
		}

		// Test 0,0 - that is, lower left corner
		double vret[] = null;
		// Corner order is (x0,y0), (x1,y0), (x1,y1), (x0,y1), and the bilinear patch must return
		// each corner value exactly.
		double fp[] = new double[] { f[0][0], f[1][0], f[1][1], f[0][1] };
		double dfdxp[] = new double[] { dfdx[0][0], dfdx[1][0], dfdx[1][1],
				dfdx[0][1] };
		double dfdyp[] = new double[] { dfdy[0][0], dfdy[1][0], dfdy[1][1],
				dfdy[0][1] };
		double d2fdxdyp[] = new double[] { d2fdxdy[0][0], d2fdxdy[1][0],
				d2fdxdy[1][1], d2fdxdy[0][1] };

		x = minx;
		y = miny;
		double ret = LinearInterpolation2D.eval(minx, minx + dx, miny, miny
				+ dy, fp, x, y);
		assertEquals(f[0][0], ret, 1.0e-12);
		x = minx + dx;
		y = miny;
		ret = LinearInterpolation2D.eval(minx, minx + dx, miny, miny + dy, fp,
				x, y);
		assertEquals(f[1][0], ret, 1.0e-12);
		x = minx + dx;
		y = miny + dy;
		ret = LinearInterpolation2D.eval(minx, minx + dx, miny, miny + dy, fp,
				x, y);
		assertEquals(f[1][1], ret, 1.0e-12);
		x = minx;
		y = miny + dy;
		ret = LinearInterpolation2D.eval(minx, minx + dx, miny, miny + dy, fp,
				x, y);
		assertEquals(f[0][1], ret, 1.0e-12);

		// Now, create an interpolating object
		LinearInterpolation2D ip = new LinearInterpolation2D(xp, yp, f);

		// ... and then make an x and y vector
		double xv[] = new double[numx * numy];
		// j varies fastest when building xv and yv, and the comparison loop uses the same order.
		double yv[] = new double[numx * numy];
		int l = 0;
		for (int i = 0; i < numx; i++) {
			for (int j = 0; j < numy; j++) {
				xv[l] = xp[i];
				yv[l] = yp[j];
				l++;
			}
		}

		// Evaluate the interpolating object
		double fv[] = ip.eval(xv, yv);

		// Compare
		l = 0;
		for (int i = 0; i < numx; i++) {
			for (int j = 0; j < numy; j++) {
				assertEquals(f[i][j], fv[l], 1.0e-12);
				l++;
			}
		}

		// A descending axis is not increasing: both 2D grids refuse it.
		double[] down = { 2, 1, 0 }, up = { 0, 1, 2 };
		try {
			new LinearInterpolation2D(down, up, new double[3][3]);
			fail();
		} catch (RuntimeException e) {
		}
		try {
			new NearestNeighbourInterpolation2D(up, down, new double[3][3]);
			fail();
		} catch (RuntimeException e) {
		}
	}

	public void testGridDerivatives() {

		double der[] = new double[3];

		// Setup limits and points
		double minx = -1;
		double maxx = 2;
		double miny = 2;
		double maxy = 4;
		// f is indexed [x][y]. Unequal sizes (250 and 253) make a swapped axis show up as wrong
		// values or an index exception.
		int numx = 250;
		int numy = 253;
		double dx = (maxx - minx) / (numx - 1);
		double dy = (maxy - miny) / (numy - 1);

		// Setup the function
		double f[][] = new double[numx][numy];
		double dfdx[][] = new double[numx][numy];
		double dfdy[][] = new double[numx][numy];
		double d2fdxdy[][] = new double[numx][numy];
		double x, y;

		// And fill it with values
		double xp[] = new double[numx];
		double yp[] = new double[numy];
		for (int i = 0; i < numx; i++) {
			x = minx + i * dx;
			xp[i] = x;
			for (int j = 0; j < numy; j++) {
				y = miny + j * dy;
				yp[j] = y;
				f[i][j] = Math.exp(-x * x - y * y) + (x - 1) * (x - 1) * y
						+ (y - 5) * (y - 5) * (y - 5);
				dfdx[i][j] = -2 * x * Math.exp(-x * x - y * y) + 2 * (x - 1)
						* y;
				dfdy[i][j] = -2 * y * Math.exp(-x * x - y * y) + (x - 1)
						* (x - 1) + 3 * (y - 5) * (y - 5);
				d2fdxdy[i][j] = 4 * x * y * Math.exp(-x * x - y * y) + 2
						* (x - 1);
			}
		}

		// Test the grid derivatives
		for (int i = 0; i < numx; i++) {
			for (int j = 0; j < numy; j++) {

				// der receives df/dx, df/dy and d2f/dxdy at grid point (i, j), estimated from
				// neighbouring grid values.
				CubicInterpolation2D.gridPointDerivatives(xp, yp, f, i, j, der);

				// Compare the analytically calculated derivatives at the grid
				// points with the derivatives calculated from points one step
				// away
				if (i == 0 || i == numx - 1 || j == 0 || j == numy - 1) {
					// This derivative is really poor at the edge
					// e.g, at j == 0 we only get proper derivative in the x
					// dirction, at j == 1, proper derivative in y
					assertEquals(1.0, der[0] / dfdx[i][j], 1.0e-2);
					assertEquals(1.0, der[1] / dfdy[i][j], 1.0e-2);
					// The d2fdxdy is particularly bad at teh edge along x and y
					// axis. Luckily it is zero in, say, the mid 80% or 90%
					// which is most of the area.
					assertTrue(Math.abs(der[2] - d2fdxdy[i][j]) < 2.0e-2);
				} else {
					// This derivative is rather good within the grid
					assertEquals(1.0, der[0] / dfdx[i][j], 1.0e-4);
					assertEquals(1.0, der[1] / dfdy[i][j], 1.0e-4);
					// There is a limit here - we often get a value that
					// differs 1.9 of 100 from function value d2f/dxdy
					assertEquals(1.0, der[2] / d2fdxdy[i][j], 2.0e-2);
				}
			}
		}

	}

	public void testCubicInterpolation2D() {

		// Setup limits and points
		double minx = -1;
		double maxx = 2;
		double miny = 2;
		double maxy = 4;
		int numx = 250;
		int numy = 253;
		double dx = (maxx - minx) / (numx - 1);
		double dy = (maxy - miny) / (numy - 1);

		// Setup the function
		double f[][] = new double[numx][numy];
		double dfdx[][] = new double[numx][numy];
		double dfdy[][] = new double[numx][numy];
		double d2fdxdy[][] = new double[numx][numy];
		double x, y;

		// And fill it with values
		double xp[] = new double[numx];
		double yp[] = new double[numy];
		for (int i = 0; i < numx; i++) {
			x = minx + i * dx;
			xp[i] = x;
			for (int j = 0; j < numy; j++) {
				y = miny + j * dy;
				yp[j] = y;
				f[i][j] = Math.exp(-x * x - y * y) + (x - 1) * (x - 1) * y
						+ (y - 5) * (y - 5) * (y - 5);
				dfdx[i][j] = -2 * x * Math.exp(-x * x - y * y) + 2 * (x - 1)
						* y;
				dfdy[i][j] = -2 * y * Math.exp(-x * x - y * y) + (x - 1)
						* (x - 1) + 3 * (y - 5) * (y - 5);
				d2fdxdy[i][j] = 4 * x * y * Math.exp(-x * x - y * y) + 2
						* (x - 1);
			}
		}

		// Test 0,0 - that is, lower left corner
		double der[] = new double[3];
		// Corner order is (x0,y0), (x1,y0), (x1,y1), (x0,y1), counterclockwise from lower left,
		// and the derivative arrays follow the same order.
		double fp[] = new double[] { f[0][0], f[1][0], f[1][1], f[0][1] };
		double dfdxp[] = new double[] { dfdx[0][0], dfdx[1][0], dfdx[1][1],
				dfdx[0][1] };
		double dfdyp[] = new double[] { dfdy[0][0], dfdy[1][0], dfdy[1][1],
				dfdy[0][1] };
		double d2fdxdyp[] = new double[] { d2fdxdy[0][0], d2fdxdy[1][0],
				d2fdxdy[1][1], d2fdxdy[0][1] };

		x = minx;
		y = miny;
		double ret = CubicInterpolation2D.eval(minx, minx + dx, miny, miny
				+ dy, fp, dfdxp, dfdyp, d2fdxdyp, x, y, der);
		// With exact corner derivatives the patch must reproduce the value and der = {df/dx,
		// df/dy, d2f/dxdy} at each corner.
		assertEquals(f[0][0], ret, 1.0e-12);
		assertEquals(dfdx[0][0], der[0], 1.0e-12);
		assertEquals(dfdy[0][0], der[1], 1.0e-12);
		assertEquals(d2fdxdy[0][0], der[2], 1.0e-12);

		x = minx + dx;
		y = miny;
		ret = CubicInterpolation2D.eval(minx, minx + dx, miny, miny + dy, fp,
				dfdxp, dfdyp, d2fdxdyp, x, y, der);
		assertEquals(f[1][0], ret, 1.0e-12);
		assertEquals(dfdx[1][0], der[0], 1.0e-10);
		assertEquals(dfdy[1][0], der[1], 1.0e-10);
		assertEquals(d2fdxdy[1][0], der[2], 1.0e-10);

		x = minx + dx;
		y = miny + dy;
		ret = CubicInterpolation2D.eval(minx, minx + dx, miny, miny + dy, fp,
				dfdxp, dfdyp, d2fdxdyp, x, y, der);
		assertEquals(f[1][1], ret, 1.0e-12);
		assertEquals(dfdx[1][1], der[0], 1.0e-10);
		assertEquals(dfdy[1][1], der[1], 1.0e-10);
		assertEquals(d2fdxdy[1][1], der[2], 1.0e-8);

		x = minx;
		y = miny + dy;
		ret = CubicInterpolation2D.eval(minx, minx + dx, miny, miny + dy, fp,
				dfdxp, dfdyp, d2fdxdyp, x, y, der);
		assertEquals(f[0][1], ret, 1.0e-12);
		assertEquals(dfdx[0][1], der[0], 1.0e-12);
		assertEquals(dfdy[0][1], der[1], 1.0e-10);
		assertEquals(d2fdxdy[0][1], der[2], 1.0e-10);

		// Now, create an interpolating object
		CubicInterpolation2D ip = new CubicInterpolation2D(xp, yp, f);

		// Try some lower left points
		ret = ip.eval(minx, miny, der);
		assertEquals(f[0][0], ret, 1.0e-12);
		assertEquals(1.0, der[0] / dfdx[0][0], 0.05);
		assertEquals(1.0, der[1] / dfdy[0][0], 0.05);
		assertEquals(1.0, der[2] / d2fdxdy[0][0], 0.05);

		// Try some other points
		ret = ip.eval(minx, miny + 2 * dy, der);
		assertEquals(f[0][2], ret, 1.0e-12);
		assertEquals(1.0, der[0] / dfdx[0][2], 0.05);
		assertEquals(1.0, der[1] / dfdy[0][2], 0.05);
		assertEquals(1.0, der[2] / d2fdxdy[0][2], 0.05);

		// Try some other points, but now without derivatives - to check that
		// the function works properly as this is not tested elsewhere
		ret = ip.eval(minx, miny + 2 * dy, null);
		assertEquals(f[0][2], ret, 1.0e-12);

		// Test ip over the entire grid
		for (int i = 0; i < numx; i++) {
			for (int j = 0; j < numy; j++) {
				ret = ip.eval(xp[i], yp[j], der);
				assertEquals(f[i][j], ret, 1.0e-12);

				// Compare the analytically calculated derivatives at the grid
				// points with the derivatives calculated from points one step
				// away

				if (i == 0 || i == numx - 1 || j == 0 || j == numy - 1) {
					// This derivative is really poor at the edge
					// e.g, at j == 0 we only get proper derivative in the x
					// dirction, at j == 1, proper derivative in y
					assertEquals(1.0, der[0] / dfdx[i][j], 1.0e-2);
					assertEquals(1.0, der[1] / dfdy[i][j], 1.0e-2);
					// The d2fdxdy is particularly bad at teh edge along x and y
					// axis. Luckily it is zero in, say, the mid 80% or 90%
					// which is most of the area.
					assertTrue(Math.abs(der[2] - d2fdxdy[i][j]) < 2.0e-2);
				} else {
					// This derivative is rather good within the grid
					assertEquals(1.0, der[0] / dfdx[i][j], 1.0e-4);
					assertEquals(1.0, der[1] / dfdy[i][j], 1.0e-4);
					// There is a limit here - we often get a value that
					// differs 1.9 of 100 from function value d2f/dxdy
					assertEquals(1.0, der[2] / d2fdxdy[i][j], 2.0e-2);
				}
			}
		}

		// Now test the behaviour between the points in a more stringent manner
		// while keeping a proper distance from the margin of the grid
		double derll[] = new double[3], derlh[] = new double[3], derhl[] = new double[3], derhh[] = new double[3];
		// Points 1e-12 and 2e-12 on either side of an interior knot probe continuity across the
		// cell boundary in x. Only the value and the first derivatives (k = 0, 1) are compared,
		// not the cross derivative.
		double d = 1.0e-12;

		// Edge rows and columns are skipped, since there are no points beyond them.
		for (int i = 1; i < numx - 1; i++) {
			for (int j = 1; j < numy - 1; j++) {

				// First check the values between closely separated points.
				double retll = ip.eval(xp[i] - 2 * d, yp[j], derll);
				double retlh = ip.eval(xp[i] - d, yp[j], derlh);
				double rethl = ip.eval(xp[i] + d, yp[j], derhl);
				double rethh = ip.eval(xp[i] + 2 * d, yp[j], derhh);
				assertEquals(1.0, retll / retlh, 0.001);
				assertEquals(1.0, rethl / rethh, 0.001);
				assertEquals(1.0, retlh / rethl, 0.001);

				// ... and their corresponding derivatives
				for (int k = 0; k < 2; k++) {
					assertEquals(1.0, derll[k] / derlh[k], 0.001);
					assertEquals(1.0, derhl[k] / derhh[k], 0.001);
					assertEquals(1.0, derlh[k] / derhl[k], 0.001);
				}

			}
		}

	}

	public void testBinarySearch() {
		// Generate a set of linear increasing numbers
		int num = 10;
		double x[] = new double[num];
		// binarySearch returns the index i with x[i] <= v < x[i+1]. A value equal to the last knot
		// maps to num - 2, so a full segment is still defined.
		for (int i = 0; i < num; i++)
			x[i] = i;

		// Test sequence belonging to a specific index
		for (int i = 0; i < num - 1; i++)
			assertEquals(i, Algorithms.binarySearch(x, i));

		// Test sequence selected for the last index
		assertEquals(num - 2, Algorithms.binarySearch(x, num - 1));

		// Test sequence with a variable step length
		for (int i = 0; i < 9 * num; i++)
			assertEquals(i / 10, Algorithms.binarySearch(x, i / 10.0));

		// Extrapolate the result
		assertEquals(num, Algorithms.binarySearch(x, 100000));
		// Out-of-range values give num above the last knot (not num - 1) and -1 below the first.
		assertEquals(-1, Algorithms.binarySearch(x, -100000));

		// Now test a quadratic set off numbers
		for (int i = 0; i < num; i++)
			x[i] = i * i;

		// Test sequence belonging to a specific index
		for (int i = 0; i < num - 1; i++) {
			// The same rule holds for uneven spacing, here knots 0, 1, 4, ..., 81.
			assertEquals(i, Algorithms.binarySearch(x, i * i));
		}

		// Test sequence selected for the last index
		assertEquals(num - 2, Algorithms.binarySearch(x, (num - 1) * (num - 1)));

		// Extrapolate the result
		assertEquals(num, Algorithms.binarySearch(x, 100000));
		assertEquals(-1, Algorithms.binarySearch(x, -100000));

	}

	public void testContourMarchingSquares() {
		// make a grid
		int numx = 50;
		int numy = 50;
		double minx = 0;
		double maxx = 1;
		double miny = 0;
		double maxy = 2;
		double dx = (maxx - minx) / (numx - 1);
		double dy = (maxy - miny) / (numy - 1);

		// make a matrix of values
		double xp[] = new double[numx];
		double yp[] = new double[numy];
		double fp[][] = new double[numx][numy];

		for (int i = 0; i < numx; i++) {
			xp[i] = minx + dx * i;
			for (int j = 0; j < numy; j++) {
				yp[j] = miny + dy * j;
				// Compute the function value
				fp[i][j] = (xp[i] - 0.5) * (xp[i] - 0.5) + (yp[j] - 1)
						* (yp[j] - 1);
			}
		}
		// fp = (x-0.5)^2 + (y-1)^2, so every level is a circle around (0.5, 1). fp[20][30] ≈ 0.059
		// (x = 20/49, y = 60/49), so this level is ≈ 0.069 with radius ≈ 0.26. Levels 0.1 and 0.05
		// give radii ≈ 0.32 and 0.22, all inside the grid. No result is checked; the calls only
		// have to complete.
		Algorithms.contour(xp, yp, fp, fp[20][30] + 0.01);

		// Test with simple example
		Algorithms.contour(xp, yp, fp, 0.1);

		// Try another value
		Algorithms.contour(xp, yp, fp, 0.05);
	}

	public void testContourTrace() {

		int numx = 50;
		int numy = 50;
		double minx = 0;
		double maxx = 1;
		double miny = 0;
		double maxy = 2;
		double dx = (maxx - minx) / (numx - 1);
		double dy = (maxy - miny) / (numy - 1);

		// make a matrix of values
		double xp[] = new double[numx];
		double yp[] = new double[numy];
		double fp[][] = new double[numx][numy];

		for (int i = 0; i < numx; i++) {
			xp[i] = minx + dx * i;
			for (int j = 0; j < numy; j++) {
				yp[j] = miny + dy * j;
				// Compute the function value
				fp[i][j] = (xp[i] - 0.5) * (xp[i] - 0.5) + (yp[j] - 1)
						* (yp[j] - 1);
			}
		}
		// The trace starts at grid indices 20, 30, which lie just inside the level because it is
		// 0.01 above fp there.
		double cval = fp[20][30] + 0.01; // Create contour from point 20 .. into
											// the center
		Algorithms.contourTrace(xp, yp, fp, 20, 30, cval);

	}

	public void testQuicksort() {

		// Make a a vector
		double a[] = new double[] { 9.0, 8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 2.0,
				1.0, 0.0, -1.0 };

		// Now, sort the sucker
		// ... first without the outer ordering vector
		Algorithms.quicksort(a, null);
		// A null index array is accepted, and then only the values are sorted.
		for (int i = 0; i < a.length - 1; i++) {
			assertEquals(-1.0 + i, a[i], 1.0e-23);
		}

		// ... then with the outer ordering vector
		int ia[] = new int[a.length];
		// a is already sorted here, so the permutation must be the identity.
		Algorithms.quicksort(a, ia);
		for (int i = 0; i < a.length - 1; i++) {
			assertEquals(-1.0 + i, a[i], 1.0e-23);
			assertEquals(i, ia[i]);
		}

		// Let's try a reverse order
		a = new double[] { 9.0, 8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 2.0, 1.0, 0.0,
				-1.0 };
		Algorithms.quicksort(a, ia);
		for (int i = 0; i < a.length - 1; i++) {
			assertEquals(-1.0 + i, a[i], 1.0e-23);
			// ia receives the original index of each sorted element. For example, -1.0 came from
			// index 10.
			assertEquals(a.length - i - 1, ia[i]);
		}

		// Test sorting as rearrangement
		a = new double[] { 9.0, 8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 2.0, 1.0, 0.0,
				-1.0 };
		// order applies a permutation. With ia from the reversed sort (ia[i] = 10 - i), position i
		// receives a[ia[i]], which turns the descending input into ascending.
		Algorithms.order(a, ia);
		for (int i = 0; i < a.length - 1; i++) {
			assertEquals(-1.0 + i, a[i], 1.0e-23);
		}

	}

	public void testPolygonArea() {
		// Unit square
		double x[] = new double[] { 0, 1, 1, 0 };
		double y[] = new double[] { 0, 0, 1, 1 };
		// The polygon may be given open, with the closing edge back to the first point implied.
		// Vertices are listed counterclockwise and the area comes out positive.
		assertEquals(1, Algorithms.polygonArea(x, y), 1.0e-24);
		x = new double[] { 0, 1, 1, 0, 0 };
		y = new double[] { 0, 0, 1, 1, 0 };
		// Repeating the first point gives the same area, so the duplicate only adds a zero-length
		// edge.
		assertEquals(1, Algorithms.polygonArea(x, y), 1.0e-24);

		x = new double[] { 0, 2, 2, 0, 0 };
		y = new double[] { 0, 0, 1.5, 1.5, 0 };
		assertEquals(3, Algorithms.polygonArea(x, y), 1.0e-24);

	}

	public void testPolygonCentroid() {

		// Setup an array of x and y
		double x[] = new double[] { 0, 1, 1, 0 };
		double y[] = new double[] { 0, 0, 1, 1 };
		double ret[] = Algorithms.polygonCentroid(x, y);
		// The result layout is {centroid x, centroid y, area}.
		assertEquals(0.5, ret[0], 1.0e-24);
		assertEquals(0.5, ret[1], 1.0e-24);
		assertEquals(1, ret[2], 1.0e-24);

		x = new double[] { 0, 1, 1, 0, 0 };
		y = new double[] { 0, 0, 1, 1, 0 };
		ret = Algorithms.polygonCentroid(x, y);
		assertEquals(0.5, ret[0], 1.0e-24);
		assertEquals(0.5, ret[1], 1.0e-24);
		assertEquals(1, ret[2], 1.0e-24);

		// Try centroid on a closed rectangle
		x = new double[] { 0, 2, 2, 0, 0 };
		y = new double[] { 0, 0, 1.5, 1.5, 0 };
		ret = Algorithms.polygonCentroid(x, y);
		assertEquals(1, ret[0], 1.0e-24);
		assertEquals(0.75, ret[1], 1.0e-24);
		assertEquals(3, ret[2], 1.0e-24);
	}

	public void testPolygonLength() {

		// Setup an array of x and y
		double x[] = new double[] { 0, 1, 1, 0 };
		double y[] = new double[] { 0, 0, 1.1, 1.1 };
		double lengt = Algorithms.polygonLength(x, y);
		// The perimeter 1 + 1.1 + 1 + 1.1 = 4.2 includes the implied closing edge.
		assertEquals(4.2, lengt, 1.0e-24);

		x = new double[] { 0, 1, 1, 0, 0 };
		y = new double[] { 0, 0, 1.1, 1.1, 0 };
		lengt = Algorithms.polygonLength(x, y);
		assertEquals(4.2, lengt, 1.0e-24);

	}

	public void testPath2D() {
		// Left of A = (0,0) -> B = (2,0) is positive, beside the segment and beyond A.
		assertEquals(1.0, Algorithms.distLinePoint2DSigned(0, 0, 2, 0, 1, 1), 1e-12);
		assertEquals(-Math.sqrt(2), Algorithms.distLinePoint2DSigned(0, 0, 2, 0, -1, -1), 1e-12);

		// Path length 0.2 in 12 points: 11 * (0.2 / 11) rounds above 0.2, the last point is B.
		double[][] p = Algorithms.pointsAlongPath(new double[] { 0, 0.1, 0.2 }, new double[3], 12);
		assertEquals(0.2, p[0][11], 1e-15);
	}

	public void testRungeKuttaStep() {

		double h = 1e-3;
		int numPoints = 1000;

		// Create the function
		Algorithms.ODEFunction f = new Algorithms.ODEFunction() {
			public void value(double x[], double t, double f[]) {
				// dx/dt = x with x(0) = 1, whose exact solution is e^t.
				f[0] = x[0];
			}
		};
		double x[] = new double[1];
		// Set values for start of iteration
		x[0] = 1;
		double t[] = new double[1];
		t[0] = 0;
		// Storage necessary for rungeKuttaStep
		double storage[][] = new double[5][1];
		double x1[] = new double[numPoints];
		double t1[] = new double[numPoints];

		// Set initial values
		t1[0] = t[0];
		x1[0] = x[0];
		for (int i = 1; i < numPoints; i++) {

			// t is an in/out array. It is reset before each step, and afterwards t[0] must read
			// h·i, so the step advances it by h.
			t[0] = h * (i - 1);
			Algorithms.rungeKuttaStep(f, h, x, t, storage);

			t1[i] = t[0];
			x1[i] = x[0];

		}
		// Test function
		assertEquals(0.0, t1[0], 1.0e-12);
		assertEquals(1.0, x1[0], 1.0e-12);
		assertEquals(t1[numPoints - 1], (numPoints - 1) * h, 1.0e-12);
		// After 999 steps t is 0.999, so the exact value is e^0.999. Its ratio to e is e^-0.001 ≈
		// 0.9990005, only about 5e-7 inside the 1e-3 tolerance. Changing h or numPoints can make
		// this fail even with an exact integrator.
		assertEquals(1.0, x1[numPoints - 1] / Math.exp(1), 1.0e-3);

	}

	public void testRungeKutta() {

		// Create an ODEFunction
		Algorithms.ODEFunction f = new Algorithms.ODEFunction() {
			public void value(double x[], double t, double f[]) {
				f[0] = x[0];
			}
		};

		int numPoints = 1000;
		double h = 1e-3;
		// Row 0 holds time and rows 1 onward hold the state components. There are numPoints
		// columns, including the start.
		double ret[][] = Algorithms.rungeKutta(f, new double[] { 1 }, 0, h,
				numPoints);
		assertEquals(0.0, ret[0][0], 1.0e-12);
		assertEquals(1.0, ret[1][0], 1.0e-12);
		assertEquals((numPoints - 1.0) * h, ret[0][numPoints - 1], 1.0e-12);
		// The same margin applies here. The last point is at t = 0.999, not 1, so the ratio is
		// about 0.9990005 against a 1e-3 tolerance.
		assertEquals(1.0, ret[1][numPoints - 1] / Math.exp(1), 1.0e-3);

		f = new Algorithms.ODEFunction() {
			public void value(double x[], double t, double f[]) {
				f[0] = x[1];
				f[1] = -x[0];
			}
		};

		numPoints = 10000;
		h = 1e-3;
		ret = Algorithms.rungeKutta(f, new double[] { 0, 1 }, 0, h, numPoints);
		assertEquals(3, ret.length);
		assertEquals(numPoints, ret[2].length);
		assertEquals(0.0, ret[0][0], 1.0e-12);
		assertEquals(0.0, ret[1][0], 1.0e-12);
		assertEquals(1.0, ret[2][0], 1.0e-12);
		assertEquals((numPoints - 1.0) * h, ret[0][numPoints - 1], 1.0e-12);
		// With x0' = x1, x1' = -x0 and x(0) = (0, 1), x0 = sin t. At t = 9.999 the sine is about
		// -0.545, far from zero, so the ratio is well conditioned.
		assertEquals(1.0, ret[1][numPoints - 1]
				/ Math.sin((numPoints - 1.0) * h), 1e-3);

		// x' = t from t = 1, x = 0: the times start at tinit, and x = (t^2 - 1)/2 is 1.5 at t = 2.
		f = new Algorithms.ODEFunction() {
			public void value(double x[], double t, double f[]) {
				f[0] = t;
			}
		};
		ret = Algorithms.rungeKutta(f, new double[] { 0 }, 1, 0.1, 11);
		assertEquals(2.0, ret[0][10], 1e-12);
		assertEquals(1.5, ret[1][10], 1e-12);
	}

	public void testMeshgrid() {
		double x[] = new double[] { 1, 2, 3 };
		double y[] = new double[] { 4, 5 };
		// Create the grid
		double ret[][][] = Algorithms.meshgrid(x, y);

		// First check that the resulting arrays have the correct size
		assertEquals(2, ret.length);
		assertEquals(y.length, ret[0].length);
		assertEquals(x.length, ret[0][0].length);
		assertEquals(2, ret[1].length);
		assertEquals(x.length, ret[1][0].length);

		// Then check the values
		assertTrue(Arrays.deepEquals(
				ret[0],
				new double[][] { { 1.0, 2.0, 3.0 }, { 1.0, 2.0, 3.0 } }));
		assertTrue(Arrays.deepEquals(
				ret[1],
				new double[][] { { 4.0, 4.0, 4.0 }, { 5.0, 5.0, 5.0 } }));
	}

	public void testConeLineIntersection() {
		// Test the cone line intersection
		double V[] = new double[] { 1, 0, 1 };
		double u[] = new double[] { 0, 1, 0 };
		double C[] = new double[]{0,0,0};
		double L[] = new double[] {1, 0, 0};
		double angle = 0.8028514559173915;
		// The returned values are parameters along the line measured from its start point, as in
		// the cylinder test.
		double t[] = Algorithms.coneLineIntersection(V, u, C, L, angle);
		assertEquals(t[0], -0.26892941597972275, 1e-8);
		assertEquals(t[1], 0.26892941597972275, 1e-8);
		System.out.println(t.length + " points: " + (t.length > 0 ? t[0] : "") + (t.length > 1 ? ", "+t[1] : ""));
		
		// Test that we can hit the side of the cone
		V = new double[] { -10, 0 ,0 };
		u = new double[] { 1, 0, 0 };
		C = new double[]{0,0,0};
		L = new double[] {1, 0, 0};
		angle = Math.PI/180.0;
		// The line runs along the axis and passes through C at t = 10, and both roots are expected
		// there.
		t = Algorithms.coneLineIntersection(V, u, C, L, angle);

		assertEquals(t[0], 10, 1e-8);
		assertEquals(t[1], 10, 1e-8);

		// Test hitting just inside the top of the cone
		V = new double[] { -10, 0 ,0 };
		u = new double[] { 1, 0, 0 };
		C = new double[]{0,0,-1e-6};
		L = new double[] {0, 0, 1};
		angle = 10*Math.PI/180.0;
		// C is 1e-6 below the line with the axis along z, so the two crossings merge near t = 10.
		// The wider 1e-4 tolerance allows for that.
		t = Algorithms.coneLineIntersection(V, u, C, L, angle);
		assertEquals(t[0], 10, 1e-4);
		assertEquals(t[1], 10, 1e-4);
		System.out.println(t.length + " points: " + (t.length > 0 ? t[0] : "") + (t.length > 1 ? ", "+t[1] : ""));

	}
	
	public void testCylinderLineIntersection() {
		// Test the cylinder line intersection
		double V[] = new double[] { 1, 0, 1 };
		double u[] = new double[] { 0, 1, 0 };
		double C[] = new double[]{0,0,0};
		double L[] = new double[] {1, 0, 0};
		double Rsq = 1.1;
		// The line x = 1, z = 1 moving along y lies sqrt(1 + t^2) from the x axis. With Rsq = 1.1
		// that gives t = ±sqrt(0.1) ≈ ±0.3162, positive root first.
		double t[] = Algorithms.cylinderLineIntersection(V, u, C, L, Rsq);
		System.out.println(t.length + " points: " + (t.length > 0 ? t[0] : "") + (t.length > 1 ? ", "+t[1] : ""));
		assertEquals(t[0], 0.31622776601683805, 1e-8);
		assertEquals(t[1], -0.31622776601683805, 1e-8);
		
		// Test that we can hit the side of the cylinder
		V = new double[] { 0, 0.1, 0.1 };
		u = new double[] { 1, 0, 1E-10 };
		C = new double[]{0,0,0};
		L = new double[] {1, 0, 0};
		Rsq = 1.1;
		// The direction is almost parallel to the axis (z slope 1e-10), so the crossings lie near
		// 1e10 along the line and only an absolute tolerance of 1.0 makes sense.
		t = Algorithms.cylinderLineIntersection(V, u, C, L, Rsq);

		assertEquals(t[0], 9.44030650891055e9, 1.0);
		assertEquals(t[1], -1.1440306508910551E10, 1.0);
		System.out.println(t.length + " points: " + (t.length > 0 ? t[0] : "") + (t.length > 1 ? ", "+t[1] : ""));

		// Test generically
		Random rnd = new Random();
		// Set up a unit vector to be used for axis of the cylinder
		u = new double[] { 0.5-rnd.nextDouble(), 0.5-rnd.nextDouble(), 0.5-rnd.nextDouble() };
		// ... and make a unit vector from it
		double l = Math.sqrt( u[0]*u[0]+u[1]*u[1]+u[2]*u[2]);
		u[0] /= l; u[1] /= l; u[2] /= l;
		
		// Set up a unit vector to be used for axis of the line
		V = new double[] { 0.5-rnd.nextDouble(), 0.5-rnd.nextDouble(), 0.5-rnd.nextDouble() };
		// ... and make a unit vector from it
		l = Math.sqrt( V[0]*V[0]+V[1]*V[1]+V[2]*V[2]);
		V[0] /= l; V[1] /= l; V[2] /= l;
		
		// Define the cylinder to be close to the line
		C = new double[] { 5-10*rnd.nextDouble(), 5-10*rnd.nextDouble(), 5-10*rnd.nextDouble() };
		// and define the starting point of the line
		L = new double[] { 5-10*rnd.nextDouble(), 5-10*rnd.nextDouble(), 5-10*rnd.nextDouble() };
		
		// Compute the line cylinder collision
		double radius = 30.0;
		// The argument order is line point, line direction, axis point, axis direction, squared
		// radius. L and C lie in [-5, 5] per coordinate, at most about 17.3 apart. The line
		// therefore starts inside the radius-30 cylinder and always has two crossings.
		t = Algorithms.cylinderLineIntersection(L, V, C, u, radius*radius);
		// Get the endpoints in world coordinates
		System.out.println(t.length + " points: " + (t.length > 0 ? t[0] : "") + (t.length > 1 ? ", "+t[1] : ""));
		double[] p0 = new double[]{ L[0]+t[0]*V[0] , L[1]+t[0]*V[1] , L[2]+t[0]*V[2] } ;
		double[] p1 = new double[]{ L[0]+t[1]*V[0] , L[1]+t[1]*V[1] , L[2]+t[1]*V[2] } ;
		// Check that both points lie at the cylinder radius from its axis
		double[] cu = new double[] { C[0]+u[0], C[1]+u[1], C[2]+u[2] };
		// distLinePoint takes two points on the axis, hence C and C + u.
		double r0 = Algorithms.distLinePoint(C, cu, p0);
		double r1 = Algorithms.distLinePoint(C, cu, p1);
		System.out.println("r0 = " + r0 + ", r1 = " + r1);
		assertEquals(r0, radius, 1e-8);
		assertEquals(r1, radius, 1e-8);
	}

	private void checkEigenVecsAndVals2x2(double[][] A, double v1x, double v1y, double l1, double v2x, double v2y, double l2) {
		double tol = 1.0e-10;
		// ev[0] and ev[1] hold the eigenvectors and ev[2] the matching eigenvalues.
		double[][] ev = Algorithms.eigenVecsAndVals2x2(A);
		System.out.println(v1x + "," + v1y + "\t" + v2x + "," + v2y + "\t" + l1 + "," + l2);
		System.out.print(ev[0][0] + "," + ev[0][1] + "\t" + ev[1][0] + "," + ev[1][1] + "\t" + ev[2][0] + "," + ev[2][1]);
		// Either sign of an eigenvector is accepted. The two pairs may come back in either order,
		// provided each eigenvalue stays with its own vector.
		boolean V1IsV1 = (Math.abs(ev[0][0]-v1x)<tol && Math.abs(ev[0][1]-v1y)<tol) ||
				(Math.abs(ev[0][0]- -v1x)<tol && Math.abs(ev[0][1]- -v1y)<tol);
		boolean V2IsV2 = (Math.abs(ev[1][0]-v2x)<tol && Math.abs(ev[1][1]-v2y)<tol) ||
				(Math.abs(ev[1][0]- -v2x)<tol && Math.abs(ev[1][1]- -v2y)<tol);
		boolean V1IsV2 = (Math.abs(ev[1][0]-v1x)<tol && Math.abs(ev[1][1]-v1y)<tol) ||
				(Math.abs(ev[1][0]- -v1x)<tol && Math.abs(ev[1][1]- -v1y)<tol);
		boolean V2IsV1 = (Math.abs(ev[0][0]-v2x)<tol && Math.abs(ev[0][1]-v2y)<tol) ||
				(Math.abs(ev[0][0]- -v2x)<tol && Math.abs(ev[0][1]- -v2y)<tol);
		boolean matched = V1IsV1 && V2IsV2 && Math.abs(ev[2][0]-l1)<tol && Math.abs(ev[2][1]-l2)<tol;
		boolean flipped = V1IsV2 && V2IsV1 && Math.abs(ev[2][0]-l2)<tol && Math.abs(ev[2][1]-l1)<tol;
		System.out.println("\t" + (matched ? "matched" : flipped ? "flipped" : "FAIL" ));
		assertTrue(matched || flipped);
	}

	public void testEigenVecsAndVals2x2() {
		Random randGen = new Random();
		// Test identity matrix, where the two eigenvectors become [1;0] and [0;1]
		checkEigenVecsAndVals2x2(new double[][]{{1,0},{0,1}}, 1,0, 1,  0,1, 1);
		// Test somewhat trickier case
		checkEigenVecsAndVals2x2(new double[][]{{0,1},{1,0}}, -Math.sqrt(0.5),Math.sqrt(0.5), -1,  Math.sqrt(0.5),Math.sqrt(0.5), 1);
		// Test a lower triangular matrix with eigenvalues 4 and 3
		checkEigenVecsAndVals2x2(new double[][]{{4,0},{3,3}}, 0.3162277660168379,0.9486832980505138, 4,  0,1, 3);
		// Test an upper triangular matrix with eigenvalues 7 and 1
		checkEigenVecsAndVals2x2(new double[][]{{1,9},{0,7}}, 0.8320502943378437,0.5547001962252291, 7,  1,0, 1);
		// Test a couple of randomly generated cases
		for (int i = 0; i < 10; i++) {
			// Get a random vector
			double v1x = randGen.nextDouble() * 10.0 - 5.0;
			double v1y = randGen.nextDouble() * 10.0 - 5.0;
			// ... and normalize
			double l1 = FastMath.sqrt(v1x*v1x + v1y*v1y);
			// l1 is the length before normalizing and doubles as the first eigenvalue, so it is
			// always positive and at most about 7.07. l2 may have either sign.
			v1x /= l1;
			v1y /= l1;
			// This is now V1 and eigenvalue l1
			// Make a vector perpendicular to  V1
			double v2x = -v1y;
			double v2y = v1x;
			// generate a random eigenvalue for this component
			double l2 = randGen.nextDouble() * 10.0 - 5.0;
			// Generate a transformation matrix using these vectors and eigenvalues
			double[][] A = new double[][] {
					{ v1x*l1*v1x + v2x*l2*v2x,  v1x*l1*v1y + v2x*l2*v2y },
					{ v1y*l1*v1x + v2y*l2*v2x,  v1y*l1*v1y + v2y*l2*v2y }
			};
			// A = l1·v1·v1ᵀ + l2·v2·v2ᵀ with orthonormal v1 and v2, so A is symmetric with
			// eigenpairs (v1, l1) and (v2, l2).
			checkEigenVecsAndVals2x2(A,   v1x, v1y, l1,  v2x, v2y, l2);
		}
	}
	
	public void testMovingStd() {
		// Create the array to analyze with window edges NaN
		// Window mode 0: centered
		double[] a = new double[100];
		double[] ms = Algorithms.movingStd(a, 5, Algorithms.MOVINGSTD_CENTER);
		assertTrue(Double.isNaN(ms[0]));
		assertTrue(Double.isNaN(ms[1]));
		for (int i=2; i<ms.length-2; i++) assertEquals(0.0, ms[i]);
		assertTrue(Double.isNaN(ms[ms.length-2]));
		assertTrue(Double.isNaN(ms[ms.length-1]));

		// Window mode 1: trailing
		ms = Algorithms.movingStd(a, 5, Algorithms.MOVINGSTD_BEFORE);
		assertTrue(Double.isNaN(ms[0]));
		assertTrue(Double.isNaN(ms[1]));
		assertTrue(Double.isNaN(ms[2]));
		assertTrue(Double.isNaN(ms[3]));
		for (int i=4; i<ms.length; i++) assertEquals(0.0, ms[i]);

		// Window mode 2: leading
		ms = Algorithms.movingStd(a, 5, Algorithms.MOVINGSTD_AFTER);
		for (int i=0; i<ms.length-4; i++) assertEquals(0.0, ms[i]);
		assertTrue(Double.isNaN(ms[ms.length-1]));
		assertTrue(Double.isNaN(ms[ms.length-2]));
		assertTrue(Double.isNaN(ms[ms.length-3]));
		assertTrue(Double.isNaN(ms[ms.length-4]));
		
		// Recheck with a random array
		Random rand = new Random(42);
		for (int i=0; i<a.length; i++) a[i] = rand.nextDouble();
		// Create a moving Std
		ms = Algorithms.movingStd(a, 5, Algorithms.MOVINGSTD_CENTER);
		assertTrue(Double.isNaN(ms[0]));
		assertTrue(Double.isNaN(ms[1]));
		double[] windowValues = new double[5];
		for (int i=2; i<ms.length-2; i++) {
			windowValues[0] = a[i-2]; windowValues[1] = a[i-1]; windowValues[2] = a[i]; windowValues[3] = a[i+1]; windowValues[4] = a[i+2];
			// assertEquals with two doubles and no delta compares boxed Doubles, which means
			// bit-for-bit equality. movingStd must therefore give exactly what std gives on each
			// window, and an incremental update that rounds differently would fail.
			assertEquals(Algorithms.std(windowValues), ms[i]);
		}
		assertTrue(Double.isNaN(ms[ms.length-2]));
		assertTrue(Double.isNaN(ms[ms.length-1]));
	}

	public void testCorr() {
		// About the means 3 and 6.02 the sums of dx*dy, dx^2 and dy^2 are 19.9, 10 and 39.708.
		double[] x = { 1, 2, 3, 4, 5 }, y = { 2.1, 3.9, 6.2, 7.8, 10.1 };
		assertEquals(19.9 / Math.sqrt(10 * 39.708), Algorithms.corr(x, y), 1e-12);
		// One non-zero entry each, of opposite signs: r = -1.
		assertEquals(-1.0, Algorithms.corr(new double[] { 0, 0, 1 }, new double[] { 0, 0, -1 }), 1e-12);
	}

	public void testEllipticE() {
		// E(m = 0.9) = 1.10477473270; the approximation is good to 2e-8.
		assertEquals(1.10477473270, Algorithms.ellipticE(0.9), 2e-8);
	}

	public void testMovingCorr() {
		// Create the arrays to analyze with window edges NaN
		// Window mode 0: centered
		double[] a1 = new double[100];
		double[] a2 = new double[100];
		// Two all-zero series have zero variance in every window, yet full windows are expected to
		// give 1.0, not NaN.
		double[] ms = Algorithms.movingCorr(a1, a2, 5, 0);
		assertTrue(Double.isNaN(ms[0]));
		assertTrue(Double.isNaN(ms[1]));
		for (int i=2; i<ms.length-2; i++) assertEquals(1.0, ms[i]);
		assertTrue(Double.isNaN(ms[ms.length-2]));
		assertTrue(Double.isNaN(ms[ms.length-1]));

		// Window mode 1: trailing
		ms = Algorithms.movingCorr(a1, a2, 5, 1);
		assertTrue(Double.isNaN(ms[0]));
		assertTrue(Double.isNaN(ms[1]));
		assertTrue(Double.isNaN(ms[2]));
		assertTrue(Double.isNaN(ms[3]));
		for (int i=4; i<ms.length; i++) assertEquals(1.0, ms[i]);

		// Window mode 2: leading
		ms = Algorithms.movingCorr(a1, a2, 5, 2);
		for (int i=0; i<ms.length-4; i++) assertEquals(1.0, ms[i]);
		assertTrue(Double.isNaN(ms[ms.length-1]));
		assertTrue(Double.isNaN(ms[ms.length-2]));
		assertTrue(Double.isNaN(ms[ms.length-3]));
		assertTrue(Double.isNaN(ms[ms.length-4]));
		
		// Recheck with a random array
		Random rand = new Random(42);
		for (int i=0; i<a1.length; i++) { a1[i] = rand.nextDouble(); a2[i] = rand.nextDouble(); }
		// Create a moving correlation
		ms = Algorithms.movingCorr(a1, a2, 5, 0);
		assertTrue(Double.isNaN(ms[0]));
		assertTrue(Double.isNaN(ms[1]));
		double[] windowValues1 = new double[5];
		double[] windowValues2 = new double[5];
		for (int i=2; i<ms.length-2; i++) {
			windowValues1[0] = a1[i-2];windowValues1[1] = a1[i-1]; windowValues1[2] = a1[i]; windowValues1[3] = a1[i+1]; windowValues1[4] = a1[i+2];
			windowValues2[0] = a2[i-2];windowValues2[1] = a2[i-1]; windowValues2[2] = a2[i]; windowValues2[3] = a2[i+1]; windowValues2[4] = a2[i+2];
			// This is an exact comparison as well, so each window must be computed the same way
			// corr computes it.
			assertEquals(Algorithms.corr(windowValues1, windowValues2), ms[i]);
		}
		assertTrue(Double.isNaN(ms[ms.length-2]));
		assertTrue(Double.isNaN(ms[ms.length-1]));
	}

}
