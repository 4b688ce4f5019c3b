/*
 * Parses and formats MAST IDAM paths of the form /mast/pulse/idam[-uid]/signalname[#seq][#err].
 * setFromPath lowercases the path, splits it on slashes and walks an index forward past empty
 * segments to reach each field in turn: the machine, the pulse, the idam source with an optional
 * uid, and the signal name with its # suffixes. toString reverses this, leaving out an empty uid,
 * a zero seq and a false error flag. The shorter constructors all chain to the five-argument one,
 * filling in "" for uid, 0 for seq and false for error.
 */
package descriptors.mast;

import descriptors.PulseSignalDesc;

public class IDAMDesc extends PulseSignalDesc {

    /**
     * expecting: /mast/pulse/idam[-uid]/signalname[#seq][#err]
     */
    public final String pathFormat = "/mast/pulse/idam[-uid]/signalname[#seq][#err]";

    @Override
    public final String getPathFormat() {
        return pathFormat;
    }

    private String signalName;

    /**
     * Zero means no sequence, and toString then writes no #seq suffix.
     */
    private int seq;

    /**
     * An empty string means no uid; it must not be null, since toString calls equalsIgnoreCase on
     * it.
     */
    private String uid;

    /**
     * Marks the error variant of the signal, written as the #err suffix.
     */
    private boolean error;

    public IDAMDesc(String path) {
        setFromPath(path);
    }

    public IDAMDesc(int pulse, String signalName) {
        this(pulse, signalName, "", 0);
    }

    public IDAMDesc(int pulse, String signalName, boolean errorSignal) {
        this(pulse, signalName, "", 0, errorSignal);
    }

    public IDAMDesc(int pulse, String signalName, int seq) {
        this(pulse, signalName, "", seq);
    }

    public IDAMDesc(int pulse, String signalName, String uid) {
        this(pulse, signalName, uid, 0);
    }

    public IDAMDesc(int pulse, String signalName, String uid, int seq) {
        this(pulse, signalName, uid, seq, false);
    }
    public IDAMDesc(int pulse, String signalName, String uid, int seq, boolean error) {
        this.pulse = pulse;
        this.signalName = signalName;
        this.uid = uid;
        this.seq = seq;
        this.error = error;
    }

    @Override
    public final String toString() {
        String format = "/mast/%s/idam%s/%s";
        // Example: pulse 12345, uid "abc", name "ip", seq 2, error true gives
        // "/mast/12345/idam-abc/ip#2#err".
        String uidPart = (!this.uid.equalsIgnoreCase("")) ? "-" + this.uid : "";
        String path = String.format(format, this.pulse, uidPart, signalName);
        String seqPart = (this.seq != 0) ? "#" + this.seq : "";
        String errPart = (this.error) ? "#err" : "";
        path += seqPart + errPart;
        // The whole path is lowercased, in line with setFromPath lowercasing its input, so the
        // letter case of names is not kept.
        return path.toLowerCase();

    }

    @Override
    public final void setFromPath(String path) {
        try {

            path = path.toLowerCase();
        
            // Slashes are not collapsed here, so leading or doubled slashes leave empty strings
            // that the loops below skip.
            String[] parts = path.split("\\/");
            int j = 0;
            while (parts[j].length() <= 0)
                j++;
            // Only the first four characters are compared, so a segment such as "mastu" is
            // accepted too.
            if (!parts[j].substring(0, 4).equalsIgnoreCase("mast"))
                throw new IllegalArgumentException("setting MASTDesc object on non MAST signal '" + path + "'");

            
            // The do-while always moves past the current segment before skipping any empty ones.
            do {
                j++;
            } while (parts[j].length() <= 0);

            try {

                this.pulse = Integer.parseInt(parts[j]);
            } catch (NumberFormatException err) {
                // Non-numeric or overflowing pulses become 0 and are rejected just below.
                this.pulse = 0;
            }
            if (this.pulse <= 0) {
                throw new IllegalArgumentException("Invalid pulse number '" + parts[j] + "'. "
                        + this.pathFormat);
            }
            
            do {
                j++;
            } while (parts[j].length() <= 0);
            
            if (!parts[j].substring(0, 4).equalsIgnoreCase("idam"))
                throw new IllegalArgumentException("setting MASTDesc object on non idam signal '" + path + "'");
            // "idam" alone gives an empty uid; "idam-abc" must have '-' at index 4 and gives uid
            // "abc"; "idam-" has length 5 and also gives an empty uid.
            if (parts[j].length() > 5) {

                if (parts[j].charAt(4) != '-')
                    throw new IllegalArgumentException("Invalid path. " + this.pathFormat);
                this.uid = parts[j].substring(5);
            } else {

                this.uid = "";
            }

            do {
                j++;
            } while (parts[j].length() <= 0);
            this.signalName = parts[j];

            // "ip#2#err" splits to ["ip","2","err"], giving name "ip", seq 2 and error true;
            // suffixes may come in any order and the last numeric one wins.
            String[] bits = this.signalName.split("#");
            this.signalName = bits[0];
            // Reset before the suffixes are read so that values from an earlier parse never carry
            // over.
            this.seq = 0;
            this.error = false;
            for (int i = 1; i < bits.length; i++) {
                if (bits[i].equalsIgnoreCase("err"))
                    this.error = true;
                else {
                    try {
                        this.seq = Integer.parseInt(bits[i]);
                    } catch (NumberFormatException err) {
                        // A suffix that is neither err nor a number clears seq back to 0 rather
                        // than failing.
                        this.seq = 0;
                    }
                }
            }

        } catch (NullPointerException err) {
            // A null path fails at toLowerCase and is reported as IllegalArgumentException.
            throw new IllegalArgumentException("Invalid path '" + path + "', expecting: " + this.pathFormat);
        }
    }

    public final String getSignalName() {
        return signalName;
    }

    public final void setSignalName(String signalName) {
        this.signalName = signalName;
    }

    public final int getSeq() {
        return seq;
    }

    public final void setSeq(int seq) {
        this.seq = seq;
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final boolean isErrorSignal() {
        return error;
    }

}
