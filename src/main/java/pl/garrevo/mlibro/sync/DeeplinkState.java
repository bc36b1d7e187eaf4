/*
 * Holds the deeplink token key name and clears AppConfig's fromDeeplink flag.
 */
package pl.garrevo.mlibro.sync;

import pl.garrevo.mlibro.AppConfig;

public class DeeplinkState {

	public static String deeplinkTokenKey = "KEY_DEEPLINK_TOKEN";

	public static void resetDeeplinkFlag() {
		AppConfig.fromDeeplink = false;
	}

}
