package lanvaVio;

import midaRen.MidaRen;

/** A small demo of the {@link SimpleScriptParser} utility: each script line starts with
 *  a command word, which is handled by the method named "script" followed by that word. */
public class SimpleScriptTest {

	/**
	 * Three ints, matching the three numbers on the "blah" line of the demo script.
	 */
	public void scriptBlah(int a, int b, int c){
		System.out.println("blah a="+a+" b="+b+" c="+c);
	}

	public void scriptMerp(String a, int b, String c, double d, double e){
		System.out.println("blah a="+a+" b="+b+" d="+d+" e="+e);
	}

	/**
	 * Four-value overload of scriptMerp, so a merp line without the trailing number can be
	 * handled.
	 */
	public void scriptMerp(String a, int b, String c, double d){
		System.out.println("blah a="+a+" b="+b+" d="+d+" without e");
	}

	/**
	 * A String array parameter lets the hep line carry any number of words.
	 */
	public void scriptHep(String[] p){
		System.out.println("hep with "+p.length+" params:");
		for(String s: p) System.out.println(s);
	}

	public static void main(String[] args){

		// Create a simple demo script

		MidaRen.TextToFile("/tmp/testScript.txt",
	        "blah 3 4 5\n" +
		    "merp hello 5 fail 56.7 \t\t, 2\n" +
		    "merp hello2 6 fail2 99.9\n" +
		    "hep 4nr sd  g fdg  e3 4t eg r 34g3\n"
		);

		SimpleScriptParser.parse(new SimpleScriptTest(), "/tmp/testScript.txt", "script");
	}
}
