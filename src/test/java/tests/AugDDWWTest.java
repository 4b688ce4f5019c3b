/*
 * Calls AugDDWW.read with fixed arguments after creating a SettingsManager, then passes the
 * result's dims to MidaRen.dumpArray. Any RuntimeException is printed and rethrown, so the test
 * still fails.
 */
package tests;

import aug.ddww.AugDDWW;

import junit.framework.TestCase;

import midaRen.MidaRen;

import lanvaVio.SettingsManager;

public class AugDDWWTest extends TestCase {


    public void testAugDDWW(){

        try{
            new SettingsManager("minerva", true);
            final AugDDWW augDDWW = AugDDWW.read("AUGD", 29388, "EQI", "PFM", 0);
            MidaRen.dumpArray(augDDWW.dims);

        }catch (RuntimeException e){
            e.printStackTrace();
            throw e;
        }

    }
}
