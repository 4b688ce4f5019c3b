package mds;

/**
 * Thin-client connection to an MDSplus data server (mdsip over TCP), on an MDSConnection.
 * Each request is a TDI expression, each answer an MDSData. Server-side variables such as _sig
 * live as long as the connection. A failed connection or exchange throws MdsPlusException and
 * drops the connection, so the next request connects anew.
 */
public class MdsPlus {
	private final String  host;
	private final int     port;
	private final boolean quiet;
	private final int     timeoutMs;
	private final boolean flipEndianness;
	private final String  userName;
	private MDSConnection conn;
	
	
	public MdsPlus(String host, int port, boolean quiet, boolean connectImmediately, int timeoutMs, boolean flipEndianness) {
		this(host, port, quiet, connectImmediately, timeoutMs, flipEndianness, System.getProperty("user.name"));
	}
	
	/**
	 * @param connectImmediately if false, connects at the first request
	 * @param timeoutMs how long to wait for an answer, 0 for ever
	 * @param flipEndianness if true the server sends its own byte order (little-endian) instead
	 * of the big-endian this client writes
	 */
	public MdsPlus(String host, int port, boolean quiet, boolean connectImmediately, int timeoutMs, boolean flipEndianness, String userName) {
		this.host = host;
		this.port = port;
		this.quiet = quiet;
		this.timeoutMs = timeoutMs;
		this.flipEndianness = flipEndianness;
		this.userName = userName;
		if(connectImmediately) connect();
	}
	
	
	private void connect() {
		if(!quiet) System.out.println("MdsPlus: connecting to " + host + ":" + port + " as '" + userName + "'");
		try {
			conn = new MDSConnection(host, port);
		} catch(final RuntimeException e) {
			throw new MdsPlusException("Cannot connect to MDSplus server " + host + ":" + port + ": " + e.getMessage());
		}
		conn.timeoutMs = timeoutMs;
		if(flipEndianness) conn.clientType &= ~0x40;
		final byte[] user = userName.getBytes();
		try {
			conn.sendData(user, (short) user.length, (byte) 0, (byte) 0, new short[0]);
			if(!conn.getReply().isStatusOK()) throw new MdsPlusException("refused");
		} catch(final MdsPlusException e) {
			close();
			throw new MdsPlusException("Cannot log in to MDSplus server " + host + ":" + port + ": " + e.getMessage());
		}
	}
	
	
	/** Evaluates the TDI expression on the server and returns its answer. */
	public synchronized MDSData makeRequest(String expression) {
		if(conn == null) connect();
		final byte[] expr = expression.getBytes();
		try {
			conn.sendData(expr, (short) expr.length, (byte) 1, (byte) 0, new short[0]);
			return conn.getReply();
		} catch(final MdsPlusException e) {
			close();
			throw e;
		}
	}
	
	
	public synchronized void close() {
		if(conn != null) conn.close();
		conn = null;
	}
	
	public String  getHost()           { return host; }
	public int     getPort()           { return port; }
	public boolean getFlipEndianess()  { return flipEndianness; }
}
