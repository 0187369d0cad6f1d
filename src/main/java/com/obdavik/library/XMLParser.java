package com.obdavik.library;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the web service's XML replies.
 */
public class XMLParser {

	/**
	 * Parses xml; returns null when it is not XML (e.g. the "NONE" WebService returns on failure).
	 */
	public Document getDomElement(String xml) {
		try {
			// A new builder with default settings is made for each call. Any parse failure returns
			// null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text of the first element named tag inside e, "" when there is none.
	 */
	public String getValue(Element e, String tag) {
		// This searches all descendants in document order, so a nested element of the same name
		// can be the one found.
		NodeList nl = e.getElementsByTagName(tag);
		if (nl.getLength() == 0)
			return "";
		// The text of all of its descendants, joined.
		return nl.item(0).getTextContent();
	}
}
