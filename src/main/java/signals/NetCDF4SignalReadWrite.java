package signals;

import base.DataMatrix;

import edu.ucar.ral.nujan.netcdf.NhDimension;
import edu.ucar.ral.nujan.netcdf.NhFileWriter;
import edu.ucar.ral.nujan.netcdf.NhGroup;
import edu.ucar.ral.nujan.netcdf.NhVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import midaRen.MidaRen;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * NetCDF4 reading/writing functionality for signals.
 */
public class NetCDF4SignalReadWrite {

	public static final String[] extensions = new String[] { ".nc", ".nc.gz", ".hdf", ".h5" };

	private NetcdfFile ncdf;
	public final void loadFromFile(Signal sig, String fileName) throws IOException {
		sig.dataMat = null;
		// 0. Find the file
		String ncFileName = null;
		for (int i = 0; i < extensions.length; i++) {
			String tryFile = fileName + extensions[i];
			if (new File(tryFile).canRead()) {
				ncFileName = tryFile;
				break;
			}
		}
		if (ncFileName == null)
			throw new FileNotFoundException("Precheck failed: Cannot find file with any known extension '" + fileName + "'.");


		// 1. Open netcdf file
		ncdf = NetcdfFile.open(ncFileName);
		try {

			// 2. Load primary signal
			sig.dataMat = loadDataSet("data");
			if (sig.dataMat == null)
				throw new FileNotFoundException("Cant find main dataset 'data'");

			// 3. Load coordinates
			sig.coordMats = new DataMatrix[sig.dataMat.getRank()];
			for (int dim = 0; dim < sig.dataMat.getRank(); dim++) {
				try {
					sig.coordMats[dim] = loadDataSet("coord"+dim);	
				} catch (Exception err) {
					err.printStackTrace();
					sig.coordMats[dim] = null;
				}
			}

			// 4. Load extra datasets/attributes
			sig.readExtraFromFile(this);
		} catch(IllegalArgumentException e) {
			if(e.getMessage() != null && e.getMessage().startsWith("Unsupported type") && ncFileName.endsWith("hdf")) {
			System.err.println(" ************ \n" +
					" Unsupported type exception in NetCDF loading of what is probably an HDF5 file.\n"+
					"It probably contains a string data type, which NetCDF can't load from HDF5 files. If it is, you\n" +
					"have to manually convert it to NetCDF, or simply delete and fetch it again. Strings in NetCDF \n" +
					"files do work. \n" +
					" ************ ");
			}
			throw new IOException(e);

		} catch(Exception e) {
			throw new IOException(e);
		} finally {
			try {
				ncdf.close();
			} catch(Exception e) {
				System.err.println("WARNING: HDF5 Close failed.");
				e.printStackTrace();
			}
		}
	}




	public static DataMatrix loadDataSet(Object passThrough, String datasetName) throws Exception {
		return ((NetCDF4SignalReadWrite)passThrough).loadDataSet(datasetName);
	}

	/**
	 * Helper function for loading datasets from the open NetCDF4 file.
	 * @param datasetName
	 * @return The dataset, or null if no such variable exists.
	 * @throws Exception
	 */
	public DataMatrix loadDataSet(String datasetName) throws Exception {
		Variable dataVar = ncdf.findVariable(datasetName);
		if (dataVar == null) return null; 
		int[] shape = dataVar.getShape();
		int[] origin = new int[shape.length];
		Array ncdfArray = dataVar.read(origin, shape);
		Object javaArray = shape.length == 0 ? ncdfArray.getObject(0) : ncdfArray.copyToNDJavaArray(); // a scalar has no array
		return new DataMatrix(datasetName, javaArray);
	}
	
	/**
	 * Write a signal out to a netcdf file.
	 * 
	 * @param fileName
	 *            The filename to write to, without extension (".nc" is appended).
	 * @throws IOException
	 */
	public void writeToFile(Signal sig, String fileName)
			throws IOException {
		fileName += extensions[0];
		collectedWrites.clear();
		DataMatrix.makePath(fileName);
		try {

			// 0. Init netCDF file
			new File(fileName).delete();
			
			ncdfW = new NhFileWriter(fileName,
					NhFileWriter.OPT_OVERWRITE);
			// Deflate level of every dataset: zlib's default, or none
			compressionLevel = sig.isEnableCompression() ? 6 : 0;
			
			// 1. Add datasets
			writeDataSet(sig.dataMat);

			// 2. Add coordinates
			for (int i = 0; i < sig.coordMats.length; i++) {
				if (sig.coordMats[i] != null)
					writeDataSet(sig.coordMats[i]);
			}

			// 3. Add extras
			sig.writeExtraToFile(this);
			
			// 4. Synchronized writes
			ncdfW.endDefine();
			for(Object[] o : collectedWrites) {
				NhVariable var = (NhVariable) o[0];
				var.writeData(null, o[1]);
			}
			
			// 5. Flush file
			ncdfW.close();

		} catch (Exception e) {
			// Close the file if it was opened, and drop what was written of it
			try {
				if (ncdfW != null)
					ncdfW.close();
			} catch (Exception e2) {
			}
			new File(fileName).delete();
			throw new IOException(e);
		}
	}
	public static void writeDataSet(Object passThrough, DataMatrix  mat) throws Exception {
		((NetCDF4SignalReadWrite)passThrough).writeDataSet(mat);		
	}


	/**
	 * Defines a DataMatrix as a named dataset in the netCDF4 file;
	 * the data itself is written after the define phase ends.
	 */
	private void writeDataSet(DataMatrix mat) throws Exception {
		NhGroup rootGroup = ncdfW.getRootGroup();
		
		// 1. Generate dimensions
		long[] dims = mat.getDims();
		int[] shape = new int[dims.length];
		NhDimension[] nhDims = new NhDimension[dims.length];
		for(int i = 0; i < dims.length; i++) {
			if(dims[i] > Integer.MAX_VALUE)
				throw new IllegalArgumentException("dims[" + i + "] is too big");
			nhDims[i] = rootGroup.addDimension(mat.getDatasetName() + "_dim" + i, (int)dims[i]);
		}
		
		// 2. Build netcdf var
		NhVariable var = rootGroup.addVariable(mat.getDatasetName(),
				toNHType[mat.getDataType()], nhDims, null, null, compressionLevel);
		
		
		// 3. Assign vara values
		
		Object objData = mat.getData();
		objData = MidaRen.fixWeirdContainers(objData, true);
		collectedWrites.add(new Object[] { var, objData });
		


	}

	private ArrayList<Object[]> collectedWrites = new ArrayList<Object[]>();

	NhFileWriter ncdfW;
	private int compressionLevel;

	/**
	 * Convert from DataMatrix data types to netcdf data types (byte, short, int, long, float, double, string)
	 */
	public final static DataType[] toNCDFType = new DataType[8];
	/**As above, but using the new NhFileWriter library. */
	public final static int[] toNHType = new int[8];
	
	static {
		toNHType[0] = -1;
		toNHType[1] = 2;
		toNHType[2] = 3;
		toNHType[3] = 4;
		toNHType[4] = 5;
		toNHType[5] = 6;
		toNHType[6] = 7;
		toNHType[7] = 9;
		
		toNCDFType[0] = null;
		toNCDFType[1] = DataType.BYTE;
		toNCDFType[2] = DataType.SHORT;
		toNCDFType[3] = DataType.INT;
		toNCDFType[4] = DataType.LONG;
		toNCDFType[5] = DataType.FLOAT;
		toNCDFType[6] = DataType.DOUBLE;
		toNCDFType[7] = DataType.STRING;
	}

}
