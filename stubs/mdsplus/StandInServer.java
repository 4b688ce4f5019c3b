/*
 * Stand-in for an MDSplus data server (mdsip over TCP), the host that these machines lack. It
 * speaks mdsip and evaluates the request forms that the project's fetchers send, answering only
 * from signals kept in a folder; any other request, or a signal that is not there, gets an even
 * status and an error text.
 *
 *   java mdsplus.StandInServer PORT FOLDER
 *
 * Each signal is a SigFile (a text file ending in .sig), laid out under FOLDER as:
 *   aug/PULSE/EXP/DIAG/NAME.sig          augsignal/augdiag, edition 0 (NAME#ED.sig for ED > 0)
 *   trees/TREE/PULSE/NODE/.../NODE.sig   MDSplus trees (GMDS, KSTAR): \TREE::TOP.A.B.C is
 *                                        A/B/C.sig, a tag \C the first C.sig below the pulse
 * Names are matched ignoring case. The newest pulse is the highest PULSE folder. Further
 * machines get a folder of their own beside these, and their request forms in Session.
 */
package mdsplus;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class StandInServer implements Runnable {
	private final ServerSocket server;
	private final File folder;

	public StandInServer(int port, File folder) throws IOException {
		this.server = new ServerSocket(port);
		this.folder = folder;
	}

	public int getPort() { return server.getLocalPort(); }

	/** Serves in a background thread until close(). */
	public StandInServer start() {
		Thread t = new Thread(this, "mdsip stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException { server.close(); }

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				if (server.isClosed()) { // accepted while closing
					s.close();
					break;
				}
				Thread t = new Thread(new Session(s), "mdsip session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("mdsip stand-in: " + e.getMessage());
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("Usage: java mdsplus.StandInServer PORT FOLDER");
			return;
		}
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("MDSplus stand-in serving '" + new File(args[1]).getAbsolutePath() + "' on port " + s.getPort());
		s.run();
	}

	/** A request that cannot be answered: sent as an even status with this text. */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		Failure(String msg) { super(msg); }
	}

	interface Form {
		SigFile eval(Matcher m) throws Failure, IOException;
	}

	/** Finds name in dir ignoring case; null if absent. */
	static File find(File dir, String name) {
		if (dir == null || !dir.isDirectory())
			return null;
		File f = new File(dir, name);
		if (f.exists())
			return f;
		for (String n : dir.list())
			if (n.equalsIgnoreCase(name))
				return new File(dir, n);
		return null;
	}

	static File find(File dir, String... names) {
		for (String n : names)
			dir = find(dir, n);
		return dir;
	}

	/** The highest numbered folder in dir. */
	static SigFile newestPulse(File dir) throws Failure {
		String[] l = dir == null ? null : dir.list();
		int max = -1;
		for (String n : l == null ? new String[0] : l)
			if (n.matches("[0-9]+"))
				max = Math.max(max, Integer.parseInt(n));
		if (max < 0)
			throw new Failure("No pulses stored in '" + dir + "'");
		return SigFile.scalarInt(max);
	}

	static SigFile load(File f, String what) throws Failure, IOException {
		if (f == null || !f.isFile())
			throw new Failure("%TREE-W-NNF, Node Not Found: " + what);
		return SigFile.read(f);
	}

	/** One client connection, with its variables and open tree. */
	class Session implements Runnable {
		final Socket socket;
		final Map<String, SigFile> vars = new HashMap<>();
		final Map<Pattern, Form> forms = new LinkedHashMap<>();
		String tree;
		File treeDir;

		/** The request forms, tried in this order: the first whose pattern matches the whole
		 *  expression answers it. */
		Session(Socket socket) {
			this.socket = socket;
			form("(_\\w+)\\s*=\\s*(.+)", m -> {
				SigFile v = evaluate(m.group(2));
				vars.put(m.group(1).toLowerCase(), v);
				return v;
			});
			form("_\\w+", m -> {
				SigFile v = vars.get(m.group().toLowerCase());
				if (v == null)
					throw new Failure("%TDI-E-UNKNOWN_VAR, Unknown/undefined variable name " + m.group());
				return v;
			});
			form("dim_of\\(\\s*(_\\w+)\\s*,\\s*(\\d+)\\s*\\)", m -> {
				SigFile v = evaluate(m.group(1));
				int k = Integer.parseInt(m.group(2));
				if (k >= v.axes.length)
					throw new Failure("%TDI-E-BAD_INDEX, no dimension " + k + " stored for " + m.group(1));
				return v.axes[k];
			});
			form("aug(?:signal|diag)\\(\\s*(\\d+)\\s*,\\s*\"([^\"]*)\"\\s*,\\s*\"([^\"]*)\"\\s*,\\s*\"([^\"]*)\"\\s*,\\s*(-?\\d+)\\s*(,.*)?\\)", m -> {
				String name = m.group(3) + (Integer.parseInt(m.group(5)) > 0 ? "#" + m.group(5) : "") + ".sig";
				return load(find(folder, "aug", m.group(1), m.group(4), m.group(2), name), m.group());
			});
			form("auglastshot\\(\\s*\\)", m -> newestPulse(find(folder, "aug")));
			form("TreeOpen\\(\\s*'(\\w+)'\\s*,\\s*(-?\\d+)\\s*\\)", m -> {
				File d = find(folder, "trees", m.group(1), m.group(2));
				if (d == null)
					throw new Failure("%TREE-E-FOPENR, Error opening file read-only: tree " + m.group(1) + " pulse " + m.group(2));
				tree = m.group(1);
				treeDir = d;
				return SigFile.scalarInt(1);
			});
			form("TreeClose\\(\\s*\\)", m -> {
				tree = null;
				treeDir = null;
				return SigFile.scalarInt(1);
			});
			form("\\\\(\\w+)::TOP([.:][\\w.:]*)?", m -> load(node(m.group(1), m.group(2), ".sig"), m.group()));
			form("\\\\(\\w+)", m -> {
				File d = openTree(null);
				try (Stream<Path> s = Files.walk(d.toPath())) {
					Optional<Path> p = s.filter(f -> f.getFileName().toString().equalsIgnoreCase(m.group(1) + ".sig")).sorted().findFirst();
					return load(p.isPresent() ? p.get().toFile() : null, m.group());
				}
			});
			form("TCL\\('DIRECTORY\\s+([^']*?)([.:])\\*'\\s*,\\s*_o\\)\\s*,\\s*_o", m -> {
				String root = m.group(1).replaceFirst("(?i)^\\\\\\w+::TOP", "");
				File d = node(null, root, "");
				if (d == null || !d.isDirectory())
					throw new Failure("%TREE-W-NNF, Node Not Found: " + m.group(1));
				String[] names = d.list();
				Arrays.sort(names);
				StringBuilder out = new StringBuilder();
				int n = 0;
				for (String name : names) {
					boolean member = name.toLowerCase().endsWith(".sig");
					if (m.group(2).equals(".") ? new File(d, name).isDirectory() : member) {
						out.append("  ").append(member ? ":" + name.substring(0, name.length() - 4) : name).append('\n');
						n++;
					}
				}
				String head = "\\" + tree.toUpperCase() + "::TOP" + root.replace(':', '.').replaceFirst("^([^.])", ".$1");
				return SigFile.string(head + "\n\n" + out + "\nTotal of " + n + " node" + (n == 1 ? "" : "s") + ".\n");
			});
			form("TCL\\('SHOW CURRENT\\s+(\\w+)'\\s*,\\s*_o\\)\\s*,\\s*_o", m ->
				SigFile.string("Current shot is " + (int) newestPulse(find(folder, "trees", m.group(1))).vals[0] + "\n"));
		}

		void form(String regex, Form f) {
			forms.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL), f);
		}

		/** The open tree's pulse folder, if name (null: any) is open. */
		File openTree(String name) throws Failure {
			if (treeDir == null || (name != null && !name.equalsIgnoreCase(tree)))
				throw new Failure("%TREE-E-NOT_OPEN, Tree " + name + " not open");
			return treeDir;
		}

		/** The folder of a node path such as ".A.B:C" in the open tree, or with suffix ".sig" the
		 *  file of its last node; null if absent. */
		File node(String treeName, String path, String suffix) throws Failure {
			File f = openTree(treeName);
			path = path == null ? "" : path.replaceFirst("^[.:]+", "");
			String[] parts = path.split("[.:]+");
			for (int i = 0; i < parts.length && f != null && !path.isEmpty(); i++)
				f = find(f, parts[i] + (i == parts.length - 1 ? suffix : ""));
			return f;
		}

		SigFile evaluate(String expr) throws Failure, IOException {
			expr = expr.trim();
			for (Map.Entry<Pattern, Form> e : forms.entrySet()) {
				Matcher m = e.getKey().matcher(expr);
				if (m.matches())
					return e.getValue().eval(m);
			}
			throw new Failure("%TDI-E-SYNTAX, stand-in server does not know the request '" + expr + "'");
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				read(in); // login: the user name
				send(out, 1, SigFile.scalarInt(1), (byte) 0);
				while (true) {
					byte[] msg = read(in);
					String expr = new String(msg, 48, msg.length - 48);
					try {
						send(out, 1, evaluate(expr), msg[14]);
					} catch (Failure e) {
						send(out, 0, SigFile.string(e.getMessage()), msg[14]);
					} catch (IOException | RuntimeException e) {
						send(out, 0, SigFile.string("Stand-in server failed on '" + expr + "': " + e), msg[14]);
					}
				}
			} catch (EOFException e) {
				// client gone
			} catch (IOException e) {
				System.err.println("mdsip stand-in session: " + e.getMessage());
			}
		}

		/** One whole message: the 48-byte header, in the order its client_type flag gives, and data. */
		byte[] read(DataInputStream in) throws IOException {
			byte[] head = new byte[48];
			in.readFully(head);
			ByteOrder o = (head[14] & 0x80) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			int len = ByteBuffer.wrap(head).order(o).getInt(0);
			byte[] msg = Arrays.copyOf(head, len);
			in.readFully(msg, 48, len - 48);
			return msg;
		}

		/** Sends v: big-endian if the client asks the server to swap (0x40) to its big-endian
		 *  order (0x80), else in this server's own order, little-endian. */
		void send(OutputStream out, int status, SigFile v, byte clientType) throws IOException {
			boolean big = (clientType & 0xC0) == 0xC0;
			byte[] data = v.bytes(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			ByteBuffer b = ByteBuffer.allocate(48 + data.length).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			b.putInt(48 + data.length).putInt(status).putShort(v.length()).put((byte) 0).put((byte) 0).put((byte) 0)
				.put(v.dtype()).put((byte) (big ? 0x80 : 0)).put((byte) v.dims.length);
			for (int i = 0; i < 8; i++)
				b.putInt(i < v.dims.length ? v.dims[i] : 0);
			b.put(data);
			out.write(b.array());
			out.flush();
		}
	}
}
