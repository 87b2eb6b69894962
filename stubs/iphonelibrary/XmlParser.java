/*
 * Replacement for the maker's iPhone library (package iphonelibrary), which no registry serves:
 * only the members that calmevio calls.
 */
package iphonelibrary;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the settings file that calmevio.Settings writes.
 */
public final class XmlParser {

	private Document document=null;

	public XmlParser(File file) throws Exception {
		this.document=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/**
	 * The text of the first element with that tag, or "" when there is none.
	 */
	public final String getNodeValue(String tag) {
		NodeList nodes = this.document.getElementsByTagName(tag);
		if(nodes.getLength()==0) {
			return "";
		}
		return nodes.item(0).getTextContent();
	}

	/**
	 * Maps each store element's location to its last row id.
	 */
	public final Hashtable getStores() {
		Hashtable stores = new Hashtable();
		NodeList nodes = this.document.getElementsByTagName("store");
		for(int i=0; i < nodes.getLength(); i++) {
			Element store = (Element)nodes.item(i);
			stores.put(store.getAttribute("location"), Integer.valueOf(store.getAttribute("last")));
		}
		return stores;
	}

}
