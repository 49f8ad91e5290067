/*
 * Talks to Google's OAuth token endpoint and the Drive v2 REST API over HttpURLConnection.
 * getToken swaps a refresh token and client credentials stored in "QRIPrefs" for an access token,
 * which is cached in a field. GetImageData, SendImageData and SendSignature each call getToken
 * first if no token is cached. GetImageData leaves the response stream open in the public field
 * in, so the caller must read it and then call disconnect. The other methods read the whole
 * response themselves, disconnect, and pull one quoted value out of the JSON text by plain string
 * search. All methods share the con and in fields, so each call replaces whatever an earlier call
 * left there.
 */
package GoogleDrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.lanvelix.common.FilesManager;
import com.lanvelix.common.convertStreamToString;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class GoogleDrive_2 {

	/**
	 * Connection of the request in progress; each request method assigns it and disconnect clears
	 * it.
	 */
	HttpURLConnection con = null;
	/**
	 * Cached access token. It is null until getToken succeeds, and this class never clears or
	 * refreshes it afterwards.
	 */
	private String token = null;
	/**
	 * Response stream of the latest request. It is public because callers of GetImageData read the
	 * downloaded bytes from it.
	 */
	public InputStream in = null;
	/**
	 * Maps each file name passed to SendImageData to the Drive id the server returned for it.
	 */
	public HashMap<String, String> filedata = null;
	Context context;
	
	public GoogleDrive_2 (Context _context) {
		con = null;
		filedata = null;
		context = _context;
	}

	/**
	 * Fails with "No credentials" before any network use if any of the three stored values is
	 * empty.
	 */
	public void getToken() throws Exception {
		// Get all prefs:
		
		SharedPreferences prefs = context.getSharedPreferences("QRIPrefs", context.MODE_PRIVATE);
		String clientid = prefs.getString("clientid", "");
		String clientsecret = prefs.getString("clientsecret", "");
		String rtoken = prefs.getString("rtoken", "");
		
		// Check what we got:
		if (clientid.length() == 0 || clientsecret.length() == 0 || rtoken.length() == 0) throw new Exception("No credentials");
		try { // main try block
	    	URL url = new URL("https://www.googleapis.com/oauth2/v3/token");
	    	con = (HttpURLConnection) url.openConnection();
	    	if (con == null) throw new Exception("Could not connect to the server, please retry.");
	    	// Connect and read timeouts are 20 seconds each; expiry surfaces as
	    	// SocketTimeoutException below.
	    	con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Close");
			con.setDoInput(true);
			con.setDoOutput(true);
			
			String urlParameters =
					"client_id="+clientid+
					"&client_secret="+clientsecret+
					"&refresh_token="+rtoken+
					"&grant_type=refresh_token";
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
	        wr.writeBytes(urlParameters);
	        wr.flush();
	        wr.close();
			
			// Only 500 is checked explicitly. Other error codes make getInputStream throw an
			// IOException, which is reported with the code below.
			if (con.getResponseCode() == 500) {
				disconnect();
				throw new Exception("Got resp code 500");
			}
			
			in = con.getInputStream();
			if (in == null) {
				disconnect();
				throw new Exception("Could not get input stream from the server, please retry...");
			}
			
		} catch (SocketTimeoutException e) { // timed out
			disconnect();
			throw new Exception("Connection timed out, please retry "+e.getMessage());
		} catch (IOException e) {
			int respcode = 0;
			// getResponseCode can itself throw here, in which case the message reports code 0.
			try { respcode = con.getResponseCode(); } catch (Exception e2) {}
			disconnect();
			throw new Exception("IO Exception, resp code= "+respcode);
		} catch (Exception e) {
			disconnect();
			throw new Exception("general connection exception "+e.getMessage());
		}
		String respxml = "";
		try {
			respxml = com.lanvelix.common.convertStreamToString.StreamToString(in);
		} catch (Exception e) {
			disconnect();
			throw new Exception("Cannot convert response to string: "+e.getMessage());
		}
		disconnect();

		// "\"access_token\":" is 15 characters long, so index lands just past the colon. For
		// {"access_token": "abc",...} one space is skipped, the opening quote is checked and
		// passed, and the text up to the next quote, "abc", becomes the token. If the key ends the
		// text, charAt throws StringIndexOutOfBoundsException.
		int index = respxml.indexOf("\"access_token\":");
		if (index < 0) throw new Exception("Wrong response format");
		index = index + 15;
		while (respxml.charAt(index) == ' ') index++;
		if (respxml.charAt(index) != '\"') throw new Exception("Wrong response format...");
		index++;
		int index2 = respxml.indexOf('\"',index);
		if (index2 < 0) throw new Exception("Wrong response format......");
		token = respxml.substring(index,index2);
	}
	
	/**
	 * Requests the file's raw content (alt=media) with a Bearer header. On success it returns with
	 * con and in still open; the caller reads in and then calls disconnect, as ItemImage.GetData
	 * does.
	 */
	public void GetImageData(String fileid) throws Exception {
		if (token == null) {
			try { getToken(); } catch (Exception e) { throw new Exception(e.getMessage()); }
		}
		// getToken either sets token or throws, so this check only guards the case where it
		// returns with token still null.
		if (token == null) throw new Exception("Cannot get token");
		int respcode = 0;
		try { // main try block
	    	URL url = new URL("https://www.googleapis.com/drive/v2/files/"+fileid+"?alt=media");
	    	con = (HttpURLConnection) url.openConnection();
	    	if (con == null) throw new Exception("Could not connect to the server, please retry.");
	    	con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setRequestMethod("GET");
			con.setRequestProperty("Connection", "Close");
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Authorization", "Bearer "+token);

			if (con.getResponseCode() == 500) {
				disconnect();
				throw new Exception("Got resp code 500");
			}
			
			in = con.getInputStream();
			if (in == null) {
				disconnect();
				throw new Exception("Could not get input stream from the server, please retry...");
			}
			
		} catch (SocketTimeoutException e) { // timed out
			disconnect();
			throw new Exception("Connection timed out, please retry "+e.getMessage());
		} catch (IOException e) {
			try { respcode = con.getResponseCode(); } catch (Exception e2) {}
			disconnect();
			throw new Exception("IO Exception, resp code= "+respcode);
		} catch (Exception e) {
			disconnect();
			throw new Exception("general connection exception "+e.getMessage());
		}
	}
	
	/**
	 * Uploads each named file under FilesManager.MAIN_DIR in its own POST and records the returned
	 * id in filedata. The first failure throws, and ids recorded for earlier files stay in
	 * filedata.
	 */
	public void SendImageData(ArrayList<String> files) throws Exception {
		if (token == null) {
			try { getToken(); } catch (Exception e) { throw new Exception(e.getMessage()); }
		}
		if (token == null) throw new Exception("Cannot get token");
		// A null list returns without touching filedata. An empty list leaves an empty map.
		if (files == null) return;
		
		// A fresh map for each call, so ids from a previous upload batch are dropped.
		filedata = new HashMap<String, String>();
		
		String url_str = "https://www.googleapis.com/upload/drive/v2/files?uploadType=media";
		URL url = new URL(url_str);
		for (int i = 0; i < files.size(); i++) {
			try {
				File sourceFile = new File(FilesManager.MAIN_DIR+"/"+files.get(i));
				FileInputStream fis = new FileInputStream(sourceFile);
				con = (HttpURLConnection) url.openConnection();
		    	if (con == null) {
		    		fis.close();
		    		throw new Exception("Could not connect to the server, please retry.");
		    	}
				con.setConnectTimeout(20000);
				con.setReadTimeout(20000);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Close");
				// The match is case-sensitive: "a.png" is sent as image/png, while "a.PNG" or
				// "a.jpg" is sent as image/jpeg.
				con.setRequestProperty("Content-Type", files.get(i).endsWith(".png") ? "image/png" : "image/jpeg");
				con.setRequestProperty("Authorization", "Bearer "+token);
				con.setDoInput(true);
				con.setDoOutput(true);

		        DataOutputStream data_out = new DataOutputStream(con.getOutputStream());
		        int bufferSize = 1024;
		        byte[] buffer = new byte[bufferSize];
		        int length = -1;
				// Streams the file in 1 KB chunks; read returns -1 at end of file, which ends the
				// loop.
				while ((length = fis.read(buffer)) > 0) {
			          data_out.write(buffer, 0, length);
			    }
		        data_out.flush();
		        data_out.close();
		        fis.close();
		        
				// The response code is read only after the body is fully written and closed,
				// because getResponseCode completes the request.
				if (con.getResponseCode() == 500) {
					disconnect();
					throw new Exception("Got resp code 500");
				}
				
				in = con.getInputStream();
				if (in == null) {
					disconnect();
					throw new Exception("Could not get input stream from the server, please retry.");
				}
				
			} catch (SocketTimeoutException e) { // timed out
				disconnect();
				throw new Exception("Connection timed out, please retry "+e.getMessage());
			} catch (IOException e) {
				int respcode = 0;
				try { respcode = con.getResponseCode(); } catch (Exception e2) {}
				disconnect();
				throw new Exception("IO Exception, resp code= "+respcode+
						";message="+e.getMessage());
			} catch (Exception e) {
				disconnect();
				throw new Exception("general connection exception "+e.getMessage());
			}
			
			String respxml = "";
			try {
				respxml = com.lanvelix.common.convertStreamToString.StreamToString(in);
			} catch (Exception e) {
				disconnect();
				throw new Exception("Cannot convert response to string: "+e.getMessage());
			}
			disconnect();
			
			// "\"id\":" is 5 characters; the first occurrence in the response is taken, using the
			// same quote scanning as getToken.
			int index = respxml.indexOf("\"id\":");
			if (index < 0) throw new Exception("Wrong response format");
			index = index + 5;
			while (respxml.charAt(index) == ' ') index++;
			if (respxml.charAt(index) != '\"') throw new Exception("Wrong response format...");
			index++;
			int index2 = respxml.indexOf('\"',index);
			if (index2 < 0) throw new Exception("Wrong response format......");
			// The key is the name exactly as given in the list, not the full path.
			filedata.put(files.get(i), respxml.substring(index,index2));
		}
	}

	/**
	 * Compresses the bitmap as PNG straight into the request body and returns the Drive id of the
	 * created file. Every error message carries a leading "1" to tell it apart from the other
	 * upload path.
	 */
	public String SendSignature(Bitmap sig) throws Exception {
		if (token == null) {
			try { getToken(); } catch (Exception e) { throw new Exception(e.getMessage()); }
		}
		if (token == null) throw new Exception("Cannot get token");
		
		String url_str = "https://www.googleapis.com/upload/drive/v2/files?uploadType=media";
		URL url = new URL(url_str);

		try {
			con = (HttpURLConnection) url.openConnection();
	    	if (con == null) {
	    		throw new Exception("1Could not connect to the server, please retry.");
	    	}
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Close");
			con.setRequestProperty("Content-Type", "image/png");
			con.setRequestProperty("Authorization", "Bearer "+token);
			con.setDoInput(true);
			con.setDoOutput(true);

	        DataOutputStream data_out = new DataOutputStream(con.getOutputStream());
	        // The PNG format is lossless, so Android ignores the quality value 90.
	        sig.compress(Bitmap.CompressFormat.PNG, 90, data_out);
	        data_out.flush();
	        data_out.close();
	        
			if (con.getResponseCode() == 500) {
				disconnect();
				throw new Exception("1Got resp code 500");
			}
			
			in = con.getInputStream();
			if (in == null) {
				disconnect();
				throw new Exception("1Could not get input stream from the server, please retry.");
			}
			
		} catch (SocketTimeoutException e) { // timed out
			disconnect();
			throw new Exception("1Connection timed out, please retry "+e.getMessage());
		} catch (IOException e) {
			int respcode = 0;
			try { respcode = con.getResponseCode(); } catch (Exception e2) {}
			disconnect();
			throw new Exception("1IO Exception, resp code= "+respcode+
					";message="+e.getMessage());
		} catch (Exception e) {
			disconnect();
			throw new Exception("1general connection exception "+e.getMessage());
		}
		
		String respxml = "";
		try {
			respxml = com.lanvelix.common.convertStreamToString.StreamToString(in);
		} catch (Exception e) {
			disconnect();
			throw new Exception("1Cannot convert response to string: "+e.getMessage());
		}
		disconnect();
		
		int index = respxml.indexOf("\"id\":");
		if (index < 0) throw new Exception("1Wrong response format");
		index = index + 5;
		while (respxml.charAt(index) == ' ') index++;
		if (respxml.charAt(index) != '\"') throw new Exception("1Wrong response format...");
		index++;
		int index2 = respxml.indexOf('\"',index);
		if (index2 < 0) throw new Exception("1Wrong response format......");
		String sig_id = respxml.substring(index,index2);
		return sig_id;
	}

	/**
	 * Closes the stream and the connection and nulls both fields; a second call does nothing.
	 * Exceptions from closing are discarded.
	 */
	public void disconnect() {
		try {
			if (in != null) in.close();
			in = null;
			if (con != null) con.disconnect();
			con = null;
		} catch (Exception e) {}
	}
}
