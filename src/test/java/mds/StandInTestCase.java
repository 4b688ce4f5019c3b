package mds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import junit.framework.TestCase;

import mdsplus.StandInServer;

import midaRen.MidaRen;

/** Starts the stand-in MDSplus server on a free port, serving a temp folder the test fills. */
public abstract class StandInTestCase extends TestCase {
	protected File dir, data, cache;
	protected StandInServer server;
	protected int port;

	@Override
	protected void setUp() throws IOException {
		dir = Files.createTempDirectory("standin").toFile();
		data = new File(dir, "data");
		cache = new File(dir, "cache");
		server = new StandInServer(0, data).start();
		port = server.getPort();
	}

	@Override
	protected void tearDown() throws IOException {
		server.close();
		MidaRen.recursiveDelete(dir.getPath());
	}

	/** Writes a file below the served folder. */
	protected void lay(String path, String... lines) throws IOException {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
	}
}
