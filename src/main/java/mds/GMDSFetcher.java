package mds;

import base.SignalFetcher;

import descriptors.SignalDesc;
import descriptors.gmds.GMDSSignalDesc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lanvaVio.SettingsManager;

import signals.NetCDF4SignalReadWrite;
import signals.Signal;
import signals.gmds.GMDSSignal;

/**
 * Reads signals from a GMDS MDSPlus server, or from a memory or disk cache
 * of data previously downloaded from it.
 */
public class GMDSFetcher implements SignalFetcher {
	public static final int requestTimeout = 30000;
	private static GMDSFetcher defaultInstance;
	/**
	 * Soft references let the garbage collector reclaim cached signals under memory pressure; keys
	 * are descriptor paths.
	 */
	HashMap<String, SoftReference<Signal>> memCache = new HashMap<>(); 
	boolean useMemoryCache = true;
	
	public boolean isQuiet() {
		if(logLevel > LOG_LEVEL_NONE)
			return false;
		return true;
	}
	public void setQuiet(boolean quiet) {
		// Not quiet means level 2, so requests are logged.
		logLevel = quiet ? LOG_LEVEL_NONE : LOG_LEVEL_REQ;
	}
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	private boolean writeInhibit = false;
	private String cacheRoot;
	private MdsPlus mdsConn;
	private int logLevel = LOG_LEVEL_REQ;

	public boolean isWriteInhibited() {
		return writeInhibit;
	}
	public void setWriteInhibit(boolean writeInhibit) {
		this.writeInhibit = writeInhibit;
	}
	public void setUseMemoryCache(boolean useMemoryCache) {
		this.useMemoryCache = useMemoryCache;
	}
	public MdsPlus pinchMDSConnection() {
		return mdsConn;
	}
	
	public static final int LOG_LEVEL_NONE 	= 0;
	public static final int LOG_LEVEL_CONN 	= 1;
	public static final int LOG_LEVEL_REQ	= 2;
	public static final int LOG_LEVEL_CMDS 	= 3;
	
	
	/** Constructor taking the host as 'host:port', with endianness flipped. */
	public GMDSFetcher(String cacheRoot, String hostAndPort) {
		this(hostAndPort, -1, cacheRoot, false, true);
	}

	/** Constructor taking host and port separately, without endianness flip. */
	public GMDSFetcher(String host, int port, String cacheRoot) {
		this(host, port, cacheRoot, false, false);
	}
	
	public GMDSFetcher(String hostID) {
		// Settings keys are data-signals.gmds.<hostID>.*; port defaults to 8000 and flipEndianess
		// to false.
		this(
			SettingsManager
				.defaultGlobal()
				.getProperty("data-signals.gmds." + hostID + ".host"),
			Integer.parseInt(
				SettingsManager
					.defaultGlobal()
					.getProperty("data-signals.gmds." + hostID + ".port", "8000")
			),
			SignalDesc.getDefaultCachePath(),
			false,
			Boolean.parseBoolean(
				SettingsManager
					.defaultGlobal()
					.getProperty("data-signals.gmds." + hostID + ".flipEndianess", "false")
			)
		);
	}

	@SuppressWarnings("resource")
	public GMDSFetcher(String host, int port, String cacheRoot, boolean connectImmeadiately,
			boolean flipEndianness) {
		// Normalizes the root to end in exactly one "/" so relative paths can be appended
		// directly.
		if(cacheRoot != null) {
			// Cache root given, set member cacheRoot:
			// Remove any multi-slashes from the given cacheRoot:
			cacheRoot = stripMultiSlashes(cacheRoot);
			if(cacheRoot.endsWith("/"))
				this.cacheRoot = cacheRoot;
			else
				this.cacheRoot = cacheRoot + "/";
		}
		// An empty or null host leaves mdsConn null; getFromMDS then returns null, so only cached
		// signals can be read.
		if(host != null && host.length() > 0) {
			// Reference/alternate MDS+ machine and possibly port specified...
			// Try to parse host:port combination:
			if(port < 0) {
				// No port. Assume 'host' is 'host:port';
				String[] parts = host.split(":");
				if(parts.length != 2)
					throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
				host = parts[0];
				port = Integer.parseInt(parts[1]);
			}
			// see if host string ends in '^'; if it does, reverse endianess:
			if(host.endsWith("^")) {
				flipEndianness = true;
				host = host.substring(0, host.length() -1);
			}
			// logLevel still holds its initial value 2 here, since no setter can run before the
			// constructor, so the connection is always created quiet.
			mdsConn = new MdsPlus(host, port, (logLevel >= LOG_LEVEL_REQ), connectImmeadiately, requestTimeout, flipEndianness);
		} else {
			mdsConn = null;
		}
		// A file named writeInhibit in the cache root turns disk writes off; without a cache root,
		// writes are always inhibited.
		if(cacheRoot != null) {
			// Now determine whether writing has been disabled because of a "writeInhibit" file in the cache:
			try {
				FileInputStream ignore = new FileInputStream(this.cacheRoot + "writeInhibit");
				ignore.close();
				if(logLevel >= LOG_LEVEL_REQ)
					System.out.println("AUGMDSFetcher disk cache write inhibit enabled.");
				writeInhibit = true;
			} catch (IOException err) {
				writeInhibit = false;
			}
		} else {
			// If we don't have a cacheRoot, always inhibit writes.
			writeInhibit = true;
		}
	}

	private static String stripMultiSlashes(String in) {
		// Collapse any occurrences of "//" to "/":
		String tmp;
		// Repeats until the length stops shrinking, because one replaceAll pass leaves pairs
		// behind: "a///b" becomes "a//b", then "a/b".
		do {
			tmp = in;
			in = tmp.replaceAll("//", "/");
		} while(in.length() < tmp.length());
		return in;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the server connection if the fetcher is collected without destroy() having been
		// called.
		destroy();
		super.finalize();
	}
	
	public void destroy() {
		if(mdsConn != null)
			mdsConn.close();
	}
	
	@Override
	public Signal getSig(String path) {
		return getSig(path, false);
	}
	
	public Signal getSig(String path, boolean overrideCaches) {
		// Collapse any occurrences of "//" to "/":
		path = stripMultiSlashes(path);

		GMDSSignalDesc gmdsDesc = new GMDSSignalDesc(path);
		// A path ending in "*" downloads every signal under that root to disk, logging per-signal
		// failures without stopping, and returns the first one; a root without signals throws.
		if(path.endsWith("*")) {
			String rootPath = gmdsDesc.getSignalPathWithFwdSlashes();
			rootPath = rootPath.replaceAll("/*\\*$", "");
			String[] sigs = dumpTree(gmdsDesc.getExperiment(), gmdsDesc.getPulse(), rootPath);
			// Load all signals into cache 
			for(String sig: sigs) {
				try {
					ensureOnDisk(new GMDSSignalDesc(gmdsDesc.getPulse(), gmdsDesc.getExperiment(), sig));
				} catch(RuntimeException err) {
					System.err.println("FAILED READING " + sig + ": " + err.getMessage());
				}
			}
			if(sigs.length == 0)
				throw new RuntimeException("No signals found below '" + path + "'");
			// Return the first one as an example:
			return getSig(new GMDSSignalDesc(gmdsDesc.getPulse(), gmdsDesc.getExperiment(), sigs[0]));
		}
		return getSig(gmdsDesc, overrideCaches);
	}

	@Override
	public Signal getSig(SignalDesc signalDesc) {
		return getSig(signalDesc, false);
	}
	
	/**
	 * Lookup order is memory, then disk, then MDSPlus. overrideCaches skips both caches for
	 * reading only; a fetched signal is still stored in them by getFromMDS.
	 */
	public Signal getSig(SignalDesc desc, boolean overrideCaches) {
		Signal sig;
		if(!overrideCaches) {
			// Try memory:
			sig = getFromMemory(desc);
			if(sig != null)
				return sig;
			
			// Try disk:
			sig = getFromDisk(desc);
			if(sig != null)
				return sig;
		}
		// Try MDS+:
    	sig = getFromMDS(desc);
    	if(sig != null)
    		return sig;
		
    	throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: " + desc);
	}

	private Signal getFromMemory(SignalDesc signalDesc) {
		// Get the reference from the memory cache: 
		SoftReference<Signal> ref = memCache.get(signalDesc.path());
		// See if it is still there:
		return ref != null ? ref.get() : null;
	}
	private void addToMemory(Signal sig) {
		// Add it to the memory cache, using it's path as the key:
		String path = sig.getDescriptor().path();
		memCache.put(path, new SoftReference<Signal>(sig));
	}
	@Override
	public void freeFromMemory(Signal sig) {
		memCache.remove(sig.getDescriptor().path());
	}
	@Override
	public final void clearMemoryCache() {
		memCache.clear();
	}
	
	private Signal getFromDisk(SignalDesc desc) {
		if(cacheRoot == null)
			return null;
		try {
			if( ! (desc instanceof GMDSSignalDesc) )
				return null;
			Signal sig = new
					GMDSSignal(cacheRoot, (GMDSSignalDesc)desc);
			if(useMemoryCache)
				addToMemory(sig);
			return sig;
		} catch (FileNotFoundException e) {
			// A missing file is an ordinary cache miss; other IO errors are only logged, and both
			// fall through to MDSPlus.
			return null;	// No file in cache for this path
		} catch (IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '" + desc + "': " + e.getMessage());
			return null;
		}
	}
	public void writeToCache(Signal sig) {
		if(cacheRoot == null || writeInhibit)
			throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		try {
			sig.writeToCache(cacheRoot);
		} catch (IOException err) {
			System.err.println("WARNING: Supposed to be caching but " + cacheRoot + sig.getDescriptor().path() + " couldn't be written:\n" + err.getMessage());
			err.printStackTrace();
		}
		// Added to memory even when useMemoryCache is false, and even if the disk write failed.
		addToMemory(sig);
	}
	
	private Signal getFromMDS(SignalDesc desc) {
		if(mdsConn == null)
			return null;
		Signal sig = doMDSGetSignal(desc);
		// Now cache it:
		if(useMemoryCache)
			addToMemory(sig);
		// ...and write to disk if we can:
		if(sig != null && cacheRoot != null && !writeInhibit) {
			writeToCache(sig);
		}
		return sig;
	}
	
	private Signal doMDSGetSignal(SignalDesc desc) {
		String dataRequestStr = "";
		if(logLevel >= LOG_LEVEL_REQ)
			System.out.print("GMDSPlus request for '" + desc + "': ");
		try {
			if( ! (desc instanceof GMDSSignalDesc) )
				throw new IllegalArgumentException("Unknown type of signal '" + desc + "'");
			GMDSSignalDesc mdsDesc = (GMDSSignalDesc)desc;
			dataRequestStr = "TreeOpen('" + mdsDesc.getExperiment() + "', " + mdsDesc.getPulse() + ")";
			if(logLevel >= LOG_LEVEL_REQ)
				System.out.print("\nTreeOpen, CMD='" + dataRequestStr + "'... ");
			else if(logLevel >= LOG_LEVEL_REQ)
				System.out.print("TreeOpen...");
			MDSData mdsData = mdsConn.makeRequest(dataRequestStr);
			if(!mdsData.isStatusOK()) {
				throw new RuntimeException("Could not open tree for signal '" + desc + "': " + mdsData.GetErrorString());
			}
			// Now request the signal:
			dataRequestStr = "_sig=\\" + mdsDesc.getExperiment() + "::TOP." + mdsDesc.getSignalPathWithDots();
			if(logLevel >= LOG_LEVEL_REQ)
				System.out.print("\nSignal call, cmd='" + dataRequestStr + "'");
			else if(logLevel >= LOG_LEVEL_REQ)
				System.out.print("Signal call...");
			mdsData = mdsConn.makeRequest(dataRequestStr);
			if(!mdsData.isStatusOK()) {
				throw new RuntimeException("Could not read signal '" + desc + "': " + mdsData.GetErrorString());
			}
			if(mdsData.isString() && logLevel >= LOG_LEVEL_REQ) {
				System.out.println("OKish (String:" + mdsData.String() + ").");
			}
			// Get signal...
			int rank = mdsData.getRank();
			// Accepts either a scalar (no dims, rank 0, but some data) or any result with
			// dimensions; everything else is treated as a missing signal.
			if((mdsData.dims.length == 0 && rank == 0 && mdsData.data.length > 0) || mdsData.dims.length > 0) {
				if(logLevel >= LOG_LEVEL_REQ) {
					System.out.print("OK, ");
				}
				// Have data, read it:
				Object data = mdsData.getArray();

				// Get coordinates:
				Object coords[] = new Object[rank];
				for(int i=0; i<rank; i++) {
					// Coordinates are requested in reverse dimension order: for rank 2, coords[0]
					// holds dim_of(_sig,1) and coords[1] holds dim_of(_sig,0). These calls read
					// the server-side variable _sig set above, so they must run after it and
					// before the tree is closed.
					dataRequestStr = "dim_of(_sig,"+(rank-i-1)+")";
					mdsData = mdsConn.makeRequest(dataRequestStr);
					coords[i] = mdsData.getArray();
				}
				// Construct signal:
				Signal sig = new GMDSSignal(mdsDesc, data, coords);
				if(logLevel >= LOG_LEVEL_REQ) {
					System.out.println("All Done.");
				}
				return sig;
			} else {
				if(logLevel >= LOG_LEVEL_REQ) {
					System.out.println("failed(dims=0).");
				}
				throw new RuntimeException("Request for signal '" + desc + "' returned empty. (doesn't exist?)");
			}
		} catch (MdsPlusException err) {
			if(logLevel >= LOG_LEVEL_REQ)
				System.out.println("FAILED.");
			// MdsPlusException is wrapped together with the last request string; other runtime
			// exceptions pass through unchanged.
			throw new RuntimeException("Cannot get " + desc + " from MDSPlus: " + err.toString() + "\n" +
					"Request was '"  + dataRequestStr + "'");
		
		} finally {
			// Runs on every exit, including the throws above, so the shared connection never keeps
			// this tree open for the next request.
			mdsConn.makeRequest("TreeClose()");
		}
	}

	public String[] dumpTree(String tree, int pulse, String root, boolean cacheDumpOnFail) {
		if(!cacheDumpOnFail) {
			return dumpTree(tree, pulse, root);
		} else try {
			return dumpTree(tree, pulse, root);
		} catch (RuntimeException err) {
			System.err.println("Couldn't dump MDS+ tree, returning only signals in cache: " + err.getMessage());
			// Fallback lists only signals present in the disk cache.
			return dumpCacheTree(tree, pulse, root);
		}
	}
	public String[] dumpTree(String tree, int pulse, String root) {
		// List of signals to return:
		ArrayList<String> sigs = new ArrayList<>();
		// MDSPlus paths use dots; the results are converted back to slashes below.
		root = root.replaceAll("/", "\\."); 

		String dataRequestStr = "";
		try {
			dataRequestStr = "TreeOpen('" + tree + "', " + pulse + ")";
			if(logLevel >= LOG_LEVEL_REQ)
				System.out.print("TreeOpen...");
			MDSData mdsData = mdsConn.makeRequest(dataRequestStr);
			if(!mdsData.isStatusOK()) {
				throw new RuntimeException("Could not open tree for signal '" + tree + "': " + mdsData.GetErrorString());
			}
			System.out.println("OK.");
			// Now do the dump:
			dumpSubtree(sigs, root);
			} catch (MdsPlusException err) {
				if(logLevel >= LOG_LEVEL_REQ)
					System.out.println("FAILED.");
				throw new RuntimeException(err);
			} finally {
				mdsConn.makeRequest("TreeClose()");
		}
		// Convert to array and replace dots with back to forward slashes:
		if(logLevel >= LOG_LEVEL_REQ)
			System.out.println(sigs.size() + " nodes found: ");
		String ret[] = new String[sigs.size()];
		for(int i=0; i<sigs.size(); i++) {
			ret[i] = sigs.get(i).replaceAll("\\.", "/");
			if(logLevel >= LOG_LEVEL_REQ)
				System.out.println(ret[i]);
		}

		return ret;
		
	}
	private void dumpSubtree(ArrayList<String> sigs, String root) {
		// Ask mds to list sub-trees:
		System.out.print(root + ": subtrees... ");
		String dataRequestStr = "TCL('DIRECTORY " + root + ".*', _o), _o";
		MDSData mdsData = mdsConn.makeRequest(dataRequestStr);
		if(!mdsData.isStatusOK()) {
			throw new RuntimeException("Error from MDS+': " + mdsData.GetErrorString() + " on request '" + dataRequestStr + "'");
		}
		String retStr = new String(mdsData.data);
		// Parse the output of the TCL command into a list of sub-nodes:
		ArrayList<String> subdirs = parseTCLReturnList(retStr);
		System.out.println("Found " + subdirs.size());
		
		// Recurse for each subtree:
		for(String subDir: subdirs) {
			// Depth-first: all signals of the child structures are added before the nodes directly
			// under root.
			dumpSubtree(sigs, root+"."+subDir);
		}
		
		
		// Ask mds to list non-tree "nodes":
		System.out.print(root + ": nodes... ");
		// With ".*" the directory listing gives child structures, with ":*" the member nodes; the
		// first character of each member entry is dropped before it is joined with a dot.
		dataRequestStr = "TCL('DIRECTORY " + root + ":*', _o), _o";
		mdsData = mdsConn.makeRequest(dataRequestStr);
		if(!mdsData.isStatusOK()) {
			throw new RuntimeException("Error from MDS+': " + mdsData.GetErrorString() + " on request '" + dataRequestStr + "'");
		}
		retStr = new String(mdsData.data);
		// Parse the output of the TCL command into a list of nodes:
		ArrayList<String> nodes = parseTCLReturnList(retStr);
		System.out.println("Found " + nodes.size());
		
		// Add to list to be returned:
		for(String node: nodes) {
			// Strip leading character and add to list:
			sigs.add(root + "." + node.substring(1));
		}
	}
	private ArrayList<String> parseTCLReturnList(String str) {
		ArrayList<String> list = new ArrayList<>();
		String lines[] = str.split("\n");
		for(String line: lines) {
			// Remove leading and trailing whitespace and collapse internal whitespace:
			line = line.trim().replaceAll("\\s+", " ");
			// Skips blank lines, the "Total of" summary and header lines of the form
			// \TREE::TOP..., then splits each remaining line into one entry per
			// whitespace-separated token.
			if(line.length() > 0 &&
					!line.startsWith("Total of ") &&
					!line.matches("\\\\.*::TOP.*")) {
				String parts[] = line.split("\\s");
				for(String part: parts) {
					list.add(part);
				}
			}
		}
		return list;
	}
	public String[] dumpCacheTree(String tree, int pulse, String root) {
		GMDSSignalDesc wildcardDesc = new GMDSSignalDesc(pulse, tree, root);
		String rootPath = wildcardDesc.path();
		ArrayList<String> sigs = new ArrayList<>();
		dumpCacheTree(sigs, rootPath, "");
		return sigs.toArray(new String[sigs.size()]);
	}
	private void dumpCacheTree(ArrayList<String> sigs, String root, String path) {
		File dir = new File(cacheRoot + "/" + root + "/" + path);
		String[] children = dir.list();
		// A missing cache directory is logged and gives an empty result rather than an error.
		if(children == null) {
			System.err.println("No directory '" + dir.getAbsolutePath() + "' for cache tree dump.");
			return;
		}
		for(String fileName: children) {
			File file = new File(cacheRoot + "/" + root + "/" + path + "/" + fileName);
			if(file.isDirectory()) {
				// path starts empty and gains "/" per level, so every returned entry starts with
				// "/", e.g. "/sub/sig".
				dumpCacheTree(sigs, root, path + "/" + fileName); // Recurse
			} else if(file.canRead()) {
				// Strip any known extension:
				for(String extension: NetCDF4SignalReadWrite.extensions) {
					fileName  = fileName.replaceAll("\\" + extension + "$", "");
				}
				// Add to output signal list, after un-fixing any problematic file-name sequences:
				sigs.add(Signal.fileNameUnfixup(path + "/" + fileName));
			} else {
				System.err.println("Cache 'thing' at '" + file.getAbsolutePath() + "' is not a file or a directory.");
			}
		}
	}
	public int getLatestPulse(String experiment) {
		String dataRequestStr = "TCL('SHOW CURRENT " + experiment + "', _o), _o";
		MDSData mdsData = mdsConn.makeRequest(dataRequestStr);
		if(!mdsData.isStatusOK()) {
			throw new RuntimeException("Could not read last shot for experiment '" + experiment + "': " + mdsData.GetErrorString());
		}
		String retStr = new String(mdsData.data);
		// Strip everything before the first number, and anything after and then try to parse:
		String numStr = retStr.replaceFirst("[^0-9]+([0-9]+)[^0-9]+", "$1");
		int number = 0;
		try {
			number = Integer.parseInt(numStr);
		} catch(NumberFormatException e) {
			throw new RuntimeException("Could not interpret number in last shot return string '" + retStr + "' for experiment '" + experiment + "': " + mdsData.GetErrorString() + "\n" + e.getMessage());
		}
		return number;
	}
	
	@Override
	public String getCacheRoot() {
		return cacheRoot;
	}
	
	@Override
	public boolean isCachingToDisk() {
		if(cacheRoot != null && !writeInhibit)
			return true;
		return false;
	}
	
	public boolean isCachingToMemory() {
		return useMemoryCache;
	}
	
	public final void dumpMemoryCache() {
		for(Map.Entry<String, SoftReference<Signal>> entry: memCache.entrySet()) {
			System.out.println( entry.getKey() + " = " + entry.getValue().get());
		}
	}

	public void freeFromMemory(String path) {
		// Looks the signal up first, which can read it from disk or MDSPlus just to release it.
		freeFromMemory(getSig(path));
	}
	
	public void ensureOnDisk(String path) {
		// Write inhibit is lifted only for this one fetch so getFromMDS stores the result on disk,
		// then restored, even when the fetch throws. A signal found in memory but not on disk is
		// written too; one already on disk is not written again.
		boolean writeInhbitInitial = writeInhibit;
		if(writeInhibit) {
			System.out.println("JetMDSFetcher.ensureOnDisk('" + path + "') is ignoring writeInhibit.");
			writeInhibit = false;
		}
		try {
			Signal sig = getSig(path);
			if(cacheRoot != null && getFromDisk(sig.getDescriptor()) == null)
				writeToCache(sig);
		} finally {
			writeInhibit = writeInhbitInitial;
		}
	}

	public void ensureOnDisk(SignalDesc sigDesc) {
		boolean writeInhbitInitial = writeInhibit;
		if(writeInhibit) {
			System.out.println("JetMDSFetcher.ensureOnDisk('" + sigDesc.toString() + "') is ignoring writeInhibit.");
			writeInhibit = false;
		}
		try {
			Signal sig = getSig(sigDesc);
			if(cacheRoot != null && getFromDisk(sigDesc) == null)
				writeToCache(sig);
		} finally {
			writeInhibit = writeInhbitInitial;
		}
	}
	
	public static GMDSFetcher getExistingDefaultInstance() {
		return defaultInstance;
	}
	
	public static GMDSFetcher defaultInstance(String hostID) {
		// Only the first hostID is used; later calls return that same instance whatever hostID
		// they pass.
		if(defaultInstance == null)
			defaultInstance = new GMDSFetcher(hostID);
		return defaultInstance;
	}
}
