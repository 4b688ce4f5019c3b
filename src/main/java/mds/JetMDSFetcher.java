package mds;

import base.SignalFetcher;

import descriptors.JET.GetByteXDesc;
import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import descriptors.SignalDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import midaRen.MidaRen;

import lanvaVio.SettingsManager;

import signals.JET.GetByteXSig;
import signals.JET.JPF;
import signals.JET.PPF;
import signals.Signal;

public class JetMDSFetcher implements SignalFetcher {
	public static final int requestTimeout = 30000;
	
	private static JetMDSFetcher defaultInstance = null;
	
	/**The in-memory cache of signal data.
	 * 
	 */
	Vector<Signal> memCache = new Vector<Signal>();

	/**A flag that toggles whether memory caching is enabled.
	 * 
	 */
	boolean useMemoryCache = false;

	private boolean quiet = false;
	
	public boolean isQuiet() {
		return quiet;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	private boolean writeInhibit = false;

	private String cacheRoot;
	
	private MdsPlus mdsConn;

	public boolean isWriteInhibited() {
		return writeInhibit;
	}

	public void setWriteInhibit(boolean writeInhibit) {
		this.writeInhibit = writeInhibit;
	}

	public void setUseMemoryCache(boolean useMemoryCache) {
		this.useMemoryCache = useMemoryCache;
	}

	/**
	 * Only use this if you really know what you are doing.
	 * 
	 * @return The MDSPlus connection object.
	 */
	public MdsPlus pinchMDSConnection() {
		return mdsConn;
	}

	/**
	 * Create a JetMDSFetcher that connects to the default server, using the
	 * default cache path.
	 */
	public JetMDSFetcher() {
		this(getDefaultServer(), -1, SignalDesc.getDefaultCachePath(), false);
	}

	/**
	 * Deprecated form: always throws, since the server is given as "auto".
	 * 
	 * @param cachePath
	 *            Directory to cache to.
	 */
	public JetMDSFetcher(String cachePath) {
		this("auto", -1, cachePath, false);
	}

	/**
	 * Deprecated form: always throws, since the server is given as "auto".
	 * 
	 * @param cachePath
	 *            Directory to cache to.
	 * @param connectImmeadiately
	 *            If true, immeadiately connect to MDSPlus.
	 */
	public JetMDSFetcher(String cachePath, boolean connectImmeadiately) {
		this("auto", -1, cachePath, connectImmeadiately);
	}

	/**
	 * Create a JetMDSFetcher
	 * 
	 * @param cacheRoot  Directory to cache to. If set to null then no cache. Does not connect immeadiately.
	 * @param mdsHostAndPort Server given as 'host:port'.
	 */
	public JetMDSFetcher(String cacheRoot, String mdsHostAndPort) {
		this(mdsHostAndPort, -1, cacheRoot, false);
	}

	/**
	 * Creates a JetMDSFetcher pointing to the given server and port, with the
	 * given cacheRoot. Does not connect immeadiately.
	 * 
	 * @param mdsHost
	 *            Hostname of the MDSPlus server to connect to.
	 * @param mdsPort
	 *            Port. If negative, mdsHost must be given as 'host:port'.
	 * @param cacheRoot
	 *            A directory on disk to use for caching. If null, no cache is
	 *            used.
	 */
	public JetMDSFetcher(String mdsHost, int mdsPort, String cacheRoot) {
		this(mdsHost, mdsPort, cacheRoot, false);
	}
	
	/**
	 * 
	 * Creates a JetMDSFetcher pointing to the given server and and given
	 * the cacheRoot for reading/writing
	 * 
	 * @param mdsHost
	 *            Hostname of the MDSPlus server to connect to.
	 * @param mdsPort
	 *            Port. If negative, mdsHost must be given as 'host:port'.
	 * @param cacheRoot 
	 *            A directory on disk to use for caching. If null, no cache is
	 *            used.
	 * @param connectImmeadiately
	 *            If true, immeadiately connect to MDSPlus.
	 */
	public JetMDSFetcher(String mdsHost, int mdsPort, String cacheRoot, boolean connectImmeadiately) {
		//Fix up the path
		if(cacheRoot != null) {
			// Remove duplicate slashes
			
			cacheRoot = stripMultiSlashes(cacheRoot);
			
			// Stored with exactly one trailing slash so cache file paths can be appended directly.
			if (cacheRoot.endsWith("/")) {
				this.cacheRoot = cacheRoot;
			} else {
				this.cacheRoot = cacheRoot + "/";
			}
		}
		//Fix up the hostname bit
		// The old "auto" server setting is deprecated and no longer supported.
		if (("auto".equalsIgnoreCase(mdsHost))) {
			throw new RuntimeException(
					"Deprecated: The SettingsManager architecture has been modified. "+
					"You can use theMinervaSettings by passing MinervaSettings.instance() into the constructor, or, if Minerva itself"+
					"isn't linked in, just use new XXXMDSFetcher(new SettingsManager('minerva'))");
		}
		

		if (mdsHost != null && mdsHost.length() > 0) {
			// A negative port means the port comes from the host string, e.g. "host:8000" gives
			// host "host" and port 8000; a non-numeric port throws NumberFormatException from
			// parseInt.
			if(mdsPort < 0) {
				String[] parts =  mdsHost.split(":");
				
				if(parts.length != 2)
					throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
				
				mdsHost = parts[0];
				mdsPort = Integer.parseInt(parts[1]);
			}
			
			// quiet is always false here, since setQuiet cannot have run before the constructor.
			mdsConn = new MdsPlus(mdsHost, mdsPort, quiet, connectImmeadiately, requestTimeout, true);
		} else {
			// With no host, getFromMDS returns null, so only cached signals can be fetched.
			mdsConn = null;
		}
		
		//Check the write inhibit flag file. If it's not there, writing is AOK. 
		if (cacheRoot != null) {
			// The presence of a file named writeInhibit disables disk writes; a null cacheRoot
			// always inhibits writes.
			try {
				new FileInputStream(this.cacheRoot + "writeInhibit").close();
				if (!quiet)
					System.out.println("JetMDSFetcher disk cache write inhibit enabled.");
				writeInhibit = true;
			} catch (IOException err) {
				writeInhibit = false;
			}
		} else {
			writeInhibit = true;
		}
	}


	/**
	 * replaceAll does not rescan its own output, so "///" only becomes "//"; repeat until the
	 * length stops shrinking, e.g. "a////b" -> "a//b" -> "a/b".
	 */
	private static String stripMultiSlashes(String in) {
		String tmp;
		while(true) {
			tmp = in;
			in = tmp.replaceAll("//", "/");
			// Repeat until it won't shrink.
			if(in.length() >= tmp.length())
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
		if (mdsConn != null) {
			mdsConn.close();
		}
	}

	@Override
	public Signal getSig(String path) {
		return getSig(path, false);
	}

	public Signal getSig(String path, boolean overrideCaches) {
		// Remove duplicate slashes
		path = stripMultiSlashes(path);
		
		//Determine if this is a JPF/PPF etc signal
		String [] parts = path.split("/");
		
		/*A valid path will look like this:
		 * <machine>/<type>/<signame>
		 * 
		 * <machine> can be "" for JET. "jet" or "jet-offline" could work too. Or a pulse number. (Presumed JET then)
		 * */
		int j=-1;
		// Skip empty parts from leading or repeated slashes. A path with too few non-empty parts
		// runs off the array and throws ArrayIndexOutOfBoundsException.
		do{
			j++;
		}while(parts[j].length() == 0);
		//Now we are at the machine part (if machine is blank, it'll be the pulse number!)
		if(parts[j].matches("^[0-9]*$")) {
			// An all-digit first part is the pulse, so the single advance below lands on the type
			// part; after "jet" or "jet-offline" the machine part is skipped first, so that
			// advance also reaches the type.
			System.out.println("No machine specified, assuming JET");
		}else if(parts[j].equalsIgnoreCase("jet") || parts[j].equalsIgnoreCase("jet-offline")) {
			//Skip the machine (next non empty part)
			do{
				j++;
			}while(parts[j].length() == 0);
		}else{
			throw new IllegalArgumentException("Not a jet or jet-offline pulse");
		}
		//Now we are at the type part
		do{
			j++;
		}while(parts[j].length() == 0);
		
		// Only "ppf" is matched as a prefix, while "jpf" and "getbytex" must match exactly.
		if(parts[j].regionMatches(true, 0, "ppf", 0, 3)) {
			//This is ppfType content
			return getSig(new PPFDesc(path), overrideCaches);
		}else if("jpf".equalsIgnoreCase(parts[j])) {
			//This is jpfType content
			return getSig(new JPFDesc(path), overrideCaches);
		}else if("getbytex".equalsIgnoreCase(parts[j])) {
			return getSig(new GetByteXDesc(path), overrideCaches);
		}else {
			throw new IllegalArgumentException("JET signals must have 3rd level of path starting with 'jpf', 'ppf' or 'getbytex'");
		}
	}

	@Override
	public Signal getSig(SignalDesc signalDesc) {
		return getSig(signalDesc, false);
	}

	public Signal getSig(SignalDesc desc, boolean overrideCaches) {
		// Lookup order is memory, then disk, then MDSPlus. With overrideCaches, both reads are
		// skipped, but the MDSPlus result is still written to the memory and disk caches as usual.
		if (!overrideCaches) {
			Signal sig;

			// See if we can get it from memory
			sig = getFromMemory(desc);
			if (sig != null) {
				return sig;
			}

			// Or maybe they're on disk
			sig = getFromDisk(desc);
			if (sig != null) {
				return sig;
			}
		}

		// Caches are either overridden or missed, so go to MDS now
		Signal sig = getFromMDS(desc);
		if (sig != null) {
			return sig;
		}
		// Reached when there is no connection; MDSPlus failures throw from doMDSGetSignal before
		// this.
		throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: " + desc);
	}

	private Signal getFromMemory(SignalDesc signalDesc) {
		for (int i = 0; (i < memCache.size()); i++) {
			// Matching is by descriptor path, ignoring case, so paths differing only in case share
			// one entry.
			if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(signalDesc.path())) {
				return memCache.elementAt(i);
			}
		}
		return null;
	}

	private Signal getFromDisk(SignalDesc desc) {
		if (cacheRoot == null)
			return null;
		
		//Try to read.
		try {
			Signal sig;
			if (desc instanceof PPFDesc) {
				sig = new PPF(cacheRoot, (PPFDesc) desc);
			}else if (desc instanceof JPFDesc) {
				sig = new JPF(cacheRoot, (JPFDesc) desc);
			}else if (desc instanceof GetByteXDesc) {
				sig = new GetByteXSig(cacheRoot, (GetByteXDesc) desc);
			}else {
				// If we don't know the type, we can't get it from disk
				return null;
			}
			
			// If read, store it in memory now. Otherwise signal is discarded. 
			if (useMemoryCache)
				addToMemory(sig);
			
			return sig;
		}catch (FileNotFoundException e) {
			// Couldn't get from disk. 
			return null;
		}catch (IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '" + desc + "': " +e.getMessage());
			return null;
		}
		
	}
	
	private void addToMemory(Signal sig) {
		int i;
		// Drop any entry with the same path first so the cache holds one signal per path and
		// lookups return the newest.
		for (i = 0; i < memCache.size(); i++) {
			if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(
					sig.getDescriptor().path())) {
				memCache.remove(i);
			}
		}
		memCache.add(sig);
	}
	
	/**
	 * Dispose of a signal in memory.
	 * @param sig The signal.
	 */
	public void freeFromMemory(Signal sig) {
		int i;
		for (i = 0; i < memCache.size(); i++) {
			if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(
					sig.getDescriptor().path())) {
				memCache.remove(i);
			}
		}
	}
	
	@Override
	public final void clearMemoryCache() {
		memCache.clear();
	}
	
	/** Writes the signal to the disk cache. Useful for pre-caching
	 * signals to disk before using.
	 * @param sig the signal
	 */
	public void writeToCache(Signal sig) {
		if (cacheRoot == null || writeInhibit) {
			throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		}
		
		try {
			sig.writeToCache(this.cacheRoot);
		}catch(IOException err){
			System.err.println("WARNING: Supposed to be caching but " + this.cacheRoot +
			sig.getDescriptor().path() +
			" couldn't be written:\n"+ err.getMessage());
			err.printStackTrace();
		}
	}

	private Signal getFromMDS(SignalDesc desc) {
		if (mdsConn == null) {
			return null;
		}
		
		Signal sig = doMDSGetSignal(desc);
		
		// Now we've got the signal, we can do housekeeping with the caches. 
		if (useMemoryCache) {
			addToMemory(sig);
		}
		
		// Also, we need to write to the cache if the signal exists and we're allowed to cache. 
		if (sig != null && cacheRoot != null && !writeInhibit) {
			writeToCache(sig);
		}
		
		return sig;
	}

	private Signal doMDSGetSignal(SignalDesc desc) {
		String dataRequestStr;
		Signal sig;
		
		if(!quiet) {
			System.out.print("MDSPlus request for '" + desc + "': ");
		}
		try {
			// 1). Data
			if (desc instanceof PPFDesc) {
				PPFDesc ppfDesc = (PPFDesc) desc;

				// An empty UID falls back to "JETPPF".
				String uid = ppfDesc.getUid().length() > 0 ? ppfDesc.getUid() : "JETPPF";

				// Select the PPF UID on the server before requesting the signal.
				if(!quiet) {
					System.out.print("PPFUID('" + uid + "')...");
				}
				MDSData mdsData = mdsConn.makeRequest("ppfuid('" + uid + "')");
				if(!quiet) {
					System.out.println("Done(" + mdsData.status + "), ");
				}

				int seq = ppfDesc.getSeq();

				// A sequence of 0 or below is left out of the request, e.g. dda "ABC", dtype "XY",
				// seq 3, pulse 100 gives _sig=ppf("ABC/XY/3",100).
				dataRequestStr = "_sig=ppf(\"" + ppfDesc.getDda() + "/" + ppfDesc.getDtype() + (seq > 0 ? ("/" + seq) : "")
						+ "\"," + ppfDesc.getPulse() + ")";
				
			} else if (desc instanceof JPFDesc) {
				JPFDesc jpfDesc = (JPFDesc) desc;

				String jpfNodePath = (jpfDesc.isOffline() ? "off/" : "") + jpfDesc.getSubSystem() + "/" + jpfDesc.getSignal()
						+ jpfDesc.getStartEndAppendString(1);

				if(jpfDesc.getUseGETSCA()) {
					int startIdx = jpfDesc.getStart();
					int endIdx = jpfDesc.getEnd();
					
					// Read the data via GETSCA, with time vector from GETTIM8,
					// limiting the counts to the requested start/end indices.
					dataRequestStr = "_n=\"" + jpfNodePath + "\", "
									+ "_p=" + jpfDesc.getPulse() 
									+ ", getnwds(_n//\"?call=getim\",_p,_kt,_e), "
									+ "_kt=(_kt > 0 ? _kt : 1), "
									+ (((endIdx >= 0)) 
										? ("_kt=min(_kt, "+(endIdx+1)+"), "): "")
									+ ((startIdx >= 0) 
										? ("_kt=_kt-"+startIdx+", "): "")
									+ "gettim8(_n, _p, _tvec, _kt, _e), "
									+ "getnwds(_n, _p, _kd, _e), "
									+ "_kd=(_kd > 0 ? _kd : 1), "
									+ (((endIdx >= 0)) 
										? "_kd=min(_kd, "+(endIdx+1)+"), ": "")
									+ ((startIdx >= 0) 
										? "_kd=_kd-"+startIdx+", ": "")
									+ "getsca(_n, _p, _dvec, _kd, _t, _u, _e), _dvec";
				} else if (jpfDesc.isRaw()) {
					dataRequestStr = "_sig=jpfraw(\"" + jpfNodePath + "\"," + jpfDesc.getPulse() + ")";
				} else {
					dataRequestStr = "_sig=jpf(\"" + jpfNodePath + "\"," + jpfDesc.getPulse() + ")";
				}
				
			} else if (desc instanceof GetByteXDesc) {
				GetByteXDesc getbytexDesc = (GetByteXDesc) desc;

				dataRequestStr = String.format("_ier=-1, _nb=%d, getbytex('%s', %d, "
						+ "_sig, _nb, _ier, %d, %d, %d), _sig", getbytexDesc.getLength(), getbytexDesc.getNode(),
						getbytexDesc.getPulse(), getbytexDesc.getStart(), getbytexDesc.getOrder(), getbytexDesc.getSzType());

			} else {
				throw new IllegalArgumentException("Unknown type of signal '" + desc + "'");
			}
			
			if(!quiet)
				System.out.print("Signal call...");

			// Get the signal data
			// If the signal exists, then we need to grab the other info:
			// t/x
			MDSData mdsData = mdsConn.makeRequest(dataRequestStr);

			if (!mdsData.isStatusOK()) {
				throw new RuntimeException("Could not read signal '" + desc + "': " + mdsData.GetErrorString());
			}
			if (mdsData.isString()) {
				if(!quiet)
					System.out.println("failed(String:" + mdsData.String() + ").");
				throw new RuntimeException("Request for signal '" + desc + "' returned a string: '" + mdsData.String() + "'");
			} else if (mdsData.dims.length <= 0) {
				if(!quiet)
					System.out.println("failed(dims=0).");
				throw new RuntimeException("Request for signal '" + desc
						+ "' returned empty. (doesn't exist?)");
			}

			int rank = mdsData.getRank();
			
			if(!quiet)
				System.out.print("OK, ");

			// Must run before getDimsFastestLast so dataDims and the x-length check see the
			// rotated shape.
			if (desc instanceof PPFDesc && rank == 2) {
				// 2D PPFs are returned with y as the contiguous dimension
				// (iDim=0) and x as the slowest varying dimension (iDim=1). We
				// want to make arr[y][x];
				mdsData.rotate2DData();
			}

			int dataDims[] = mdsData.getDimsFastestLast();
			Object data, t, x = null;

			// Raw JPFs take the reply's data as is, with no time vector request.
			if(desc instanceof JPFDesc && ((JPFDesc)desc).isRaw()) {
				sig = new JPF((JPFDesc)desc, mdsData.data);
			} else if(desc instanceof GetByteXDesc){
				data = mdsData.getArray();
				sig = new GetByteXSig((GetByteXDesc)desc, data);
			} else {
				data = mdsData.getArray();

				// 2). Time vector (or coordinate vector in non-time-like dimension
				if(!quiet)
					System.out.print("tVec...");
				if(desc instanceof JPFDesc && ((JPFDesc)desc).getUseGETSCA())
					mdsData = mdsConn.makeRequest("_tvec");
				else {
					// Time is the last dimension of _sig; x, if present, is dimension 0.
					mdsData = mdsConn.makeRequest("dim_of(_sig," + (rank - 1) + ")");
				}

				if (!mdsData.isStatusOK()) {
					if(!quiet)
						System.out.println("Failed(No tvec).");
					throw new RuntimeException("Could not T vector of signal '" + desc + "': " + mdsData.GetErrorString());
				}

				if(!quiet)
					System.out.print("OK, ");

				if (mdsData.getRank() != 1) {
					if(!quiet)
						System.out.println("Failed(Bad tvec).");
					throw new MdsPlusException("Wrong number of dims for time vector of signal '" + desc + "' ("
							+ mdsData.getRank() + ")");
				}

				t = mdsData.getArray();

				// Extra stuff if rank > 1 for the 2D data
				if (rank > 1) {
					// 3). X vector if >=2D)
					if(!quiet)
						System.out.print("xVec...");
					mdsData = mdsConn.makeRequest("dim_of(_sig,0)");

					if (!mdsData.isStatusOK()) {
						throw new RuntimeException("Could not X vector of signal '" + desc + "': " + mdsData.GetErrorString());
					}
					
					if(!quiet)
						System.out.print("OK, ");

					if (mdsData.getRank() != 1) {
						throw new MdsPlusException("Wrong number of dims for X vector of signal '" + desc + "' ("
								+ mdsData.getRank() + ")");

					} else if (mdsData.getDimsFastestLast()[0] != dataDims[0]) {
						throw new MdsPlusException("Number of elements in X vector of signal '" + desc + "' ("
								+ mdsData.getDimsFastestLast()[0] + ") does not match length of that"
								+ "dimension of data (" + dataDims[0] + ")");
					}

					x = mdsData.getArray();
				}

				// Put it all together
				if (desc instanceof PPFDesc) {

					PPFDesc ppfDesc = (PPFDesc) desc;
					if (rank == 1) {
						sig = new PPF(ppfDesc, data, t);
					} else if (rank == 2) {
						sig = new PPF(ppfDesc, data, x, t);
					} else {
						throw new RuntimeException("Data for signal '" + desc + "' from MDS+ is " + rank
								+ "D, was expecting 1D or 2D for PPF");
					}

					// We still need to get some more info on PPFs.
					getPPFExtraInfo((PPF) sig);

				} else {
					if (rank == 1) {
						// Yes, it's a JPF
						sig = new JPF((JPFDesc) desc, data, t);
					} else {
						throw new RuntimeException("Data for signal '" + desc + "' from MDS+ is " + rank
								+ "D, was expecting 1D for JPF");
					}

				}
			}

			if(!quiet)
				System.out.println("All Done.");

		}catch (MdsPlusException err) {
			if(!quiet)
				System.out.println("FAILED.");
			throw new RuntimeException("Cannot get " + desc + " from MDSPlus: " + err.toString());
		}
		
		return sig;
	}

	private void getPPFExtraInfo(PPF sig) {
		
		PPFDesc ppfDesc = sig.getDescriptor();
		MDSData mdsData;
		
		if(!quiet)
			System.out.print("PPFDTI() ... ");
			// This request always runs; only the print above depends on quiet. The blank strings
			// set the sizes of the buffers passed by reference, so the comment holds at most 24
			// characters and the units 8.
			mdsData = mdsConn.makeRequest("_cmt=\"                        \"," + 
					"_ierr=-1, _nx=-1, _nt=-1," +
					"_fmt=\" \", _units=\"        \"," + 
					"_sstat=-1, _ustat=-1," + 
					"build_call(*, *, \"ppfdti_\",long(" + ppfDesc.getPulse() + ")," + 
					"long(" + ppfDesc.getSeq() + ")," + 
					"\"" + ppfDesc.getDdaFourCharUCase() + "\"," + 
					"\"" + ppfDesc.getDtypeFourCharUCase() + "\"," + 
					"ref(_nx), ref(_nt)," + 
					"ref(_fmt), ref(_units)," + 
					"ref(_cmt), ref(_sstat)," + 
					"ref(_ustat), ref(_ierr))," + 
					"[_ierr,_sstat,_ustat]");
		
		
		if (!mdsData.isStatusOK()) {
			throw new RuntimeException("Could not get PPF datatype info for signal '" + ppfDesc + "': "
					+ mdsData.GetErrorString());
		}
		
		if(!quiet)
			System.out.print("OK, ");
		
		// Returned as [ierr, sstat, ustat]
		int [] ret = (int [])mdsData.getArray();
		
		// IERR is the first element; any nonzero value aborts before flags, comment or units are
		// set.
		if(ret[0] != 0) {
			throw new RuntimeException("Could not get PPF datatype info for signal '" + ppfDesc
					+ "': ppfdti() returned IERR = " + ret[0]);
		}
	
		// Get system and user status flags. 
		sig.setSystemStatusFlag(ret[1]);
		sig.setUserStatusFlag(ret[2]);
	
		// Get comment.
		mdsData = mdsConn.makeRequest("_cmt");
		sig.setComment(mdsData.String());
	
		// ...and units.
		mdsData = mdsConn.makeRequest("_units");
		sig.setDataUnits(mdsData.String());
	}

	/**
	 * Returns the latest shot number that is stored in MDSPlus. 
	 *
	 * @return the shot number
	 */
	public int getLatestPulse() {
		// ppfgo_ is called first, then pdmsht_ writes the pulse into _maxShot, which is returned
		// as a one-element int array.
		MDSData mdsData = mdsConn.makeRequest(
				"build_call(*, *, \"ppfgo_\", 0, 0, 0, 0), "
				//Initialise
				+"_maxShot=0,"
				//Put the pulse number into _maxShot.
				+"build_call(*, *, \"pdmsht_\", ref(_maxShot)),"
				//Return this pulse number.
				+"_maxShot");
		return ((int [])mdsData.getArray())[0];
	}
	
	@Override
	public String getCacheRoot() {
		return cacheRoot;
	}

	@Override
	public boolean isCachingToDisk() {
		// Disk writes need both a cache directory and no write inhibit.
		if (cacheRoot != null && !writeInhibit) {
			return true;
		}
		return false;
	}
	
	public boolean isCachingToMemory(){
		return this.useMemoryCache;
	}
	
	public final void dumpMemoryCache() {
		for(Signal s: memCache) {
			System.out.println(s);
		}
	}
	
	public void freeFromMemory(String path) {
		// getSig may fetch from MDSPlus, and cache the signal, before the signal is freed.
		freeFromMemory(getSig(path));
	}
	
	/** Force a signal to be written to the disk cache (overrides writeInhibit)
	 * @param path PPF path
	 */
	public void ensureOnDisk(String path) {
		boolean writeInhbitInitial = this.writeInhibit;
		if(this.writeInhibit) {
			System.out.println("JetMDSFetcher.ensureOnDisk('"+path+"') is ignoring writeInhibit.");
			// writeInhibit is only lowered for this call and restored in the finally block, even
			// when the fetch throws. A signal found in memory but not on disk is written too; one
			// already on disk is not written again.
			this.writeInhibit = false;
		}
		
		try {
			Signal sig = getSig(path); //Gets signal, may not use memory, writes to disk.
			if (cacheRoot != null && getFromDisk(sig.getDescriptor()) == null)
				writeToCache(sig);
		} finally {
			this.writeInhibit = writeInhbitInitial;
		}
	}

	/** Force a signal to be written to the disk cache (overrides writeInhibit)
	 * @param sigDesc Signal descriptor
	 */
	public void ensureOnDisk(SignalDesc sigDesc) {
		boolean writeInhbitInitial = this.writeInhibit;
		if(this.writeInhibit) {
			System.out.println("JetMDSFetcher.ensureOnDisk('"+sigDesc.toString()+"') is ignoring writeInhibit.");
			// writeInhibit is only lowered for this call and restored in the finally block, even
			// when the fetch throws. A signal found in memory but not on disk is written too; one
			// already on disk is not written again.
			this.writeInhibit = false;
		}
		
		try {
			Signal sig = getSig(sigDesc); //Gets signal, may not use memory, writes to disk.
			if (cacheRoot != null && getFromDisk(sigDesc) == null)
				writeToCache(sig);
		} finally {
			this.writeInhibit = writeInhbitInitial;
		}
	}
	
	/** Get JPF as bytes
	 * @param path
	 * @return
	 */
	public byte[] getRawJPF(String path) {
		return (byte[]) getSig(path).getData();
	}
	
	/** Get a 2D dataset with sensible orientation, i.e., x is fastest varying... since by default the CDF dimensions are [y][x], we tranpose 
	 * @param path
	 * @return arr[x][y] i.e., x is fastest varying, y is slowest varying
	 */
	public double[][] get2DData(String path) {
		// Signal data is held as [y][x]; transposing returns [x][y].
		return MidaRen.transpose((double[][])getSig(path).getDataAsType(double.class));				
	}

	/** Get 1D data from a path
	 * @param path
	 * @return
	 */
	public double[] get1DData(String path) {
		return (double[])getSig(path).getDataAsType(double.class);				
	}
	
	/** Get coordinate time data.
	 * @param path
	 * @return
	 */
	public double[] getTimeVector(String path) {
		Signal s = getSig(path);
		// Time is the last coordinate dimension, matching the dim_of(_sig, rank - 1) request.
		return (double[])s.getCoordsAsType(s.getRank()-1, double.class);
	}

	/** Get coordinate x data.
	 * @param path
	 * @return
	 */
	public double[] getXVector(String path) {
		return (double[])getSig(path).getCoordsAsType(0, double.class);
	}
	
	/**
	 * @return  an existing JetMDSFetcher that has been created as the default,
	 * or null if no fetcher has been created.
	 */
	public static JetMDSFetcher getExistingDefaultInstance() {
		return defaultInstance;
	}
	
	/**
	 * @return The default instance of a JetMDSFetcher. This will be created
	 * if necessary for you (with default cache locations). 
	 */
	public static JetMDSFetcher defaultInstance() {
		// Created lazily on first call with the default server and cache path; later calls return
		// the same instance.
		if (defaultInstance == null) {
			defaultInstance = new JetMDSFetcher();
		}
		return defaultInstance;
	}
	
	/** The current default server to use for the JET MDSPLus database.
	 * From a settings file first. If this doesn't exist then operating-system specific defaults
	 * are used.
	 */
	public static final String getDefaultServer() {
		// The settings value takes precedence; otherwise the fallback server depends on whether
		// the OS name starts with "Windows".
		return SettingsManager.defaultGlobal().getProperty("data-signals.server.jet",
				//Windows uses a different server than other systems
				System.getProperty("os.name").startsWith("Windows")? 
						("mds-gateway.example:8765") : 
						("mds-server.example:8000"));
	}
}
