/*
 * Stand-in for the outside binaryMatrixFile library, which no registry serves: only the members
 * that this project calls. Writes a binary matrix file (see BinaryMatrixFile) row by row; the row
 * count in the header is filled in by close().
 */
package binaryMatrixFile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

public class BinaryMatrixWriter {
	private final RandomAccessFile file;
	private final int nCols;
	private int nRows = 0;

	public BinaryMatrixWriter(String fileName, int nCols) {
		this.nCols = nCols;
		try {
			file = new RandomAccessFile(fileName, "rw");
			file.setLength(0);
			file.writeInt(0);
			file.writeInt(nCols);
		} catch (IOException e) {
			throw new RuntimeException("Can't open binary matrix file '" + fileName + "'", e);
		}
	}

	/** Writes one row of numbers; arrays among the values are laid out in place. */
	public void writeRow(Object... values) {
		double[] row = new double[nCols];
		int n = flatten(values, row, 0);
		if (n != nCols)
			throw new IllegalArgumentException("Row has " + n + " values, file has " + nCols + " columns");
		try {
			for (double v : row)
				file.writeDouble(v);
			nRows++;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static int flatten(Object o, double[] row, int n) {
		if (o != null && o.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(o); i++)
				n = flatten(Array.get(o, i), row, n);
			return n;
		}
		if (n < row.length)
			row[n] = ((Number) o).doubleValue();
		return n + 1;
	}

	public void close() {
		try {
			file.seek(0);
			file.writeInt(nRows);
			file.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
