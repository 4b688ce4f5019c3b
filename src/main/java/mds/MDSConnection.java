package mds;

import java.io.IOException;
import java.net.Socket;

public class MDSConnection {
	private Socket s = null;
	private String host;
	private int    port;
	
	
	public MDSConnection(String host, int port) {
		this.host = host;
		this.port = port;
		assureConnected(); // Test the connection
	}
	
	
	public final void assureConnected() {
		try{ 
			if(s != null && ! s.isConnected()) {
				s.close();
				s = null;
			}
			if(s == null)
				s = new Socket(host, port);
		} catch(final IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	public final void close() {
		if(s != null) {
			try {
				s.close();
			} catch(final IOException e) {
				System.err.println("WARNING: Error on socket close: " + e.getMessage() );
			}
		}
	}

	
	
	public final void sendData( byte[]  data   ,
								short typeLen  ,
								byte  idx      ,
							    short [] dims   ) {
		
	}
	
	
	
	public final void getReply() {
		
	}
}
