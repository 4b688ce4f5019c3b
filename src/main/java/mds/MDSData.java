package mds;

import binaryMatrixFile.DataConvertPureJava;

import java.nio.ByteOrder;

public class MDSData {
	/* A Side Note on MDS+ Datatypes:
	 * byte         <-> DTYPE_UCHAR(2), typically
	 * short (int16)<-> DTYPE_SHORT(7), typically
	 * int   (int32)<-> really just DTYPE_LONG, 
	 * */
	final public static byte DTYPE_UCHAR   =  2;
	final public static byte DTYPE_USHORT  =  3;
	final public static byte DTYPE_UINT    =  4;
	final public static byte DTYPE_CHAR    =  6;
	final public static byte DTYPE_SHORT   =  7;
	final public static byte DTYPE_INT     =  8;
	final public static byte DTYPE_FLOAT   = 10;
	final public static byte DTYPE_DOUBLE  = 11;
	final public static byte DTYPE_COMPLEX = 12;
	final public static byte DTYPE_CSTRING = 14;
	final static        byte DTYPE_EVENT   = 99;
	
	
	public byte   dtype;
	public int[]  dims;
	public byte[] data;
	final static  int  STATUS_OK = 1;
	public int status;
	public byte getDataType(){ return dtype; }
	
	
	
	// Caution: dims arrays are fastest-first (they come from MDS+)
	public void rotate2DData() {
		if(dims.length != 2) throw new IllegalArgumentException("MDS descriptor is not 2D");
		
		final int ny = dims[1];
		final int nx = dims[0];
		final int size = getTypeSizeInBytes();
		final byte [] newData = new byte[data.length];
		for(int i=0; i<ny; i++) {
			for(int j=0; j<nx; j++) {
				       System.arraycopy(data, (i*nx+j)*size, newData, (j*ny+i)*size, size);
			}
		}
		data = newData;
		dims = new int[]{ny,nx};
	}
	
	
	
	public int getRank() { return dims.length; }
	
	public Object getArray() {
		if(dtype == DTYPE_CSTRING) return String();
		return DataConvertPureJava.arrayFromData(data, getJavaType(), getDimsFastestLast(),ByteOrder.LITTLE_ENDIAN ); // Java array fastest last
	}
	
	public Object getArrayBigEndian() {
		if(dtype == DTYPE_CSTRING) return String();
		return DataConvertPureJava.arrayFromData(data, getJavaType(), getDimsFastestLast(),ByteOrder.BIG_ENDIAN ); // Java array fastest last
	}
	
	/** NOTE: MDS+ arrays are fastest-first */
	public int [] getDimsFastestFirst() { return dims.clone(); }
	
	public int [] getDimsFastestLast() {
		final int n = dims.length;
		final int [] invDims = new int[n];
		for(int i=0; i<n; i++)
			invDims[i] = dims[n - i - 1];
		return invDims;
	}
	
	
	final public Class<?> getJavaType() {
		switch( dtype ){
			case DTYPE_CHAR:    case DTYPE_UCHAR:    return byte.class;
			case DTYPE_SHORT:   case DTYPE_USHORT:   return short.class;
			case DTYPE_INT:     case DTYPE_UINT:     return int.class;
			case DTYPE_FLOAT:                        return float.class;
			case DTYPE_DOUBLE:                       return double.class;
			case DTYPE_CSTRING:                      return String.class;
			default: throw new IllegalArgumentException("Unsupported type " + dtype);
		}
	}
	
	final public int getTypeSizeInBytes() {
		switch( dtype ) {
			case DTYPE_CHAR:      case DTYPE_UCHAR:      return 1;
			case DTYPE_SHORT:     case DTYPE_USHORT:     return 2;
			case DTYPE_INT:       case DTYPE_UINT:
			case DTYPE_FLOAT:                            return 4;
			case DTYPE_DOUBLE:                           return 8;
			case DTYPE_CSTRING:                             return data.length;
			default: 	   throw new IllegalArgumentException("Unsupported type " + dtype);
		}
	}
	
	
	public MDSData() {
		dims = new int[]{};
		data = new byte[]{};
	}
	
	public MDSData(final String s) {
		dtype = DTYPE_CSTRING;
		dims  = new int[]{};
		data  = s.getBytes();
	}
	
	final public boolean isStatusOK() {
		if( (status & STATUS_OK) != 0) return true;
		return false;
	}
	
	/** Returns the MDS+ supplied error string (if present)
	 * or null if the status is OK or there is no detail string.  */
	public String GetErrorString(){
		String ans = null;
		if(dtype == DTYPE_CSTRING &&  ! isStatusOK() &&  data.length > 0)
			ans = new String(data);
		return ans;
	}
	
	/** Is this a string? mdsData.status will indicate whether it holds
	 * content or an MDS+ supplied error message (see GetErrorString()) */ 
	public boolean isString(){
		if(dtype == DTYPE_CSTRING) return true;
		return false;
	}
	
	
	/** Get a string value, or null */
	public String String() {
		String ans = null;
		if(dtype == DTYPE_CSTRING &&  isStatusOK() &&  data.length > 0)
			ans = new String(data);
		return ans;
	}
	
}
