package signals;

import base.DataMatrix;

import descriptors.SignalDesc;

import java.io.IOException;

/**
 * A signal. Signals are flat f(C1, C2, C3...)
 * tagged with a SignalDesc identifier for caching.
 * 
 * It would make a bit more general sense to divide rank 1 signals into 3 sub-classes: 
 * The mesh is composed of coordinate matrices only.
 * A mesh function is composed of a coordinate matrix and a data vector.
 * A sampled signal is composed of only a data matrix.
 * 
 * For now everything will be rank one signals, which have all three.
 *
 */
public class Signal {
	
	/** Loads a signal from the given file name, trying each known file extension.
	 * @param fileName The file name without extension. */
	public Signal(String fileName) throws IOException {
		fileName = fileNameFixup(fileName);
		new NetCDF4SignalReadWrite().loadFromFile(this, fileName);
	}
	
	/** Creates a signal of the given rank.
	 * @param rank The data rank.
	 */
	public Signal(int rank) {
		dataMat = new DataMatrix("data", rank);
		coordMats = new DataMatrix[dataMat.getRank()];
		
	}
	/** Creates an empty object for load or sub-class use. */
	public Signal() { 	dataMat = new DataMatrix();		}
	
	/** Create a signal from the given data, without coords
	 * @param data one of the DataMatrix supported data arrays (Non-deep Object[]+, Scalars, primitive arrays[X{i} = i], etc.) */
	public Signal(Object data) {
		dataMat = new DataMatrix("data", data);
		coordMats = new DataMatrix[dataMat.getRank()];
	}
	/** Create a signal from the given data and coords
	 * @param data one of the DataMatrix supported data arrays (Non-deep Object[]+, Scalars, primitive arrays, [X{i, j} = i+j], etc.)
	 * @param coords Coordinate arrays per dimension; missing or null entries give no coordinates. */
	public Signal(Object data, Object[] coords, boolean ignoreCoordLengthMismatch) {
		dataMat = new DataMatrix("data", data);
		coordMats = new DataMatrix[dataMat.getRank()];
		for(int i = 0; i < dataMat.getRank(); i++) {
			coordMats[i] = (i >= coords.length || coords[i] == null) ? null : new DataMatrix("coord" + i, coords[i]);
		}	
	}
	
	/** Same as the other constructor (hence the boolean), but it just sets it automatically. */
	public Signal(Object data, Object[] coords) { this(data, coords, false); 	}
	
	/** Get array of coordinate arrays or DataMatrices, possibly Object[hd] of them for rank>1 data. Remember to cast out immediately, 
	 * for example to double[].*/
	public final Object[] getAllCoords() {
		Object[] coords = new Object[coordMats.length];
		for(int i = 0; i < coordMats.length; i++)
			coords[i] = getCoords(i);
		return coords;
	}
	
	/** Get array of coordinates or DataMatrix for ith dimension. Returns null if no coordinates exist in that dimension. */
	public final Object getCoords(int dim) {
		return coordMats[dim] == null ? null :
				coordMats[dim].getData(); 
	}
	/** Same as above, but returns the coordinate array as the specified type. */
	public final Object getCoordsAsType(int dim, Class<?> type) {
		return coordMats[dim] == null ? null :
			coordMats[dim].getDataAsType(type); 
	}
	/** Replace the specified coordinates of the desired dimension with given array.
	 * @param coords A single coordinate array. */
	public final void setCoords(int dim, Object coords) { setCoords(dim, coords, false);	}
	/** Replace specified coordinate with given array.
	 * @param coords A single coordinate array.
	 * @param ignoreLengthMismatch Currently unused. */
	public final void setCoords(int dim, Object coords, boolean ignoreLengthMismatch) {
		coordMats[dim] = new DataMatrix("coord"+dim, coords);
	}

	/** Whether compression is enabled for writing. */
	protected boolean enableCompression = true;

	/** Make the backbone data matrix */
	protected DataMatrix dataMat;

	/** Coordinate matrices for each backbone data matrix dimension. */
	protected DataMatrix[] coordMats;

	/** Write this Signal out to a NetCDF4 file with given fileName.
	 * @param fileName The fileName to write to, without extension (".nc" is appended).*/
	public final void writeToFile(String fileName) throws IOException {
		fileName = fileNameFixup(fileName);
		new NetCDF4SignalReadWrite().writeToFile(this, fileName);
	}
	public static final String fileNameFixup(String in) {
		in = in.replaceAll("\\\\", "/");
		String tmp;
		do {
			tmp = in;
			in = tmp.replaceAll("//", "/");
		} while(in.length() < tmp.length());
		
		in = in.replaceAll("\\<", "_lt_");
		in = in.replaceAll("\\>", "_gt_");
		in = in.replaceAll("\\?", "_qm_");
		in = in.replaceAll("\\&", "_amp_");
	
		return in;
	}
	public static final String fileNameUnfixup(String in) {
		in = in.replaceAll("_lt_" , "\\<");
		in = in.replaceAll("_gt_" , "\\>");
		in = in.replaceAll("_qm_" , "\\?");
		in = in.replaceAll("_amp_" , "\\&");
	
		return in;
	}

	public void writeToCache(String cacheRoot) throws IOException {
		writeToFile(cacheRoot + "/" + getDescriptor().path() );
	}

	
	/** Asserts nothing about the Descriptor, ensuring maximum compatibility between a variety of uses.
	 * @return The SignalDesc used for caching this Signal, and it's friendly-name for the GUI etc.
	 * Should be unique, like a PK, or a path in a file system. */
	public SignalDesc getDescriptor() {		return null;	}	

	/** Overridden if child classes are to support reading additional arrays or attributes from an HDF5 dataset. */
	protected void readExtraFromFile(Object passThrough) throws Exception {}

	/** Overridden if child classes are to support writing additional arrays or attributes to an HDF5 dataset.  */
	protected void writeExtraToFile(Object passThrough) throws Exception {}


	
	/** Obtain a properly typed data array (nd) or singular datum (0d) with the current dimensions. */
	public final Object getDataAsType(Class<?> type) { return dataMat.getDataAsType(type);	 	}

	
	
	/** Return a string description of this signal. */
	public String toString() { 
		String str = "Signal for [" + getDescriptor() +  "] made up of:\n\t" + dataMat.toString() + "\n";
		for(int i = 0; i < coordMats.length; i++)
			str += "\t" + (coordMats[i] == null ? ("coord[" + i + "] = NULL\n") : coordMats[i].toString()) + "\n";
		return str;
		}

	
	
	/** @return The rank of the data. */
	public final int getRank() { return dataMat.getRank();  }

	public Object getData() {		return dataMat.getData();	 }

	public final boolean isEnableCompression() { return enableCompression; }
	/** Enable compression for writing this signal to a file. */
	public final void enableCompression() {	enableCompression = true;  }
	/** Disable compression for writing this signal to a file. */
	public final void disableCompression() {	enableCompression = false;  }

	
	
	
}
