/*
 * Abstract base for signal descriptors that pair a path string with its parsed fields: subclasses
 * parse through setFromPath, and path() returns whatever toString builds.
 */
package descriptors;

import lanvaVio.SettingsManager;

public abstract class SignalDesc
{
	public SignalDesc(){}
	public SignalDesc(String path)
	{
		setFromPath(path);
	}
	
	public final String path()
	{
		return toString();
	}

	public abstract void setFromPath(String path);
	
	/** Sub-class specific formatting information. */
	public abstract String getPathFormat();
	
	public static final String getDefaultCachePath()
	{
		// Any runtime failure while reading the setting prints a note about the key name to stderr
		// and is then rethrown unchanged.
		try {
			return SettingsManager.defaultGlobal().getProperty("data-signals.cachePath");
		}
		catch(RuntimeException rte)
		{
			System.err.println("*** NOTE: The DataSignals cache entry used to be 'DataSignals.CachePath' but is now 'data-signals.cachePath', " +
					"so you might need to rename it. ***");
			throw rte;
		}
	}
	
}
