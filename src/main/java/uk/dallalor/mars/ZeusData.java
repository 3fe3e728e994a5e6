/*
 * Loads the planets raw resource as UTF-8 text and parses it into two JSON arrays, planets and
 * suns.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZeusData {
	public JSONArray planets;
	public JSONArray suns;
	
	public ZeusData(Context context) throws IOException, JSONException
	{
		Resources resource=context.getResources();
		InputStream inputStream=resource.openRawResource(R.raw.planets);
		Writer writer=new StringWriter();
		char[] buffer=new char[1024];
		try
		{
			Reader reader=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
			int n;
			// Reads in 1024-char chunks; a read error is printed, and the text read so far is
			// still parsed.
			while ((n=reader.read(buffer))!=-1)
			{
				writer.write(buffer,0,n);
			}
		} catch (UnsupportedEncodingException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); } finally {
		inputStream.close();
		}
		String json=writer.toString();
		// The text is parsed once for each array; malformed text or a missing key throws
		// JSONException to the caller.
		planets=new JSONObject(json).getJSONArray("planets");
		suns=new JSONObject(json).getJSONArray("suns");
	}
	public void destroy()
	{
		// Drops both arrays, so reading them afterwards gives null.
		planets=null;
		suns=null;
	}
}
