/*
 * Fetches an AUG signal from shotfiles by its descriptor path, writes its data as a matrix to a
 * binary matrix file, and writes its time vector to that file name plus "-time.bin".
 */
package utils;

import binaryMatrixFile.BinaryMatrixFile;

import descriptors.aug.AUGSignalDesc;

import mds.AugShotfileFetcher;

import lanvaVio.SettingsManager;

import signals.aug.AUGSignal;

public class SignalToBMF {
    public static void main(String[] args) {
        new SettingsManager("minerva", true);
        if (args.length < 2)
            args = new String[] { "aug/29418/sig/MSX/SG-2", "/tmp/msx.bin" };
        AugShotfileFetcher amds = AugShotfileFetcher.defaultInstance();
        AUGSignalDesc desc = new AUGSignalDesc(args[0]);
        AUGSignal sig = (AUGSignal)amds.getSig(desc);
        BinaryMatrixFile.mustWrite(args[1], (double[][])sig.getDataAsType(double.class), false);
        BinaryMatrixFile.mustWrite(args[1] + "-time.bin", (double[])sig.getTVectorAsType(double.class));
    }
}
