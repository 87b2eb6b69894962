/*
 * Replacement for the maker's iPhone library (package iphonelibrary), which no registry serves:
 * only the members that calmevio calls.
 */
package iphonelibrary;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

public final class Utilities {

	/**
	 * Every system other than Windows is treated as a Mac, where paths use '/'.
	 */
	public static OperatingSystem getOs() {
		if(System.getProperty("os.name").startsWith("Windows")) {
			return OperatingSystem.Windows;
		}
		return OperatingSystem.Mac;
	}

	/**
	 * The program's own folder, created when missing; it ends in a separator.
	 */
	public static String getSaveLocation(String appName) {
		String path;
		if(getOs()==OperatingSystem.Windows) {
			path=System.getenv("APPDATA") + "\\" + appName + "\\";
		}
		else {
			path=System.getProperty("user.home") + "/Library/Application Support/" + appName + "/";
		}
		new File(path).mkdirs();
		return path;
	}

	/**
	 * The folder in which iTunes keeps one folder per device backup.
	 */
	public static String getRootPath(Debugger debugger) {
		if(getOs()==OperatingSystem.Windows) {
			return System.getenv("APPDATA") + "\\Apple Computer\\MobileSync\\Backup";
		}
		return System.getProperty("user.home") + "/Library/Application Support/MobileSync/Backup";
	}

	/**
	 * The full paths of the folders directly under dir; empty when dir cannot be listed.
	 */
	public static List getDirectories(Debugger debugger, String dir) {
		List directories = new ArrayList();
		File[] files = new File(dir).listFiles();
		if(files==null) {
			debugger.Add("Cannot list " + dir);
			return directories;
		}
		for(File f : files) {
			if(f.isDirectory()) {
				directories.add(f.getPath());
			}
		}
		return directories;
	}

	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException ex) {
			// The name service may not know this machine (a hosts file without it); ask the system.
			try (Scanner scanner = new Scanner(new ProcessBuilder("hostname").start().getInputStream())) {
				return scanner.nextLine().trim();
			}
			catch(IOException | RuntimeException ex2) {
				return "unknown";
			}
		}
	}

	public static void MsgBox(String text) {
		JOptionPane.showMessageDialog(null, text);
	}

	/**
	 * Keeps only the digits of a phone number; an email address comes back unchanged.
	 */
	public static String normalizeNumber(String address) {
		if(address.contains("@")) {
			return address;
		}
		return address.replaceAll("[^0-9]", "");
	}

	/**
	 * The lower-case hex SHA-1 of the text's UTF-8 bytes.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

}
