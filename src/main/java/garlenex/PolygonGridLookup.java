package garlenex;

/**
 * Finds which of a set of polygons holds a point. A grid laid over the extent of all polygons
 * lists, for each cell, the polygons whose bounding box overlaps the cell, so a lookup tests only
 * those. Where polygons overlap, the one with the lowest index wins, as in the brute-force search.
 */
public class PolygonGridLookup {

	/** [polygon][vertex][x or y] */
	private final double[][][] polys;
	private final int nx, ny;
	private double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
	private double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
	private final double dx, dy;
	/** Polygon indices, ascending, for each cell [ix][iy]. */
	private final int[][][] polysInGrid;

	public PolygonGridLookup(double[][][] polys, int nx, int ny) {
		this.polys = polys;
		this.nx = nx;
		this.ny = ny;
		for (double[][] poly : polys) {
			for (double[] v : poly) {
				minX = Math.min(minX, v[0]);
				maxX = Math.max(maxX, v[0]);
				minY = Math.min(minY, v[1]);
				maxY = Math.max(maxY, v[1]);
			}
		}
		dx = (maxX - minX) / nx;
		dy = (maxY - minY) / ny;

		DynamicIntArray[][] lists = new DynamicIntArray[nx][ny];
		for (int p = 0; p < polys.length; p++) {
			double pMinX = Double.POSITIVE_INFINITY, pMaxX = Double.NEGATIVE_INFINITY;
			double pMinY = Double.POSITIVE_INFINITY, pMaxY = Double.NEGATIVE_INFINITY;
			for (double[] v : polys[p]) {
				pMinX = Math.min(pMinX, v[0]);
				pMaxX = Math.max(pMaxX, v[0]);
				pMinY = Math.min(pMinY, v[1]);
				pMaxY = Math.max(pMaxY, v[1]);
			}
			// The cell of a point inside the box lies between the cells of the box corners, since
			// cellX and cellY never decrease with their argument.
			for (int ix = cellX(pMinX); ix <= cellX(pMaxX); ix++) {
				for (int iy = cellY(pMinY); iy <= cellY(pMaxY); iy++) {
					if (lists[ix][iy] == null)
						lists[ix][iy] = new DynamicIntArray();
					lists[ix][iy].add(p);
				}
			}
		}
		polysInGrid = new int[nx][ny][];
		for (int ix = 0; ix < nx; ix++)
			for (int iy = 0; iy < ny; iy++)
				polysInGrid[ix][iy] = lists[ix][iy] == null ? new int[0] : lists[ix][iy].getTrimmedArray();
	}

	private int cellX(double x) {
		int ix = (int) ((x - minX) / dx);
		return ix < 0 ? 0 : (ix >= nx ? nx - 1 : ix);
	}

	private int cellY(double y) {
		int iy = (int) ((y - minY) / dy);
		return iy < 0 ? 0 : (iy >= ny ? ny - 1 : iy);
	}

	/** The number of polygons listed in each grid cell, [ix][iy]. */
	public int[][] getPolysInGridCount() {
		int[][] c = new int[nx][ny];
		for (int ix = 0; ix < nx; ix++)
			for (int iy = 0; iy < ny; iy++)
				c[ix][iy] = polysInGrid[ix][iy].length;
		return c;
	}

	/** The index of the polygon holding (x, y), or -1 if none does. */
	public int getPolygonAtPoint(double x, double y) {
		if (x < minX || x > maxX || y < minY || y > maxY)
			return -1;
		for (int p : polysInGrid[cellX(x)][cellY(y)]) {
			if (isInside(polys[p], x, y))
				return p;
		}
		return -1;
	}

	/** As getPolygonAtPoint, testing every polygon in turn. */
	public int getPolygonAtPointBruteForce(double x, double y) {
		for (int p = 0; p < polys.length; p++) {
			if (isInside(polys[p], x, y))
				return p;
		}
		return -1;
	}

	/** Crossing-number test: a ray from (x, y) towards +x crosses the edges an odd number of times. */
	private static boolean isInside(double[][] poly, double x, double y) {
		boolean inside = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			double xi = poly[i][0], yi = poly[i][1], xj = poly[j][0], yj = poly[j][1];
			// A point on an edge is inside.
			if ((x - xi) * (yj - yi) == (y - yi) * (xj - xi) && (x - xi) * (x - xj) <= 0 && (y - yi) * (y - yj) <= 0)
				return true;
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
				inside = !inside;
		}
		return inside;
	}
}
