package calmevio;

import iphonelibrary.XmlParser;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Settings are stored as one XML file: the license, an optional backup directory, and one "store"
 * element per database path holding the last row ID copied from it.
 */
public final class Settings {
	
	private String path="";
	private String license = "";
	private String overrideBackupDirectory="";
	
	private Hashtable lastRowIds = new Hashtable();
	
	/**
	 * If the file exists it is loaded, and if not it is created with empty values. Any failure
	 * leaves the empty defaults in place. A file that fails to load is renamed with ".bak" added, so
	 * the next save does not overwrite the license and row IDs in it.
	 */
	public Settings(String path) {
		this.path=path;
		
		try {
			File f = new File(this.path);
			
			if(f.exists()) {
				XmlParser xml = new XmlParser(f);
				this.setLicense(xml.getNodeValue("license"));
				this.overrideBackupDirectory=xml.getNodeValue("overridebackupdirectory");
				// This replaces the table completely. save() and getLastRowId cast its values to
				// Integer, so it must map String paths to Integer values.
				this.lastRowIds=xml.getStores();
				
			}
			else {
				this.save();
			}
			
		}
		catch(Exception ex) {
			new File(this.path).renameTo(new File(this.path + ".bak"));
		}
		
	}
	
	/**
	 * The whole file is rewritten on every call. Store elements come out in Hashtable order, which
	 * is not insertion order.
	 */
	public final void save() throws ParserConfigurationException, TransformerException  {
		
		DocumentBuilderFactory documentBuilderFactory = null;
        DocumentBuilder documentBuilder = null;
        Document document = null;
        TransformerFactory transformerFactory = null;
        
        documentBuilderFactory= DocumentBuilderFactory.newInstance();
        documentBuilder = documentBuilderFactory.newDocumentBuilder();
		document = documentBuilder.newDocument();
        Element rootElement = document.createElement("settings");
        document.appendChild(rootElement);
        
        Element lic = document.createElement("license");
        lic.appendChild(document.createTextNode(this.getLicense()));
        rootElement.appendChild(lic);
        
        Element ov = document.createElement("overridebackupdirectory");
        ov.appendChild(document.createTextNode(this.overrideBackupDirectory));
        rootElement.appendChild(ov);
        
        Element stores = document.createElement("stores");
        
        Enumeration keys = this.lastRowIds.keys();
        while(keys.hasMoreElements()) {
        	String key=(String)keys.nextElement();
        	int value=(Integer)this.lastRowIds.get(key);
        	
        	Element store = document.createElement("store");
        	store.setAttribute("location", key);
            store.setAttribute("last", String.valueOf(value));
            stores.appendChild(store);
        }
        
        rootElement.appendChild(stores);
        
        transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new File(this.path));
        transformer.transform(source, result);
        
	}
		
	public final String getLicense() {
		return license;
	}
	public final void setLicense(String license) {
		this.license = license;
	}
	
	/**
	 * An unknown path gives 0, so every row with ROWID above 0 is read from it.
	 */
	public final int getLastRowId(String path) {
		if(this.lastRowIds.get(path)==null) {
			return 0;
		}
		
		return (Integer)this.lastRowIds.get(path);
	}
	public final  void setLastRowId(String path, int rowId) {
		this.lastRowIds.put(path, rowId);
	}
	
	/**
	 * Only paths already in the table are set to 0, as for a database never seen, so the next
	 * backup reads them from their first row again. Paths not yet recorded stay absent.
	 */
	public final void resetLastRowIds() {
		
		Enumeration keys = this.lastRowIds.keys();
        while(keys.hasMoreElements()) {
        	String key=(String)keys.nextElement();
        	this.lastRowIds.put(key, 0);
        }
		
	}
	
	public final String getPath() {
		return this.path;
	}
	
	public final String getOverrideBackupDirectory() {
		
		return this.overrideBackupDirectory;
		
	}
	
}
