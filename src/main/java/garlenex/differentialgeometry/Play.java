/*
 * Small drivers print results of Geometry calls for Cartesian and cylinder geometries so that two
 * ways of computing the same quantity can be compared by eye; main runs only run3, while dump
 * prints rows and linSpace builds evenly spaced grids.
 */
package garlenex.differentialgeometry;

import garlenex.Algorithms;

public class Play {
	
	public static void main(String[] args)throws Exception{
		run3();
	}
	
	
	/**
	 * At one point per geometry, prints the metric tensor from metricTensor and then from
	 * metricTensorFromCoordinateTransform, with a blank line between them.
	 */
	public static void run3()throws Exception{
		Geometry g = new CartesianGeometry();
		double[] pos = new double[]{1,2,3};

		dump(g.metricTensor(pos, 0));
		System.out.println();
		dump(g.metricTensorFromCoordinateTransform(pos, 0));
		System.out.println();

		g = new CylinderGeometry();
		pos = new double[]{2,0.34,3};

		dump(g.metricTensor(pos, 0));
		System.out.println();
		dump(g.metricTensorFromCoordinateTransform(pos, 0));
	}
	
	
	public static void run2()throws Exception{
		Geometry g = new CartesianGeometry();
		double[][] pos = new double[][]{{0},{0},{0}};
		double[] du = new double[]{2,2,2};
		dump(g.dV(pos, du));
		
		g = new CylinderGeometry();
		pos = new double[][]{{2},{10},{0}};
		du = new double[]{2,2,2};
		dump(g.dV(pos, du));


		
		double[] R = linSpace(2,2,1000);
		double[] phi = linSpace(0,2*Math.PI,R.length);
		double[] Z = linSpace(1,1,R.length);

		// The points run along phi from 0 to 2*pi at fixed R=2 and Z=1, spaced 2*pi/999 apart; the
		// summed dl is printed next to 2*pi*2, the circumference of that circle.
		double[] dl = g.dl(new double[][]{R,phi,Z}, 1, phi[1]-phi[0]);
		
		System.out.println(Algorithms.sum(dl));
		System.out.println(2*Math.PI*2);
		
		
		
		
		double[] atCoords = new double[]{1.2,Math.PI/6,-1.1};
		dump(g.metricTensor(atCoords, 0));
		dump(g.metricTensorFromCoordinateTransform(atCoords, 0));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,1,1,0));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,0,1,0));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,0,0,0));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,2,2,0));
		System.out.println();
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,1,1,1));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,0,1,1));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,0,0,1));
		System.out.println(g.metricCoefficientFromCoordinateTransform(atCoords,2,2,1));
		System.out.println();
		dump(g.metricTensor(atCoords, 1));
		dump(g.metricTensorFromCoordinateTransform(atCoords, 1));
		
	}
	
	
	public static void run1()throws Exception{
		// Prints the Cartesian basis vectors and their flipped form, first at the origin and then
		// at a cylinder point.
		GeometryImpl g = new CartesianGeometry();
		double[] pos = new double[]{0,0,0};

		
		double[][] baseCo = g.cartesianBasisVectors(pos,0);
		dump(baseCo);
		System.out.println();
		dump(g.flipCartesianBasis(pos, 0, baseCo));
		
		
		g = new CylinderGeometry();
		pos = new double[]{2,0.25*Math.PI,0.5};

		
		baseCo = g.cartesianBasisVectors(pos,0);
		dump(baseCo);
		System.out.println();
		dump(g.flipCartesianBasis(pos, 0, baseCo));
	}
	
	
	
	
	

	public static void dump(double[][] a){
		for(int i=0;i<a.length;i++)dump(a[i]);
	}
	/**
	 * Prints one tab-separated row; a[0] is read unconditionally, so the array needs at least one
	 * element.
	 */
	public static void dump(double[] a){
		System.out.print(a[0]);
		for(int i=1;i<a.length;i++)System.out.print("\t"+a[i]);
		System.out.println();
	}
	
	/**
	 * Returns n evenly spaced values including both ends, e.g. linSpace(0,1,5) has dx=0.25 and
	 * gives 0, 0.25, 0.5, 0.75, 1; n==1 returns the midpoint and n==0 an empty array.
	 */
	public static final double[] linSpace(double x0, double x1, int n){
		if(n==1) return new double[]{(x0+x1)/2};
		
		double[] f = new double[n];
		final double dx = (x1-x0)/(n-1.0);
		for(int i=0;i<n;i++){
			f[i] = x0+i*dx;
		}
		return f;
	}
	

}
