/*
 * Parses and formats KSTAR paths of the form /experiment/pulse/signalTag, keeping the experiment
 * name, the inherited pulse number and a single tag. setFromPath normalises slashes and insists
 * that the second segment is the pulse, while toString writes the three parts back in the same
 * order. The two-argument constructor fills in "kstar" as the experiment.
 */
package descriptors.kstar;

import descriptors.PulseSignalDesc;

public class KSTARSignalDesc extends PulseSignalDesc {

    /**
     * expecting: /experiment/pulse/signalTag
     */
    public final String pathFormat = "/experiment/pulse/signalTag";

    @Override
    public final String getPathFormat() {
	return pathFormat;
    }

    private String experiment;

    public final String getExperiment() {
	return experiment;
    }

    public final void setExperiment(String experiment) {
	this.experiment = experiment;
    }

    private String signalTag;

    public final String getSignalTag() {
	return signalTag;
    }

    public final void setSignalTag(String signalTag) {
	this.signalTag = signalTag;
    }

    public KSTARSignalDesc(String path) {
	setFromPath(path);
    }

    public KSTARSignalDesc(int pulse, String signalTag) {
	this.pulse = pulse;
	this.experiment = "kstar";
	this.signalTag = signalTag;
    }
    public KSTARSignalDesc(int pulse, String experiment, String signalTag) {
	this.pulse = pulse;
	this.experiment = experiment;
	this.signalTag = signalTag;
    }

    @Override
    public final String toString() {

	String path = "/" + this.experiment + "/" + this.pulse + "/" + this.signalTag;
	
	return path;

    }

    @Override
    public final void setFromPath(String path) {
	int pulseIdx;
	try {
	    // Collapses repeated slashes and drops the leading one, so "/kstar//1234/tag" splits to
	    // ["kstar","1234","tag"].
	    String[] parts = path.replaceAll("/+", "/").replaceFirst("^/", "").split("/");
	    // first try assuming tag pulse check if we can get pulse number
	    if (parts[1].matches("^[0-9]*$")) {
		// all numbers
		pulseIdx = 1;

		// Any first segment is accepted as the experiment name; no machine prefix is checked.
		this.experiment = parts[0];
	    } else {
		throw new IllegalArgumentException("Can't find a pulse number in 2nd part of path. Expecting: "
			+ this.pathFormat);
	    }

	    try {
		// A digit string too large for int falls back to 0 and is then rejected by the
		// positive-pulse check.
		this.pulse = Integer.parseInt(parts[pulseIdx]);
	    } catch (NumberFormatException err) {
		this.pulse = 0;
	    }
	    // Only the segment right after the pulse is kept, so "/kstar/1234/a/b" stores tag "a" and
	    // drops "b".
	    this.signalTag = parts[pulseIdx+1];
	   
	    if (this.pulse <= 0) {
		throw new IllegalArgumentException("Invalid pulse number '" + parts[pulseIdx] + "'. " + this.pathFormat);
	    }


	} catch (NullPointerException err) {
	    // A null path fails at replaceAll and surfaces as IllegalArgumentException.
	    throw new IllegalArgumentException("Invalid path '" + path + "', expecting: " + this.pathFormat);
	}
    }
}
