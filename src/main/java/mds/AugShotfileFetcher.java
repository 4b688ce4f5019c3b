package mds;

import aug.ddww.AugDDWW;

import base.SignalFetcher;

import descriptors.SignalDesc;
import descriptors.aug.AUGSignalDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import lanvaVio.SettingsManager;

import signals.Signal;
import signals.aug.AUGSignal;

import garlenex.exceptions.NotImplementedException;

/**
 * Same caching behaviour as AugMDSFetcher, but the data comes from AugDDWW shotfile reads rather
 * than an MDSPlus server.
 */
public class AugShotfileFetcher implements SignalFetcher {
	public static final int requestTimeout=30*1000;
	private static AugShotfileFetcher defaultInstance;

	Vector<Signal> memCache = new Vector<Signal>();
	boolean useMemoryCache=false;
	
	private boolean quiet=false;
	public boolean isQuiet() { return quiet; }
	/** Controls whether this class will print anything to the screen. If possible it won't print. */
	public void setQuiet(boolean quiet) { this.quiet = quiet; }

	private boolean writeInhibit=false;
	/** Returns whether or not we will write new files to the disk cache (if set). */
	public boolean isWriteInhibited() { return writeInhibit; }
	/** Set whether or not we will write new files to the disk cache (if set). */
	public void setWriteInhibit(boolean writeInhibit) { this.writeInhibit = writeInhibit; }
	
	/**
	 * By default this class attempts to completely abstract the idea of caching,
	 * but comes preconfigured with a memory cache that can be enabled by setting this
	 * property to true. If disabled(the default) any signals objects returned by
	 * this class will get garbage collected where possible, and subsequent 
	 * requests for the same signal may have to get the data from disk or the shotfiles.
	 */
	public void setUseMemoryCache(boolean useMemoryCache) {
		this.useMemoryCache = useMemoryCache;
	}
	
	private String cacheRoot;
	
	/** Creates an instance of the class to access AUG's shotfiles, using the default cache path */
	public AugShotfileFetcher() {
		this(SignalDesc.getDefaultCachePath());
	}
	
	/** Creates an instance of the class to access AUG's shotfiles.
	 * @param cacheRoot local directory to use for disk caching of shotfile reads
	 */
	public AugShotfileFetcher(String cacheRoot) {
		if(cacheRoot!=null) {
			// Collapses repeated slashes and adds a trailing slash, so cacheRoot+path and
			// cacheRoot+"writeInhibit" join correctly.
			cacheRoot=stripMultiSlashes(cacheRoot);
			if(cacheRoot.endsWith("/")) {
				this.cacheRoot=cacheRoot;
			} else {
				this.cacheRoot=cacheRoot+'/';
			}
		}
		
		if(cacheRoot!=null) {
			// Determine if this cache is writeInhibited.
			try {
				// The stream is opened only to test whether a writeInhibit file exists. quiet is
				// always false here, so the message is always printed.
				new FileInputStream(this.cacheRoot+"writeInhibit").close();
				if(!quiet) System.out.println("AUGMDSFetcher disk cache write inhibit enabled.");
				writeInhibit=true;
			} catch (IOException err) {
				writeInhibit=false;
			}
		} else {
			// Furthermore if you're not interested in reading from or writing to the cache
			// just don't write anything to it.
			writeInhibit=true;
		}
	}
	
	private static String stripMultiSlashes(String in) {
		String tmp;

		// Repeats until no "//" remains, e.g. "a///b" becomes "a//b" and then "a/b".
		do {
			tmp=in;
			in = tmp.replaceAll("//", "/");
		} while(in.length()<tmp.length());
		
		return in;
	}

	
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	
	/**
	 * There is no connection to release.
	 */
	public void destroy() {}

	
	@Override
	public Signal getSig(String path) {
		return getSig(path, false);
	}
	public Signal getSig(String path, boolean overrideCaches) {
		path = stripMultiSlashes(path);

		String parts[] = path.split("/");
		// parts[0] should be aug or be numeric and we're assuming aug
		int j=-1; do { j++; } while(parts[j].length()==0);
		// A numeric first segment is taken as the pulse. Otherwise the first segment must be "aug"
		// or "aug-offline" and the pulse follows it.
		if(parts[j].matches("^[0-9]*$")) {
			System.out.println("No machine specified, assuming AUG");
		} else {
			if(parts[j].equalsIgnoreCase("aug") || parts[j].equalsIgnoreCase("aug-offline")) {
				do { j++; } while(parts[j].length()==0);
			} else {
				throw new IllegalArgumentException("Not an AUG or aug-offline signal");
			}
		}
		
		// parts[j] should be the pulse number, but we assume the caller already checked
		do { j++; } while(parts[j].length()==0);
		// The segment after the pulse must begin with "sig", ignoring case.
		if(parts[j].regionMatches(true, 0, "sig", 0, 3)) {
			return getSig(new AUGSignalDesc(path), overrideCaches);
		} else {
			throw new IllegalArgumentException("AUG signals must have 3rd level of path starting with 'sig'. path was '"+path+"'.");
		}
	}

	@Override /* Equivalent to getSig(signalDesc,false) */
	public Signal getSig(SignalDesc signalDesc) {
		return getSig(signalDesc,false);
	}
	/** Returns a specific signal, possibly cached locally.
	 * May not return the newest version of data for the
	 * signal if using caching.
	 * @param overrideCaches Will force re-retrieval from the shotfile.
	 */
	public Signal getSig(SignalDesc desc, boolean overrideCaches) {
		Signal sig;
		
		// overrideCaches skips only the lookups. The result is still cached according to
		// useMemoryCache and writeInhibit.
		if(!overrideCaches) {
			sig = getFromMemory(desc);
			if(sig!=null) return sig;
			sig = getFromDisk(desc);
			if(sig!=null) return sig;
		}
		
		sig = getFromShotfile(desc);
		if(sig!=null) return sig;
		
		// We didn't succeed, throw an exception so it won't return null.
		throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: "+desc);
	}
	
	private Signal getFromMemory(SignalDesc signalDesc) {
		for(int i=0;i<memCache.size();i++) if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(signalDesc.path())) return memCache.elementAt(i);
		return null;
	}
	
	private Signal getFromDisk(SignalDesc desc) {
		if(cacheRoot==null) return null; // Caching not configured.

		try {
			if(!(desc instanceof AUGSignalDesc))
				return null;
			
			Signal sig = new AUGSignal(cacheRoot,(AUGSignalDesc) desc);
			if(useMemoryCache) addToMemory(sig);
			return sig;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '"+desc+"': "+e.getMessage());
			return null;
		}
	}
	
	private void addToMemory(Signal sig) {
		for(int i=0;i<memCache.size();i++) if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path())) memCache.remove(i);
		memCache.add(sig);
	}
	
	@Override public void freeFromMemory(Signal sig) {
		for(int i=0;i<memCache.size();i++) if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path())) memCache.remove(i);
	}
	
	@Override public final void clearMemoryCache() { memCache.clear(); }
	
	public void writeToCache(Signal sig) {
		if(cacheRoot==null || writeInhibit) throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		
		try {
			sig.writeToCache(cacheRoot);
		} catch (IOException err) {
			System.err.println("WARNING: Supposed to be caching but "+cacheRoot+sig.getDescriptor().path()+" couldn't be written:\n"+err.getMessage());
			err.printStackTrace();
		}
	}
	
	private Signal getFromShotfile(SignalDesc desc) {
		// There is no connection check here: every cache miss goes to AugDDWW.
		Signal sig = doShotfileGetSignal(desc);
		
		if(useMemoryCache) addToMemory(sig);
		
		if(sig != null && cacheRoot != null && !writeInhibit)
			writeToCache(sig);

		return sig;
	}
	
	private Signal doShotfileGetSignal(SignalDesc desc) {
		if(!quiet) System.out.print("Shotfile request for '"+desc+"': ");

		try {
			if(!(desc instanceof AUGSignalDesc)) {
				throw new IllegalArgumentException("Unknown type of signal '"+desc+"'");
			}
			AUGSignalDesc augDesc = (AUGSignalDesc) desc;
			// An empty experiment name means "AUGD".
			String experiment = (augDesc.getExperiment().length()>0)?(augDesc.getExperiment()):"AUGD";
			
			AugDDWW ddww = AugDDWW.read(experiment, augDesc.getPulse(), augDesc.getDiagnostic(), augDesc.getSignalName(), augDesc.getEdition());
			
			// No dimensions is taken to mean the signal does not exist.
			if(ddww.dims.length<=0) {
				if(!quiet) System.out.println("failed(dims=0).");
				throw new RuntimeException("Request for signal '" + desc + "' returned empty. (doesn't exist?)");
			}
	
			if(!quiet) System.out.print("OK, ");
			
			// The data and axis arrays are passed from the shotfile read exactly as AugDDWW
			// returns them.
			Signal sig = new AUGSignal(augDesc, ddww.data, ddww.coords);
			if(!quiet) System.out.println("All Done.");
			return sig;
		} catch (Exception err) {
			if(!quiet) System.out.println("FAILED.");
			System.err.println("Error getting " + desc + " from DDWW:");
			throw new RuntimeException(err);
		}
	}
	
	public int getLatestPulse() {
		// Always throws; use AugMDSFetcher for the latest pulse.
		throw new NotImplementedException();
	}

	@Override public String getCacheRoot() { return cacheRoot; }

	@Override public boolean isCachingToDisk() { return (cacheRoot!=null && !writeInhibit); }

	public boolean isCachingToMemory() { return useMemoryCache; }

	/** Prints all memory cache contents to stdout */
	public final void dumpMemoryCache() {
		for (Signal s : memCache) System.out.println(s);
	}

	/** Removes the specified signal from the memory cache; does not remove it from any disk cache. */
	public void freeFromMemory(String path) {
		// getSig may load the signal from disk or the shotfile just to obtain its descriptor.
		freeFromMemory(getSig(path));
	}

	/** Ensures that the given signal exists in the disk cache, creating it if necessary. Will also save it in memory unless memory caching is disabled. */
	public void ensureOnDisk(String path) {
		boolean writeInhbitInitial = writeInhibit;
		// writeInhibit is cleared only for this getSig so that a shotfile read is written to disk,
		// and restored even when the read throws. A memory hit not yet on disk is written too.
		if(writeInhibit) { System.out.println("JetMDSFetcher.ensureOnDisk('"+path+"') is ignoring writeInhibit."); writeInhibit=false; }
		try {
			Signal sig = getSig(path);
			if(cacheRoot!=null && getFromDisk(sig.getDescriptor())==null) writeToCache(sig);
		} finally {
			writeInhibit=writeInhbitInitial;
		}
	}

	/** Ensures that the given signal exists in the disk cache, creating it if necessary. Will also save it in memory unless memory caching is disabled. */
	public void ensureOnDisk(SignalDesc sigDesc) {
		boolean writeInhbitInitial = writeInhibit;
		if(writeInhibit) { System.out.println("JetMDSFetcher.ensureOnDisk('"+sigDesc.toString()+"') is ignoring writeInhibit."); writeInhibit=false; }
		try {
			Signal sig = getSig(sigDesc);
			if(cacheRoot!=null && getFromDisk(sigDesc)==null) writeToCache(sig);
		} finally {
			writeInhibit=writeInhbitInitial;
		}
	}

	/** Returns the default instance of this class if one already exists, and returns null otherwise */
	public static AugShotfileFetcher getExistingDefaultInstance() { return defaultInstance; }

	/** Returns the default instance of this class, and instantiates one if it doesn't already exist */
	public static AugShotfileFetcher defaultInstance() {
		if(defaultInstance==null) {
			defaultInstance = new AugShotfileFetcher();
		}
		return defaultInstance;
	}

	public static String getDefaultServer() {
		// Same setting key and fallback as AugMDSFetcher.getDefaultServer().
		return SettingsManager.defaultGlobal().getProperty("data-signals.server.aug", "data-server.example:8000");
	}
}
