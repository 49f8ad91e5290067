/*
 * Reads a whole input stream as UTF-8 text into one string and closes the stream when done; a null
 * stream yields an empty string.
 */
package com.lanvelix.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class convertStreamToString
{
	public static String StreamToString(InputStream inputStream) throws IOException
	{
		if(inputStream != null)
		{
			Writer stringWriter = new StringWriter();

			char[] buffer = new char[1024];
			try
			{
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				int n;

				while ((n = reader.read(buffer)) != -1)
				{
					stringWriter.write(buffer, 0, n);
				}
			}
			finally
			{
				// The stream is closed even when a read fails, and the exception still propagates.
				inputStream.close();
			}
			return stringWriter.toString();
		}
		else
		{
			return "";
		}
	}
}
