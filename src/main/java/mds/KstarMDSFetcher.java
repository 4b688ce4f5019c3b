/*
 * Fetches signals by trying an in-memory list first, then cache files under a root directory, then
 * an MDSplus server, and throws if none of them gives a result. Signals fetched from the server
 * are added to the memory list when memory caching is on, and written under the cache root unless
 * writing is inhibited. The constructor normalises the cache root, splits a "host:port" string,
 * and sets write inhibit from a marker file. One server connection is shared by every request.
 * Each server fetch opens a tree, reads the signal and its dimensions, and then closes the tree.
 */
package mds;

import base.SignalFetcher;

import descriptors.SignalDesc;
import descriptors.kstar.KSTARSignalDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import signals.Signal;
import signals.kstar.KSTARSignal;

public class KstarMDSFetcher implements SignalFetcher {
	/**
	 * Passed as the request timeout to the MdsPlus connection built in the constructor.
	 */
	public  static final int requestTimeout = 30000;
	
	
	
	/**
	 * Searched linearly by descriptor path, ignoring case. Entries are added only while
	 * useMemoryCache is true.
	 */
	Vector<Signal> memCache = new Vector<Signal>();
	boolean useMemoryCache = false;
	/**
	 * The constructor passes quiet to MdsPlus while it still holds its initial false, so setQuiet
	 * afterwards only affects this class's own printing.
	 */
	protected boolean quiet = false; public boolean isQuiet() { return quiet; }  public void setQuiet(boolean quiet) { this.quiet = quiet; }
	/**
	 * The constructor sets this from the marker file or a null cache root; ensureOnDisk clears it
	 * only for the length of one call.
	 */
	private boolean writeInhibit = false;
	private String cacheRoot;
	private MdsPlus mdsConn;
	
	
	public boolean isWriteInhibited() { return writeInhibit;  } 
	public void setWriteInhibit(boolean writeInhibit) { this.writeInhibit = writeInhibit;  } 
	public void setUseMemoryCache(boolean useMemoryCache) { this.useMemoryCache = useMemoryCache; }
	/**
	 * Null when the fetcher was built without a host, in which case every server lookup is
	 * skipped.
	 */
	public MdsPlus pinchMDSConnection(){ return mdsConn; }
	
	
	/**
	 * With port -1 the host string must be "host:port"; note that cacheRoot comes first here,
	 * unlike the host-first constructors.
	 */
	public KstarMDSFetcher(String cacheRoot, String hostAndPort) {
		this(hostAndPort, -1, cacheRoot, false, true, "java-cleint" );
	}
	public KstarMDSFetcher(String cacheRoot, String hostAndPort,String userName) {
		this(hostAndPort, -1, cacheRoot, false, true, userName );
	}
	public KstarMDSFetcher(String host, int port, String cacheRoot) {
		this(host, port, cacheRoot, false, true, "java-client" );
	}
	public KstarMDSFetcher(String host, int port, String cacheRoot, boolean connectImmeadiately, boolean flipEndianness ) {
		this(host, port, cacheRoot, connectImmeadiately, flipEndianness, "java-client" );
	}
	
	public KstarMDSFetcher(String host, int port, String cacheRoot, boolean connectImmeadiately, boolean flipEndianness, String userName ) {
		// Cache root
		if(cacheRoot != null) {
			// For example "/data//cache" becomes "/data/cache/", so cache paths can be built by
			// plain concatenation.
			cacheRoot = stripMultiSlashes(cacheRoot);
			if(cacheRoot.endsWith("/")) this.cacheRoot = cacheRoot;
			else this.cacheRoot = cacheRoot + "/";
		}
		
		// Server. Port is optional *if* it's included in host as host:port
		if(host != null && host.length() > 0) {
			final String [] parts;
			if(port < 0) {
				// "server:8000" gives host "server" and port 8000; a string without exactly one
				// colon is rejected.
				parts = host.split(":");
				if(parts.length != 2) throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
				host  =                     parts[0];
				port  = Integer.parseInt(   parts[1]); // Throws NumberFormatException if second part isn't a number. 
			}
			
			// A trailing '^' on the host name forces endianness flipping
			if(host.endsWith("^")) {
				// "srv^:8000" is split first, so the caret is stripped from "srv^" and flipping is
				// forced even if the caller passed false.
				flipEndianness = true;
				host = host.substring(0, host.length()-1);
			}
			mdsConn = new MdsPlus(host, port, quiet, connectImmeadiately, requestTimeout, flipEndianness,userName);
		} else mdsConn = null;
		
		// Lets see if configured server wants cache write-inhibited
		if(cacheRoot != null) {
			final FileInputStream fis;
			try {
				// Only the file's existence matters: it is opened and closed unread, and any
				// IOException, including a missing file, leaves writing enabled.
				fis = new FileInputStream(this.cacheRoot + "writeInhibit");
				fis.close();
				// "writeInhibit" should be a file in the same place as the data cache
				if(!quiet) System.out.println("KstarMDSFetcher disk cache write inhibit enabled.");
				writeInhibit = true;
			} catch(final IOException err) {
				writeInhibit = false;
			}
		} else writeInhibit = true; // If caching's not configured (null cacheRoot) then we *want* write inhibit
	}
	
	
	
	/**
	 * Repeats until a pass no longer shortens the string. "a////b" becomes "a//b", then "a/b", and
	 * the third pass stops.
	 */
	private static String stripMultiSlashes(String in) {
		String tmp;
		do {
			tmp = in;
			in  = tmp.replaceAll("//", "/");
		} while(in.length() < tmp.length());
		return in;
	}
	
	
	
	@Override
	protected void finalize() throws Throwable { destroy(); super.finalize(); }
	public  void destroy() {
		if(mdsConn != null) mdsConn.close(); // Shuts down socket
	}
	
	
	
	@Override
	public signals.Signal getSig(String path) { return getSig(path, false); }
	
	public signals.Signal getSig(String path, boolean overrideCaches) {
		// Normalising here keeps paths with doubled slashes matching the same memory entries and
		// cache files.
		path = stripMultiSlashes(path);
		final KSTARSignalDesc kstarDesc = new KSTARSignalDesc( path );
		return getSig(kstarDesc, overrideCaches);
	}
	
	
	@Override
	public signals.Signal getSig(SignalDesc signalDesc) { return getSig(signalDesc, false); }
	
	/**
	 * With overrideCaches set, memory and disk are skipped, but a server result is still stored in
	 * memory and on disk as usual.
	 */
	public signals.Signal getSig(SignalDesc desc, boolean overrideCaches) {
		
		if( ! overrideCaches) {
			// Checking in memory
			signals.Signal sig = getFromMemory(desc);
			if(sig != null) return sig;
			
			// Checking on disk
			sig = getFromDisk(desc);
			if(sig != null) return sig;
		}
		
		// Getting from MDSPlus?
		final signals.Signal sig = getFromMDS(desc);
		if( sig != null ) return sig;
		
		// Reached when there is no server connection, since the server fetch itself either returns
		// a signal or throws.
		throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: " + desc);
	}
	
	/** Looks for KSTARSignal of the same name and returns it if found */
	private Signal getFromMemory(SignalDesc signalDesc) {
		for(int i=0; i<memCache.size(); i++) {
			if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(signalDesc.path()) )
				return memCache.elementAt(i);
		}
		return null;
	}
	
	
	
	/** Looks for HDF5 files on disk and returns a KSTARSignal of it */
	private Signal getFromDisk(SignalDesc desc) {
		// Descriptors that are not KSTARSignalDesc are never looked up on disk.
		if(cacheRoot == null) return null;
		try {
			if( ! (desc instanceof KSTARSignalDesc)) return null;// Otherwise, cast the damn thing
			final Signal sig = new KSTARSignal(cacheRoot, (KSTARSignalDesc) desc);
			// A disk hit is copied into memory, so the next lookup for the same path stops at the
			// memory check.
			if(useMemoryCache) addToMemory(sig);
			return sig;
		} catch(final FileNotFoundException e) {
			return null;
		} catch(final IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '" +
					desc + "': " + e.getMessage());
			return null;
		} 
	}
	
	
	/**
	 * Removes an existing entry with the same path before appending, so a newer copy takes its
	 * place.
	 */
	private void addToMemory(signals.Signal sig) {
		for(int i=0; i<memCache.size(); i++) {
			if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()) )
				memCache.remove(i);
		}
		memCache.add(sig);
	}
	
	
	
	/* ***************************************************************
	 * FREE A CACHED SIGNAL FROM MEMORY
	 * **************************************************************/
	@Override
	public void freeFromMemory(signals.Signal sig) {
		for(int i=0; i<memCache.size(); i++) {
			if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()) )
				memCache.remove(i);
		}
	}
	
	
      /* ***************************************************************
       * CLEAR MEMORY CACHE
       * **************************************************************/
      @Override
      public final void clearMemoryCache() {
      	memCache.clear();
      }
	
      public void writeToCache(signals.Signal sig) {
	// A disabled cache is a caller error and throws, whereas a failed write only prints a warning.
	if(cacheRoot == null || writeInhibit) throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
	try {
		sig.writeToCache(cacheRoot);
	} catch (final IOException err) {
		System.err.println("WARNING: Supposed to be caching but "+cacheRoot+sig.getDescriptor().path()+" couldn't be written:\n"+err.getMessage());
		err.printStackTrace();
	}
      }
	
	
	
	private Signal getFromMDS(SignalDesc desc) {
		if(mdsConn == null) return null;
		final Signal sig = doMDSGetSignal(desc);
		if(useMemoryCache) addToMemory( sig );
		if(sig != null && cacheRoot != null && ! writeInhibit)
			writeToCache( sig );
		return sig;
	}
	
	
	private Signal doMDSGetSignal(SignalDesc desc) {
		// Declared outside the try so the error message can quote the last request sent.
		String dataRequestStr = "";
		if(! quiet) System.out.print("MDS+ request for '" + desc + "': ");
		try {
			// Otherwise, cast the damn thing
			if( ! (desc instanceof KSTARSignalDesc)) throw new IllegalArgumentException("Unknown type of signal '" + desc+"'");
			final KSTARSignalDesc mdsDesc = (KSTARSignalDesc) desc;
			
			// Open required tree
			dataRequestStr = "TreeOpen('" + mdsDesc.getExperiment() + "', " + mdsDesc.getPulse() + ")";
			if(! quiet) System.out.print("TreeOpen...");
			MDSData mdsData = mdsConn.makeRequest(dataRequestStr);
			// Status is OK when its low bit is set.
			if(!mdsData.isStatusOK())
				throw new RuntimeException("Could not open tree for signal '" + desc + "': " + mdsData.GetErrorString() );
			
			
			// Read the data
			dataRequestStr = "_sig=\\" + mdsDesc.getSignalTag();
			if(! quiet) System.out.print("Signal call...");
			mdsData = mdsConn.makeRequest(dataRequestStr);
			if(!mdsData.isStatusOK())
				throw new RuntimeException("Could not read signal '" + desc + "': " + mdsData.GetErrorString() );
			// A string reply is only reported; as a rank-0 value with bytes it then passes the
			// scalar test below.
			if(mdsData.isString()) {
				if(! quiet) System.out.println("OKish (String:" + mdsData.String() +").");
			}

			// Looks OK
			final int rank = mdsData.getRank();
			// Accepts a scalar with at least one byte, or any array with dimensions; anything else
			// counts as empty.
			if( (mdsData.dims.length == 0 && rank == 0 && mdsData.data.length > 0) ||  // Returned scalar data
					mdsData.dims.length > 0                                                           ) {  // Returned 1D+ data
				if(!quiet) System.out.print("OK, ");
				final Object data = mdsData.getArray();
				final Object [] coords = new Object[rank];
				for(int i=0; i<rank; i++) {
					// Dimensions are requested in reverse to match the fastest-last order of
					// getArray. For rank 2, coords[0] is dim_of(_sig,1) and coords[1] is
					// dim_of(_sig,0).
					dataRequestStr = "dim_of(_sig,"+(rank-i-1)+")";
					mdsData = mdsConn.makeRequest(dataRequestStr);
					coords[i] = mdsData.getArray();
				}
				final KSTARSignal sig = new KSTARSignal(mdsDesc, data, coords);
				if(! quiet) System.out.println("All Done.");
				return sig;
			}
		
			
			if(! quiet) System.out.println("failed(dims=0).");
			throw new RuntimeException("Request for signal '" + desc + "' returned empty. (doesn't exist?)");

			
		} catch(final MdsPlusException err) {
			if(! quiet) System.out.println("FAILED.");
			throw new RuntimeException("Cannot get " + desc + " from MDSPlus: " + err.toString() + "\n"
					+ "Request was '" + dataRequestStr + "'" );
		}  finally {
			// Runs on success and on every failure path, so the tree is closed before the next
			// request. Its reply is not checked.
			mdsConn.makeRequest("TreeClose()");
		}
	}
	
	
	
	public int getLatestPulse(String experiment) {
		final MDSData mdsData = mdsConn.makeRequest("TCL('SHOW CURRENT "+experiment+"', _o), _o");
		if(!mdsData.isStatusOK())
			throw new RuntimeException("Could not read last shot for experiment '" + experiment + "': " + mdsData.GetErrorString() );
		final String retStr = new String(mdsData.data);
		
		// Pull the first number out of the returned text
		final String numStr = retStr.replaceFirst("[^0-9]+([0-9]+)[^0-9]+", "$1");
		try {
			return Integer.parseInt(numStr);
		} catch(final NumberFormatException e) {
			throw new RuntimeException("Could not interpret number in last shot return string '" + retStr + "' for experiment '" + experiment + "': "
					+ mdsData.GetErrorString() + "\n" +
					e.getMessage() );
		}
	}
	
	
	
	@Override
	public String getCacheRoot() { return cacheRoot; }

	@Override
	public boolean isCachingToDisk() {
		// Disk caching needs both a cache root and no active write inhibit.
		if(cacheRoot != null && !writeInhibit) return true;
		else return false;
	}

	public boolean isCachingToMemory() { return useMemoryCache; }

	public final void dumpMemoryCache() { for(final Signal s : memCache ) System.out.println(s); }

	/**
	 * Fetches the signal, from the server if no cache holds it, only to use its descriptor path.
	 */
	public void freeFromMemory(String path) { freeFromMemory(getSig(path)); }

	public void ensureOnDisk(String path) {
		final boolean writeInhbitInitial = writeInhibit;
		
		// Write inhibit is lifted for this call so that a server fetch inside getSig writes the
		// signal to disk.
		if(writeInhibit) {
			System.out.println("JetMDSFetcher.ensureOnDisk('" + path + "') is ignoring writeInhibit.");
			writeInhibit = false;
		}
		try {
			final Signal sig = getSig(path);
			// A signal served from memory may never have been written, so the disk is checked and
			// written explicitly.
			if(cacheRoot != null && getFromDisk(sig.getDescriptor()) == null) writeToCache(sig); // a memory copy may never have been written
		} finally {
			// Restored in finally, so a failed fetch does not leave writing enabled.
			writeInhibit = writeInhbitInitial;
		}
	}

	public void ensureOnDisk(SignalDesc sigDesc) {
		final boolean writeInhbitInitial = writeInhibit;
		
		if(writeInhibit) {
			System.out.println("JetMDSFetcher.ensureOnDisk('" + sigDesc.toString() + "') is ignoring writeInhibit.");
			writeInhibit = false;
		}
		try {
			final Signal sig = getSig(sigDesc);
			// Checks the caller's descriptor directly instead of the signal's, which saves a step
			// compared with the path form.
			if(cacheRoot != null && getFromDisk(sigDesc) == null) writeToCache(sig); // a memory copy may never have been written
		} finally {
			writeInhibit = writeInhbitInitial;
		}
	}
	
	
	
}
