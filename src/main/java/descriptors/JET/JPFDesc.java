package descriptors.JET;

import descriptors.PulseSignalDesc;

/**
 * A JET JPF signal: subsystem and signal name, offline ("off/" before the subsystem, or the
 * machine "jet-offline"), an optional sample range, and read through GETSCA ("#sca") or as raw
 * bytes ("#raw"). Like the other JET descriptors, everything is kept in lower case.
 * Example: "/jet/79698/jpf/di/g10-q:2?start=10&end=20#sca".
 */
public class JPFDesc extends PulseSignalDesc
{
	private String subSystem = null;
	private String signal = null;
	private boolean offline = false;
	private boolean useGETSCA = false;
	private boolean raw = false;
	/** First and last sample, counted from 0; -1 where not limited. */
	private int start = -1, end = -1;
	public final String pathFormat = "/jet/pulse/jpf/[off/]subsystem/signal[?start=N][&end=M][#sca][#raw]";

	public final String getPathFormat()
	{
		return pathFormat;
	}

	public JPFDesc(String path)
	{
		setFromPath(path);
	}

	/**
	 * @param subSystem the subsystem, e.g. "df", or "off/df" for offline data
	 * @param useGETSCA read through GETSCA (the "#sca" suffix)
	 * @param start first sample, or -1 for the first
	 * @param end last sample, or -1 for the last
	 */
	public JPFDesc(int pulse, String subSystem, String signal, boolean useGETSCA, boolean raw, int start, int end)
	{
		this.pulse = pulse;
		this.offline = subSystem.toLowerCase().startsWith("off/");
		this.subSystem = (offline ? subSystem.substring(4) : subSystem).toLowerCase();
		this.signal = signal.toLowerCase();
		this.useGETSCA = useGETSCA;
		this.raw = raw;
		this.start = start;
		this.end = end;
	}

	public final String toString()
	{
		String path = "/jet/"+pulse+"/jpf/"+(offline ? "off/" : "")+subSystem+"/"+signal;
		path += getStartEndAppendString(0);
		path += (useGETSCA ? "#sca" : "")+(raw ? "#raw" : "");

		return path.toLowerCase();
	}

	public final void setFromPath(String path)
	{
		try {
			String bits[];

			path = path.toLowerCase();
			offline = useGETSCA = raw = false;
			start = end = -1;

			bits = path.split("\\/");

			// root entry is "" so skip
			int j = 0;
			while(bits[j].length() <= 0) j++;

			// As for PPFs, an all-digit first segment is the pulse, with JET assumed.
			if(!bits[j].matches("^[0-9]*$"))
			{
				if(bits[j].equals("jet-offline"))
					offline = true;
				else if(!bits[j].equals("jet"))
					throw new IllegalArgumentException("Not a jet path, expecting: "+pathFormat);

				j++;
				while(bits[j].length() <= 0) j++;
			}
			try
			{
				pulse = Integer.parseInt(bits[j]);
			}
			catch(NumberFormatException nfe)
			{
				pulse = 0;
			}
			if(pulse <= 0)
				throw new IllegalArgumentException("Invalid pulse number '"+bits[j]+"'. "+pathFormat);

			j++;
			while(bits[j].length() <= 0) j++;
			if(!bits[j].equals("jpf"))
				throw new IllegalArgumentException("setting JPFDesc object on non jpf signal '"+path+"'");

			j++;
			while(bits[j].length() <= 0) j++;
			if(bits[j].equals("off"))
			{
				offline = true;
				j++;
				while(bits[j].length() <= 0) j++;
			}
			subSystem = bits[j];

			j++;
			while(bits[j].length() <= 0) j++;
			if(j != bits.length-1)
				throw new IllegalArgumentException("Invalid path '"+path+"', expecting: "+pathFormat);

			// signal[?start=N&end=M][#sca][#raw]
			bits = bits[j].split("\\#");
			for(int i = 1; i < bits.length; i++)
			{
				if(bits[i].equals("sca"))
					useGETSCA = true;
				else if(bits[i].equals("raw"))
					raw = true;
				else
					throw new IllegalArgumentException("Unknown flag '#"+bits[i]+"', expecting: "+pathFormat);
			}
			bits = bits[0].split("\\?", 2);
			signal = bits[0];
			if(bits.length > 1)
			{
				// A value that is not a number throws NumberFormatException, an IllegalArgumentException.
				for(String param : bits[1].split("\\&"))
				{
					if(param.startsWith("start="))
						start = Integer.parseInt(param.substring(6));
					else if(param.startsWith("end="))
						end = Integer.parseInt(param.substring(4));
					else
						throw new IllegalArgumentException("Unknown parameter '"+param+"', expecting: "+pathFormat);
				}
			}
		}
		catch(IndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException("Invalid path '"+path+"', expecting: "+pathFormat);
		}
	}

	/**
	 * The sample range as appended to the signal name, e.g. "?start=40&end=80", or "" if
	 * unlimited.
	 * @param firstIndex the number the string gives the first sample: 0 in paths (JetMDSFetcher
	 *            asks with 1 for the server's node names)
	 */
	public final String getStartEndAppendString(int firstIndex)
	{
		String s = (start >= 0 ? "&start="+(start+firstIndex) : "")+(end >= 0 ? "&end="+(end+firstIndex) : "");
		return s.length() > 0 ? "?"+s.substring(1) : "";
	}

	public final String getSubSystem() { return subSystem; }
	public final String getSignal() { return signal; }
	public final boolean isOffline() { return offline; }
	public final boolean getUseGETSCA() { return useGETSCA; }
	public final boolean isRaw() { return raw; }
	public final int getStart() { return start; }
	public final int getEnd() { return end; }
}
