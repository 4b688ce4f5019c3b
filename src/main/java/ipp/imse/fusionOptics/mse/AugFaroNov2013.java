/*
 * Loads a comma-separated table of named points once, in the constructor, into three maps keyed by
 * point name. Each row's coordinates are rotated about z by a fixed angle; rows tagged "ijk"
 * become direction vectors, others become positions divided by 1000, and a numeric sixth field
 * becomes a diameter, also divided by 1000. The getters only read these maps.
 */
package ipp.imse.fusionOptics.mse;

import fusionOptics.MinervaOpticsSettings;

import net.jafama.FastMath;

import java.util.HashMap;

import midaRen.MidaRen;

public class AugFaroNov2013 {

	public static final String fileName = MinervaOpticsSettings.getMinervaSourcePath() + "/minerva-aug/data/MSE-auswert-28112013.csv";

	public HashMap<String, double[]> pos = new HashMap<String, double[]>();
	public HashMap<String, double[]> uvec = new HashMap<String, double[]>();
	public HashMap<String, Double> diameter = new HashMap<String, Double>();

	public AugFaroNov2013() {
		String[] lines = MidaRen.linesFromFile(fileName);
		for (String line : lines) {
			// split on commas that are outside quotes
			String[] tokens = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			// Drops the first and last character of the name field, its surrounding quotes; a
			// field shorter than two characters throws.
			String name = tokens[0].substring(1, tokens[0].length() - 1);
			name = name.replaceAll("^Hilfsebene - ", "");
			double xAUG = Double.parseDouble(tokens[1]);
			double yAUG = Double.parseDouble(tokens[2]);
			double zAUG = Double.parseDouble(tokens[3]);
			// rotate about the z axis
			double ang = 1.9634954084936207;
			double x = FastMath.cos(ang) * xAUG + FastMath.sin(ang) * yAUG;
			double y = -FastMath.sin(ang) * xAUG + FastMath.cos(ang) * yAUG;
			double z = zAUG;
			// Directions stay unscaled; a repeated name of the same kind overwrites the earlier
			// entry.
			if (tokens[4].equals("\"ijk\"")) {
				uvec.put(name, new double[] { x, y, z });
			} else {
				pos.put(name, new double[] { x / 1000, y / 1000, z / 1000 });
			}
			// A non-numeric sixth field just leaves no diameter, but a row with fewer than six
			// fields throws, since only NumberFormatException is caught.
			try {
				double d = Double.parseDouble(tokens[5]);
				diameter.put(name, d / 1000);
			} catch (NumberFormatException nfe) {
			}
		}
		System.out.println();
	}

	public double[] getPos(String name) {
		return pos.get(name);
	}

	public double[] getUVec(String name) {
		return uvec.get(name);
	}

	public double getDiameter(String name) {
		Double d = diameter.get(name);
		// Unknown names give NaN rather than throwing.
		return d == null ? Double.NaN : d;
	}

	public String[] getNames() {
		// Names come only from position rows, so a name seen only in "ijk" rows is not listed.
		return pos.keySet().toArray(new String[0]);
	}

}
