/*
 * Part of the stand-in for an MDSplus data server (see StandInServer): one stored signal, read
 * from a plain text file that is easy to write by hand. Each line is a key and its values; a
 * line starting with a number goes on with the previous key's values; '#' starts a comment line.
 *
 *   type double          byte, short, int, float, double or string
 *   shape 3 2            element counts, fastest first as MDSplus has them; no shape line: 1-D,
 *                        an empty shape line: a scalar
 *   data 1 2 3 4 5 6     the values, fastest first (for type string: the text)
 *   dim0 float 0 .1 .2   the axis of dimension K (dim_of(_sig,K)): its type, then its values
 *   dim1 double 10 20
 *
 * Other keys (for example a comment or units) are kept as text for the request forms that
 * read them.
 */
package mdsplus;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SigFile {
	static final String[] typeNames = { "byte", "short", "int", "float", "double", "string" };
	static final byte[]   dtypes    = { 6, 7, 8, 10, 11, 14 };
	static final int[]    sizes     = { 1, 2, 4, 4, 8, 1 };

	int      type;   // index into typeNames
	int[]    dims;   // fastest first
	double[] vals;
	String   text;
	SigFile[] axes = new SigFile[0];
	Map<String, String> entries = new LinkedHashMap<>();

	static SigFile scalarInt(int v) {
		SigFile s = new SigFile();
		s.type = 2;
		s.dims = new int[0];
		s.vals = new double[] { v };
		return s;
	}

	static SigFile string(String text) {
		SigFile s = new SigFile();
		s.type = 5;
		s.dims = new int[0];
		s.text = text;
		return s;
	}

	static SigFile read(File f) throws IOException {
		Map<String, String> e = new LinkedHashMap<>();
		String key = null;
		for (String line : Files.readAllLines(f.toPath())) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			if (key != null && t.matches("[-+.0-9].*")) {
				e.put(key, e.get(key) + " " + t);
			} else {
				String[] kv = t.split("\\s+", 2);
				key = kv[0];
				e.put(key, kv.length > 1 ? kv[1] : "");
			}
		}
		if (!e.containsKey("type") || !e.containsKey("data"))
			throw new IOException("'" + f + "' needs a type and a data line");
		SigFile s = parse(e.get("type"), e.get("shape"), e.get("data"), f);
		s.entries = e;
		List<SigFile> axes = new ArrayList<>();
		for (int k = 0; e.containsKey("dim" + k); k++) {
			String[] tv = e.get("dim" + k).split("\\s+", 2);
			axes.add(parse(tv[0], null, tv.length > 1 ? tv[1] : "", f));
		}
		s.axes = axes.toArray(new SigFile[0]);
		return s;
	}

	private static SigFile parse(String type, String shape, String data, File f) throws IOException {
		SigFile s = new SigFile();
		s.type = -1;
		for (int i = 0; i < typeNames.length; i++)
			if (typeNames[i].equalsIgnoreCase(type.trim()))
				s.type = i;
		if (s.type < 0)
			throw new IOException("'" + f + "': unknown type '" + type + "'");
		if (s.type == 5) {
			s.text = data;
			s.dims = new int[0];
			return s;
		}
		String[] tok = data.trim().isEmpty() ? new String[0] : data.trim().split("[\\s,]+");
		s.vals = new double[tok.length];
		for (int i = 0; i < tok.length; i++)
			s.vals[i] = Double.parseDouble(tok[i]);
		if (shape == null) {
			s.dims = new int[] { tok.length };
		} else {
			String[] d = shape.trim().isEmpty() ? new String[0] : shape.trim().split("\\s+");
			s.dims = new int[d.length];
			int n = 1;
			for (int i = 0; i < d.length; i++)
				n *= s.dims[i] = Integer.parseInt(d[i]);
			if (n != tok.length)
				throw new IOException("'" + f + "': shape " + shape + " but " + tok.length + " values");
		}
		return s;
	}

	byte dtype() { return dtypes[type]; }

	/** Bytes of one element; of a string, its whole length. */
	short length() { return (short) (type == 5 ? text.getBytes().length : sizes[type]); }

	byte[] bytes(ByteOrder order) {
		if (type == 5)
			return text.getBytes();
		ByteBuffer b = ByteBuffer.allocate(vals.length * sizes[type]).order(order);
		for (double v : vals) {
			switch (type) {
			case 0: b.put((byte) v); break;
			case 1: b.putShort((short) v); break;
			case 2: b.putInt((int) v); break;
			case 3: b.putFloat((float) v); break;
			default: b.putDouble(v);
			}
		}
		return b.array();
	}
}
