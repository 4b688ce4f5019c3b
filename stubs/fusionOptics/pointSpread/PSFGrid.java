/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Point spread functions on a regular grid of source positions, kept
 * in a cache under (set name, iX, iY, iZ).
 */
package fusionOptics.pointSpread;

import seed.minerva.cache.Cache;

public class PSFGrid {
	private Cache cache;
	private String setName;
	private double[][] gridDef;
	private Class<? extends PointSpreadFunction> psfClass;

	/** gridDef: {first, last, count} for x, y and z */
	public PSFGrid(Cache cache, String setName, double[][] gridDef, Class<? extends PointSpreadFunction> psfClass) {
		this.cache = cache;
		this.setName = setName;
		this.gridDef = gridDef;
		this.psfClass = psfClass;
	}

	public int getNX() {
		return (int) gridDef[0][2];
	}

	public int getNZ() {
		return (int) gridDef[2][2];
	}

	public double[] gridPos(int iX, int iY, int iZ) {
		int[] i = { iX, iY, iZ };
		double[] pos = new double[3];
		for (int k = 0; k < 3; k++)
			pos[k] = gridDef[k][0] + (gridDef[k][1] - gridDef[k][0]) * i[k] / (gridDef[k][2] - 1);
		return pos;
	}

	/** The PSF kept for the grid point, or null */
	public PointSpreadFunction get(int iX, int iY, int iZ) {
		Object o = cache.get(new Cache.Key(setName, iX, iY, iZ));
		return psfClass.isInstance(o) ? (PointSpreadFunction) o : null;
	}

	public void put(int iX, int iY, int iZ, PointSpreadFunction psf) {
		cache.put(new Cache.Key(setName, iX, iY, iZ), psf);
	}
}
