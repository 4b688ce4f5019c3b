package garlenex;

import java.util.Arrays;

/** A growable array of doubles. */
public class DynamicDoubleArray {
	private double[] array;
	private int size = 0;

	public DynamicDoubleArray() {
		this(16);
	}

	public DynamicDoubleArray(int initialCapacity) {
		array = new double[Math.max(initialCapacity, 1)];
	}

	public void add(double value) {
		if (size == array.length)
			array = Arrays.copyOf(array, 2 * array.length);
		array[size++] = value;
	}

	public int size() {
		return size;
	}

	/** The backing array, whose length may exceed size() unless trim() was called. */
	public double[] getArray() {
		return array;
	}

	/** Shrinks the backing array to size(). */
	public void trim() {
		array = getTrimmedArray();
	}

	/** A copy of the values added. */
	public double[] getTrimmedArray() {
		return Arrays.copyOf(array, size);
	}

	/** Empties the array. */
	public void reset() {
		size = 0;
	}
}
