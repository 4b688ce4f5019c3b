package garlenex;

import java.util.ArrayList;

/**
 * Linear interpolation of values given at scattered points in a plane. The points are joined into
 * a Delaunay triangulation (Bowyer-Watson), and a value is interpolated linearly within the
 * triangle that holds it. Points outside every triangle get the extrapolation value.
 */
public class DelaunayTriangulationInterpolation {

	/** [point][x or y] */
	private final double[][] points;
	private double[] f;
	private final double extrapValue;
	/** Point indices of the corners of each triangle. */
	private final int[][] triangles;
	private final PolygonGridLookup lookup;

	public DelaunayTriangulationInterpolation(double[][] points, double[] f, double extrapValue) {
		this.points = points;
		this.f = f;
		this.extrapValue = extrapValue;
		triangles = triangulate(points);

		double[][][] polys = new double[triangles.length][3][];
		for (int t = 0; t < triangles.length; t++)
			for (int k = 0; k < 3; k++)
				polys[t][k] = points[triangles[t][k]];
		// About one triangle per grid cell.
		int n = Math.max(1, (int) Math.sqrt(triangles.length));
		lookup = new PolygonGridLookup(polys, n, n);
	}

	/** New values at the same points. */
	public void setF(double[] f) {
		this.f = f;
	}

	public double[][] getPoints() {
		return points;
	}

	/** One row per triangle: the x of its three corners, then their y. */
	public double[][] getTriangleVertexCoords() {
		double[][] ret = new double[triangles.length][6];
		for (int t = 0; t < triangles.length; t++) {
			for (int k = 0; k < 3; k++) {
				ret[t][k] = points[triangles[t][k]][0];
				ret[t][3 + k] = points[triangles[t][k]][1];
			}
		}
		return ret;
	}

	/** Values at the pairs (x[i], y[i]). */
	public double[] eval(double[] x, double[] y) {
		double[] ret = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			int t = lookup.getPolygonAtPoint(x[i], y[i]);
			if (t < 0) {
				ret[i] = extrapValue;
				continue;
			}
			double[] a = points[triangles[t][0]], b = points[triangles[t][1]], c = points[triangles[t][2]];
			// Barycentric weights of b and c; a gets the rest.
			double det = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
			double wb = ((x[i] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (y[i] - a[1])) / det;
			double wc = ((b[0] - a[0]) * (y[i] - a[1]) - (x[i] - a[0]) * (b[1] - a[1])) / det;
			ret[i] = (1 - wb - wc) * f[triangles[t][0]] + wb * f[triangles[t][1]] + wc * f[triangles[t][2]];
		}
		return ret;
	}

	/**
	 * Bowyer-Watson: starts from one large triangle around all points and inserts the points one by
	 * one. The triangles whose circumcircle holds the new point are removed and the hole is joined
	 * to the point. The triangles left touching the large triangle's corners are dropped at the end.
	 */
	private static int[][] triangulate(double[][] p) {
		int n = p.length;
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (double[] v : p) {
			minX = Math.min(minX, v[0]);
			maxX = Math.max(maxX, v[0]);
			minY = Math.min(minY, v[1]);
			maxY = Math.max(maxY, v[1]);
		}
		double size = Math.max(maxX - minX, maxY - minY), cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		double[][] v = new double[n + 3][];
		System.arraycopy(p, 0, v, 0, n);
		v[n] = new double[] { cx - 100 * size, cy - 100 * size };
		v[n + 1] = new double[] { cx + 100 * size, cy - 100 * size };
		v[n + 2] = new double[] { cx, cy + 100 * size };

		// Each entry: circumcentre x, y, squared radius, then corners a, b, c.
		ArrayList<double[]> tris = new ArrayList<double[]>();
		tris.add(triangle(v, n, n + 1, n + 2));
		DynamicIntArray edges = new DynamicIntArray();
		for (int i = 0; i < n; i++) {
			double x = v[i][0], y = v[i][1];
			edges.reset();
			for (int t = 0; t < tris.size(); t++) {
				double[] tri = tris.get(t);
				double ddx = x - tri[0], ddy = y - tri[1];
				if (ddx * ddx + ddy * ddy < tri[2]) {
					int a = (int) tri[3], b = (int) tri[4], c = (int) tri[5];
					edges.add(a); edges.add(b);
					edges.add(b); edges.add(c);
					edges.add(c); edges.add(a);
					// Swap the last triangle into this slot and test the slot again.
					tris.set(t, tris.get(tris.size() - 1));
					tris.remove(tris.size() - 1);
					t--;
				}
			}
			// The hole's boundary: the edges that only one removed triangle has.
			int[] e = edges.getTrimmedArray();
			for (int j = 0; j < e.length; j += 2) {
				boolean shared = false;
				for (int k = 0; k < e.length && !shared; k += 2)
					shared = k != j && ((e[k] == e[j + 1] && e[k + 1] == e[j]) || (e[k] == e[j] && e[k + 1] == e[j + 1]));
				if (!shared)
					tris.add(triangle(v, e[j], e[j + 1], i));
			}
		}

		ArrayList<int[]> ret = new ArrayList<int[]>();
		for (double[] tri : tris)
			if (tri[3] < n && tri[4] < n && tri[5] < n)
				ret.add(new int[] { (int) tri[3], (int) tri[4], (int) tri[5] });
		return ret.toArray(new int[ret.size()][]);
	}

	private static double[] triangle(double[][] v, int a, int b, int c) {
		double ax = v[a][0], ay = v[a][1];
		double bx = v[b][0] - ax, by = v[b][1] - ay, cx = v[c][0] - ax, cy = v[c][1] - ay;
		double d = 2 * (bx * cy - by * cx);
		double ux = (cy * (bx * bx + by * by) - by * (cx * cx + cy * cy)) / d;
		double uy = (bx * (cx * cx + cy * cy) - cx * (bx * bx + by * by)) / d;
		return new double[] { ax + ux, ay + uy, ux * ux + uy * uy, a, b, c };
	}
}
