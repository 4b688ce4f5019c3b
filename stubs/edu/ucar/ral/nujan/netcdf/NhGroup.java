// Stands in for the Nujan netCDF-4 writer's group (edu.ucar.ral.nujan.netcdf), which no registry
// serves; see NhFileWriter.
package edu.ucar.ral.nujan.netcdf;

import java.util.ArrayList;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.Variable;

public class NhGroup {

	/** netCDF types by type code, as NetCDF4SignalReadWrite.toNHType gives them. */
	private static final DataType[] types = { null, null, DataType.BYTE, DataType.SHORT, DataType.INT, DataType.LONG,
			DataType.FLOAT, DataType.DOUBLE, null, DataType.STRING };

	private final NhFileWriter file;
	private final Group group;

	NhGroup(NhFileWriter file, Group group) {
		this.file = file;
		this.group = group;
	}

	public NhDimension addDimension(String name, int length) {
		return new NhDimension(file.writer.addDimension(group, name, length));
	}

	/**
	 * @param chunkLens chunk lengths per dimension, or null for one chunk (if compressed)
	 * @param fillValue the fill value, or null for netCDF's default
	 * @param compressionLevel deflate level 0 (none) to 9
	 */
	public NhVariable addVariable(String name, int nhType, NhDimension[] dims, int[] chunkLens, Object fillValue,
			int compressionLevel) {
		if(nhType < 0 || nhType >= types.length || types[nhType] == null)
			throw new IllegalArgumentException("Unsupported type code " + nhType + " for variable '" + name + "'");
		ArrayList<Dimension> dimList = new ArrayList<Dimension>();
		for(NhDimension d : dims)
			dimList.add(d.dimension);
		Variable var = file.writer.addVariable(group, name, types[nhType], dimList);
		// libnetcdf deflates no variable-length strings, so those stay uncompressed
		file.deflateLevels.put(var, types[nhType] == DataType.STRING ? 0 : compressionLevel);
		file.chunkLens.put(var, chunkLens);
		if(fillValue != null)
			var.addAttribute(new Attribute("_FillValue", NhVariable.scalar(fillValue)));
		return new NhVariable(file, var);
	}
}
