package com.lanvelix.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX-parses a stream into the given handler. Namespace-aware, so handlers get localName.
 */
public class GenericParser {

	InputStream in;
	DefaultHandler handler;

	public GenericParser(InputStream stream, DefaultHandler h) {
		in = stream;
		handler = h;
	}

	public void parse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		parser.parse(in, handler);
	}
}
