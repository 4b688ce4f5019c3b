/*
 * Describes one JET getbytex request by pulse, node path and four integer fields, and converts
 * between that object and a slash-separated path string. toString writes the fields in the layout
 * shown in pathFormat and lowercases the result. setFromPath parses such a path back into the same
 * fields, so the path constructor and the field constructors reach the same state by two routes.
 * The four trailing integers travel together in the last segment, each prefixed by an underscore.
 */
package descriptors.JET;

import descriptors.PulseSignalDesc;

public class GetByteXDesc extends PulseSignalDesc
{
	
	private String node = null;
	private int start, length, order, sztype;
	/**
	 * The parser never reads this; it appears in error messages and through getPathFormat.
	 */
	public final String pathFormat = "/jet/pulse/getbytex/nodepath/_[start]_[length]_[order]_[sztype]";
	
	public final String getPathFormat()
	{
		return pathFormat;
	}
	
	public GetByteXDesc(String path)
	{
		setFromPath(path);
	}
	
	public GetByteXDesc(int pulse, String node)
	{
		// Defaults are start 0, length 0, order 1 and sztype 1; the shorter constructors fill in
		// the same defaults.
		this(pulse, node, 0, 0, 1, 1);
	}
	
	public GetByteXDesc(int pulse, String node, int length)
	{
		this(pulse, node, 0, length, 1, 1);
	}
	
	public GetByteXDesc(int pulse, String node, int start, int length)
	{
		this(pulse,  node,  start, length, 1, 1);
	}
	
	public GetByteXDesc(int pulse, String node, int start, int length, int order, int sztype)
	{
		this.pulse = pulse;
		this.node = node;
		this.start = start;
		this.length = length;
		this.order = order;
		this.sztype = sztype;
	}
	
	public final String toString()
	{
		String path = "/jet/"+pulse;
		// Each non-overlapping "//" in node becomes "/" before it is appended, so "a//b" is
		// written as "a/b".
		path += "/getbytex/"+node.replace("//", "/");
		
		path += "/";
		path += "_"+start;
		path += "_"+length;
		path += "_"+order;
		path += "_"+sztype;
		
		// Lowercasing the whole path drops the case of node; setFromPath lowercases as well, so a
		// round trip gives lowercase fields.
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
			
			if(!bits[j].equalsIgnoreCase("jet"))
				throw new IllegalArgumentException("Not a jet path, expecting: "+pathFormat);
			
			j++;
			while(bits[j].length() <= 0) j++;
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
			if(!bits[j].equalsIgnoreCase("getbytex"))
				throw new IllegalArgumentException("setting GetByteXDesc object on non getbytex signal '"+path+"'");
			
			j++;
			while(bits[j].length() <= 0) j++;
			
			// The node is every segment up to the last one, joined with single separators, so
			// "a/b" is stored as "a/b".
			node = bits[j];
			// Traced example: "/jet/12345/getbytex/a/b/_0_10_1_1" splits into seven parts, node
			// starts at index 4, and the loop adds index 5 and then stops at bits.length-2.
			while(j < bits.length-2)
			{
				node += "/";
				j++;
				while(bits[j].length() <= 0) j++;
				node += bits[j];
			}
			
			
			String sbits = bits[bits.length-1]; 
			
			// Splitting "_0_10_1_1" on "_" gives an empty first element, so each do-while advances
			// before it tests; the four numbers then land in start, length, order and sztype in
			// that order.
			bits = sbits.split("\\_");
			
			j=0;
			do
			{
				j++;
			} while(bits[j].length() <= 0);
			start=Integer.parseInt(bits[j]);
			
			do
			{
				j++;
			} while(bits[j].length() <= 0);
			length=Integer.parseInt(bits[j]);
			
			do
			{
				j++;
			} while(bits[j].length() <= 0);
			order=Integer.parseInt(bits[j]);

			do
			{
				j++;
			} while(bits[j].length() <= 0);
			sztype=Integer.parseInt(bits[j]);
		}
		catch(NullPointerException npe)
		{
			throw new IllegalArgumentException("Invalid path '"+path+"', expecting: "+pathFormat);
		}
	}
	
	public String getNode(){return node;}
	
	public int getOrder(){return this.order;}
	public int getSzType(){return this.sztype;}
	public int getStart(){return this.start;}
	public int getLength(){return this.length;}
}
