/*
 * Builds a fetcher on a cache path and requests one signal by descriptor, ignoring the result.
 */
package signals.tj2;

import descriptors.tj2.TJ2SignalDesc;

import mds.TJ2MDSFetcher;

public class NotReallyATest {
	public static void main(String[] args) {
		TJ2MDSFetcher tmds = new TJ2MDSFetcher("/tmp/a"); 
		tmds.getSig(new TJ2SignalDesc(1, "blah"));
	}
}
