/*
 * Tests DelaunayTriangulationInterpolation on scattered points. One test checks that a plane is
 * reproduced exactly on the hull edges and at a corner. The other triangulates 5000 seeded random
 * points and evaluates them on a 200 by 200 grid, writing the points, triangles and grid to binary
 * files in the temp directory. It then replaces the point values with a Gaussian through setF,
 * evaluates the same grid again and writes that too.
 */
package garlenex;

import java.util.Random;

import junit.framework.TestCase;

import binaryMatrixFile.BinaryMatrixFile;

public class DelaunayTriangulationInterpolationTest extends TestCase {

	private static final int nx = 200, ny = 200;
	private static final double x0 = 0., x1 = 10.;
	private static final double y0 = 0., y1 = 10.;
	private static final double z0 = 0., z1 = 10.;
	private static final int nPoints = 5000;
	
	// output files for test debug
	String tmpPath = System.getProperty("java.io.tmpdir");
	
	private double[] xx;
	private double[] yy;
	private double[][] grid;
	
	private double[][] createPoints(double[][] points, double[] pointZ) {
		// The fixed seed makes the same 5000 points and values on every run.
		Random randGen = new Random(333);
		for (int i = 0; i < nPoints; i++) {
			points[i][0] = x0 + (x1-x0)*randGen.nextDouble();
			points[i][1] = y0 + (y1-y0)*randGen.nextDouble();
			pointZ[i] = z0 + (z1-z0)*randGen.nextDouble();
		}
		return points;
	}
	private void createGrid() {
		xx = new double[nx*ny];
		yy = new double[nx*ny];
		// Row 0 holds the y coordinates and column 0 the x coordinates, so the interpolated values
		// go at [i+1][j+1].
		grid = new double[nx+1][ny+1];
		// Dividing by nx-1 makes the last sample land on x1: 10/199 times 199 gives 10.
		double dx = (x1-x0)/(nx-1);
		double dy = (y1-y0)/(ny-1);
		for (int i = 0; i < nx; i++) {
			double x = x0+i*dx;
			grid[i+1][0] = x;
			for (int j = 0; j < ny; j++) {
				double y = y0+j*dy;
				// The index i*nx+j flattens (i, j) row by row; with nx = ny = 200, each of the
				// 40000 slots is written once.
				xx[i*nx+j] = x;
				yy[i*nx+j] = y;
				grid[0][j+1] = y;
			}
		}		
	}
	
	
	public void testPlaneOnHullEdges() {
		// 40 points of f = 3 - x + 2y filling 0 <= x <= 4, 0 <= y <= 3, its corners among them.
		Random randGen = new Random(7);
		double[][] points = new double[40][];
		double[] pointZ = new double[40];
		for (int i = 0; i < 40; i++) {
			// The first four points are the corners (0,0), (4,0), (0,3) and (4,3), so the hull is
			// the whole rectangle.
			points[i] = i < 4 ? new double[] { 4 * (i % 2), 3 * (i / 2) } : new double[] { 4 * randGen.nextDouble(), 3 * randGen.nextDouble() };
			pointZ[i] = 3 - points[i][0] + 2 * points[i][1];
		}
		DelaunayTriangulationInterpolation interp = new DelaunayTriangulationInterpolation(points, pointZ, -1.0);
		// On the right, top, left and bottom edges, and the corner (4, 3)
		double[] z = interp.eval(new double[] { 4, 2, 0, 2, 4 }, new double[] { 1.5, 3, 1.5, 0, 3 });
		// Worked from 3 - x + 2y, (4, 1.5) gives 2 and (2, 3) gives 7. Linear interpolation on
		// triangles reproduces a plane, hence the 1e-12 tolerance.
		double[] expected = { 2, 7, 6, 1, 5 };
		for (int i = 0; i < z.length; i++)
			assertEquals(expected[i], z[i], 1e-12);
	}

	public void testInterpolation() {
		
		createGrid();		
		
		// create series of random points in the xy plane, 
		// and for each create a corresponding value z representing the
		// function the user wants to interpolate.
		double[][] points = new double[nPoints][2];
		double[] pointZ = new double[nPoints];
		System.out.print("Grid...");
		createPoints(points, pointZ);
		
		// create the interpolator object
		System.out.print("done.\nTriangulate...");
		DelaunayTriangulationInterpolation interp = new DelaunayTriangulationInterpolation(points, pointZ, -1.0);
		
		System.out.print("done.\nOutput...");
		BinaryMatrixFile.mustWrite(tmpPath+"/pts.bin", interp.getPoints(), false);
		BinaryMatrixFile.mustWrite(tmpPath+"/tri.bin", interp.getTriangleVertexCoords(), false);
				
		// dump gridded interpolation to file
		System.out.print("done.\nEval...");
		double[] zz = interp.eval(xx, yy);
		
		System.out.print("done.\nOutput...");
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				grid[i+1][j+1] = zz[i*nx+j];
			}
		}
		BinaryMatrixFile.mustWrite(tmpPath+"/grid.bin", grid, false);
		
		// create  2D Gaussian and dump to file
		System.out.print("done.\nGaussian...");
		double xm = (x0+x1)/2;
		double sx = (x1-x0)/3;
		double ym = (y0+y1)/2;
		double sy = (y1-y0)/5;
		double newZ[] = new double[nPoints];
		for (int i = 0; i < nPoints; i++) {
			// This is a Gaussian centred at (5, 5) with widths 10/3 in x and 2 in y, peaking at 1.
			newZ[i] = Math.exp(-0.5*Math.pow((points[i][0]-xm)/sx, 2.0)-0.5*Math.pow((points[i][1]-ym)/sy,2.0));
		}
		
		System.out.print("done.\nSet...");
		interp.setF(newZ);
		
		System.out.print("done.\nEval...");
		zz = interp.eval(xx, yy);
		
		System.out.print("done.\nOutput...");
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				grid[i+1][j+1] = zz[i*nx+j];
			}
		}
		BinaryMatrixFile.mustWrite(tmpPath+"/gridGauss.bin", grid, false);
		
		System.out.println("done.");
		
	}
}
