/*
 * Stand-in for the outside binaryMatrixFile library, which no registry serves: only the members
 * that this project calls. A text matrix is one row a line, values split by white space or commas.
 */
package binaryMatrixFile;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import midaRen.MidaRen;

public class AsciiMatrixFile {

	/** Loads the matrix, transposed if asked; blank lines are passed over. */
	public static double[][] load(String fileName, boolean transpose) throws IOException {
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			String[] parts = line.split("[\\s,]+");
			double[] row = new double[parts.length];
			for (int j = 0; j < parts.length; j++)
				row[j] = Double.parseDouble(parts[j]);
			rows.add(row);
		}
		double[][] d = rows.toArray(new double[0][]);
		return transpose ? MidaRen.transpose(d) : d;
	}

	public static double[][] mustLoad(String fileName, boolean transpose) {
		try {
			return load(fileName, transpose);
		} catch (IOException e) {
			throw new RuntimeException("Can't load text matrix file '" + fileName + "'", e);
		}
	}

	/** Writes the matrix, transposed if asked, making the folders above it. */
	public static void mustWrite(String fileName, double[][] data, boolean transpose) {
		MidaRen.makePath(fileName);
		try (PrintWriter out = new PrintWriter(fileName)) {
			for (double[] row : transpose ? MidaRen.transpose(data) : data) {
				StringBuilder sb = new StringBuilder();
				for (double v : row)
					sb.append(sb.length() == 0 ? "" : " ").append(v);
				out.println(sb);
			}
		} catch (IOException e) {
			throw new RuntimeException("Can't write text matrix file '" + fileName + "'", e);
		}
	}
}
