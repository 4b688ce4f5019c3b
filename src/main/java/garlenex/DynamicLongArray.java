package garlenex;

import java.util.Arrays;

/** A growable array of longs. */
public class DynamicLongArray {
	private long[] array;
	private int size = 0;

	public DynamicLongArray() {
		array = new long[16];
	}

	public void add(long value) {
		if (size == array.length)
			array = Arrays.copyOf(array, 2 * array.length);
		array[size++] = value;
	}

	public int size() {
		return size;
	}

	/** A copy of the values added. */
	public long[] getTrimmedArray() {
		return Arrays.copyOf(array, size);
	}

	/** Empties the array. */
	public void reset() {
		size = 0;
	}
}
