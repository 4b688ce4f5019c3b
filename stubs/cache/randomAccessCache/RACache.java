/*
 * Stand-in for the outside random-access cache library (cache.randomAccessCache), which no registry
 * serves: only the members this project calls. A named cache built on seed.minerva.cache.Cache:
 * each cache tag has its own file (a seed.minerva.cache.CacheFile) that puts under that tag are
 * appended to, so separate processes and threads write separate files; a get looks in every file
 * of the cache, those written earlier included.
 */
package cache.randomAccessCache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;

public class RACache extends Cache {
	private static final long serialVersionUID = 1L;

	private final File dir;
	private final Map<String, CacheFile> files = new LinkedHashMap<String, CacheFile>();
	private CacheFile current;

	/** Opens the cache kept in dir, reading every tag's file there */
	RACache(File dir) {
		this.dir = dir;
		File[] found = dir.listFiles((d, n) -> n.endsWith(".cache"));
		if (found != null)
			for (File f : found)
				files.put(f.getName().replaceAll("\\.cache$", ""), new CacheFile(f.getPath(), true));
	}

	/** Puts from now on go to this tag's file (kept in memory only if readOnly) */
	public synchronized void setCacheTag(String tag, boolean readOnly) {
		current = files.get(tag);
		if (current == null) {
			current = new CacheFile(new File(dir, tag + ".cache").getPath(), readOnly);
			files.put(tag, current);
		}
		current.setReadOnly(readOnly);
	}

	@Override
	public synchronized void put(Key key, Object value) {
		if (current == null)
			setCacheTag("default", false);
		current.put(key, value);
	}

	/** The value put under key under any tag (the current one first), or null */
	@Override
	public synchronized Object get(Key key) {
		Object value = current != null ? current.get(key) : null;
		for (CacheFile f : files.values())
			if (value == null)
				value = f.get(key);
		return value;
	}
}
