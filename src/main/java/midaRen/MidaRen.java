package midaRen;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** Static helpers for arrays and files. */
public class MidaRen {

	/** Prints an array of any rank, a row a line. */
	public static void dumpArray(Object array) {
		if (array != null && array.getClass().isArray() && array.getClass().getComponentType().isArray()) {
			for (int i = 0; i < Array.getLength(array); i++)
				dumpArray(Array.get(array, i));
			return;
		}
		System.out.println(Arrays.deepToString(new Object[] { array }).replaceAll("^\\[|\\]$", ""));
	}

	public static double[] fillArray(double value, int n) {
		double[] a = new double[n];
		Arrays.fill(a, value);
		return a;
	}

	public static double[][] intToDouble(int[][] in) {
		double[][] out = new double[in.length][];
		for (int i = 0; i < in.length; i++) {
			out[i] = new double[in[i].length];
			for (int j = 0; j < in[i].length; j++)
				out[i][j] = in[i][j];
		}
		return out;
	}

	public static double[][] transpose(double[][] in) {
		int n = in.length == 0 ? 0 : in[0].length;
		double[][] out = new double[n][in.length];
		for (int i = 0; i < in.length; i++)
			for (int j = 0; j < n; j++)
				out[j][i] = in[i][j];
		return out;
	}

	/** Values from min to max inclusive in steps of step. */
	public static double[] linSpace(double min, double max, double step) {
		int n = (int) Math.floor((max - min) / step + 1e-9) + 1;
		double[] a = new double[n];
		for (int i = 0; i < n; i++)
			a[i] = min + i * step;
		return a;
	}

	/** Index of the last element of the ascending x that is not above v, or 0 if all are. */
	public static int getNearestLowerIndex(double[] x, double v) {
		int i = Arrays.binarySearch(x, v);
		if (i < 0)
			i = -i - 2;
		return Math.max(i, 0);
	}

	public static String[] linesFromFile(String fileName) {
		try {
			return Files.readAllLines(Paths.get(fileName)).toArray(new String[0]);
		} catch (IOException e) {
			throw new RuntimeException("Can't read '" + fileName + "'", e);
		}
	}

	public static void TextToFile(String fileName, String text) {
		try {
			Files.write(Paths.get(fileName), text.getBytes());
		} catch (IOException e) {
			throw new RuntimeException("Can't write '" + fileName + "'", e);
		}
	}

	/** Creates the folders above the given file. */
	public static void makePath(String fileName) {
		File parent = new File(fileName).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/** Deletes a file, or a folder and all below it. */
	public static void recursiveDelete(String path) {
		File f = new File(path);
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				recursiveDelete(c.getPath());
		f.delete();
	}

	/**
	 * Turns nested List and Object[] containers, such as an Object[] of Lists of Integer[], into a
	 * plain Java array of their element type and rank; with unbox, Integer etc. become int etc.
	 * Plain arrays and single values come back as they are.
	 */
	public static Object fixWeirdContainers(Object data, boolean unbox) {
		if (data instanceof List)
			data = ((List<?>) data).toArray();
		if (!(data instanceof Object[]))
			return data;
		Object[] in = (Object[]) data;
		Object[] fixed = new Object[in.length];
		Class<?> type = null;
		for (int i = 0; i < in.length; i++) {
			fixed[i] = fixWeirdContainers(in[i], unbox);
			Class<?> c = fixed[i] == null ? null : fixed[i].getClass();
			if (unbox && c != null)
				c = MethodType.methodType(c).unwrap().returnType(); // Integer to int etc., others kept
			type = (i == 0 || c == type) ? c : Object.class;
		}
		if (type == null)
			return in;
		Object out = Array.newInstance(type, in.length);
		for (int i = 0; i < in.length; i++)
			Array.set(out, i, fixed[i]);
		return out;
	}
}
