package mds;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MDSConnection {
	private Socket s = null;
	private String host;
	private int    port;
	/** mdsip client_type: a Java client (3) writing big-endian (0x80), asking the server for
	 *  big-endian data too (0x40), which MdsPlus clears to get the server's own order. */
	byte clientType = (byte) (3 | 0x80 | 0x40);
	int  timeoutMs  = 0;
	private byte msgId = 0;
	
	
	public MDSConnection(String host, int port) {
		this.host = host;
		this.port = port;
		assureConnected(); // Test the connection
	}
	
	
	public final void assureConnected() {
		try{ 
			if(s != null && (s.isClosed() || ! s.isConnected())) {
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

	
	
	/** Sends one mdsip message of a DTYPE_CSTRING argument: header (big-endian) and data. */
	public final void sendData( byte[]  data   ,
								short typeLen  ,
								byte  nargs    ,
								byte  idx      ,
							    short [] dims   ) {
		final ByteBuffer b = ByteBuffer.allocate(48 + data.length);
		b.putInt(48 + data.length).putInt(0).putShort(typeLen).put(nargs).put(idx).put(++msgId)
			.put(MDSData.DTYPE_CSTRING).put(clientType).put((byte) dims.length);
		for(int i=0; i<8; i++)
			b.putInt(i < dims.length ? dims[i] : 0);
		b.put(data);
		try {
			s.getOutputStream().write(b.array());
			s.getOutputStream().flush();
		} catch(final IOException e) {
			throw new MdsPlusException(e);
		}
	}
	
	
	
	/** Reads one mdsip message, its header in the byte order its client_type flag gives. */
	public final MDSData getReply() {
		try {
			s.setSoTimeout(timeoutMs);
			final DataInputStream in = new DataInputStream(s.getInputStream());
			final byte[] head = new byte[48];
			in.readFully(head);
			final ByteBuffer h = ByteBuffer.wrap(head).order((head[14] & 0x80) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			final MDSData d = new MDSData();
			d.status = h.getInt(4);
			d.dtype  = head[13];
			d.dims   = new int[head[15] & 0xff];
			for(int i=0; i<d.dims.length; i++)
				d.dims[i] = h.getInt(16 + 4*i);
			d.data = new byte[h.getInt(0) - 48];
			in.readFully(d.data);
			return d;
		} catch(final IOException e) {
			throw new MdsPlusException(e);
		}
	}
}
