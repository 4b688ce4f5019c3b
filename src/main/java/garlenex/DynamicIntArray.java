package garlenex;

import java.util.Arrays;

/** A growable array of ints. */
public class DynamicIntArray {
	private int[] array;
	private int size = 0;

	public DynamicIntArray() {
		array = new int[16];
	}

	public void add(int value) {
		if (size == array.length)
			array = Arrays.copyOf(array, 2 * array.length);
		array[size++] = value;
	}

	public int size() {
		return size;
	}

	/** A copy of the values added. */
	public int[] getTrimmedArray() {
		return Arrays.copyOf(array, size);
	}

	/** Empties the array. */
	public void reset() {
		size = 0;
	}
}
