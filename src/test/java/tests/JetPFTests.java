/*
 * Exercises JetMDSFetcher against localhost:8500 with a cache folder in the temp directory.
 * testSignalFetch clears the cache and fetches JPF and PPF signals by path string and by PPFDesc.
 * It also converts data and time vectors to other element types, writes a new PPF into the cache,
 * and prints a comment and a status flag. testReloadFromCache builds a fetcher on another host and
 * port and asks for signals that testSignalFetch fetched, so it relies on that cache.
 */
package tests;

import descriptors.JET.PPFDesc;

import java.io.IOException;

import junit.framework.TestCase;

import mds.JetMDSFetcher;

import midaRen.MidaRen;

import signals.Signal;
import signals.JET.JPF;
import signals.JET.PPF;

public class JetPFTests extends TestCase {

    String cachePath = System.getProperty("java.io.tmpdir") + "/jetSignalCache";


    public void testSignalFetch(){

        try{
            MidaRen.recursiveDelete(cachePath);
            JetMDSFetcher jmds = new JetMDSFetcher("localhost", 8500, cachePath);

            // Paths start with /jet/, then a number and a source kind such as jpf or ppf, then
            // further names. Some paths below add a ?start=&end= query or a #suffix.
            JPF ks5JPFa = (JPF) jmds.getSig("/jet/67730/jpf/dg/s5-spec:001#sca");
            double[] ks5D = (double[]) ks5JPFa.getDataAsType(double.class);
            double[] ks5T = (double[]) ks5JPFa.getTVectorAsType(double.class);


            jmds.getSig("/jet/70545/ppf/lidr/ne");

            System.out.println("Latest pulse: " + jmds.getLatestPulse());


            PPF ssprPPF;
            // The extra true argument is passed here and for the comment and status fetches below,
            // but not in testReloadFromCache.
            ssprPPF = (PPF) jmds.getSig(new PPFDesc(70545, "efit", "sspr", 0), true);
            float[][] sspr = (float[][]) ssprPPF.get2DData();
            float[] t = (float[]) ssprPPF.getTVector();


            PPF iplaPPF = (PPF) jmds.getSig("/jet/65977/ppf/magn/ipla");
            float[] ip = (float[]) iplaPPF.get1DData();
           // t is reused to hold the IPLA time vector, which becomes the time base of the new PPF
           // below.
           t = (float[]) iplaPPF.getTVector();


            // The new PPF pairs the fetched IPLA data and times with a descriptor whose fourth
            // argument is "test". An IOException from writing it to cachePath is printed and does
            // not stop the test.
            PPFDesc desc = new PPFDesc(65977, "MAGN", "IPLA", "test");
            PPF ppfNew = new PPF(desc, ip, t);
            try {
                ppfNew.writeToCache(cachePath);
            } catch (IOException e) {
                e.printStackTrace();
            }


            double[][] ssprd = (double[][]) ssprPPF.getDataAsType(double.class);
            double[] td = (double[]) ssprPPF.getTVectorAsType(double.class);

            // A path with runs of extra slashes is fetched here, and the plain form of the same
            // path follows on the next request.
            Signal bvac = jmds.getSig("/jet/70545///ppf/efit/////bvac");
            double[] bvacdata = (double[]) bvac.getDataAsType(double.class);

            Signal bvac2 = jmds.getSig("/jet/70545/ppf/efit/bvac");
            double[] bvact = (double[]) bvac2.getCoordsAsType(0, double.class);

            Signal bvac3 = jmds.getSig("/jet/70545/ppf-mbrix/eftf/bvac");
            Object data = bvac3.getData();

            System.out.println("68547/ke9d/ne comment: " + ((PPF)jmds.getSig("/jet/68547/ppf/ke9d/ne", true)).getComment());

            System.out.println("68547/kg1v/lid3 status: " + ((PPF)jmds.getSig("/jet/68547/ppf/kg1v/lid3", true)).getSystemStatusFlag());


            // The second request is the same JPF path with ?start=40&end=80 added. Both results
            // are converted to int[].
            int[] jpfdata = (int[]) jmds.getSig("/jet/70545/jpf/df/g4-hwp1<pos").getDataAsType(int.class);
            int[] jpfdata2 = (int[]) jmds.getSig("/jet/70545/jpf/df/g4-hwp1<pos?start=40&end=80").getDataAsType(int.class);


            JPF rawJPF = (JPF) jmds.getSig("/jet/70545/jpf/dc/ke3-spho3#raw");
            byte[] rawdata = (byte[]) rawJPF.getData();

            // A JPF fetched with the #raw suffix is taken as byte[] data and is asserted to have
            // no time vector.
            assertTrue("Check no t vector on raw JPF data", rawJPF.getTVector() == null);

            JPF kg10JPF = (JPF) jmds.getSig("/jet/79698/jpf/di/g10-q:2?start=10&end=20#sca");
            JPF ks5JPF = (JPF) jmds.getSig("/jet/67730/jpf/dg/s5-spec:001#sca");

            System.out.println("done");
            jmds.dumpMemoryCache();

        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }

    }


    public void testReloadFromCache(){


        try{
            System.out.println("Getting from cache...");
            // Every signal requested below was fetched in testSignalFetch, so these reads depend
            // on the entries in cachePath.
            JetMDSFetcher jmds = new JetMDSFetcher("fake.server.please.dont.connect.com", 1234, cachePath);

            Signal bvac2 = jmds.getSig("/jet/70545/ppf/efit/bvac");
            double[] bvact = (double[]) bvac2.getCoordsAsType(0, double.class);

            System.out.println("68547/ke9d/ne comment: " + ((PPF)jmds.getSig("/jet/68547/ppf/ke9d/ne")).getComment());

            System.out.println("68547/kg1v/lid3 status: " + ((PPF)jmds.getSig("/jet/68547/ppf/kg1v/lid3")).getSystemStatusFlag());



            jmds.dumpMemoryCache();


        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }
    }
}
