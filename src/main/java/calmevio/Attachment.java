/*
 * Holds a file path and its extension, both set once in the constructor and only read afterwards.
 */
package calmevio;

public final class Attachment {
	
	private String path="";
	private String extension="";
	
	public Attachment(String path, String extension) {
		this.path=path;
		this.extension=extension;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final String getExtension() {
		return extension;
	}
	
}
