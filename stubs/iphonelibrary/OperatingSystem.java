/*
 * Replacement for the maker's iPhone library (package iphonelibrary), which no registry serves:
 * only the members that calmevio calls.
 */
package iphonelibrary;

public enum OperatingSystem {
	Windows,
	Mac
}
