/*
 * Stand-in for the outside svg drawing library (svg.SVGLineWriter), which no registry serves: only
 * the members this project calls. Writes an SVG file of polylines in data coordinates, y upwards,
 * over the box {xmin, ymin, xmax, ymax}; named line styles become CSS classes.
 */
package svg;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SVGLineWriter {
	private PrintWriter out;
	private String fileName;

	public SVGLineWriter(String fileName, double[] bbox) {
		this.fileName = fileName;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		} catch (IOException e) {
			throw new RuntimeException("Can't write SVG file '" + fileName + "'", e);
		}
		double w = bbox[2] - bbox[0], h = bbox[3] - bbox[1];
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"" + Math.round(800 * h / w)
				+ "\" viewBox=\"" + bbox[0] + " " + (-bbox[3]) + " " + w + " " + h + "\">");
		// Flipped so that y runs upwards; lines without a style are thin and black.
		out.println("<g transform=\"scale(1,-1)\" fill=\"none\" stroke=\"black\" stroke-width=\""
				+ 0.002 * Math.max(w, h) + "\">");
	}

	/** A style for addLine(x, y, name). */
	public void addLineStyle(String name, String fill, double strokeWidth, String stroke) {
		out.println("<style>." + name + " { fill: " + fill + "; stroke-width: " + strokeWidth + "; stroke: " + stroke
				+ "; }</style>");
	}

	public void addLine(double[] x, double[] y, String style) {
		out.print(style == null ? "<polyline points=\"" : "<polyline class=\"" + style + "\" points=\"");
		for (int k = 0; k < x.length; k++) {
			out.print((k > 0 ? " " : "") + x[k] + "," + y[k]);
		}
		out.println("\"/>");
	}

	public void addLine(double[] x, double[] y) {
		addLine(x, y, null);
	}

	/** Ends and closes the file. */
	public void destroy() {
		out.println("</g>");
		out.println("</svg>");
		out.close();
		if (out.checkError())
			throw new RuntimeException("Error writing SVG file '" + fileName + "'");
	}
}
