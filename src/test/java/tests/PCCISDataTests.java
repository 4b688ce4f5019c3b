/*
 * Tests a GMDSFetcher with a cache folder in the temp directory. testSignalFetch clears that
 * folder, prints the latest pulse for "SCRAP" and "CIS", and fetches signals both by
 * GMDSSignalDesc and by a /gmds path string. testDumpTree lists the signal names for shot 216
 * under "SCRAP" and tries to fetch each one. testReloadFromCache asks a fetcher with an empty host
 * for two signals that testSignalFetch fetched.
 */
package tests;

import descriptors.gmds.GMDSSignalDesc;

import junit.framework.TestCase;

import mds.GMDSFetcher;

import midaRen.MidaRen;

import signals.gmds.GMDSSignal;

public class PCCISDataTests extends TestCase {

    /**
     * A folder of its own in the temporary folder: testSignalFetch deletes everything under it
     * before fetching.
     */
    String cachePath = System.getProperty("java.io.tmpdir") + "/PCCISDataTests";

    public void testSignalFetch(){

        try{

            MidaRen.recursiveDelete(cachePath);
            GMDSFetcher gmds = new GMDSFetcher("data-server.example", 8000, cachePath, false, true);

            System.out.println("Last SCRAP shot = " + gmds.getLatestPulse("SCRAP"));
            System.out.println("Last CIS shot = " + gmds.getLatestPulse("CIS"));

            GMDSSignal wf = (GMDSSignal) gmds.getSig(new GMDSSignalDesc(100469, "CIS", "DAQ/MODULATION/WAVEFORM__00"));
            // The path form is /gmds, then the name, the number and the inner path. The descriptor
            // form on the next line takes the number, name and inner path as separate arguments.
            GMDSSignal nimgs = (GMDSSignal) gmds.getSig("/gmds/SCRAP/12/WINDOWS/WINDOW__00/NUM_IMAGES");
            GMDSSignal imgs = (GMDSSignal) gmds.getSig(new GMDSSignalDesc(12, "SCRAP", "WINDOWS/WINDOW__00/IMAGES"));

            System.out.println(wf.toString());

            System.out.println("done");
            gmds.dumpMemoryCache();

        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }

    }


    public void testDumpTree(){

        GMDSFetcher gmds = new GMDSFetcher("@data-server.example", 8000, cachePath, false, true);

        int shotNo = 216;

        // Each name returned by dumpTree becomes the inner path of a descriptor for the same shot
        // in the loop below.
        String[] sigs =  gmds.dumpTree("SCRAP", shotNo, "", true);

        for(String sig : sigs){
            try {
                gmds.getSig(new GMDSSignalDesc(shotNo, "SCRAP", sig));
            }catch(RuntimeException e){
                System.err.println("FAIL " + sig + ": " + e.getMessage());
            }
        }

    }


    public void testReloadFromCache(){


        try{
            System.out.println("Getting from cache...");
            // This fetcher gets an empty host and port 1234. Both signals it requests were fetched
            // into cachePath by testSignalFetch.
            GMDSFetcher gmds = new GMDSFetcher("", 1234, cachePath);


            GMDSSignal wf = (GMDSSignal) gmds.getSig(new GMDSSignalDesc(100469, "CIS", "DAQ/MODULATION/WAVEFORM__00"));
            GMDSSignal imgs = (GMDSSignal) gmds.getSig(new GMDSSignalDesc(12, "SCRAP", "WINDOWS/WINDOW__00/IMAGES"));


            gmds.dumpMemoryCache();


        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }
    }
}
