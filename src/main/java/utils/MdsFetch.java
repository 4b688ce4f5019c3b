/*
 * Command-line tool that fetches signals for one or more pulses. main chooses a fetcher by machine
 * name and takes its server from the arguments, from the global settings or from the fetcher's own
 * default. It then reads the pulse and signal arguments each as a file or as a single value, and
 * getSignals fetches every pulse-signal pair. readSignalList supplies signal names from a text
 * file.
 */
package utils;

import base.SignalFetcher;

import binaryMatrixFile.AsciiMatrixFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import mds.AugMDSFetcher;
import mds.AugShotfileFetcher;
import mds.GMDSFetcher;
import mds.JetMDSFetcher;
import mds.MastMDSFetcher;
import mds.TJ2MDSFetcher;

import lanvaVio.SettingsManager;

import signals.Signal;

public class MdsFetch {
	static {
		new SettingsManager("minerva", true);
	}
	public static void main(String[] args) {
		String cachePath = null;
		int pulsesList[] = null;
		String signalList[] = null;
		// Machine, pulse and signal are required; the fourth argument is the cache directory, and
		// the fifth and sixth are server host and port.
		if (args.length < 3) {
			System.out.println("Usage: machine pulse/pulseListFile signalPath/signalListFile [cacheDir] [mdsServer mdsPort]");
			return;
		}
		String machine = args[0];
		boolean fromMinervaSettings;
		// Giving a cache directory also stops server addresses being read from the settings, so
		// without server arguments the fetcher's default constructor is used.
		if (args.length >= 4) {
			cachePath = args[3];
			fromMinervaSettings = false;
		} else {
			cachePath = SettingsManager.defaultGlobal().getProperty("data-signals.cachePath");
			fromMinervaSettings = true;
		}
		SignalFetcher mdsf;
		if (machine.equalsIgnoreCase("jet")) {
			if (args.length >= 6) {
				mdsf = new JetMDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			} else if (fromMinervaSettings) {
				// The setting is read as host:port, e.g. "srv:8000" gives host "srv" and port
				// 8000; a value without ':' throws on hostParts[1].
				String[] hostParts = SettingsManager.defaultGlobal().getProperty("data-signals.server.jet").split(":");
				String host = hostParts[0];
				int port = Integer.parseInt(hostParts[1]);
				mdsf = new JetMDSFetcher(host, port, cachePath);
			} else {
				mdsf = new JetMDSFetcher(cachePath);
			}
		} else if (machine.equalsIgnoreCase("mast")) {
			if (args.length >= 6) {
				mdsf = new MastMDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			} else if (fromMinervaSettings) {
				String[] hostParts = SettingsManager.defaultGlobal().getProperty("data-signals.server.mast").split(":");
				String host = hostParts[0];
				int port = Integer.parseInt(hostParts[1]);
				mdsf = new MastMDSFetcher(host, port, cachePath);
			} else {
				mdsf = new MastMDSFetcher(cachePath);
			}
		} else if (machine.equalsIgnoreCase("aug")) {
			// For aug, a fifth argument "shotfiles" selects the shotfile fetcher; aug never reads
			// its server from the settings.
			if (args.length >= 5 && args[4].equalsIgnoreCase("shotfiles")) {
				mdsf = new AugShotfileFetcher(cachePath);
			} else if (args.length >= 6) {
				mdsf = new AugMDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			} else {
				mdsf = new AugMDSFetcher(cachePath);
			}
		} else if (machine.equalsIgnoreCase("tj2")) {
			if (args.length >= 6) {
				mdsf = new TJ2MDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			} else if (fromMinervaSettings) {
				String[] hostParts = SettingsManager.defaultGlobal().getProperty("data-signals.server.tj2").split(":");
				String host = hostParts[0];
				int port = Integer.parseInt(hostParts[1]);
				mdsf = new TJ2MDSFetcher(host, port, cachePath);
			} else {
				mdsf = new TJ2MDSFetcher(cachePath);
			}
		} else if (machine.startsWith("gmds/")) {
			if (args.length < 6) {
				throw new IllegalArgumentException("For GMDS (general MDS+ tree signal), you must specify the server.");
			}
			mdsf = new GMDSFetcher(args[4], Integer.parseInt(args[5]), cachePath);
			((GMDSFetcher)mdsf).setLogLevel(GMDSFetcher.LOG_LEVEL_CMDS);
		} else {
			throw new IllegalArgumentException("Unknown machine '" + machine + "'. Should be 'jet', 'mast', 'aug' or 'gmds'");
		}
		
		try {
			// The pulse argument is tried as a text matrix file, using only its first column (a pulse
			// a line) with values truncated to int. If loading throws IOException, it is parsed as
			// one pulse number.
			double[][] pulseMatrix = AsciiMatrixFile.load(args[1], true);
			pulsesList = new int[pulseMatrix[0].length];
			for (int i = 0; i < pulsesList.length; i++)
				pulsesList[i] = (int)pulseMatrix[0][i];
		} catch (IOException err) {
			try {
				pulsesList = new int[] { Integer.parseInt(args[1]) };
			} catch (NumberFormatException err2) {
				System.err.println("arg0 doesnt seem to be a file or a number");
				return;
			}
		}
		// A signal argument that cannot be read as a file is used as one signal path.
		try {
			signalList = readSignalList(args[2]);
		} catch (IOException err) {
			signalList = new String[] { args[2] };
		}
		getSignals(mdsf, machine, pulsesList, signalList);
	}
	public static void getSignals(SignalFetcher mdsf, String machine, int[] pulsesList, String[] signalList) {
		for (int p = 0; p < pulsesList.length; p++) {
			for (int i = 0; i < signalList.length; i++) {
				// A leading '/' is added when missing, so "a/b" for machine jet and pulse 123
				// gives "jet/123/a/b".
				String signal = new String(signalList[i]);
				if (!signal.startsWith("/"))
					signal = "/" + signal;
				try {
					Signal s = mdsf.getSig(machine + "/" + pulsesList[p] + signal);
					System.out.println("Retreived signal: " + s);
					// Each signal is freed and garbage collection requested right after printing,
					// so memory does not grow across many pulses and signals.
					mdsf.freeFromMemory(s);
					System.gc();
				} catch (RuntimeException err) {
					System.err.println(err.getMessage());
					err.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns the trimmed non-blank lines that do not start with "//"; an empty or comment-only
	 * file gives an empty array. If the file cannot be opened, the IOException reaches main, which
	 * then treats the name as a single signal.
	 */
	public static String[] readSignalList(String fileName) throws IOException {
		Vector<String> sigs = new Vector<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
			String line;
			// skip blank lines and '//' comments up to the first signal entry
			while (true) {
				line = reader.readLine();
				if (line == null || ((line = line.trim()).length() != 0 && !line.startsWith("//")))
					break;
			}
			if (line == null) {
				String[] signals = new String[sigs.size()];
				for (int i = 0; i < sigs.size(); i++)
					signals[i] = sigs.elementAt(i);
				return signals;
			}
			sigs.add(line);
			while ((line = reader.readLine()) != null) {
				if ((line = line.trim()).length() == 0 || line.startsWith("//"))
					continue;
				sigs.add(line);
			}
			String[] signals = new String[sigs.size()];
			for (int i = 0; i < sigs.size(); i++)
				signals[i] = sigs.elementAt(i);
			return signals;
		}
	}
}
