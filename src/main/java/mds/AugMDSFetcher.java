package mds;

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

/**
 * Fetches AUG signals by descriptor or path, looking first in the memory cache, then the disk
 * cache, then the MDSPlus server. A hit from a later source is copied into the earlier caches
 * according to useMemoryCache and writeInhibit.
 */
public class AugMDSFetcher implements SignalFetcher {
	/**
	 * Timeout of each MdsPlus request, in milliseconds.
	 */
	public static final int requestTimeout=30*1000;
	private static AugMDSFetcher defaultInstance;

	/**
	 * Entries are matched by descriptor path, ignoring case. addToMemory replaces an entry with
	 * the same path instead of adding a second one.
	 */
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
	 * requests for the same signal may have to get the data from disk or MDS.
	 */
	public void setUseMemoryCache(boolean useMemoryCache) {
		this.useMemoryCache = useMemoryCache;
	}
	
	private MdsPlus mdsConn;
	private String cacheRoot;

	/** Returns the connection to MDSPlus this class is using without breaking the object
	 * or interfering with uses elsewhere. If MDSPlus is ever needed, unless you have a good
	 * understanding of how mdsobjects.c works, DO NOT USE THIS FUNCTION. 
	 */
	public MdsPlus pinchMDSConnection() {
		return mdsConn;
	}
	
	
	/** Creates an instance of the class to access AUG's MDSPlus archive.
	 * The host and port number is read from the global settings file.
	 */
	public AugMDSFetcher() {
		this(getDefaultServer(),-1,SignalDesc.getDefaultCachePath(),false);
	}
	
	/** Creates an instance of the class to access AUG's MDSPlus archive. The host and port
	 * are taken from MinervaSettings if available, otherwise a built-in default is used.
	 * @param cachePath local directory to use for disk caching of MDSPlus responses
	 */
	public AugMDSFetcher(String cachePath) {
		this("auto",-1,cachePath,false); 
	}
	/** Creates an instance of the class to access AUG's MDSPlus archive. The host and port
	 * are taken from MinervaSettings if available, otherwise a built-in default is used.
	 * @param cachePath local directory to use for disk caching of MDSPlus responses
	 * @param connectImmeadiately if true will eagerly connect to MDS
	 * (if false, will connect lazily immeadiately before issuing a request) 
	 */
	public AugMDSFetcher(String cachePath, boolean connectImmeadiately) {
		this("auto",-1,cachePath,connectImmeadiately); 
	}
	
	/** Creates an instance of the class to access AUG's MDSPlus archive.
	 * 
	 * This constructor accepts a hostname followed by a port separated by a colon.
	 * It will be passed to the other constructeur and split at the colon there.
	 * @param cacheRoot Location of existing cache files. If you set this property, the MDSPlus server will attempt to be accessed if a signal is not found on disk, and resulting signals will be cached to disk.
	 * @param hostAndPort A combined hostname and port; must be provided as 'host:port' (e.g. your-linux-server:8000)
	 */
	public AugMDSFetcher(String cacheRoot, String hostAndPort) {
		this(hostAndPort,-1,cacheRoot,false);
	}
	
	/** Creates an instance of the class to access AUG's MDSPlus archive.
	 * @param cacheRoot Location of existing cache files. If you set this property, the MDSPlus server will attempt to be accessed if a signal is not found on disk, and resulting signals will be cached to disk.
	 * @param host The hostname of the MDSPlus server to connect to
	 * @param port The port number of the MDSPlus server to connect to
	 */
	public AugMDSFetcher(String host, int port, String cacheRoot) {
		this(host,port,cacheRoot,false);
	}
	
	/** Creates an instance of the class to access AUG's MDSPlus archive.
	 * 
	 * @param cacheRoot Location of disk cache to use. If you set this property, the MDSPlus server will attempt to be accessed if a signal is not found on disk, and resulting signals will be cached to disk.
	 * @param host The hostname of the MDSPlus server to connect to
	 * @param port The port number of the MDSPlus server to connect to
	 * @param connectImmeadiately if true will eagerly connect to MDS
	 * (if false, will connect lazily immeadiately before issuing a request) 
	 */
	public AugMDSFetcher(String host, int port, String cacheRoot, boolean connectImmeadiately) {
		if(cacheRoot!=null) {
			// Collapses repeated slashes and guarantees a trailing slash, so cacheRoot+path and
			// cacheRoot+"writeInhibit" join into a single path.
			cacheRoot=stripMultiSlashes(cacheRoot);
			if(cacheRoot.endsWith("/")) {
				this.cacheRoot=cacheRoot;
			} else {
				this.cacheRoot=cacheRoot+'/';
			}
		}

		// "auto" looks up MinervaSettings by reflection, so this class compiles and runs without
		// it. Any failure, such as the class being absent, a null URL or a missing ":port", falls
		// back to getDefaultServer(): the settings' server, else the fixed host and port.
		if("auto".equalsIgnoreCase(host)) {
			try {
				Class<?> minervaSettingsClass = Class.forName("seed.minerva.MinervaSettings");
				Object minervaSettings = minervaSettingsClass.getMethod("instance").invoke(null);
				String url  = (String) minervaSettingsClass.getMethod("getMDSServer").invoke(minervaSettings);
				// The setting is expected as "host:port"; parts[1] must parse as an int.
				String parts[] = url.split(":");
				host = parts[0];
				port = Integer.parseInt(parts[1]);
			} catch (Exception ex) {
				String parts[] = getDefaultServer().split(":");
				host = parts[0];
				port = Integer.parseInt(parts[1]);
			}

		}

		// A null or empty host means no connection. getFromMDS then returns null, so getSig throws
		// if both caches miss.
		if(host!=null && host.length()>0) { // If you're not connected to MDS, leave server=null
			if( port<0 ) {
				// A negative port means the port is embedded in host, e.g. "server:8000" gives
				// host "server" and port 8000. Anything other than exactly one colon is rejected.
				String parts[] = host.split(":");
				if(parts.length!=2) {
					throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
				}
				host = parts[0];
				port=Integer.parseInt(parts[1]);
			}
			// quiet is still false at this point, because no setter can run before the constructor
			// finishes.
			mdsConn = new MdsPlus(host, port,quiet,connectImmeadiately,requestTimeout,false);
		} else {
			mdsConn=null;
		}
		
		if(cacheRoot!=null) {
			// Determine if this cache is writeInhibited.
			try {
				// Opening the stream only tests whether a file named writeInhibit exists. Its
				// presence makes the cache read-only for this instance.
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
	
	/**
	 * One replaceAll pass does not collapse runs of three or more slashes, e.g. "a///b" becomes
	 * "a//b". The loop repeats until the length stops shrinking, giving "a/b".
	 */
	private static String stripMultiSlashes(String in) {
		String tmp;

		do {
			tmp=in;
			in = tmp.replaceAll("//", "/");
		} while(in.length()<tmp.length());
		
		return in;
	}

	
	@Override
	protected void finalize() throws Throwable {
		// Closes the MDSPlus connection when the object is collected; destroy() can also be called
		// directly.
		destroy();
		super.finalize();
	}
	
	public void destroy() {
		if(mdsConn!=null) mdsConn.close();
	}

	
	@Override
	public Signal getSig(String path) {
		return getSig(path, false);
	}
	public Signal getSig(String path, boolean overrideCaches) {
		path = stripMultiSlashes(path);

		String parts[] = path.split("/");
		// parts[0] should be aug or be numeric and we're assuming aug
		int j=-1; do { j++; } while(parts[j].length()==0);
		// A numeric first segment is taken as the pulse, with no machine name. Example
		// "/aug/30000/sigX/...": j=1 is "aug", j=2 is the pulse, and j=3 is the "sig" segment.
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
	 * signal if using caching. use mdsConn directly if you
	 * need that.
	 * @param overrideCaches Will force re-retrieval from MDSPlus.
	 */
	public Signal getSig(SignalDesc desc, boolean overrideCaches) {
		Signal sig;
		
		// overrideCaches skips only the lookups. The fetched signal is still stored in memory and
		// on disk according to the current settings.
		if(!overrideCaches) {
			sig = getFromMemory(desc);
			if(sig!=null) return sig;
			sig = getFromDisk(desc);
			if(sig!=null) return sig;
		}
		
		sig = getFromMDS(desc);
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
			// A disk hit is promoted to the memory cache only when memory caching is enabled.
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
		// Explicit calls throw when writing is impossible. An IO failure during the write is only
		// logged, and the signal is still usable.
		if(cacheRoot==null || writeInhibit) throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		
		try {
			sig.writeToCache(cacheRoot);
		} catch (IOException err) {
			System.err.println("WARNING: Supposed to be caching but "+cacheRoot+sig.getDescriptor().path()+" couldn't be written:\n"+err.getMessage());
			err.printStackTrace();
		}
	}
	
	private Signal getFromMDS(SignalDesc desc) {
		if(mdsConn==null) {
			// There is no MDSPlus connection configured.
			return null;
		}
		
		Signal sig = doMDSGetSignal(desc);
		
		if(useMemoryCache) addToMemory(sig);
		
		if(sig != null && cacheRoot != null && !writeInhibit)
			writeToCache(sig);

		return sig;
	}
	
	private Signal doMDSGetSignal(SignalDesc desc) {
		String dataRequestStr="";
		int rank;
		Signal sig;
		MDSData mdsData;
		
		if(!quiet) System.out.print("MDSPlus request for '"+desc+"': ");

		try {
			if(desc instanceof AUGSignalDesc) {
				AUGSignalDesc augDesc = (AUGSignalDesc) desc;
				// An empty experiment name means the default "AUGD".
				String experiment = (augDesc.getExperiment().length()>0)?(augDesc.getExperiment()):"AUGD";
				
				// The result is stored in the TDI variable _sig. The dim_of(_sig,...) requests
				// below refer to it, so they must follow this request on the same connection.
				dataRequestStr = "_sig="+(augDesc.useAugDiag()?"augdiag":"augsignal")+"("+augDesc.getPulse()+", \"" + augDesc.getDiagnostic()
						+ "\", \"" + augDesc.getSignalName() + "\", \"" + experiment + "\", " + augDesc.getEdition()
						+ ", , , _oshot, _oedition)";
			} else {
				throw new IllegalArgumentException("Unknown type of signal '"+desc+"'");
			}
	
			if(!quiet) System.out.print("Signal call...");
			mdsData = mdsConn.makeRequest(dataRequestStr);
			if(!mdsData.isStatusOK()) throw new RuntimeException("Could not read signal '"+desc+"': "+mdsData.GetErrorString());
			if(mdsData.isString()) {
				if(!quiet) System.out.println("failed(String:"+mdsData.String()+").");
				throw new RuntimeException("Request for signal '"+desc+"' returned a string: '"+mdsData.String()+"'");
			}
			
			// No dimensions is taken to mean the signal does not exist.
			if(mdsData.dims.length<=0) {
				if(!quiet) System.out.println("failed(dims=0).");
				throw new RuntimeException("Request for signal '" + desc + "' returned empty. (doesn't exist?)");
			}
	
			rank = mdsData.getRank();

			if(!quiet) System.out.print("OK, ");

			Object data = mdsData.getArrayBigEndian();

			// Fetch the coordinate arrays of _sig, in reverse dimension order
			Object[] coords = new Object[rank];
			// Axes are stored in reverse dimension order. For rank 2, coords[0] is dim_of(_sig,1)
			// and coords[1] is dim_of(_sig,0).
			for (int i = 0; i < rank; i++) {
				dataRequestStr = "dim_of(_sig,"+(rank-i-1)+")";
				mdsData = mdsConn.makeRequest(dataRequestStr);
				coords[i] = mdsData.getArrayBigEndian();
			}
	
			sig = new AUGSignal((AUGSignalDesc) desc, data, coords);
			if(!quiet) System.out.println("All Done.");
			return sig;
		} catch (MdsPlusException err) {
			if(!quiet) System.out.println("FAILED.");
			throw new RuntimeException("Cannot get " + desc + " from MDSPlus: " + err.toString()+
					"\nRequest was '"+dataRequestStr+"'");
		}
	}
	
	public int getLatestPulse() {
		// Requires a configured connection, i.e. a non-empty host at construction. Returns the
		// first int of the auglastshot() result.
		MDSData mdsData = mdsConn.makeRequest("auglastshot()");
		return ((int[]) mdsData.getArrayBigEndian())[0];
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
		// getSig is used to find the descriptor, so a signal not yet in memory is loaded from disk
		// or MDSPlus first.
		freeFromMemory(getSig(path));
	}

	/** Ensures that the given signal exists in the disk cache, creating it if necessary. Will also save it in memory unless memory caching is disabled. */
	public void ensureOnDisk(String path) {
		boolean writeInhbitInitial = writeInhibit;
		// writeInhibit is cleared only for this getSig so that an MDSPlus fetch gets written to
		// disk, and restored even when the fetch throws. A signal found in memory but not on disk
		// is written too; one already on disk is not written again.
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
	public static AugMDSFetcher getExistingDefaultInstance() { return defaultInstance; }

	/** Returns the default instance of this class, and instantiates one if it doesn't already exist */
	public static AugMDSFetcher defaultInstance() {
		// Created on first call with the no-argument constructor, i.e. the server from
		// getDefaultServer() and the default cache path.
		if(defaultInstance==null) {
			defaultInstance = new AugMDSFetcher();
		}
		return defaultInstance;
	}

	public static String getDefaultServer() {
		// Returns "host:port", which the constructor splits because it passes port -1.
		return SettingsManager.defaultGlobal().getProperty("data-signals.server.aug", "data-server.example:8000");
	}
}
