/*
 * Collects repeated records from a SAX parse: each element whose local name equals recordName
 * starts a fresh map, text inside it is stored under the child tag's name, and the map is appended
 * to list when that element closes. Text under error, title and on_hand_total goes to those public
 * strings instead of any record.
 */
package com.lanvelix.xml;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MultiRecordHandler extends DefaultHandler {

	private HashMap <String,String> xmlData = new HashMap<String,String>();
	public ArrayList<HashMap <String,String>> list;
	String current_tag, recordName;
	public String error, title, on_hand_total;
	
	public MultiRecordHandler(String recName) {
		super();
		recordName = recName;	
		list = new ArrayList<HashMap <String,String>>();
		error = ""; title=""; on_hand_total="";
	}
	
	public void startDocument() throws SAXException {

	}
    
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {  
        current_tag = localName;
        // A new map per record keeps entries already in list from being changed; child text before
        // the first record lands in the initial map, which is never added.
        if (current_tag.equals(recordName)) {
        	xmlData = new HashMap <String,String>();
		}
    }
    
    public void endElement(String uri, String localName, String qName)
    throws SAXException {  
        current_tag = localName;
        if (current_tag.equals(recordName)) {
        	list.add(xmlData);
		}
        // text after a closing tag (the indenting between elements) goes to no named field
        current_tag = "";
    }
    
    /**
     * SAX may split one element's text into several calls, so each branch appends rather than
     * assigns; chunks "12" then "5" give "125".
     */
    public void characters(char[] ch, int start, int length) {
    	if (current_tag.equals("error")) {
    		String error_str = new String(ch, start, length);
    		error += error_str;
		}
    	else if (current_tag.equals("title")) {
    		title += new String(ch, start, length);
		}
    	else if (current_tag.equals("on_hand_total")) {
    		on_hand_total += new String(ch, start, length);
		}
    	else {
	    	String value = xmlData.get(current_tag);
	    	if (value== null)
				value = "";
	    	String data = new String(ch, start, length);
	    	value += data;
	    	xmlData.put(current_tag, value);
		}
    }
	    
}
