/*
 * Stand-in for the outside binaryMatrixFile library, which no registry serves: only the members
 * that this project calls. A file is two big-endian int32s (rows, columns) followed by the
 * values as big-endian float64s, row by row.
 */
package binaryMatrixFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import midaRen.MidaRen;

public class BinaryMatrixFile {

	/** Loads the matrix, transposed if asked. */
	public static double[][] mustLoad(String fileName, boolean transpose) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			double[][] d = new double[in.readInt()][in.readInt()];
			for (double[] row : d)
				for (int j = 0; j < row.length; j++)
					row[j] = in.readDouble();
			return transpose ? MidaRen.transpose(d) : d;
		} catch (IOException e) {
			throw new RuntimeException("Can't load binary matrix file '" + fileName + "'", e);
		}
	}

	/** Writes the matrix, transposed if asked, making the folders above it. */
	public static void mustWrite(String fileName, double[][] data, boolean transpose) {
		double[][] d = transpose ? MidaRen.transpose(data) : data;
		MidaRen.makePath(fileName);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))) {
			out.writeInt(d.length);
			out.writeInt(d.length == 0 ? 0 : d[0].length);
			for (double[] row : d)
				for (double v : row)
					out.writeDouble(v);
		} catch (IOException e) {
			throw new RuntimeException("Can't write binary matrix file '" + fileName + "'", e);
		}
	}

	/** Writes a vector as one column. */
	public static void mustWrite(String fileName, double[] data) {
		double[][] d = new double[data.length][];
		for (int i = 0; i < data.length; i++)
			d[i] = new double[] { data[i] };
		mustWrite(fileName, d, false);
	}

	/** Writes data[y][x] with x along row 0 and y down column 0, the corner left 0. */
	public static void mustWrite(String fileName, double[] x, double[] y, double[][] data, boolean transpose) {
		double[][] d = new double[y.length + 1][x.length + 1];
		System.arraycopy(x, 0, d[0], 1, x.length);
		for (int i = 0; i < y.length; i++) {
			d[i + 1][0] = y[i];
			System.arraycopy(data[i], 0, d[i + 1], 1, x.length);
		}
		mustWrite(fileName, d, transpose);
	}
}
