/*
 * Creates a new netCDF-4 file, then opens a fixed HDF file through the netCDF library and prints
 * its detail info and the root group's name. An IOException from either step is only printed.
 */
package tests;

import java.io.IOException;

import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;

public class Scrap {

	public static void main(String[] args) {

		try {

			NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf4, "/tmp/newNCDF.nc", null);

            NetcdfFile f = NetcdfFile.open("/work/data/gmds/AUG/183/IMAGE_50.hdf");
            System.out.println(f.getDetailInfo());
            f.findVariable("data");

            Group g = f.getRootGroup();

            System.out.println("gn = " + g.getName());

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
