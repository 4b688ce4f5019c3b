package syroLin;

import binaryMatrixFile.AsciiMatrixFile;
import binaryMatrixFile.BinaryMatrixFile;

import lanvaVio.SettingsManager;
import midaRen.MidaRen;

public class QHullDelaunay {
	
 // Construct delaunay triangulation using qhull. The class loads libqHullJNI.so from the setting data-signals.qHullJNIPath (the build makes target/libqHullJNI.so).
	static {
		System.load(SettingsManager.defaultGlobal().getPathProperty("data-signals.qHullJNIPath", "target/libqHullJNI.so"));
	}
	
	// INPUT: Coords are should be in the FIRST DIM (first index of vectorCoords).
	//		 oppositeOrientation: if true, get counterclockwise orientation for triangles. Otherwise get clockwise.
	// OUTPUT: indices[a][b]: b=0:2 are the three indices into vectorCoords[] for the defining points of triangle a.
	//											to get combine: vecCoords[ indices [i] [j] ] [ : ] 
	//														for i = triangleIndex, j = (0 or 1 or 2)
	public static native int[][] qHullTriangulate(double[][] vectorCoords, boolean oppositeOrientation); 
	
	public static void main(String[] args) {
		double[][] points = AsciiMatrixFile.mustLoad("/tmp/points.txt", false);
		
		int[][] triangles = qHullTriangulate(points, true);
		System.out.println(triangles.length + " x " + triangles[0].length);
		BinaryMatrixFile.mustWrite("/tmp/idxs2.bin", MidaRen.intToDouble(triangles), false);
	}
}
