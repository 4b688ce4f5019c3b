/*
 * Describes one AUG signal by pulse, optional experiment, diagnostic, signal name, edition and an
 * augdiag flag, and converts it to and from a path string in the pathFormat layout. Unlike the JET
 * descriptors, it keeps the case of the path in both directions. toString drops the experiment
 * when it is null, empty or AUGD, the edition when it is zero and the flag when it is false.
 * setFromPath reads those omissions back as "", 0 and false. The "#" suffixes after the signal
 * name may appear in either order.
 */
package descriptors.aug;

import descriptors.PulseSignalDesc;

/** Represents metadata of a AUG signal that is enough to uniquely identify the signal, but does not contain its data. */
public class AUGSignalDesc extends PulseSignalDesc
{
	private String experiment = null;
	private String diagnostic = null;
	private String signalName = null;
	private int edition = 0;
	private boolean useAugDiag = false;

	public final String pathFormat = "/aug/pulse/sig[-experiment]/diagnostic/signalName[#edition][#augdiag]";

	public final String getPathFormat()
	{
		return pathFormat;
	}
	
	public AUGSignalDesc(String path)
	{
		setFromPath(path);
	}
	
	public AUGSignalDesc(int pulse, String diagnostic, String signalName)
	{
		// An empty experiment stands for the default, so toString writes a bare "sig" segment and
		// getExperiment returns "".
		this(pulse, diagnostic, signalName, "", 0);
	}
	
	public AUGSignalDesc(int pulse, String diagnostic, String signalName, int edition)
	{
		this(pulse, diagnostic, signalName, "", edition);
	}
	
	public AUGSignalDesc(int pulse, String diagnostic, String signalName, String experiment)
	{
		this(pulse, diagnostic, signalName, experiment, 0);
	}
	
	public AUGSignalDesc(int pulse, String diagnostic, String signalName, String experiment, int edition)
	{
		this(pulse, diagnostic, signalName, experiment, edition, false);
	}
	
	public AUGSignalDesc(int pulse, String diagnostic, String signalName, String experiment, int edition, boolean useAugDiag)
	{
		this.pulse = pulse;
		this.diagnostic = diagnostic;
		this.experiment = experiment;
		this.signalName = signalName;
		this.edition = edition;
		this.useAugDiag = useAugDiag;
	}
	
	
	public final String toString()
	{
		String path = "/aug/"+pulse;
		// Example: pulse 30000, experiment "xyz", diagnostic "ABC", signal "s1", edition 3 and the
		// flag set give "/aug/30000/sig-xyz/ABC/s1#3#augdiag"; experiment "augd" in any case gives
		// "/aug/30000/sig/ABC/s1#3#augdiag".
		path += "/sig"+(!(experiment==null || experiment.equalsIgnoreCase("") || experiment.equalsIgnoreCase("AUGD"))? "-"+experiment:"");
		path += "/"+diagnostic;
		path += "/"+signalName+(edition!=0?"#"+edition:"")+(useAugDiag?"#augdiag":"");
		
		return path;
	}
	
	public final void setFromPath(String path)
	{
		try {
			String bits[];
			
			bits = path.split("\\/");
			
			// root entry is "" so skip
			int j = 0; 
			while(bits[j].length() <= 0) j++;
			
			// An all-digit first segment is taken as the pulse and the index stays on it;
			// otherwise the segment must be "aug" in any case, and the index moves past it.
			if(bits[j].matches("^[0-9]*$"))
				System.out.println("No machine specified, assuming AUG");
			else
			{
				if(!bits[j].equalsIgnoreCase("aug"))
					throw new IllegalArgumentException("Not an AUG path, expecting: "+pathFormat);
				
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
			// The "sig" prefix is matched in any case, and the text after "sig-" is the
			// experiment, with "AUGD" in any case mapped to "" like an absent one; a segment of
			// four characters or fewer gives an empty experiment.
			if(!(bits[j].substring(0, 3).equalsIgnoreCase("sig")))
				throw new IllegalArgumentException("setting AUGSignalDesc object on non aug signal '"+path+"'");
			if(bits[j].length() > 4)
			{
				if(bits[j].charAt(3) != '-')
					throw new IllegalArgumentException("Invalid path. "+pathFormat);
				experiment = bits[j].substring(4);
				if(experiment.equalsIgnoreCase("AUGD"))
					experiment = "";
			}
			else
			{
				experiment = "";
			}
			
			j++;
			while(bits[j].length() <= 0) j++;
			
			diagnostic = bits[j];
			
			j++;
			while(bits[j].length() <= 0) j++;
			signalName = bits[j];
			
			// Each "#" suffix is checked in turn: "augdiag" sets the flag, and anything else must
			// parse as the edition, so "s1#augdiag#3" and "s1#3#augdiag" give the same result, and
			// with "s1#2#5" the later number wins.
			bits = signalName.split("\\#");
			
			signalName = bits[0];
			// These are reset before the loop so that values from an earlier parse on this object
			// do not carry into a path that omits the suffixes.
			edition = 0;
			useAugDiag = false;
			for(int i = 1; i < bits.length; i++)
			{
				if(bits[i].equalsIgnoreCase("augdiag"))
				{
					useAugDiag = true;
				}
				else
				{
					try
					{
						edition = Integer.parseInt(bits[i]);
					}
					catch(NumberFormatException nfe)
					{
						// Unlike the ppf sequence number, a non-numeric edition is rejected rather
						// than defaulted to 0.
						throw new IllegalArgumentException("Invalid path '"+path+"', expecting: "+pathFormat);
					}
				}
			}
			
		}
		catch(NullPointerException npe)
		{
			throw new IllegalArgumentException("Invalid path '"+path+"', expecting: "+pathFormat);
		}
	}
	

	public final String getDiagnostic()
	{
		return diagnostic;
	}

	public final void setDiagnostic(String diagname)
	{
		this.diagnostic = diagname;
	}

	public final String getSignalName()
	{
		return signalName;
	}

	public final void setSignalName(String signalName)
	{
		this.signalName = signalName;
	}

	public final int getEdition()
	{
		return edition;
	}

	public final void setEdition(int edition)
	{
		this.edition = edition;
	}

	/**
	 * Returns experiment name, "" if is the default "AUGD" exp, or "AUGD" if unset
	 */
	public final String getExperiment()
	{
		return experiment != null? experiment:"AUGD";
	}

	/**
	 * Set with experiment name or leave as "" if want the default "AUGD" exp
	 */
	public final void setExperiment(String experiment)
	{
		this.experiment = experiment;
	}

	public final boolean useAugDiag()
	{
		return useAugDiag;
	}

	public final void setUseAugDiag(boolean useAugDiag)
	{
		this.useAugDiag = useAugDiag;
	}
}
