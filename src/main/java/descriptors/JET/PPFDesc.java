/*
 * Describes one JET ppf signal by pulse, optional uid, dda, dtype and sequence number, and
 * converts it to and from a path string in the pathFormat layout. toString leaves out the uid when
 * it is empty or JETPPF, and the sequence when it is zero. setFromPath maps those omissions back
 * to "" and 0, so defaulted values survive a round trip. The four-character uppercase getters give
 * dda and dtype in fixed-width form.
 */
package descriptors.JET;

import descriptors.PulseSignalDesc;

public class PPFDesc extends PulseSignalDesc
{
	private String uid = null;
	private String dda = null;
	private String dtype = null;
	private int seq = 0;
	public final String pathFormat = "/jet/pulse/ppf[-uid]/dda/dtype[#seq]";

	public final String getPathFormat()
	{
		return pathFormat;
	}
	
	public PPFDesc(String path)
	{
		setFromPath(path);
	}
	
	public PPFDesc(int pulse, String dda, String dtype)
	{
		// An empty uid stands for the default, so toString writes a bare "ppf" segment.
		this(pulse, dda, dtype, "", 0);
	}
	
	public PPFDesc(int pulse, String dda, String dtype, int seq)
	{
		this(pulse, dda, dtype, "", seq);
	}
	
	public PPFDesc(int pulse, String dda, String dtype, String uid)
	{
		this(pulse, dda, dtype, uid, 0);
	}
	
	public PPFDesc(int pulse, String dda, String dtype, String uid, int seq)
	{
		this.pulse = pulse;
		this.dda = dda;
		this.uid = uid;
		this.dtype = dtype;
		this.seq = seq;
	}
	
	
	public final String toString()
	{
		String path = "/jet/"+pulse;
		// Example: pulse 12345, uid "abc", dda "aaa", dtype "bbb" and seq 2 give
		// "/jet/12345/ppf-abc/aaa/bbb#2"; uid "JETPPF" in any case gives
		// "/jet/12345/ppf/aaa/bbb#2".
		path += "/ppf"+(!(uid.equalsIgnoreCase("") || uid.equalsIgnoreCase("JETPPF"))? "-"+uid:"");
		path += "/"+dda;
		path += "/"+dtype+(seq!=0?"#"+seq:"");
		
		return path.toLowerCase();
	}
	
	public final void setFromPath(String path)
	{
		try {
			String bits[];
	
			path = path.toLowerCase();
			
			bits = path.split("\\/");
			
			// root entry is "" so skip
			int j = 0; 
			while(bits[j].length() <= 0) j++;
			
			// A leading all-digit segment is taken as the pulse, so "/12345/ppf/..." parses like
			// "/jet/12345/ppf/..."; the index stays on that segment for the pulse parse below.
			if(bits[j].matches("^[0-9]*$"))
				System.out.println("No machine specified, assuming JET");
			else
			{
				if(!bits[j].equalsIgnoreCase("jet"))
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
			// A non-numeric pulse was set to 0 above, so it and a zero or negative pulse give the
			// same error here.
			if(pulse <= 0)
				throw new IllegalArgumentException("Invalid pulse number '"+bits[j]+"'. "+pathFormat);
			
			j++;
			while(bits[j].length() <= 0) j++;
			if(!(bits[j].substring(0, 3).equalsIgnoreCase("ppf")))
				throw new IllegalArgumentException("setting PPFDesc object on non ppf signal '"+path+"'");
			// A uid is read only when the segment has more than four characters, so "ppf-x" gives
			// uid "x", while "ppf-" and "ppfx" both leave the uid empty.
			if(bits[j].length() > 4)
			{
				if(bits[j].charAt(3) != '-')
					throw new IllegalArgumentException("Invalid path. "+pathFormat);
				uid = bits[j].substring(4);
				if(uid.equalsIgnoreCase("JETPPF"))
					uid = "";
			}
			else
			{
				uid = "";
			}
			
			j++;
			while(bits[j].length() <= 0) j++;
			
			dda = bits[j];
			
			j++;
			while(bits[j].length() <= 0) j++;
			dtype = bits[j];
			seq = 0;
			// Text after the first "#" becomes seq and anything after a second "#" is ignored, so
			// "bbb#2#3" gives seq 2; a non-numeric suffix falls back to 0, the same as having no
			// suffix.
			bits = dtype.split("\\#");
			if(bits.length > 1)
			{
				dtype = bits[0];
				try
				{
					seq = Integer.parseInt(bits[1]);
				}
				catch(NumberFormatException nfe)
				{
					seq = 0;
				}
			}
			
		}
		catch(NullPointerException npe)
		{
			throw new IllegalArgumentException("Invalid path '"+path+"', expecting: "+pathFormat);
		}
	}
	
	public final String getDtypeFourCharUCase()
	{
		char[] fourChars = new char[4];
		// The result is padded with spaces or cut to exactly four characters, e.g. "ab" gives "AB
		// " and "abcdef" gives "ABCD".
		for(int i = 0; i < 4; i++)
		{
			fourChars[i] = dtype.length()>i? Character.toUpperCase(dtype.charAt(i)):' ';
		}
		
		return new String(fourChars);
	}
	
	public final String getDdaFourCharUCase()
	{
		char[] fourChars = new char[4];
		for(int i = 0; i < 4; i++)
		{
			fourChars[i] =  dda.length()>i?Character.toUpperCase(dda.charAt(i)):' ';
		}
		
		return new String(fourChars);
	}

	public final String getDda()
	{
		return dda;
	}

	public final void setDda(String dda)
	{
		this.dda = dda;
	}

	public final String getDtype()
	{
		return dtype;
	}

	public final void setDtype(String dtype)
	{
		this.dtype = dtype;
	}

	public final int getSeq()
	{
		return seq;
	}

	public final void setSeq(int seq)
	{
		this.seq = seq;
	}

	/**
	 * Returns userid or "" if is the default "JETPPF" uid
	 */
	public final String getUid()
	{
		return uid;
	}

	/**
	 * Set with userid or leave as "" if want the default "JETPPF" uid
	 */
	public final void setUid(String uid)
	{
		this.uid = uid;
	}
	
}
