/*
 * Stand-in for the outside fusionOptics ray-tracing library, which no registry serves: only the
 * members this project calls. Paths come from the global settings (settings/minerva.properties).
 */
package fusionOptics;

import lanvaVio.SettingsManager;

public class MinervaOpticsSettings {

	/** Folder that the optics' data files sit under (setting minerva.sourcePath) */
	public static String getMinervaSourcePath() {
		return SettingsManager.defaultGlobal().getPathProperty("minerva.sourcePath", "data");
	}

	/** Folder that the optics apps write their output under (setting minerva.appsOutputPath) */
	public static String getAppsOutputPath() {
		return SettingsManager.defaultGlobal().getPathProperty("minerva.appsOutputPath", "target/apps-output");
	}
}
