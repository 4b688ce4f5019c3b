/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Collects image-plane hits into a point spread function: each hit's
 * {right, up} position and the Mueller matrix of its ray at the polarisation plane (the rays
 * must carry PointSpreadFunction.getInputStatesForMuellerCalc()).
 */
package fusionOptics.pointSpread;

import binaryMatrixFile.BinaryMatrixFile;

import fusionOptics.collection.IntersectionProcessor;
import fusionOptics.surfaces.Plane;
import fusionOptics.types.Intersection;
import fusionOptics.types.Pol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PointSpreadBuilder implements IntersectionProcessor {
	private Plane polarisationPlane;
	private String fileName;
	private PointSpreadFunction psf;
	private double[] sourcePos;
	private List<double[]> points = new ArrayList<double[]>();
	private int nRays;

	/** fileName: where psfDone writes the points of each finished PSF */
	public PointSpreadBuilder(Plane polarisationPlane, String fileName) {
		this.polarisationPlane = polarisationPlane;
		this.fileName = fileName;
	}

	public void startNewPSF(double[] sourcePos, PointSpreadFunction psf) {
		this.sourcePos = sourcePos.clone();
		this.psf = psf;
		points.clear();
		nRays = 0;
	}

	/** Takes a hit on the image plane; hits whose ray did not cross the polarisation plane are left out */
	@Override
	public void nextIntersection(Intersection hit) {
		Intersection polHit = hit.incidentRay.findFirstEarlierIntersection(polarisationPlane);
		if (polHit == null)
			return;
		double[][] E = Pol.projectToPlanesView(polHit, false), S = new double[4][];
		for (int i = 0; i < 4; i++)
			S[i] = stokes(E[i]);
		double[] pos = ((Plane) hit.surface).posXYZToPlaneRU(hit.pos), p = new double[18];
		p[0] = pos[0];
		p[1] = pos[1];
		for (int r = 0; r < 4; r++) {
			double c0 = (S[0][r] + S[1][r]) / 2;
			p[2 + 4 * r] = c0;
			p[3 + 4 * r] = (S[0][r] - S[1][r]) / 2;
			p[4 + 4 * r] = S[2][r] - c0;
			p[5 + 4 * r] = S[3][r] - c0;
		}
		points.add(p);
	}

	private static double[] stokes(double[] E) {
		double s0 = Pol.intensity(E), s1 = E[0] * E[0] + E[1] * E[1] - E[2] * E[2] - E[3] * E[3];
		return new double[] { s0, s1, 2 * (E[0] * E[2] + E[1] * E[3]), 2 * (E[1] * E[2] - E[0] * E[3]) };
	}

	/** Ends one ray (with every hit it made) */
	public void nextCoherentSet() {
		nRays++;
	}

	public int getNPointsCollected() {
		return points.size();
	}

	/** Fits the PSF to the points collected since startNewPSF and returns it; writes the points if asked */
	public PointSpreadFunction psfDone(boolean writePoints) {
		double[][] p = points.toArray(new double[0][]);
		psf.sourcePos = sourcePos;
		psf.fit(p, nRays);
		if (writePoints) {
			new File(fileName).getAbsoluteFile().getParentFile().mkdirs();
			BinaryMatrixFile.mustWrite(fileName, p, false);
		}
		return psf;
	}
}
