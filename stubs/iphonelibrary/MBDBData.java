/*
 * Replacement for the maker's iPhone library (package iphonelibrary), which no registry serves:
 * only the members that calmevio calls.
 */
package iphonelibrary;

/**
 * One file record of a backup's Manifest.mbdb.
 */
public final class MBDBData {

	public String domain="";
	public String filename="";

}
