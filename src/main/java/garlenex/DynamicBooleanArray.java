package garlenex;

import java.util.Arrays;

/** A growable array of booleans. */
public class DynamicBooleanArray {
	private boolean[] array;
	private int size = 0;

	public DynamicBooleanArray() {
		array = new boolean[16];
	}

	public void add(boolean value) {
		if (size == array.length)
			array = Arrays.copyOf(array, 2 * array.length);
		array[size++] = value;
	}

	public int size() {
		return size;
	}

	/** A copy of the values added. */
	public boolean[] getTrimmedArray() {
		return Arrays.copyOf(array, size);
	}

	/** Empties the array. */
	public void reset() {
		size = 0;
	}
}
