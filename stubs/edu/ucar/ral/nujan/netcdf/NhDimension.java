// Stands in for the Nujan netCDF-4 writer's dimension (edu.ucar.ral.nujan.netcdf), which no
// registry serves; see NhFileWriter.
package edu.ucar.ral.nujan.netcdf;

import ucar.nc2.Dimension;

public class NhDimension {

	final Dimension dimension;

	NhDimension(Dimension dimension) {
		this.dimension = dimension;
	}
}
