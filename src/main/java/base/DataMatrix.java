package base;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import midaRen.MidaRen;

/**
 * A named N-dimensional array: the data or one coordinate set of a Signal, and one dataset of its
 * file. The data is a Java array of byte, short, int, long, float, double or String of any rank,
 * a single such value (rank 0), or nested Object[]/List containers of them, which are kept as
 * given.
 */
public class DataMatrix {

	/** Element types by data type code; the code indexes NetCDF4SignalReadWrite.toNHType. 0 is unknown. */
	private static final Class<?>[] types = { null, byte.class, short.class, int.class, long.class, float.class, double.class, String.class };
	private static final Class<?>[] boxedTypes = { null, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, String.class };

	private String datasetName;
	private Object data;
	private long[] dims;
	private int dataType;

	/** An empty matrix of rank 0, for loading. */
	public DataMatrix() { this(null, 0); }

	/** An empty matrix of the given rank, with no data. */
	public DataMatrix(String datasetName, int rank) {
		this.datasetName = datasetName;
		this.dims = new long[rank];
	}

	public DataMatrix(String datasetName, Object data) {
		this.datasetName = datasetName;
		this.data = data;
		// The shape is read along the first element of each level.
		ArrayList<Long> dimList = new ArrayList<Long>();
		Object o = data;
		while(o instanceof List || (o != null && o.getClass().isArray())) {
			int n = (o instanceof List) ? ((List<?>)o).size() : Array.getLength(o);
			dimList.add((long)n);
			if(n == 0) {
				// Nothing to look into: the rest of the rank and the type come from the array's class.
				Class<?> c = o.getClass().getComponentType();
				for(; c != null && c.isArray(); c = c.getComponentType())
					dimList.add(0L);
				o = c;
				break;
			}
			o = element(o, 0);
		}
		dims = new long[dimList.size()];
		for(int i = 0; i < dims.length; i++)
			dims[i] = dimList.get(i);
		Class<?> type = (o instanceof Class) ? (Class<?>)o : (o == null ? null : o.getClass());
		for(int i = 1; i < types.length; i++)
			if(types[i] == type || boxedTypes[i] == type)
				dataType = i;
	}

	private static Object element(Object container, int i) {
		return (container instanceof List) ? ((List<?>)container).get(i) : Array.get(container, i);
	}

	public final String getDatasetName() { return datasetName; }

	public final Object getData() { return data; }

	public final int getRank() { return dims.length; }

	public final long[] getDims() { return dims.clone(); }

	/** The data type code: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 String, 0 unknown. */
	public final int getDataType() { return dataType; }

	/** The data as an array of the given element type (e.g. double.class) and the same shape, or as
	 * a single value of it for rank 0. Numbers are cast, Strings parsed or made. */
	public final Object getDataAsType(Class<?> type) {
		Class<?> arrayType = type;
		for(int i = 0; i < dims.length; i++)
			arrayType = arrayType.arrayType();
		if(data == null || arrayType.isInstance(data))
			return data;
		return convert(data, type, 0);
	}

	private Object convert(Object o, Class<?> type, int level) {
		if(level == dims.length)
			return convertValue(o, type);
		int n = (o instanceof List) ? ((List<?>)o).size() : Array.getLength(o);
		Class<?> componentType = type;
		for(int i = level + 1; i < dims.length; i++)
			componentType = componentType.arrayType();
		Object out = Array.newInstance(componentType, n);
		for(int i = 0; i < n; i++)
			Array.set(out, i, convert(element(o, i), type, level + 1));
		return out;
	}

	private static Object convertValue(Object o, Class<?> type) {
		if(type == String.class)
			return String.valueOf(o);
		Number n = (o instanceof Number) ? (Number)o : Double.valueOf(o.toString());
		if(type == byte.class || type == Byte.class) return n.byteValue();
		if(type == short.class || type == Short.class) return n.shortValue();
		if(type == int.class || type == Integer.class) return n.intValue();
		if(type == long.class || type == Long.class) return n.longValue();
		if(type == float.class || type == Float.class) return n.floatValue();
		return n.doubleValue();
	}

	/** Creates the folders above the given file. */
	public static final void makePath(String fileName) {
		MidaRen.makePath(fileName);
	}

	/** For example "data: int[6][8][3]". */
	public String toString() {
		String str = datasetName + ": " + (dataType == 0 ? "unknown" : types[dataType].getSimpleName());
		for(int i = 0; i < dims.length; i++)
			str += "[" + dims[i] + "]";
		return str;
	}
}
