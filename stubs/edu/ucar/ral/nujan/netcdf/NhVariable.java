// Stands in for the Nujan netCDF-4 writer's variable (edu.ucar.ral.nujan.netcdf), which no registry
// serves; see NhFileWriter.
package edu.ucar.ral.nujan.netcdf;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Variable;

public class NhVariable {

	private final NhFileWriter file;
	private final Variable var;

	NhVariable(NhFileWriter file, Variable var) {
		this.file = file;
		this.var = var;
	}

	/**
	 * Writes a Java array of the variable's type and rank (or a single value for a scalar) after
	 * endDefine.
	 * @param startIxs where the data starts in each dimension, or null for the origin
	 */
	public void writeData(int[] startIxs, Object data) throws IOException, InvalidRangeException {
		Array arr = data.getClass().isArray() ? Array.factory(data) : scalar(data);
		file.writer.write(var, startIxs != null ? startIxs : new int[var.getRank()], arr);
	}

	/** A rank 0 netcdf-java array holding the value (a Number or String). */
	static Array scalar(Object value) {
		Array arr = Array.factory(DataType.getType(value.getClass()), new int[0]);
		arr.setObject(arr.getIndex(), value);
		return arr;
	}
}
