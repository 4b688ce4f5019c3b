package mds;

import base.SignalFetcher;

import descriptors.SignalDesc;
import descriptors.tj2.TJ2SignalDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import lanvaVio.SettingsManager;

import signals.Signal;
import signals.tj2.TJ2Signal;

/**
 * MDS Plus data fetcher/cacher for TJ2 fusion code.
 * 
 * Fetch TJ2 signals, either offline or online via MDSPlus.
 * 
 * 
 */
public class TJ2MDSFetcher implements SignalFetcher
{
    public static final int requestTimeout = 30000;
    /**
     * A reference to one single static instance of this class, used by default.
     */
    private static TJ2MDSFetcher defaultInstance = null;
    
    /**
     * Signal memory cache
     */
    Vector<Signal> memCache = new Vector<Signal>();
    
    /**
     * Flag to indicate if this signal fetcher should use a memory cache.
     */
    boolean useMemoryCache = false;
    
    /**
     * Suppress console debug messages?
     */
    private boolean quiet = false;
    
    public boolean isQuiet()              {return quiet;}
    public void    setQuiet(boolean quiet){this.quiet = quiet;}
    
    /**
     * Inhibit disk cache write / enable memory cache write.
     */
    private boolean writeInhibit  = false;
    
    /**
     * The path name to root directory for caching or null for no caching
     */
   private String cacheRoot;

   /**
     * The MDS plus connection
     */
   private MdsPlus mdsConn;
   
   /**
    * Inhibit all cache WRITES. Assume that a cache doesn't exist.
    */
   public boolean isWriteInhibited()               { return writeInhibit; }
   public void    setWriteInhibit( boolean writeInhibit ) { this.writeInhibit = writeInhibit; }
   
   /**
    * @param useMemoryCache If set to true us a memory cache.
    */
   public void setUseMemoryCache( boolean useMemoryCache )
   {
     this.useMemoryCache = useMemoryCache;
   }

   /**
    * Direct access to the MDSPlus connection -- please don't use
    * @return a reference to this fetcher's MDSPlus connection
    */
   public MdsPlus pinchMDSConnection()
   {
     return mdsConn;
   }

   
   
    
    
   public TJ2MDSFetcher()
   {
      // getDefaultServer returns "host:port", so a port of -1 makes the constructor split that
      // string.
      this( getDefaultServer(), -1, SignalDesc.getDefaultCachePath(), false );
   }
      
    /**
     * Make a TJ2 MDS signal getter, with the server taken from the local configuration.
     * Cache writing is enabled if cacheRoot is set and write is not inhibited for this cacheRoot.
     * 
     * @param cacheRoot Where to cache TJ2 signals on disk.
     */
    public TJ2MDSFetcher( String cacheRoot )
    {
        // "auto" takes the server from MinervaSettings, or from the built-in fallback.
        this( "auto", -1, cacheRoot, false );
    }
    
    /**
     * Make a TJ2 MDS signal getter, disk caching possible if path supplied.
     * 
     * @param cacheRoot Where to cache TJ2 signals on disk. (null inhibits caching)
     * @param connectImmeadiately Connect to MDS server immediately?
     */
    public TJ2MDSFetcher( String cacheRoot, boolean connectImmeadiately )
    {
        this( "auto", -1, cacheRoot, connectImmeadiately );
    }
    
    /**
     * Create a new connection to MDS server and disk cacher. The cache must exist already (but may be empty).
     * 
     * @param cacheRoot Where to cache TJ2 signals on disk.
     * @param hostPort Name of mdsplus server:port.
     */
    public TJ2MDSFetcher( String cacheRoot, String hostPort )
    {
      this( hostPort, -1, cacheRoot, false );
    }
    
    /**
     * Create a new connection to MDS server and (optionally) disk cacher. The cache must exist already (but may be empty).
     * 
     * @param cacheRoot Name of cache root path or null to inhibit caching.
     * @param host The host on which the mdsplus can be found ('host:port' if port is negative, or "auto").
     * @param port The port number on which to connect to mdsplus on host.
     */
	public TJ2MDSFetcher(String host, int port, String cacheRoot)
	{
	    this(host, port, cacheRoot, false);
	}
    
    /**
     * Create a new connection to MDS server and (optionally) disk cacher. The cache must exist already (but may be empty).
     * 
     * @param cacheRoot Name of cache root path or null to inhibit caching.
     * @param host The host on which the mdsplus can be found ('host:port' if port is negative, or "auto").
     * @param port The port number on which to connect to mdsplus on host.
     * @param connectImmeadiately Connect to MDS server immediately?
     */
	public TJ2MDSFetcher(
            String host,
            int port,
            String cacheRoot,
            boolean connectImmeadiately)
    {
        // The cache root is normalised to end in exactly one slash, because file names are
        // appended to it directly, as in cacheRoot + "writeInhibit".
        if( cacheRoot!=null )
        {
            // collapse repeated slashes and force a single trailing slash on the cache root
            cacheRoot = stripMultiSlashes( cacheRoot );
            if( cacheRoot.endsWith("/") )
                this.cacheRoot = cacheRoot;
            else
                this.cacheRoot = cacheRoot + "/";
        }
        
        // MinervaSettings is looked up by reflection, so there is no compile-time dependency on
        // it. Any failure falls back to getDefaultServer(), the settings' "host:port" (else the
        // built-in server): a missing class, a null property (NPE on split) or a value without ":port".
        if( "auto".equalsIgnoreCase(host) )
        {
            // try the minerva config
            try
            {
                @SuppressWarnings("unchecked")
                Class minervaSettingsClass = Class.forName( "seed.minerva.MinervaSettings" );
                Object minervaSettings = minervaSettingsClass.getMethod("instance").invoke(null);
                String url = (String)minervaSettingsClass.getMethod("getProperty", new Class[]{String.class}).invoke(minervaSettings, "data-signals.server.tj2");
                String[] parts = url.split(":");
                host = parts[0];
                port = Integer.parseInt( parts[1] );
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                host = getDefaultServer();
                port = -1;
            }
        }
        
        // A null or empty host leaves mdsConn null. getFromMDS then returns null, so getSig throws
        // on a cache miss.
        if( host!=null && host.length()>0 )
        {
            // A negative port means host must be exactly "host:port", e.g. "server:8000" gives
            // host "server" and port 8000. Anything that does not split into two parts throws.
            if( port<0 )
            {
                String[] parts = host.split(":");
                if( parts.length!=2 )
                {
                    throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
                }
                host = parts[0];
                port = Integer.parseInt( parts[1] );
            }
            // quiet is always false here, because setQuiet cannot be called before construction
            // finishes.
            mdsConn = new MdsPlus(host, port, quiet, connectImmeadiately, requestTimeout, true);
        }
        else
        {
            mdsConn = null;
        }
        
        if( cacheRoot!=null )
        {
            try
            {
                // If a file named writeInhibit exists in the cache root, disk writes are disabled.
                // Disk reads are still allowed.
                new FileInputStream(this.cacheRoot + "writeInhibit").close();
                if( !quiet )
                    System.out.println("TJ2MDSFetcher disk cache write inhibit enabled.");
                writeInhibit = true;
            }
            catch( IOException err )
            {
                // nothing: if the file is missing then its fine to do cache writes
                writeInhibit = false;
            }
        }
        else
        {
            // Without a cache root, writes are always inhibited, so isCachingToDisk returns false.
            writeInhibit = true;
        }
    }
    
    /** Strip any run of multiple repeated slashes to single slashes
     */
    private static String stripMultiSlashes( String in )
    {
        String tmp;
        do
        {
            // One replaceAll pass only halves a run of slashes, so it repeats until the length
            // stops shrinking, e.g. "a///b" becomes "a//b" and then "a/b".
            tmp = in;
            in  = tmp.replaceAll("//", "/");
        }
        while( in.length()<tmp.length() );
        return in;        
    }
    
    /**
     * Ensure that disconnections happen on finalize
     */
    protected void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }

    /** Close the MDSPlus connection, if any. */
    public void destroy()
    {
        // After destroy the connection is closed, but mdsConn keeps its reference.
        if( mdsConn!=null )
            mdsConn.close();
    }

    /**
     * TJ2 specific signal fetcher.
     * 
     * Get a signal by path, extract the path components and search memory, cache and MDS.
     * 
     * @param signalPath TJ2 Signal Path eg tj2/12345/1ePsi/ychan, or shortform without machine: 12345/1ePsi/ychan
     */
    public Signal getSig( String signalPath )
    {
        return getSig( signalPath, false );
    }
    
      /**
       * Get a signal by path, extract the path components and search memory, cache and MDS.
       * 
       * @param signalPath e.g. tj2/12345/1ePsi/ychan
       * @param ignoreCaches If set to FALSE (default) then only consult MDS if its not in any caches
       */
      public Signal getSig( String signalPath, boolean ignoreCaches )
      {
          signalPath = stripMultiSlashes( signalPath );

          String[] parts = signalPath.split("/");
          int j = -1;
          
          // Skips empty components. After stripMultiSlashes only a single leading slash can give
          // one, e.g. "/tj2/12345/x" splits to ["", "tj2", "12345", "x"]. A path with no non-empty
          // component runs off the array and throws ArrayIndexOutOfBoundsException.
          do{j++;} while( parts[j].length()==0 );
          
          // An all-digit first component is taken as the pulse number, with the machine left out.
          if( parts[j].matches( "^[0-9]*$" ) )
          {
              System.out.println("No machine specified, assuming TJ2");
          }
          else if( parts[j].equalsIgnoreCase("tj2") ||
                   parts[j].equalsIgnoreCase("tj2-offline") )
          {
              // Moves j from the machine name onto the pulse component.
              do{j++;} while( parts[j].length()==0 );
          }
          else
          {
              throw new IllegalArgumentException("Not a tj2 or tj2-offline pulse");
          }
          
          // Throws ArrayIndexOutOfBoundsException if nothing follows the pulse. The descriptor
          // below is built from the whole path, not from the parts walked here.
          do{j++;} while( parts[j].length()==0 );
          return getSig( new TJ2SignalDesc(signalPath), ignoreCaches);
        }
    
      @Override
      public Signal getSig( SignalDesc signalDesc )
      {
          return getSig( signalDesc, false );
      }

      /**
       * Get a signal fro the cache id possible or else MDS or error
       * 
       * @param signalDesc Full, explicit path to TJ2 signal.
       * @param ignoreCaches If set to FALSE (default) then only consult MDS if its not in any caches
       */
      public  Signal getSig( SignalDesc signalDesc, boolean ignoreCaches )
      {
          // The lookup order is memory, then disk, then MDS. ignoreCaches only skips the reads.
          // The MDS result is still stored in memory and on disk according to the flags.
          Signal sig;
          if( !ignoreCaches )
          {
              sig  = getFromMemory(signalDesc);
              if( sig!=null )
              {
                  return sig;
              }

              sig = getFromDisk(signalDesc);
              if( sig!=null )
              {
                  return sig;
              }
          }
          
          sig = getFromMDS(signalDesc);
          if( sig!=null )
          {
              return sig;
          }
          else
          {
              // This method never returns null: a signal that is not found anywhere throws.
              throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: " + signalDesc);
          }
        }
    
      /**
       * Attempt to find the wanted signal in memory.
       * The first entry with a matching path is returned.
       * 
       * @param signalDesc Full, explicit path to TJ2 signal.
       * @return Return a cached signal or null if it is not present in the in-memory cache.
       */
      private Signal getFromMemory( SignalDesc signalDesc )
      {
          for( int i=0; i<memCache.size(); ++i )
          {
              // Paths are compared case-insensitively, and the first match wins.
              if( memCache.elementAt(i)
                              .getDescriptor()
                              .path()
                              .equalsIgnoreCase(signalDesc.path()) )
              {
                  return memCache.elementAt(i);
              }
          }
          return null;
      }
      
      /**
       * Restore this signal from disk.  If it has been previously saved.
       * 
       * @param desc Full, explicit path to signal.
       * @return Return a cached signal or null if it is not present.
       */
      private Signal getFromDisk( SignalDesc desc )
      {
          if( cacheRoot==null )
          {
              return null;
          }
          
          Signal sig;
          try
          {
              // Only TJ2SignalDesc descriptors are ever read back from disk.
              if( desc instanceof TJ2SignalDesc )
                  sig = new TJ2Signal(cacheRoot, (TJ2SignalDesc)desc);
              else
                  return null;
              
              // A disk hit is copied into the memory cache when it is enabled, so the next lookup
              // is served from memory.
              if( useMemoryCache )
                    addToMemory(sig);
              
              return sig;
          }
          catch( FileNotFoundException e )
          {
              return null;
          }
          catch( IOException e )
          {
              System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '" + desc + "': " + e.getMessage());
              return null;
          }
      }
      
      private void addToMemory( Signal sig )
      {
          // clear out any same signal name
          for( int i=0; i<memCache.size(); ++i )
          {
              if( memCache.elementAt(i)
                              .getDescriptor()
                              .path()
                              .equalsIgnoreCase(sig.getDescriptor().path()) )
              {
                  memCache.remove(i);
              }
          }
          
          // add signal to the memory cache
          memCache.add(sig);        
      }
    
      
      @Override
      public void freeFromMemory( Signal sig )
      {
          for( int i=0; i<memCache.size(); ++i )
          {
              if( memCache.elementAt(i)
                              .getDescriptor()
                              .path()
                              .equalsIgnoreCase(sig.getDescriptor().path()) )
              {
                  memCache.remove(i);
              }
          }
      }
      
      @Override
      public final void clearMemoryCache()
      {
          memCache.clear();
      }

    /**
     * Write the signal to the disk cache.
     * 
     * @throws RuntimeException if there is no cacheRoot or write-inhibit is active
     */
    public void writeToCache(Signal sig)
    {
        // Writing throws when there is no cache root or writes are inhibited. IO failures during
        // the write only print a warning.
        if (cacheRoot != null && !writeInhibit)
        {
            try
            {
                sig.writeToCache(cacheRoot);
            }
            catch (IOException err)
            {
                System.err
                        .println("WARNING: Supposed to be caching but "
                                + cacheRoot
                                + sig.getDescriptor().path()
                                + " couldn't be written:\n"
                                + err.getMessage());
                err.printStackTrace();
            }
            return;
        }
        throw new RuntimeException(
                "Cannot write signal to cache: No cacheRoot or write-inhibit active.");
    }
    
    /**
     * Attempt to fetch the signal from MDSPlus, caching it if enabled.
     * 
     * @return That signal or null if there is no MDSPlus connection
     * @throws RuntimeException from MdsPlusException
     */
    private Signal getFromMDS( SignalDesc desc )
    {
        if( mdsConn==null )
            return null;

        Signal sig = doMDSGetSignal(desc);
        
        // doMDSGetSignal either returns a signal or throws, so sig is not null here.
        if( useMemoryCache )
            addToMemory(sig);
        
        // This guard uses the same condition as writeToCache, so a fetch never throws just because
        // disk caching is off.
        if( sig!=null && cacheRoot!=null && !writeInhibit )
        {
            writeToCache( sig );
        }
        return sig;
    }

    private Signal doMDSGetSignal(SignalDesc desc)
      {
        Signal sig;
          String dataRequestStr = "";
          if( !quiet )
              System.out.print("MDSPlus request for '"+desc+"': ");
          MDSData sigTypeData, mdsData;
          
          try
          {
              if( desc instanceof TJ2SignalDesc )
              {
                  TJ2SignalDesc tj2Desc = (TJ2SignalDesc) desc;
                  
                  /*
                   * Request the signal type first, as it decides which
                   * MDSPlus call reads the data.
                   */
                  sigTypeData = mdsConn.makeRequest("tj2_sigtype(\"" + tj2Desc.getSignalName() + "\")");
                  if (!sigTypeData.isStatusOK())
                  {
                      throw new RuntimeException("Could not read signal '" + desc + "': " + sigTypeData.GetErrorString());
                  }
                  if (sigTypeData.isString())
                  {
                      if( !quiet ) 
                          System.out.println("failed(String:" + sigTypeData.String() + ").");
                      throw new RuntimeException("Request for signal '" + desc + "' returned a string: '" + sigTypeData.String() +"'");
                  }
                  
                  // The sigtype reply is an int array: [0] is the signal type, which picks
                  // tj2_lectur (0) or tj2_leep (1), and [1] is a status, where negative means
                  // failure.
                  int signalType = ((int[])sigTypeData.getArray())[0];
                  int status = ((int[])sigTypeData.getArray())[1];
                  
                  if (status<0){
                      throw new RuntimeException("Could not read signal '" + desc + "': " + sigTypeData.GetErrorString());
                  } else {
                      if ( signalType == 0) {
                          // The result is bound to the server-side variable _sig, so the dim_of
                          // requests below reuse it without fetching the data again. They must go
                          // over this same connection, after this request.
                          dataRequestStr = "_sig=tj2_lectur(" + tj2Desc.getPulse() + ", \"" + tj2Desc.getSignalName() + "\")";
                      } else if ( signalType == 1 ) {
                          dataRequestStr = "_sig=tj2_leep(" + tj2Desc.getPulse() + ", \"" + tj2Desc.getSignalName() + "\")";
                      }
                  }
                  
                  if( !quiet )
                      System.out.print("Signal call...");
                  mdsData = mdsConn.makeRequest(dataRequestStr);
                  
                  if (!mdsData.isStatusOK())
                  {
                      throw new RuntimeException("Could not read signal '" + desc + "': " + mdsData.GetErrorString());
                  }
                  if (mdsData.isString())
                  {
                      if( !quiet )    
                          System.out.println("failed(String:" + mdsData.String() + ").");
                      throw new RuntimeException("Request for signal '" + desc + "' returned a string: '" + mdsData.String() +"'");
                  }
                  // A reply with no dimensions is treated as a signal that does not exist.
                  if( mdsData.dims.length<=0 )
                  {
                      if( !quiet )
                          System.out.println("failed(dims=0).");
                      throw new RuntimeException("Request for signal '" + desc + "' returned empty. (doesn't exist?)");
                  }
                  
                  int rank = mdsData.getRank();
                  
                  if( !quiet )
                      System.out.print("OK, ");
                  
                  Object data = mdsData.getArray();

                  Object[] coords = new Object[rank];
                  for( int i=0; i<rank; ++i )
                  {
                      // Dimensions are requested in reverse, so coords[0] holds the
                      // slowest-varying axis. For rank 2, coords[0] comes from dim_of(_sig,1) and
                      // coords[1] from dim_of(_sig,0).
                      dataRequestStr = "dim_of(_sig,"+(rank-i-1)+")";
                      mdsData = mdsConn.makeRequest(dataRequestStr);
                      coords[i] = mdsData.getArray();
                  }

                  sig = new TJ2Signal( tj2Desc, data, coords);

                  if( !quiet ) System.out.println("All Done.");
                  
                  return sig;
              }
              else
              {
                  throw new IllegalArgumentException("Unknown type of signal '" + desc + "'");
              }
      }
      catch (MdsPlusException err)
      {
          if( !quiet )
              System.out.println("FAILED.");
          // dataRequestStr is still "" if the failure happened during the sigtype request.
          // Otherwise it holds the last request sent.
          throw new RuntimeException("Cannot get " + desc + 
                  " from MDSPlus: " + err.toString() + "\nRequest was '" + dataRequestStr +"'");
      }
  }
    
    /**
     * Return the latest pulse shot number.
     */
    public int getLatestPulse()
    {
        MDSData mdsData = mdsConn.makeRequest("tj2_lastshot()");
        return ((int[])mdsData.getArray())[0];
    }
    
    /**
     * Return a list of signal names for a given pulse.
     */
    public String[] getSignalNames( int pulseNum )
    {
        // tj2_listas returns one string of fixed-width, space-padded 24-character fields, e.g. 72
        // characters give 3 names. A length that is not a multiple of 24 throws.
        int signalNameLength = 24;
        
        // The names list is cached like a signal, under the name "namesList" for this pulse.
        TJ2SignalDesc   namesListSigDesc = new TJ2SignalDesc(pulseNum, "namesList"); 
        TJ2Signal namesListSig       = (TJ2Signal) getFromMemory(namesListSigDesc);
        if( namesListSig!=null )
            return (String[])namesListSig.getData();
        
        namesListSig = (TJ2Signal) getFromDisk(namesListSigDesc);
        if( namesListSig!=null )
            return (String[])namesListSig.getData();
         
        MDSData mdsData = mdsConn.makeRequest("tj2_listas(" + pulseNum + ")");
        String list = (String)mdsData.getArray();
        if( list.length()%signalNameLength != 0 )
            throw new RuntimeException("Could not retrieve signal names, has signal name default length changed from "+signalNameLength+" characters?");
        
        String names[] = new String[ list.length()/signalNameLength ];
        int idx[]      = new int[ names.length ];
        for( int i=0; i<names.length; ++i )
        {
            idx[i] = i;
            names[i] = list.substring(
                    i*signalNameLength,
                    (i+1)*signalNameLength
                    ).trim();
        }
        
        // The indices 0..n-1 serve as the coordinate array of the names list.
        namesListSig = new TJ2Signal(namesListSigDesc, names, idx);
        if( cacheRoot!=null && !writeInhibit )
            writeToCache( namesListSig );
        return names;
    }

    /**
     * The path name to root directory for caching or null for no caching
     */
    public String getCacheRoot()
    {
        return cacheRoot;
    }
    

    /** True if there is a cache root and disk writes are not inhibited. */
    public boolean isCachingToDisk()
    {
        // Disk caching needs both a cache root and writes that are not inhibited.
        if( cacheRoot==null || writeInhibit )
        {
            return false;
        }
        return true;
    }

    public boolean isCachingToMemory()
    {
        return useMemoryCache;
    }
    
    /** Debugging method - dump the memory cache. */
    public final void dumpMemoryCache()
    {
        for( Signal s : memCache )
            System.out.println(s);
    }
    
    /**
     * Get the signal and then free it from memory.
     * @param path
     */
    public void freeFromMemory( String path )
    {
        // This may fetch the signal, even from MDS, only to find its path. Removal then matches by
        // path.
        freeFromMemory( getSig( path ) );
    }
    
    /**
     * Ensure that the signal has been gotten and written to the disk cache
     * (also when it was found only in memory) and leave it in any in memory cache.
     * Ignoring write inhibit !
     */
    public void ensureOnDisk( String path )
    {
        boolean writeInhbitInitial = writeInhibit;  // caution: read-modify-write next:
        if( writeInhibit )
        {
            System.out.println("JetMDSFetcher.ensureOnDisk('"+path+"') is ignoring writeInhibit.");
            writeInhibit = false;
        }
        // The finally block restores the original flag even if getSig throws.
        try
        {
            Signal sig = getSig( path );
            if( cacheRoot!=null && getFromDisk( sig.getDescriptor() )==null )
                writeToCache( sig );
        }
        finally
        {
            writeInhibit = writeInhbitInitial; // caution: read-modify-write complete.
        }
    }
    
    /**
     * Ensure that the signal has been gotten and written to the disk cache
     * (also when it was found only in memory) and leave it in any in memory cache.
     * Ignoring write inhibit !
     */
    public void ensureOnDisk( SignalDesc sigDesc )
    {
        boolean writeInhbitInitial = writeInhibit;  // caution: read-modify-write next:
        if( writeInhibit )
        {
            System.out.println(
                "JetMDSFetcher.ensureOnDisk('"+sigDesc.toString()+"') is ignoring writeInhibit.");
            writeInhibit = false;
        }
        // The finally block restores the original flag even if getSig throws.
        try
        {
            Signal sig = getSig( sigDesc );
            if( cacheRoot!=null && getFromDisk( sigDesc )==null )
                writeToCache( sig );
        }
        finally
        {
            writeInhibit = writeInhbitInitial; // caution: read-modify-write complete.
        }
    }
    
    /**
     * Get a reference to a static instance of TJ2MDSFetcher
     * @return Instance, possibly null.
     */
    public static TJ2MDSFetcher getExistingDefaultInstance()
    {
        return defaultInstance;
    }
    
    /**
     * Get a reference to a static instance of TJ2MDSFetcher which is created
     * if it does not already exist
     * @return Instance.
     */
    public static TJ2MDSFetcher defaultInstance()
    {
        // Created on first use with the no-argument constructor: the server comes from settings,
        // with the default cache path.
        if (defaultInstance == null) {
            defaultInstance = new TJ2MDSFetcher();
        }
        return defaultInstance;
    }
    
    public static String getDefaultServer()
    {
      return SettingsManager.defaultGlobal().getProperty("data-signals.server.tj2", "mdsplus-server.example:8000");
    }
}
