/*
 * Stand-in for the outside binaryMatrixFile library, which no registry serves: only the members
 * that this project calls.
 */
package binaryMatrixFile;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataConvertPureJava {

	/**
	 * Turns raw bytes of the given primitive type into a Java array of the given dims (fastest
	 * last), reading them in the given byte order. No dims gives a one-element array.
	 */
	public static Object arrayFromData(byte[] data, Class<?> type, int[] dims, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.wrap(data).order(order);
		return fill(buf, type, dims.length == 0 ? new int[] { 1 } : dims, 0);
	}

	private static Object fill(ByteBuffer buf, Class<?> type, int[] dims, int level) {
		if (level < dims.length - 1) {
			Object a = Array.newInstance(type, new int[dims.length - level]);
			a = Array.newInstance(a.getClass().getComponentType(), dims[level]);
			for (int i = 0; i < dims[level]; i++)
				Array.set(a, i, fill(buf, type, dims, level + 1));
			return a;
		}
		int n = dims[level];
		if (type == byte.class) {
			byte[] a = new byte[n];
			buf.get(a);
			return a;
		} else if (type == short.class) {
			short[] a = new short[n];
			buf.asShortBuffer().get(a);
			buf.position(buf.position() + 2 * n);
			return a;
		} else if (type == int.class) {
			int[] a = new int[n];
			buf.asIntBuffer().get(a);
			buf.position(buf.position() + 4 * n);
			return a;
		} else if (type == long.class) {
			long[] a = new long[n];
			buf.asLongBuffer().get(a);
			buf.position(buf.position() + 8 * n);
			return a;
		} else if (type == float.class) {
			float[] a = new float[n];
			buf.asFloatBuffer().get(a);
			buf.position(buf.position() + 4 * n);
			return a;
		} else if (type == double.class) {
			double[] a = new double[n];
			buf.asDoubleBuffer().get(a);
			buf.position(buf.position() + 8 * n);
			return a;
		}
		throw new IllegalArgumentException("Unsupported type " + type);
	}
}
