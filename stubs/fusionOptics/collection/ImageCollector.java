/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Sums the intensity of hits on a plane into an image of bins over
 * its {right, up} coordinates.
 */
package fusionOptics.collection;

import binaryMatrixFile.BinaryMatrixFile;

import fusionOptics.surfaces.Plane;
import fusionOptics.types.Intersection;

import java.io.File;

public class ImageCollector implements IntersectionProcessor {
	private double x0, x1, y0, y1;
	private double[][] image;

	/** nX bins from x0 to x1 along right, nY from y0 to y1 along up */
	public ImageCollector(double x0, double x1, int nX, double y0, double y1, int nY) {
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
		image = new double[nY][nX];
	}

	@Override
	public synchronized void nextIntersection(Intersection hit) {
		double[] ru = ((Plane) hit.surface).posXYZToPlaneRU(hit.pos);
		int iX = (int) Math.floor((ru[0] - x0) / (x1 - x0) * image[0].length);
		int iY = (int) Math.floor((ru[1] - y0) / (y1 - y0) * image.length);
		if (iX >= 0 && iX < image[0].length && iY >= 0 && iY < image.length)
			image[iY][iX] += hit.incidentRay.endIntensity();
	}

	/** Binary matrix: bin centres along row 0 (x) and column 0 (y), image[y][x] below */
	public void writeImage(String fileName) {
		double[] x = new double[image[0].length], y = new double[image.length];
		for (int i = 0; i < x.length; i++)
			x[i] = x0 + (i + 0.5) * (x1 - x0) / x.length;
		for (int i = 0; i < y.length; i++)
			y[i] = y0 + (i + 0.5) * (y1 - y0) / y.length;
		new File(fileName).getAbsoluteFile().getParentFile().mkdirs();
		BinaryMatrixFile.mustWrite(fileName, x, y, image, false);
	}
}
