/*
 * Holds a PPF signal on the Signal base, with accessors that depend on rank and four metadata
 * fields (comment, units, system status and user status) stored alongside the data in NetCDF4
 * files. Instances come from a cache path, from in-memory data with one or two coordinate vectors,
 * or from the static getPPF methods, which build a descriptor, ask the default JetMDSFetcher for
 * the signal and cast the result to PPF. The time axis is always the last coordinate.
 * writeExtraToFile and readExtraFromFile each call the base version first and use the same four
 * dataset names.
 */
package signals.JET;

import base.DataMatrix;

import descriptors.JET.PPFDesc;

import java.io.IOException;

import mds.JetMDSFetcher;

import signals.NetCDF4SignalReadWrite;
import signals.Signal;

/**
 * In-memory representation of a PPF signal This can then be used for
 * visaulziation or processing.
 * 
 * 
 */
public class PPF extends Signal {

	/**
	 * These default to 0 and are written to file unconditionally, so a PPF that never set them
	 * still stores two zero flags.
	 */
	private int systemStatus, userStatus;
	/**
	 * Null means not set; a null value is skipped on write and left null on read when the dataset
	 * is missing.
	 */
	private String dataUnits, comment;
	private PPFDesc desc;

	/**
	 * The root is joined to the descriptor path with no separator added, so the root must end with
	 * one.
	 */
	public PPF(String root, PPFDesc desc) throws IOException {
		super(root + desc.path());
		this.desc = desc;
	}

	public PPF(PPFDesc desc) {
		super(0);
		this.desc = desc;
	}

	/**
	 * The order is x then t, which matches getXVector reading axis 0 and getTVector reading the
	 * last axis.
	 */
	public PPF(PPFDesc desc, Object data, Object xcoords, Object tcoords) {
		super(data, new Object[] { xcoords, tcoords });
		this.desc = desc;
	}

	public PPF(PPFDesc desc, Object data, Object tcoords) {
		super(data, new Object[] { tcoords });
		this.desc = desc;
	}

	public static PPF getPPF(int pulse, String dda, String dtype, String uid, int seq) {
		JetMDSFetcher jmds = JetMDSFetcher.defaultInstance();
		PPFDesc desc = new PPFDesc(pulse, dda, dtype, uid, seq);
		return (PPF)jmds.getSig(desc);
	}
	
	public static PPF getPPF(int pulse, String dda, String dtype, String uid) {
		// Defaults the sequence to 0 and passes everything to the five-argument fetch.
		return getPPF(pulse, dda, dtype, uid, 0);
	}	
	
	public static PPF getPPF(int pulse, String dda, String dtype) {
		return getPPF(pulse, dda, dtype, "", 0);
	}

	
	@Override
	final public PPFDesc getDescriptor() {
		return this.desc;
	}

	/**
	 * Get the coordinate vector of the desired axis Axis 0 = x; Axis 1= t (if
	 * 2-D data is present)
	 * 
	 * @return Coordinate vector
	 */
	final public Object getTVector() {
		// For rank 2 this is getCoords(1), the tcoords given to the four-argument constructor; for
		// rank 1 it is getCoords(0).
		return getCoords(this.getRank() - 1);
	}

	/**
	 * For 2-D PPFs, get the strange x vector. Yes - sometimes it looks like
	 * this - don't ask.
	 * 
	 * @return x vector
	 */
	final public Object getXVector() {
		// For 1-D data, axis 0 is also the time axis, so this returns the same vector as
		// getTVector.
		return getCoords(0);
	}

	final public Object getTVectorAsType(Class type) {
		return getCoordsAsType(this.getRank() - 1, type);
	}

	final public Object getXVectorAsType(Class type) {
		return getCoordsAsType(0, type);
	}

	final public Object get1DData() {
		// Any other rank throws an unchecked RuntimeException rather than returning null.
		if (this.getRank() == 1)
			return this.getData();
		else
			throw new RuntimeException("Not a 1D PPF!");
	}

	final public Object get2DData() {
		if (this.getRank() == 2)
			return this.getData();
		else
			throw new RuntimeException("Not a 2D PPF!");
	}

	// Writing of PPF metadata
	@Override
	protected void writeExtraToFile(Object fd) throws Exception {
		// The base class writes its own extras first; this method only appends PPF metadata.
		super.writeExtraToFile(fd);
		if (comment != null) {
			NetCDF4SignalReadWrite.writeDataSet(fd, new DataMatrix("Comment", new String[] { comment, }));
		}
		if (dataUnits != null) {
			NetCDF4SignalReadWrite.writeDataSet(fd, new DataMatrix("Units", new String[] { dataUnits,
			}));
		}
		// A single-element int array carries each status flag.
		NetCDF4SignalReadWrite.writeDataSet(fd, new DataMatrix("SystemStatus", new int[] { systemStatus }));
		NetCDF4SignalReadWrite.writeDataSet(fd, new DataMatrix("UserStatus", new int[] { userStatus }));
	}

	@Override
	protected void readExtraFromFile(Object fd) throws Exception {
		super.readExtraFromFile(fd);
		// Each dataset is optional: a null result leaves the field unchanged, and only element 0
		// of the stored array is read.
		DataMatrix mat = NetCDF4SignalReadWrite.loadDataSet(fd, "Comment");
		if (mat != null) {
			this.comment = ((String[]) mat.getData())[0];
		}

		mat = NetCDF4SignalReadWrite.loadDataSet(fd, "Units");

		if (mat != null) {
			this.dataUnits = ((String[]) mat.getData())[0];
		}

		mat = NetCDF4SignalReadWrite.loadDataSet(fd, "SystemStatus");
		if (mat != null) {
			this.systemStatus = ((int[]) mat.getData())[0];
		}

		mat = NetCDF4SignalReadWrite.loadDataSet(fd, "UserStatus");
		if (mat != null) {
			this.userStatus = ((int[]) mat.getData())[0];
		}

	}

	
	@Override
	public String toString() {
		// Null units or comment print as the text null inside the quotes.
		String s="PPF from '"+desc.toString()+"': "+super.toString()+"; ";
		s+="dataUnits='"+dataUnits+"'; ";
		s+="sysStat="+systemStatus+"; ";
		s+="usrStat="+userStatus+"; ";
		s+="comment = '"+comment+"';";
		return s;
	}
	
	
	public final int getSystemStatusFlag() {
		return systemStatus;
	}

	public final void setSystemStatusFlag(int systemStatus) {
		this.systemStatus = systemStatus;
	}

	public final int getUserStatusFlag() {
		return userStatus;
	}

	public final void setUserStatusFlag(int userStatus) {
		this.userStatus = userStatus;
	}

	public final String getDataUnits() {
		return dataUnits;
	}

	public final void setDataUnits(String dataUnits) {
		this.dataUnits = dataUnits;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

}
