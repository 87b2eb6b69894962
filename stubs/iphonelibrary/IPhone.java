/*
 * Replacement for the maker's iPhone library (package iphonelibrary), which no registry serves:
 * only the members that calmevio calls.
 */
package iphonelibrary;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Manifest.mbdb of every backup folder under a backup directory.
 */
public final class IPhone {

	private ArrayList mediaItems = new ArrayList();

	/**
	 * The key is taken and not checked.
	 */
	public IPhone(String backupDirectory, Debugger debugger, String key) throws IOException {
		List folders = Utilities.getDirectories(debugger, backupDirectory);
		for(int i=0; i < folders.size(); i++) {
			File manifest = new File((String)folders.get(i), "Manifest.mbdb");
			if(manifest.exists()) {
				debugger.Add("Reading " + manifest.getPath());
				this.readManifest(manifest);
			}
		}
	}

	/**
	 * The records of domain "MediaDomain", where SMS attachments are kept.
	 */
	public final ArrayList getMediaItems() {
		return this.mediaItems;
	}

	/**
	 * The header "mbdb" 5 0, then one record per file: domain, path, link target, data hash and
	 * encryption key, mode, inode, uid, gid, mtime, atime, ctime, size, protection class and a
	 * count of name/value property pairs.
	 */
	private void readManifest(File manifest) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(manifest)))) {
			byte[] header = new byte[6];
			in.readFully(header);
			if(!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("mbdb")) {
				throw new IOException("Not an mbdb file: " + manifest.getPath());
			}
			while(in.available() > 0) {
				MBDBData data = new MBDBData();
				data.domain=readString(in);
				data.filename=readString(in);
				for(int i=0; i < 3; i++) {
					readString(in);
				}
				in.skipBytes(2 + 8 + 4 + 4 + 4 + 4 + 4 + 8 + 1);
				int properties = in.readUnsignedByte();
				for(int i=0; i < properties * 2; i++) {
					readString(in);
				}
				if(data.domain.equals("MediaDomain")) {
					this.mediaItems.add(data);
				}
			}
		}
	}

	/**
	 * A big-endian 16-bit length and that many bytes; the length 0xFFFF stands for no string.
	 */
	private static String readString(DataInputStream in) throws IOException {
		int length = in.readUnsignedShort();
		if(length==0xFFFF) {
			return "";
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
