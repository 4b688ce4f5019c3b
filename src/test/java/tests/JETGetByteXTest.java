/*
 * Builds a JetMDSFetcher with its default server, port -1 and a fixed cache folder, then fetches
 * one GetByteXSig by descriptor. It prints the data length twice: as the raw byte[] and after
 * getDataAsType converts it to double[]. The default locale is set to UK first.
 */
package tests;

import descriptors.JET.GetByteXDesc;

import java.util.Locale;

import junit.framework.TestCase;

import mds.JetMDSFetcher;

import lanvaVio.SettingsManager;

import signals.JET.GetByteXSig;

public class JETGetByteXTest extends TestCase {
    public void testKL11Cameras() {
        Locale.setDefault(Locale.UK);

        new SettingsManager("minerva", true);
        String cachePath = "c:/temp/getbytexcache/";
        JetMDSFetcher jmds = new JetMDSFetcher(JetMDSFetcher.getDefaultServer(), -1, cachePath, false);


        GetByteXDesc desc = new GetByteXDesc(81200, "fs//jet/avi/kl11-e1dc-raw/on/0081200", 0, 100000, 1, 1);
        GetByteXSig d = (GetByteXSig) jmds.getSig(desc);
        System.out.println("Length of data in byte[]: " + ((byte[]) d.getData()).length);
        System.out.println("Length of data in double[]: " + ((double[]) d.getDataAsType(double.class)).length);
    }
}
