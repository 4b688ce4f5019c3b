/*
 * Two tests share one cache folder in the system temp directory. testSignalFetch empties that
 * folder and fetches signals through an AugMDSFetcher on localhost:8500. testReloadFromCache then
 * builds a fetcher with an empty host and asks for the same three signals, so it relies on the
 * entries the first test wrote.
 */
package tests;

import descriptors.aug.AUGSignalDesc;

import junit.framework.TestCase;

import mds.AugMDSFetcher;

import midaRen.MidaRen;

import lanvaVio.SettingsManager;

import signals.aug.AUGSignal;

public class AugDataTests extends TestCase {

    String cachePath = System.getProperty("java.io.tmpdir") + "/augSignalCache";
    public void testSignalFetch(){

        try{
            new SettingsManager("minerva", true);
            MidaRen.recursiveDelete(cachePath);
            AugMDSFetcher amds = new AugMDSFetcher("localhost", 8500, cachePath, false);
            // A signal can be requested by a descriptor object or by a path string, and both forms
            // appear here. The result is cast to AUGSignal.
            AUGSignal Ip = (AUGSignal) amds.getSig(new AUGSignalDesc(20000, "MAG", "Ipa"));
            System.out.println(Ip.toString());

            AUGSignal DCN1 = (AUGSignal) amds.getSig("/aug/20000/sig/DCN/H-1");
            AUGSignal FFP =  (AUGSignal) amds.getSig("/aug/15503/sig/FPP/PFM#augdiag");

            System.out.println("done");
            amds.dumpMemoryCache();

        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }

    }


    public void testReloadFromCache(){


        try{
            System.out.println("Getting from cache...");
            // This fetcher gets only an empty host, port 1234 and cachePath. Every signal it
            // requests was fetched earlier by testSignalFetch into the same folder.
            AugMDSFetcher amds = new AugMDSFetcher("", 1234, cachePath);

            AUGSignal Ip = (AUGSignal) amds.getSig(new AUGSignalDesc(20000, "MAG", "Ipa"));

            AUGSignal DCN1 = (AUGSignal) amds.getSig("/aug/20000/sig/DCN/H-1");
            AUGSignal FFP =  (AUGSignal) amds.getSig("/aug/15503/sig/FPP/PFM#augdiag");


            amds.dumpMemoryCache();


        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }
    }

}
