/*
 * Parses and formats TJ2 paths of the form /tj2/pulse/signalName[#edition], keeping the inherited
 * pulse number, a signal name and an optional numeric edition. setFromPath accepts the path with
 * or without the tj2 prefix and skips empty segments between the fields. toString always writes
 * the tj2 prefix and leaves out an edition of 0.
 */
package descriptors.tj2;

import descriptors.PulseSignalDesc;

public class TJ2SignalDesc extends PulseSignalDesc {

    /**
     * expecting: /pulse/signalName[#edition]
     */
    public final String pathFormat = "/pulse/signalName[#edition]";

    @Override
    public final String getPathFormat() {
	return pathFormat;
    }

    private String signalName;

    /**
     * Zero means no edition, and toString then writes no suffix.
     */
    private int edition;

    public TJ2SignalDesc(String path) {
	setFromPath(path);
    }

    public TJ2SignalDesc(int pulse, String signalName) {
	this(pulse, signalName, 0);
    }

    public TJ2SignalDesc(int pulse, String signalName, int edition) {
	this.pulse = pulse;
	this.signalName = signalName;
	this.edition = edition;
    }

    @Override
    public final String toString() {

	// Example: pulse 4000, name "ip", edition 2 gives "/tj2/4000/ip#2".
	String path = "/tj2/" + this.pulse + "/" + this.signalName;

	String editionPart = (this.edition != 0) ? "#" + this.edition : "";
	path += editionPart;
	return path;

    }

    @Override
    public final void setFromPath(String path) {
	try {
	    // Slashes are not collapsed, so the loops here step over the empty strings left by leading
	    // or doubled slashes.
	    String[] parts = path.split("\\/");
	    int j = 0;
	    while (parts[j].length() <= 0)
		j++;

	    // An all-digit first segment is taken as the pulse, with the machine prefix left out.
	    if (parts[j].matches("^[0-9]*$")) {
		System.out.println("No machine specified, assuming TJ2");
	    } else {
		// Otherwise the segment must be tj2 in any case, and the index then moves on to the next
		// non-empty segment, which holds the pulse.
		if (!parts[j].equalsIgnoreCase("tj2"))
		    throw new IllegalArgumentException("Not a TJ2 path, expecting: " + this.pathFormat);

		do {
		    j++;
		} while (parts[j].length() <= 0);
	    }

	    try {

		this.pulse = Integer.parseInt(parts[j]);
	    } catch (NumberFormatException err) {
		// Unparseable or overflowing digits become 0, which the check below rejects.
		this.pulse = 0;
	    }
	    if (this.pulse <= 0) {
		throw new IllegalArgumentException("Invalid pulse number '" + parts[j] + "'. " + this.pathFormat);
	    }

	    do {
		j++;
	    } while (parts[j].length() <= 0);
	    this.signalName = parts[j];

	    // "ip#3" gives name "ip" and edition 3; with several suffixes the last wins, and any
	    // non-numeric suffix rejects the whole path.
	    String[] bits = this.signalName.split("#");
	    this.signalName = bits[0];
	    this.edition = 0;
	    for (int i = 1; i < bits.length; i++) {
		try {
		    this.edition = Integer.parseInt(bits[i]);
		} catch (NumberFormatException err) {
		    throw new IllegalArgumentException("Invalid path '" + path + "', expecting: " + this.pathFormat);
		}
	    }

	} catch (NullPointerException err) {
	    // A null path fails at split and is reported as IllegalArgumentException.
	    throw new IllegalArgumentException("Invalid path '" + path + "', expecting: " + this.pathFormat);
	}
    }

    public final String getSignalName() {
	return signalName;
    }

    public final void setSignalName(String signalName) {
	this.signalName = signalName;
    }

    public final int getEdition() {
	return edition;
    }

    public final void setEdition(int edition) {
	this.edition = edition;
    }


}
