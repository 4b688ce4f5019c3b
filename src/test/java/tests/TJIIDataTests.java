/*
 * Gets every signal name for pulse 10100 from a TJ2MDSFetcher built with only a cache folder. It
 * then fetches each signal by TJ2SignalDesc and converts its data and time vector to double
 * element type.
 */
package tests;

import descriptors.tj2.TJ2SignalDesc;

import junit.framework.TestCase;

import mds.TJ2MDSFetcher;

import signals.tj2.TJ2Signal;

public class TJIIDataTests extends TestCase {

    public void testTJII(){
        int pulse = 10100;

        String cachePath = System.getProperty("java.io.tmpdir") + "/tjiiSignalCache";

        TJ2MDSFetcher tmds = new TJ2MDSFetcher(cachePath);

        String[] signalNames = tmds.getSignalNames(pulse);

        for(int i = 0; i  < signalNames.length; i++){
            System.out.println(signalNames[i]);

            try {
                TJ2Signal s = (TJ2Signal) tmds.getSig(new TJ2SignalDesc(pulse, signalNames[i]));
                s.getDataAsType(double.class);
                s.getTVectorAsType(double.class);
            }catch (RuntimeException e){
                System.err.println("Signal '" + signalNames[i] + "' failed: " + e.getMessage());
            }
        }




    }
}
