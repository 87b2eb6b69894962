/*
 * Replacement for the maker's iPhone library (package iphonelibrary), which no registry serves:
 * only the members that calmevio calls.
 */
package iphonelibrary;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends time-stamped lines to debug.log in the folder it is given.
 */
public final class Debugger {

	private String path="";

	public Debugger(String folder) {
		this.path=folder + "debug.log";
	}

	/**
	 * A line that cannot be written is dropped; logging never stops the program.
	 */
	public final synchronized void Add(String line) {
		try (FileWriter writer = new FileWriter(this.path, true)) {
			writer.write(new Date() + " " + line + System.lineSeparator());
		}
		catch(IOException ex) {
			
		}
	}

}
