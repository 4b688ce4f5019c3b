/*
 * Loads a binary matrix file, uses its first row as the data of a GMDS signal described by the
 * second argument, and writes that signal to the fetcher's cache; fixed defaults apply when fewer
 * than two arguments are given.
 */
package utils;

import binaryMatrixFile.BinaryMatrixFile;

import descriptors.gmds.GMDSSignalDesc;

import mds.GMDSFetcher;

import lanvaVio.SettingsManager;

import signals.gmds.GMDSSignal;

public class BMFToSignal {
    public static void main(String[] args) {
        new SettingsManager("minerva", true);
        if (args.length < 2)
            args = new String[] { "/work/data/gmds/AUG/187/exposureAngle.bin","gmds/AUG/187/seriesData/exposureAngle" };
        String bmfFile = args[0];
        double[][] d = BinaryMatrixFile.mustLoad(bmfFile, false);
        GMDSFetcher gmds =  GMDSFetcher.defaultInstance("pccis");
        GMDSSignalDesc desc = new GMDSSignalDesc(args[1]);
        GMDSSignal sig = new GMDSSignal(desc, d[0]);
        gmds.writeToCache(sig);
    }
}
