/*
 * Stand-in for the outside binaryMatrixFile library, which no registry serves: only the members
 * that this project calls. Writes a binary matrix file (see BinaryMatrixFile) row by row, making
 * its folder if need be; the row count in the header is filled in by close().
 */
package binaryMatrixFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

import midaRen.MidaRen;

public class BinaryMatrixWriter {
	private final String fileName;
	private final DataOutputStream file;
	private final int nCols;
	private int nRows = 0;

	public BinaryMatrixWriter(String fileName, int nCols) {
		this.fileName = fileName;
		this.nCols = nCols;
		try {
			MidaRen.makePath(fileName);
			file = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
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
			file.close();
			RandomAccessFile header = new RandomAccessFile(fileName, "rw");
			header.writeInt(nRows);
			header.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
