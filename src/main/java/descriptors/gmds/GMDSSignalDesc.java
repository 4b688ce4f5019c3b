/*
 * Parses and formats GMDS signal paths such as /gmds/exp/123/a/b, keeping the experiment name, the
 * inherited pulse number and the signal path as an array of segments. The string constructor hands
 * the path to setFromPath, which accepts the machine prefix or leaves it out, and toString
 * rebuilds the full prefixed form. The signal path segments are joined with either slashes or dots
 * by the getters and split back by the matching setters.
 */
package descriptors.gmds;

import descriptors.PulseSignalDesc;

public class GMDSSignalDesc extends PulseSignalDesc {

    /**
     * expecting: /gmds/experiment/pulse/signalName
     */
    public final String pathFormat = "/gmds/experiment/pulse/signalName";

    @Override
    public final String getPathFormat() {
	return pathFormat;
    }

    private String experiment;

    private String[] signalPath;

    public GMDSSignalDesc(String path) {
	setFromPath(path);
    }

    public GMDSSignalDesc(int pulse, String experiment, String signalPath) {
	this.pulse = pulse;
	this.experiment = experiment;
	// Collapsing runs of slashes and dropping a leading one keeps empty segments out of the array,
	// so "//a//b" becomes ["a","b"].
	this.signalPath = signalPath.replaceAll("/+", "/").replaceFirst("^/", "").split("/");
    }

    @Override
    public final String toString() {

	String path = "/gmds/" + this.experiment + "/" + this.pulse + "/" + this.getSignalPathWithFwdSlashes();
	
	return path;

    }

    @Override
    public final void setFromPath(String path) {
	int pulseIdx;
	try {
	    // Normalised the same way as the constructor, so "/gmds//exp/123/a/b" splits to
	    // ["gmds","exp","123","a","b"].
	    String[] parts = path.replaceAll("/+", "/").replaceFirst("^/", "").split("/");
	    // first try assuming tag pulse check if we can get pulse number
	    if (parts[1].matches("^[0-9]*$")) {
		// all numbers
		pulseIdx = 1;

		// An all-digit second segment means the machine was left out, as in "exp/123/a", so the
		// first segment is the experiment and the pulse sits at index 1.
		this.experiment = parts[0];
		System.out.println("No machine specified, assuming GMDS");
	    } else {
		// Otherwise the pulse must be third, as in "gmds/exp/123/a", and the first segment must
		// then be gmds in any letter case.
		if (parts[2].matches("^[0-9]*$")) {
		    pulseIdx = 2;
		    this.experiment = parts[1];
		    if (!parts[0].equalsIgnoreCase("gmds"))
			throw new IllegalArgumentException("Not a general GMDS+ path, expecting: "
				+ this.pathFormat);
		} else
		    throw new IllegalArgumentException(
			    "Can't find a pulse number in 2nd or 3rd part of path. Expecting: "
				    + this.pathFormat);
	    }

	    try {
		// An all-digit segment too large for int fails to parse; falling back to 0 lets the
		// positive-pulse check below reject it with the same message as zero.
		this.pulse = Integer.parseInt(parts[pulseIdx]);
	    } catch (NumberFormatException err) {
		this.pulse = 0;
	    }
	    if (this.pulse <= 0) {
		throw new IllegalArgumentException("Invalid pulse number '" + parts[pulseIdx] + "'. " + this.pathFormat);
	    }

	    // Every segment after the pulse belongs to the signal path, which must have one.
	    if (parts.length <= pulseIdx + 1)
		throw new IllegalArgumentException("Invalid path '" + path + "', expecting: " + this.pathFormat);
	    // Takes every segment after the pulse, so for "gmds/exp/123/a/b" pulseIdx is 2 and the
	    // signal path becomes ["a","b"].
	    this.signalPath = new String[parts.length - (pulseIdx + 1)];
	    System.arraycopy(parts, pulseIdx + 1, signalPath, 0, parts.length - (pulseIdx + 1));

	} catch (NullPointerException err) {
	    // A null path fails at the first replaceAll and is reported as an IllegalArgumentException
	    // like other malformed paths.
	    throw new IllegalArgumentException("Invalid path '" + path + "', expecting: " + this.pathFormat);
	}
    }

    public final String getSignalPathWithFwdSlashes() {
	return joinPath('/');
    }

    /**
     * Unlike the constructors, no slash collapsing is done here, so a leading slash yields an
     * empty first segment.
     */
    public final void setSignalPathWithFwdSlashes(String signalPath) {
	this.signalPath = signalPath.split("/");
    }

    public final String getSignalPathWithDots() {
	return joinPath('.');
    }

    public final void setSignalPathWithDots(String signalPath) {
	this.signalPath = signalPath.split("\\.");
    }

    /**
     * Starts from the first segment and appends delimiter plus segment for each later one, so
     * ["a","b","c"] with '.' gives "a.b.c"; at least one segment must be present.
     */
    private String joinPath(char delim) {
	String path = this.signalPath[0];
	String fmt = "%c%s";
	for (int i = 1; i < signalPath.length; i++) {
	    path += String.format(fmt, delim, signalPath[i]);
	}
	return path;
    }

    public final String getExperiment() {
	return experiment;
    }

    public final void setExperiment(String experiment) {
	this.experiment = experiment;
    }

}
