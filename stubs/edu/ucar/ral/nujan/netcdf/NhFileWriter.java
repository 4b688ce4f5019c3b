// Stands in for the Nujan netCDF-4 writer (edu.ucar.ral.nujan.netcdf), which no registry serves:
// the members NetCDF4SignalReadWrite calls. The file is written by netcdf-java's NetcdfFileWriter,
// which writes netCDF-4 through the native libnetcdf (Debian's libnetcdf-dev).
package edu.ucar.ral.nujan.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.write.Nc4Chunking;

/** A netCDF-4 file being written: define dimensions and variables, then endDefine, write, close. */
public class NhFileWriter {

	/** Allows replacing an existing file. */
	public static final int OPT_OVERWRITE = 1;

	final NetcdfFileWriter writer;
	private final NhGroup rootGroup;
	/** Deflate level and chunk lengths (null: one chunk) of each variable, asked by netcdf-java at create(). */
	final HashMap<Variable, Integer> deflateLevels = new HashMap<Variable, Integer>();
	final HashMap<Variable, int[]> chunkLens = new HashMap<Variable, int[]>();

	public NhFileWriter(String path, int optFlag) throws IOException {
		if((optFlag & OPT_OVERWRITE) == 0 && new File(path).exists())
			throw new IOException("File exists: " + path);
		writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf4, path, new Nc4Chunking() {
			public boolean isChunked(Variable v) { return getDeflateLevel(v) > 0 || chunkLens.get(v) != null; }
			public long[] computeChunking(Variable v) {
				int[] lens = chunkLens.get(v) != null ? chunkLens.get(v) : v.getShape();
				long[] chunks = new long[lens.length];
				for(int i = 0; i < lens.length; i++)
					chunks[i] = Math.max(lens[i], 1);
				return chunks;
			}
			public int getDeflateLevel(Variable v) { return deflateLevels.getOrDefault(v, 0); }
			public boolean isShuffle(Variable v) { return getDeflateLevel(v) > 0; }
		});
		rootGroup = new NhGroup(this, null); // netcdf-java takes a null group as the root group
	}

	public NhGroup getRootGroup() { return rootGroup; }

	/** Ends the define phase: the file is created and variables can be written. */
	public void endDefine() throws IOException {
		writer.create();
	}

	public void close() throws IOException {
		writer.close();
	}
}
