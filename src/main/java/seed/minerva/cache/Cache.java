package seed.minerva.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Values kept in memory under keys. Subclasses such as CacheFile also keep them elsewhere. */
public class Cache implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A key made of parts (such as a set name and grid indices), equal when all parts are. */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Object[] parts;

		public Key(Object... parts) {
			this.parts = parts;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && Arrays.deepEquals(parts, ((Key) o).parts);
		}

		@Override
		public int hashCode() {
			return Arrays.deepHashCode(parts);
		}
	}

	protected Map<Key, Object> map = new HashMap<Key, Object>();

	public void put(Key key, Object value) {
		map.put(key, value);
	}

	/** The value put under key, or null. */
	public Object get(Key key) {
		return map.get(key);
	}

	public void clear() {
		map.clear();
	}
}
