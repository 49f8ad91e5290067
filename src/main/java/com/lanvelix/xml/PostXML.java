/*
 * Sends one HTTP request and exposes the response body through the public stream in. The
 * constructor maps type "form" or "json" to its content type and anything else to XML. post()
 * opens the connection, writes the body if one was given and picks the error or normal stream.
 * disconnect() then closes the stream and the connection, ignoring any exception.
 */
package com.lanvelix.xml;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class PostXML {

	public InputStream in;
	String xmlStr, urlStr, content_type;
	HttpURLConnection con;
	
	public PostXML(String url, String xml, String type) {
		urlStr = url;
		xmlStr = xml;
		con = null;
		in = null;
		if (type.equals("form")) {
			content_type = "application/x-www-form-urlencoded";
		}
		else if(type.equals("json")) {
			content_type = "application/json";
		}
		else {
			content_type = "application/xml";
		}
	}
			
	public void post() throws Exception {
		try {
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();	
			if (con == null) 
				throw new Exception("Could not connect to the server, please retry.");
			
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setRequestProperty("Connection", "Close");
			con.setDoInput(true);

			// With a null body output is never enabled, so HttpURLConnection sends a GET instead
			// of a POST.
			if (xmlStr != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", content_type);
				DataOutputStream writer = new DataOutputStream(con.getOutputStream());
				writer.writeBytes(xmlStr);  
				writer.flush();
				writer.close();
			}
			
		    int resp_code = con.getResponseCode();

			// Only 500 keeps the error stream in in before throwing; that throw is caught below
			// and rethrown as "general connection exception Got resp code 500".
			if (resp_code == 500) {
		    	in = con.getErrorStream();
		    	throw new Exception("Got resp code 500");
		    }
		    else {
		    	in = con.getInputStream();
		    	if (in == null) 
		    		throw new Exception("Could not get input stream from the server, please retry.");
		    }
		} catch (SocketTimeoutException e) {
			throw new Exception("Connection timed out, please retry " + e.getMessage());
		}
		catch(IOException e) {
			throw new Exception("IO Exception, resp code= " + con.getResponseCode());
		}
		catch(Exception e) {
			throw new Exception("general connection exception " + e.getMessage());
		}
		return;
	}

	public void disconnect(){
		try {
			if (in != null)
				in.close();
			if (con != null)
				con.disconnect();
		} catch (Exception e) {
		}
	}

}
