// Stands in for the Nujan netCDF-4 writer's variable (edu.ucar.ral.nujan.netcdf), which no registry
// serves; see NhFileWriter.
package edu.ucar.ral.nujan.netcdf;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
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
		Array arr;
		if(!data.getClass().isArray())
			arr = scalar(data);
		else if(var.getDataType() == DataType.STRING)
			strings(data, (arr = Array.factory(DataType.STRING, var.getShape())).getIndexIterator());
		else
			arr = Array.factory(data);
		file.writer.write(var, startIxs != null ? startIxs : new int[var.getRank()], arr);
	}

	/** Copies a String array of any rank in order to the iterator (netcdf-java's Array.factory takes no Strings). */
	private static void strings(Object data, IndexIterator it) {
		for(int i = 0; i < java.lang.reflect.Array.getLength(data); i++) {
			Object o = java.lang.reflect.Array.get(data, i);
			if(o instanceof String)
				it.setObjectNext(o);
			else
				strings(o, it);
		}
	}

	/** A rank 0 netcdf-java array holding the value (a Number or String). */
	static Array scalar(Object value) {
		Array arr = Array.factory(DataType.getType(value.getClass()), new int[0]);
		arr.setObject(arr.getIndex(), value);
		return arr;
	}
}
