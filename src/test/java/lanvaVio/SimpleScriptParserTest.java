package lanvaVio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import junit.framework.TestCase;
import midaRen.MidaRen;

/** Runs scripts on SimpleScriptTest's methods and reads what they print. */
public class SimpleScriptParserTest extends TestCase {

	private String run(String script) throws Exception {
		File f = File.createTempFile("script", ".txt");
		f.deleteOnExit();
		MidaRen.TextToFile(f.getPath(), script);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			SimpleScriptParser.parse(new SimpleScriptTest(), f.getPath(), "script");
		} finally {
			System.setOut(out);
			System.out.print(bytes);
		}
		return bytes.toString();
	}

	/** Overloads are told apart by count; words split on commas too; a String[] takes the rest. */
	public void testLinesReachTheirOverloads() throws Exception {
		String out = run("merp hello 5 fail 56.7 \t\t, 2\n\nmerp hello2 6 fail2 99\nhep a, b c\n");
		assertEquals("blah a=hello b=5 d=56.7 e=2.0\nblah a=hello2 b=6 d=99.0 without e\n"
				+ "hep with 3 params:\na\nb\nc\n", out);
	}

	/** A word with no method, or values no overload takes, stops the script at that line. */
	public void testLineWithoutMethodStops() throws Exception {
		try {
			run("blah 3 4 5\nnope 1\nblah 6 7 8\n");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(":2: no method scriptNope takes [1]"));
		}
		try {
			run("blah 3 4.5 5\n");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no method scriptBlah takes [3, 4.5, 5]"));
		}
	}
}
