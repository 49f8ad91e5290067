package com.lanvelix.common;

import com.lanvelix.xml.GenericHandler;
import com.lanvelix.xml.GenericParser;

import java.io.ByteArrayInputStream;

public class Utilities
{
	public static String GetID(String XML)	// get the ID field from XML data
	{
		// Input not starting with an XML header is returned unchanged as the ID itself. A parse
		// failure yields "N/A".
		if (!XML.startsWith("<?xml"))
			return XML;

		ByteArrayInputStream s = new ByteArrayInputStream(XML.getBytes());

		GenericHandler gh = new GenericHandler();
		GenericParser gp = new GenericParser(s, gh);
		
		try {
			gp.parse();
		} catch (Exception e) {
			return "N/A";
		}
		
		return gh.xmlData.get("ID").trim();		// in case there are extra spaces...
	}
	
}
