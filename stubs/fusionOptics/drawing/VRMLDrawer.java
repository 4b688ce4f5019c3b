/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Writes rays and optics into a VRML 1.0 file as plain lines.
 */
package fusionOptics.drawing;

import fusionOptics.Util;
import fusionOptics.types.Optic;
import fusionOptics.types.RaySegment;
import fusionOptics.types.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class VRMLDrawer {
	/** Length (m) drawn for a ray that hits nothing */
	private static final double openRayLength = 0.2;
	private static final double[] rayColour = { 1, 0, 0 }, opticColour = { 0.5, 0.5, 0.5 }, frameColour = { 0, 0.6, 0 };

	private PrintWriter out;
	private double smallLineLength;
	private boolean drawPolarisationFrames = false;
	private int skipRays = 0, nRays = 0;

	public VRMLDrawer(String fileName) {
		this(fileName, 0.005);
	}

	/** smallLineLength: length (m) of the polarisation frame lines */
	public VRMLDrawer(String fileName, double smallLineLength) {
		this.smallLineLength = smallLineLength;
		File f = new File(fileName).getAbsoluteFile();
		f.getParentFile().mkdirs();
		try {
			out = new PrintWriter(f);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Can't write VRML file '" + fileName + "'", e);
		}
		out.println("#VRML V1.0 ascii");
	}

	public void setSmallLineLength(double smallLineLength) {
		this.smallLineLength = smallLineLength;
	}

	/** Whether each ray segment gets short lines along its polarisation frame's up and right */
	public void setDrawPolarisationFrames(boolean drawPolarisationFrames) {
		this.drawPolarisationFrames = drawPolarisationFrames;
	}

	/** Of every skipRays + 1 rays handed to drawRay, only the first is drawn */
	public void setSkipRays(int skipRays) {
		this.skipRays = skipRays;
	}

	/** Writes the text into the file as it is */
	public void addVRML(String vrml) {
		out.println(vrml);
	}

	public void drawRay(RaySegment ray) {
		drawRay(ray, rayColour);
	}

	/** Draws the ray and every ray it made */
	public void drawRay(RaySegment ray, double[] colour) {
		if (nRays++ % (skipRays + 1) == 0)
			drawSegments(ray, colour);
	}

	private void drawSegments(RaySegment ray, double[] colour) {
		double len = Double.isInfinite(ray.length) ? openRayLength : ray.length;
		line(new double[][] { ray.startPos, Util.plus(ray.startPos, Util.mul(ray.dir, len)) }, colour);
		if (drawPolarisationFrames) {
			line(new double[][] { ray.startPos, Util.plus(ray.startPos, Util.mul(ray.up, smallLineLength)) }, frameColour);
			line(new double[][] { ray.startPos, Util.plus(ray.startPos, Util.mul(ray.right(), smallLineLength / 2)) }, frameColour);
		}
		if (ray.endHit != null)
			for (RaySegment child : new RaySegment[] { ray.endHit.transmittedRay, ray.endHit.reflectedRay })
				if (child != null)
					drawSegments(child, colour);
	}

	/** Draws the outline of every surface of the optic */
	public void drawOptic(Optic optic) {
		for (Surface s : optic.getSurfaces())
			for (double[][] l : s.getOutline())
				line(l, opticColour);
	}

	/** A polyline given as {x[], y[], z[]} */
	public void drawPolygonEdge(double[][] xyz) {
		double[][] l = new double[xyz[0].length][];
		for (int i = 0; i < l.length; i++)
			l[i] = new double[] { xyz[0][i], xyz[1][i], xyz[2][i] };
		line(l, rayColour);
	}

	private void line(double[][] points, double[] colour) {
		StringBuilder sb = new StringBuilder("Separator {\n Material { diffuseColor " + colour[0] + " " + colour[1] + " "
				+ colour[2] + " }\n Coordinate3 { point [");
		StringBuilder idx = new StringBuilder();
		for (int i = 0; i < points.length; i++) {
			sb.append(i == 0 ? " " : ", ").append(points[i][0]).append(' ').append(points[i][1]).append(' ').append(points[i][2]);
			idx.append(i).append(", ");
		}
		out.println(sb + " ] }\n IndexedLineSet { coordIndex [ " + idx + "-1 ] }\n}");
	}

	/** Finishes and closes the file */
	public void destroy() {
		out.close();
	}
}
