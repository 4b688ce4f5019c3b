/*
 * Fetches the signal named "ip" for 13500 through a MastMDSFetcher built with only a cache folder.
 * Its float[] time vector and float 1-D data are passed to MidaRen.dumpArray.
 */
package tests;

import descriptors.mast.IDAMDesc;

import junit.framework.TestCase;

import mds.MastMDSFetcher;

import midaRen.MidaRen;

import signals.mast.IDAM;

public class TestMASTData  extends TestCase {

    String cachePath = System.getProperty("java.io.tmpdir") + "/mastSignalCache";

    public void testBasics(){

        MastMDSFetcher mmds = new MastMDSFetcher(cachePath);

        IDAMDesc desc = new IDAMDesc(13500, "ip");

        IDAM d = (IDAM) mmds.getSig(desc);

        MidaRen.dumpArray((float[]) d.getTVector());
        MidaRen.dumpArray((float[]) d.get1DData());

    }


}
