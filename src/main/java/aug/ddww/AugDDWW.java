/*
 * Reads one signal through native code: the static block loads the library and then its JNI
 * binding from settings paths with defaults, and read copies the request into a fresh instance
 * before handing it to the native read, whose results come back in data, coords and dims.
 */
package aug.ddww;

import lanvaVio.SettingsManager;

/**
 * 
 * This class reads in the specified Signal from the AUG databases and bloats it into Java
 * 
 */
public class AugDDWW {

	public String experiment;
	public int shot;
	public String diagnostic, signalName;
	public int edition;
	public String lastErrorString;

	static{
		String ddwwPath = SettingsManager.defaultGlobal().getPathProperty("data-signals.aug.ddwwLibPath",
				"lib-prebuilt/augDDWW/lib64/i386_linux26/libddww.so");
		System.load(ddwwPath);
		System.load(SettingsManager.defaultGlobal().getPathProperty("data-signals.aug.ddwwJNIPath","jni/ddwwJNI.so"));
	}

	public Object data=null;
	public Object[] coords=null; 
	
	public int[] dims;

	private native static int read(AugDDWW e);

	
	
	public static AugDDWW read(String experiment,int shot,String diagnostic,String signalName,int edition){
		AugDDWW rval = new AugDDWW();
		rval.experiment = experiment;
		rval.diagnostic = diagnostic;
		rval.signalName = signalName;
		rval.shot = shot;
		rval.edition = edition;
				
		int jniErr = read(rval);
		// Any nonzero native return code becomes an exception, and the message points to stderr
		// for the details.
		if (jniErr != 0)throw  new RuntimeException("ddwwJNI Exception, check stderr");
		if(rval.dims==null||rval.dims.length<=0)throw new RuntimeException("No valid dimensions");
		return rval;
	}

	private AugDDWW() {}
	
	public int getRank(){
		return dims.length;
	}
}
