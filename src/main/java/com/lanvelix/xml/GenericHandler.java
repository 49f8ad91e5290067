package com.lanvelix.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the text of each element, by local name, in xmlData.
 */
public class GenericHandler extends DefaultHandler {

	public HashMap<String, String> xmlData = new HashMap<String, String>();
	String current_tag;
	StringBuilder text;

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		current_tag = localName;
		text = new StringBuilder();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// only the innermost element owns the text read since its start
		if (localName.equals(current_tag)) {
			xmlData.put(localName, text.toString());
			current_tag = null;
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (current_tag != null)
			text.append(ch, start, length);
	}
}
