/*
 * Stand-in for the client of the maker's update and licence server, which can't be had here: it
 * reports no update and refuses every licence, so the program runs in trial mode.
 */
package iphonelibrary;

public final class Api {

	private Debugger debugger=null;

	public Api(Debugger debugger) {
		this.debugger=debugger;
	}

	public final boolean UpdateRequired(String appName, String appVersion) {
		return false;
	}

	public final boolean UpdateOptional(String appName, String appVersion) {
		return false;
	}

	public final boolean LicenseValid(String license, String appName, String appVersion) {
		this.debugger.Add("Licence server unavailable: licence refused");
		return false;
	}

	public final boolean ActivateLicense(String license, String appName, String appVersion, String computerName) {
		this.debugger.Add("Licence server unavailable: activation refused");
		return false;
	}

}
