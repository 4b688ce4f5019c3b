/*
 * Stand-in for the outside random-access cache library (cache.randomAccessCache), which no registry
 * serves: only the members this project calls. Hands out the named caches, each kept in a folder
 * of that name under the setting minerva.cachePath.
 */
package cache.randomAccessCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lanvaVio.SettingsManager;

public class RACacheService {
	private static RACacheService instance;
	private final Map<String, RACache> caches = new HashMap<String, RACache>();

	public static synchronized RACacheService instance() {
		if (instance == null)
			instance = new RACacheService();
		return instance;
	}

	public synchronized RACache getCache(String name) {
		RACache cache = caches.get(name);
		if (cache == null) {
			String root = SettingsManager.defaultGlobal().getPathProperty("minerva.cachePath", "target/minerva-cache");
			cache = new RACache(new File(root, name));
			caches.put(name, cache);
		}
		return cache;
	}
}
