/*
 * Collects a set of form fields describing one reported step, then sends them as an HTTP POST on
 * its own thread. The constructor fills the fields (device ID, first-run flag, step, status, extra
 * text, local time) through AddString, and run() posts them to AndroidClass.m_strPostInfoURL.
 * Callers therefore build an instance and then start() it. The device ID is read from or created
 * in a "deviceid" file under m_strPath and cached in a static field, so every instance in the
 * process reports the same value.
 */
package com.obbenex.warcraft;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AndroidUpdatePostThread extends Thread {
	/**
	 * Prefixed directly to "deviceid" with no separator inserted, so it must be set, ending in a
	 * separator, before the first GetDeviceID call.
	 */
	public static String m_strPath = ""; 
	static String m_strUUID = null;
	/**
	 * Becomes "1" only when this process created the ID file; it is never reset to "0".
	 */
	static String m_strIsFirst = "0";
	ArrayList<BasicNameValuePair> m_pairs = new ArrayList<BasicNameValuePair>(); 
	public String getSystemDataTime()
	{
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter2.format(curDate);
		Log.i("Post",str);
		return str;
	}
	public String GetDeviceID()
	{		
		// A cached non-empty ID skips the file entirely.
		if(m_strUUID != null && m_strUUID.length() > 0)
		{
			return m_strUUID;
		}
		else
		{
			File fileGUID = new File(m_strPath + "deviceid");
			m_strUUID = null;
			if( fileGUID.exists())
			{				
				try
				{
					FileReader reader = new FileReader(fileGUID);
					BufferedReader bufReader = new BufferedReader(reader);                    
					String line = bufReader.readLine();
					// readLine gives null for an empty file, which leaves the ID null.
					m_strUUID = line;
					bufReader.close();                    
					reader.close();  
				} catch (FileNotFoundException e) {
				}catch (IOException e) {
				}
			}
			else
			{
				try
				{
					// The ID is assigned before writing, so if the write fails the fresh ID is
					// still returned, but is_first stays unchanged.
					m_strUUID = UUID.randomUUID().toString();
					FileOutputStream writer = new FileOutputStream(fileGUID);

					writer.write(m_strUUID.getBytes());
					writer.close();
					m_strIsFirst = "1";
				} catch (FileNotFoundException e) {
				}catch (IOException e) {
				}

			}
			return m_strUUID;

		}

	}
	public AndroidUpdatePostThread (
			String strStep,boolean bSucess,String strAdditional)
	{
		AddString("os","0");

		String strID = GetDeviceID();
		if( strID != null)
		{
			AddString("uuid",strID);
		}
		else
		{
			// A null ID means the file existed but yielded no line, so a fixed marker is sent
			// instead.
			AddString("uuid","fileexistbutcannotopen");
		}
		AddString("is_first",m_strIsFirst);
		if( strStep != null)
		{
			AddString("step",strStep);
		}
		// The status inverts the flag: success sends "0", failure sends "1".
		if(bSucess)
		{
			AddString("status","0");
		}
		else
		{
			AddString("status","1");
		}
		if(strAdditional != null)
		{
			AddString("additional",strAdditional);
		}
		AddString("time",getSystemDataTime());
	}
	public void AddString(String key,String value)
	{
		// Null values are sent as empty strings, so every key added still appears in the form.
		if(value == null)
		{
			value ="";
		}
		Log.d(key,value);

		m_pairs.add(new BasicNameValuePair(key,value));
	}
	@Override 
	public void run()
	{
		try {
			DefaultHttpClient client = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(AndroidClass.m_strPostInfoURL);
			// The pairs are URL-encoded as a UTF-8 form body, in the order they were added.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(m_pairs, "utf-8"); 
			httpPost.setEntity(entity);

			HttpResponse httpResponse = client.execute(httpPost);

			// Only status 200 is logged as success; any other code logs the response body as a
			// failure.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String strResult = EntityUtils.toString(httpResponse.getEntity()); 
				Log.e("PostSuccess","Successsss"+strResult);
			}
			else
			{
				Log.e("PostFailed",EntityUtils.toString(httpResponse.getEntity()));
			}
		}
		catch(Exception e )
		{
			Log.e("PostException","....");
			e.printStackTrace();
		}
	}
}
