package mds;

import base.SignalFetcher;

import descriptors.JET.PPFDesc;
import descriptors.SignalDesc;
import descriptors.mast.IDAMDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import lanvaVio.SettingsManager;

import signals.Signal;
import signals.mast.IDAM;

/**
 * Fetches signals by looking first in an in-memory list, then in an HDF disk cache under
 * cacheRoot, then from MDSPlus, and writes MDSPlus results back to the caches that are enabled.
 */
public class MastMDSFetcher implements SignalFetcher {
	private static MastMDSFetcher defaultInstance;
	/**
	 * Request timeout passed to the MDS connection
	 */
	public final static int requestTimeout = 30000;
	/**
	 * Lookups scan this linearly and compare descriptor paths ignoring case.
	 */
	Vector<Signal> memCache = new Vector<Signal>();
	boolean useMemoryCache = false;

	// verbosity control
	private boolean quiet = false;
	public boolean isQuiet() {
		return quiet;
	}
	public void setQuiet(final boolean quiet) {
		this.quiet = quiet;
	}

	// disk cache flag (write)
	private boolean writeInhibit = false;
	public boolean isWriteInhibited() {
		return writeInhibit;
	}
	public void setWriteInhibit(final boolean writeInhibit) {
		this.writeInhibit = writeInhibit;
	}

	public void setUseMemoryCache(final boolean useMemoryCache) {
		this.useMemoryCache = useMemoryCache;
	}

	/**
	 * Returns the live connection, which is null when no host was given.
	 */
	public MdsPlus pinchMDSConnection() { return mdsConn; }

	private String cacheRoot;
	private MdsPlus mdsConn;

	public MastMDSFetcher() {
		// Port -1 means the server setting must carry the port as "host:port".
		this(getDefaultServer(), -1, SignalDesc.getDefaultCachePath(), false);
	}

	/**
	 * Construct a MdsFetcher that uses specified local cachePath and the automatically chosen server. 
	 */
	public MastMDSFetcher(final String cachePath) {
		this("auto", -1, cachePath, false);
	}

	public MastMDSFetcher(final String cachePath, final boolean connectImmeadiately) {
		this("auto", -1, cachePath, connectImmeadiately);
	}

	/**
	 * Construct a MdsFetcher that uses specified local cachePath and a remote server. 
	 *  
	 * @param hostAndPort in the format: "host_name:port_number"
	 */
	public MastMDSFetcher(final String cacheRoot, final String hostAndPort) {
		this(hostAndPort, -1, cacheRoot, false);
	}

	public MastMDSFetcher(final String host, final int port, final String cacheRoot) {
		this(host, port, cacheRoot, false);
	}

	/**
	 * A null cacheRoot disables disk reads and forces write inhibit. A null or empty host leaves
	 * mdsConn null, so only the caches can answer.
	 */
	public MastMDSFetcher(String host, int port, String cacheRoot, final boolean connectImmeadiately) {
		if (cacheRoot != null) {
			// cacheRoot
			cacheRoot = stripMultiSlashes(cacheRoot);
			if (cacheRoot.endsWith("/")) {
				this.cacheRoot = cacheRoot;
			} else {
				this.cacheRoot = cacheRoot + "/";
			}
		}
		// take the server of the settings ("host:port", split below)
		if ("auto".equalsIgnoreCase(host)) {
			host = getDefaultServer();
			port = -1;
		}

		// set up mds if hostname is set
		if (host != null && host.length() > 0) {
			// grab port if embedded
			if (port < 0) {
				// Exactly one colon is required, e.g. "server:8000" gives host "server" and port
				// 8000. A non-numeric port throws NumberFormatException.
				final String[] parts = host.split(":");
				if (parts.length != 2) throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
				host = parts[0];
				port = Integer.parseInt(parts[1]);
			}
			// quiet is always false here, because no setter can run before the constructor.
			mdsConn = new MdsPlus(host, port, quiet, connectImmeadiately, requestTimeout, true);
		} else {
			mdsConn = null;
		}

		// check the disk cache
		if (cacheRoot != null) {
			try {
				// Only the presence of a readable "writeInhibit" file in cacheRoot matters. Its
				// contents are never read.
				new FileInputStream(this.cacheRoot + "writeInhibit").close();
				if (!quiet) System.out.println("MastMDSFetcher disk cache write inhibit enabled.");
				writeInhibit = true;
			} catch (final IOException err) {
				writeInhibit = false;
			}
		} else {
			writeInhibit = true;
		}
	}

	/**
	 * One replaceAll pass can leave doubles behind, so repeat until the length stops shrinking,
	 * e.g. "a////b" becomes "a//b" and then "a/b".
	 */
	private static String stripMultiSlashes(String in) {
		while (true) {
			final String tmp = in;
			in = tmp.replaceAll("//", "/");
			if (in.length() < tmp.length()) continue;
			break;
		}
		return in;
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	public void destroy() {
		if (mdsConn != null) mdsConn.close();
	}

	@Override
	public Signal getSig(final String path) {
		return getSig(path, false);
	}

	public Signal getSig(String path, final boolean overrideCaches) {
		path = stripMultiSlashes(path);
		return getSig(new IDAMDesc(path), overrideCaches);
	}

	@Override
	public Signal getSig(final SignalDesc signalDesc) {
		return getSig(signalDesc, false);
	}

	/**
	 * overrideCaches skips both cache lookups, but the fresh MDSPlus result is still stored in the
	 * enabled caches.
	 */
	public Signal getSig(final SignalDesc desc, final boolean overrideCaches) {
		Signal sig;
		if (!overrideCaches) {
			// is it in the mem cache?
			sig = getFromMemory(desc);
			if (sig != null) return sig;

			// is it in the disk cache?
			sig = getFromDisk(desc);
			if (sig != null) return sig;
		}

		// contact MDSPlus itself
		sig = getFromMDS(desc);
		if (sig != null) return sig;

		// Reached only when nothing was cached and there is no connection. MDSPlus failures throw
		// inside doMDSGetSignal instead.
		throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: " + desc);
	}

	private Signal getFromMemory(final SignalDesc signalDesc) {
		for (int i = 0; i < memCache.size(); i++)
			if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(signalDesc.path()))
				return memCache.elementAt(i);
		return null;
	}
	/**
	 * Only IDAMDesc signals are read from disk. A missing file is a plain miss, and other IO
	 * errors print a warning and also count as a miss.
	 */
	private Signal getFromDisk(final SignalDesc desc) {
		if (cacheRoot == null) return null;
		try {
			Signal sig;
			if (desc instanceof IDAMDesc) {
				final IDAMDesc idamDesc = (IDAMDesc)desc;
				sig = new IDAM(cacheRoot, idamDesc);
				// add to memcache
				if (useMemoryCache) addToMemory(sig);
				return sig;
			}
		} catch (final FileNotFoundException e) {
			return null;
		} catch (final IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '" +  desc + "': " + e.getMessage());
			return null;
		}
		return null;
	}

	/**
	 * Entries whose path equals the new one, ignoring case, are removed before the new signal is
	 * appended.
	 */
	private void addToMemory(final Signal sig) {
		// remove if this is already in memCache
		for (int i = 0; i < memCache.size(); i++)
			if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()))
				memCache.remove(i);
		// add to memCache
		memCache.add(sig);
	}

	@Override
	public void freeFromMemory(final Signal sig) {
		for (int i = 0; i < memCache.size(); i++)
			if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()))
				memCache.remove(i);
	}

	@Override
	public final void clearMemoryCache() {
		memCache.clear();
	}

	public void writeToCache(final Signal sig) {
		// Throws instead of silently skipping. An IO failure while writing is only logged.
		if (cacheRoot == null || writeInhibit) throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		try {
			sig.writeToCache(cacheRoot);
		} catch (final IOException err) {
			System.err.println("WARNING: Supposed to be caching but " + cacheRoot + sig.getDescriptor().path() + " couldn't be written:\n" + err.getMessage());
			err.printStackTrace();
		}
	}
	public void writeToCacheE(final Signal sig) {
		if (cacheRoot == null || writeInhibit) throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		try {
			sig.writeToFile(cacheRoot + "/" + sig.getDescriptor().path() + "E.hdf");
		} catch (final IOException err) {
			System.err.println("WARNING: Supposed to be caching but " + cacheRoot + sig.getDescriptor().path() + " couldn't be written:\n" + err.getMessage());
			err.printStackTrace();
		}

	}

	private Signal getFromMDS(final SignalDesc desc) {
		// Without a connection this returns null. Otherwise doMDSGetSignal either returns a signal
		// or throws.
		if (mdsConn == null) return null;
		final Signal sig = doMDSGetSignal(desc);
		// add to memcache?
		if (useMemoryCache) addToMemory(sig);
		// cache to disk if writing is not inhibited
		if (sig != null && cacheRoot != null && !writeInhibit) {
			writeToCache(sig);
		}
		return sig;
	}
	private Signal doMDSGetSignal(final SignalDesc desc) {
		// general worker function to get data from MDS+

		if (!quiet) System.out.print("MDSPlus request for '" + desc + "': ");
		int rank;

		// construct the MDS call
		try {
			String dataRequestStr;
			MDSData mdsData;
			if (desc instanceof IDAMDesc) {
				final IDAMDesc idamDesc = (IDAMDesc)desc;
				if (idamDesc.getUid().length() > 0) throw new RuntimeException("IDAM signal descriptor contains user id, not yet implemented");
				// Sequence 0 adds nothing. For example, pulse 12345 with seq 2 gives the argument
				// "12345/2".
				final String seq = (idamDesc.getSeq() != 0) ? "/" + idamDesc.getSeq() : "";
				// The result is stored in the server variable _sig so that the later dim_of
				// requests can refer to it.
				dataRequestStr = "_sig=" + (idamDesc.isErrorSignal() ? "idamgeterrorapi" : "idamgetapi") + "(\"" + idamDesc.getSignalName() + "\",\"" + idamDesc.getPulse() + seq + "\")";
			} else {
				throw new IllegalArgumentException("Unknown type of signal '" + desc + "'");
			}

			// signal data
			if (!quiet) System.out.print("Signal call...");
			mdsData = mdsConn.makeRequest(dataRequestStr);
			if (!mdsData.isStatusOK()) throw new RuntimeException("Could not read signal '" + desc + "': " + mdsData.GetErrorString());
			if (!quiet) System.out.print("OK, ");
		
			// handle data not being present
			if (mdsData.isString()) throw new RuntimeException("Request for signal '" + desc + "' returned a string: '" + mdsData.String() + "'");
			// Closes the connection and builds a new one with the same host, port and endianness
			// setting, then reruns the whole request once, which sets _sig again on the new one.
			if (mdsData.dims.length <= 0) {
				// reconnect and retry once
				mdsConn.close();
				mdsConn = new MdsPlus(mdsConn.getHost(), mdsConn.getPort(), false, true, requestTimeout, mdsConn.getFlipEndianess());
				mdsData = mdsConn.makeRequest(dataRequestStr);
				if (mdsData.dims.length <= 0) throw new RuntimeException("Request for signal '" + desc + "' returned empty. (doesn't exist?)");
			}

			rank = mdsData.getRank();
			// Rank-3 data keeps only its first two dimensions and is then handled as 2D.
			if (rank == 3) {
				// strip out the last dimension
				mdsData.dims = new int[] { mdsData.dims[0], mdsData.dims[1] };
				rank = 2;
			}
			
			// rotate 2D PPF data
			if ((desc instanceof PPFDesc) && rank == 2) mdsData.rotate2DData();
			
			// same for IDAM 
			if ((desc instanceof IDAMDesc) && rank == 2) mdsData.rotate2DData();
			

			// extract data in correct order and make object
			final int[] dataDims = mdsData.getDimsFastestLast();
			Object x = null; // dim0 (space from first dim)
								// => data [t][x] (if data rank is 2D)
			final Object t; // dim1 (or last dim if rank=1)

			final Object data = mdsData.getArray();
		
			// get time vector
			if (!quiet) System.out.print("tVec...");
			// For rank 1 this is dim_of(_sig,0). For rank 2 it is dim_of(_sig,1).
			mdsData = mdsConn.makeRequest("dim_of(_sig," + (rank -1) + ")");
			if (!mdsData.isStatusOK()) throw new RuntimeException("Could not T vector of signal '" + desc + "': " + mdsData.GetErrorString());
			if (!quiet) System.out.print("OK, ");
		
			if (mdsData.getRank() != 1) {
				throw new MdsPlusException("Wrong number of dims for time vector of signal '" + desc + "' (" + mdsData.getRank() + ")");
			} else if (mdsData.getDimsFastestLast()[0] != dataDims[(rank - 1)]) {
				throw new MdsPlusException("Number of elements in time vector of signal '" + desc + "' (" + mdsData.getDimsFastestLast()[0] + ") does not match length of that" +
												"dimension of data (" + dataDims[(rank - 1)] + ")");
			} else {
				t = mdsData.getArray();
			}
		
			// get x
			if (rank > 1) {
				if (!quiet) System.out.print("xVec...");
				mdsData = mdsConn.makeRequest("dim_of(_sig,0)");
				if (!mdsData.isStatusOK()) throw new RuntimeException("Could not X vector of signal '" + desc + "': " + mdsData.GetErrorString());
				if (!quiet) System.out.print("OK, ");

				if (mdsData.getRank() != 1) {
					throw new MdsPlusException("Wrong number of dims for X vector of signal '" + desc + "' (" + mdsData.getRank() + ")");
				} else if (mdsData.getDimsFastestLast()[0] != dataDims[0]) {
					throw new MdsPlusException("Number of elements in X vector of signal '" + desc + "' (" + mdsData.getDimsFastestLast()[0] + ") does not match length of that" +
													"dimension of data (" + dataDims[0] + ")");
				} else {
					x = mdsData.getArray();
				}
			}

			// build the signal
			final Signal sig;
			if (desc instanceof IDAMDesc) {
				final IDAMDesc idamDesc = (IDAMDesc)desc;
				// Rank 1 builds the signal from data and time. Rank 2 also passes x.
				if (rank == 1) {
					sig = new IDAM(idamDesc, data, t);
				} else if (rank == 2) {
					sig = new IDAM(idamDesc, data, x, t);
				} else {
					throw new RuntimeException("Data for signal '" + desc + "' from MDS+ is " + rank + "D, was expecting 1D or 2D for PPF");		
				}
			} else {
				throw new RuntimeException("Unknown descriptor: " + desc.getClass().getName());
			}

			if (!quiet) System.out.println("All Done.");
			return sig;

		} catch (final MdsPlusException err) {
			throw new RuntimeException("Cannot get " + desc + " from MDSPlus: " + err.toString());
		}
	}

	@Override
	public String getCacheRoot() {
		return cacheRoot;
	}

	@Override
	public boolean isCachingToDisk() {
		// caching is permitted
		if (cacheRoot != null && !writeInhibit) return true;
		return false;
	}
	public boolean isCachingToMemory() {
		return useMemoryCache;
	}
	
	public final void dumpMemoryCache() {
		for (final Signal s : memCache)
			System.out.println(s);
	}
	
	/**
	 * This writes to disk only when the signal comes from MDSPlus and writing is allowed. A cache
	 * hit returns without writing.
	 */
	public void ensureOnDisk(final String path) {
		getSig(path);
	}

	/**
	 * Get the default singleton instance if it exists
	 * @return will return null if an instance of MdsFetcher has not been created 
	 */
	public static MastMDSFetcher getExistingDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * Get the default singleton instance, creating it if necessary.
	 */
	public static MastMDSFetcher defaultInstance() {
		if (defaultInstance == null) {		
			defaultInstance = new MastMDSFetcher();
		}
		return defaultInstance;
	}

	public static String getDefaultServer() {
		// The value must be in "host:port" form, because the default constructor passes port -1.
		return SettingsManager.defaultGlobal().getProperty("data-signals.server.mast", "mdsserver.example:8000");
	}
}
