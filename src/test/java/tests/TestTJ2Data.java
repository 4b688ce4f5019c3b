/*
 * Fetches ZDASP1_ for 2000 through a TJ2MDSFetcher on localhost:9935 with a cache folder in the
 * temp directory. The float[] time vector and the data converted to double are passed to
 * MidaRen.dumpArray. The double[][] cast expects two-dimensional data.
 */
package tests;

import descriptors.tj2.TJ2SignalDesc;

import junit.framework.TestCase;

import mds.TJ2MDSFetcher;

import midaRen.MidaRen;

import signals.tj2.TJ2Signal;

public class TestTJ2Data  extends TestCase {

    String cachePath = System.getProperty("java.io.tmpdir") + "/tj2SignalCache";

    public void testBasics(){
        String host = "localhost";
        int port = 9935;
        TJ2MDSFetcher tj2mds = new TJ2MDSFetcher(host, port, cachePath, false);


        TJ2SignalDesc desc = new TJ2SignalDesc(2000, "ZDASP1_");

        TJ2Signal d = (TJ2Signal) tj2mds.getSig(desc);

        MidaRen.dumpArray((float[]) d.getTVector());
        MidaRen.dumpArray((double[][]) d.getDataAsType(double.class));

    }
}
