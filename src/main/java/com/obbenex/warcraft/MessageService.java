/*
 * Polls for notifications on one background thread. Each pass reads user settings from
 * common.config in the app's external files directory and, if a user name is set, asks a push
 * server for that user's message. It then scans pushmessage.config for daily scheduled messages
 * that fell due within the last 3200 seconds. Both paths end in notification(), which shows a
 * single status-bar notification that replaces the previous one. The thread and the lifecycle
 * callbacks share m_MessageThead: onCreate starts the thread once, and onDestroy clears the field
 * to stop it.
 */
package com.obbenex.warcraft;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Background service that checks push messages every five minutes. It cannot be bound, and it
 * keeps running until the service is destroyed.
 */
public class MessageService  extends Service {
	/**
	 * Shared between the service and its thread: the loop keeps going only while this field still
	 * points at that same thread object, so setting it to null is the stop signal.
	 */
	MessageThread		m_MessageThead = null;
	
	/**
	 * Loops until the service is destroyed. Each pass shows the user message when a user name is
	 * configured, then checks the local schedule and sleeps 300000 ms (5 minutes).
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {
			Log.d("mssj", "MessageThread started");			
			while(m_MessageThead == this) {				
				//update user message
				String strUserName = GetUserName();
				if(strUserName != null) {
					PopupUserMessage(strUserName);					
				}

				//popup local message
				PopLocalMessage();

				//sleep
				try {
					// An interrupt() from onDestroy ends this sleep early; the caught exception
					// lets the loop re-check the field and exit instead of waiting out the five
					// minutes.
					Thread.sleep(300000);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
    
	    // Guards against starting a second polling thread if a thread is already stored in the
	    // field.
	    if(m_MessageThead == null) {
	    	Log.d("mssj", "MessageService Start");
	    	m_MessageThead = new MessageThread();
	    	m_MessageThead.start();
		}
    }

	@Override
	public void onDestroy() {
		// Clears the field before interrupting, so the thread woken from sleep already sees null
		// and leaves its loop rather than running another pass.
		Thread thread = m_MessageThead;
		m_MessageThead = null;
		thread.interrupt();
		super.onDestroy();
	}

	/**
	 * Left empty: polling starts in onCreate, so repeated start requests to a running service
	 * start nothing new.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
	}
	
	void notification(String strTitle, String strContent) {
		// An empty title or empty content aborts without showing anything; the parser returns ""
		// for a missing field, so those cases end here.
		if(strTitle == null || strTitle.length() == 0) {
			Log.d("mssj", "invalid message title");	
			return;
		}
		
		if(strContent == null || strContent.length() == 0) {
			Log.d("mssj", "invalid message content");	
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
		// The icon is looked up by resource name at run time among the package's drawables.
		int nIconID = getResources().getIdentifier("app_icon", "drawable", getPackageName()); 
		
		Notification notification = new Notification(nIconID, strTitle, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;  
		// Auto-cancel removes the notification when tapped, and the tap opens mssjProxyActivity
		// through the PendingIntent below.
		notification.flags = notification.FLAG_AUTO_CANCEL;  
		
		Intent notificationIntent = new Intent(getApplicationContext(), mssjProxyActivity.class);  
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);  
		notification.setLatestEventInfo(getApplicationContext(),strTitle, strContent, contentIntent);         
		
		// A fixed id of 0 means each new notification replaces whichever one from this service is
		// still showing.
		final int CONTENTID = 0;
		notificationManager.notify(CONTENTID, notification);  
	}
		
	/**
	 * Scans common.config line by line: "ssname:" gives the name and "pushmessage:" the push
	 * switch, and with repeated keys the last line wins. Returns null when no name was found, or
	 * when the switch is present with any value other than "true"; a missing switch counts as
	 * enabled.
	 */
	String GetUserName() {
		String strUserName = null;
		String strEnablePush = null;

		// Any failure here, such as no external storage, a missing file or a read error, is
		// swallowed and leaves both values null, so the method returns null.
		try {
			Context context = getApplicationContext();
			String strPath = context.getExternalFilesDir(null).getAbsolutePath();
			if(!strPath.endsWith("/") && !strPath.endsWith("\\")) {
				strPath += "/";
			}
			String strConfigPath = strPath + "userdata/common.config";
			
			//read
			File file = new File(strConfigPath);
			FileReader fileReader = new FileReader(file);
			BufferedReader bufReader = new BufferedReader(fileReader);
			
			String strLine;
			while ((strLine = bufReader.readLine()) != null) {
				if(strLine.startsWith("ssname:")) {
					// 7 is the length of "ssname:", so the rest of the line is the name.
					strUserName = strLine.substring(7);
				}
				
				if(strLine.startsWith("pushmessage:")) {
					// 12 is the length of "pushmessage:".
					strEnablePush = strLine.substring(12);
				}
			}
			
			bufReader.close();
			fileReader.close();
		} catch (Exception e) {
		}	
		
		if(strUserName == null) {
			Log.d("mssj", "username is null");	
			return null;
		} else if(strEnablePush != null && !strEnablePush.equals("true")) {
			Log.d("mssj", "push disabled");
			return null;
		}
		
		return strUserName;
	}
	
	/**
	 * Asks the push server (AndroidClass.m_strPushURL, "?ssname=" and the user name) for this
	 * user's message. The answer is one line in the form of a pushmessage.config line, and its
	 * title and message are shown. An empty answer, an error status or an unreachable server
	 * shows nothing.
	 */
	void PopupUserMessage(String strUserName) {
		String strLine = null;
		
		try {
			// The name is URL-encoded as UTF-8 so spaces and symbols survive in the query string.
			URL url = new URL(AndroidClass.m_strPushURL + "?ssname=" + URLEncoder.encode(strUserName, "UTF-8"));
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			if(connect.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(connect.getInputStream(), "UTF-8"));
				// Only the first line of the body is used.
				strLine = bufReader.readLine();
				bufReader.close();
			}
			connect.disconnect();
		} catch (IOException e) {
			Log.d("mssj", "user message: " + e);
		}
		
		if(strLine == null || strLine.length() == 0) {
			return;
		}
		
		notification(ParseStringParmeter(strLine, "title"), ParseStringParmeter(strLine, "message"));
	}
	
	/**
	 * Returns the value after the first occurrence of strMarker: it skips the marker plus one
	 * separator character, then takes the text up to the next comma or the line's end. Example:
	 * for "id:7,title:Hi,message:Yo" and "title", indexOf gives 5, so the value starts at 5+5+1=11
	 * and ends at the comma at 13, giving "Hi". It returns "" when the marker is absent or nothing
	 * follows it. Values can't contain commas.
	 */
	String ParseStringParmeter(String str, String strMarker) {
		String strReturn = "";
		
		int nSplite = str.indexOf(strMarker);
		if(nSplite < 0 || nSplite >= str.length()) {
			return strReturn;
		}
		
		nSplite += strMarker.length() + 1;
		if(nSplite < 0 || nSplite >= str.length()) {
			return strReturn;
		}
		
		for(int i=nSplite + 1; i<str.length(); i++) {
			if(str.charAt(i) == ',') {
				strReturn = str.substring(nSplite, i);
				return strReturn;
			}
		}
		
		strReturn = str.substring(nSplite);
		return strReturn;
	}
	
	/**
	 * Each line of pushmessage.config is a record with id, time (seconds after midnight), last
	 * (day number times 100 plus the hour of the last showing), title and message. A pass changes
	 * at most one record: it drops the first malformed line, or shows the first due record and
	 * stamps it, and then rewrites the file.
	 */
	void PopLocalMessage() {
		//read all old messages
		ArrayList<String> strList = new ArrayList<String>();
		Context context = getApplicationContext();
		File dir = context.getExternalFilesDir(null);
		// Without external storage there is no file to read, so the pass does nothing.
		if(dir == null) {
			return;
		}
		String strSavePath = dir.getAbsolutePath();
		if(!strSavePath.endsWith("/") && !strSavePath.endsWith("\\")) {
			strSavePath += '/';
		}
		
		try {			
			File file = new File(strSavePath + "userdata/pushmessage.config");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufReader = new BufferedReader(fileReader);
			
			String str;
			while ((str = bufReader.readLine()) != null) {
				strList.add(str);
			}
			
			bufReader.close();
			fileReader.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}	
		
		// A missing or unreadable file leaves the list empty and ends the pass here.
		if(strList.size() == 0) {
			return;
		}
		
		//check message
		boolean bChanged = false;
		for(int i=0; i<strList.size(); i++) {
			String str = strList.get(i);
						
			String strLast = ParseStringParmeter(str, "last");
			String strTime = ParseStringParmeter(str, "time");
			
			if(strLast.length() == 0 || strTime.length() == 0) {
				// Removing inside the loop is only done together with a break, so indices never
				// shift under the loop; any further malformed lines are dropped on later passes,
				// one per pass.
				strList.remove(i);
				bChanged = true;
				break;
			}
			
			// Dividing by 100 drops the hour digits from the stamp and leaves the day number.
			int nLastDay = (int) (Long.parseLong(strLast) / 100);
			Time	t = new Time();
			t.setToNow();
			
			// Time.month counts from 0, hence +1. The seventh day of the third month gives
			// year*10000+307, the same scale as the stored day number.
			int nCurDay = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;			
			// A record already shown today, or stamped with a later day, is skipped.
			if(nCurDay <= nLastDay) {
				continue;					
			}
			
			int nPopTime = Integer.parseInt(strTime);			
			int nNowTime = t.hour * 3600 + t.minute * 60 + t.second;
			// A record is due when the current time is past its pop time by less than 3200
			// seconds. Example: time 3600 (01:00:00) at 01:30:00 gives 5400-3600=1800, so it is
			// shown; at 02:00:00 the gap is 3600 and it isn't. Several five-minute passes fall
			// inside that window, but the day stamp limits each record to one showing per day.
			if(nNowTime > nPopTime) {
				int nDiff = nNowTime - nPopTime;
				if(nDiff < 3200) {
					bChanged = true;
					
					String strID = ParseStringParmeter(str, "id");
					String strTitle = ParseStringParmeter(str, "title");
					String strMessage = ParseStringParmeter(str, "message");
					
					// A due record missing id, title or message ends the pass without a
					// notification; bChanged is already set, so the file is still rewritten with
					// the same lines.
					if(strID.length() == 0 || strTitle.length() == 0 || strMessage.length() == 0) {
						break;
					}

					notification(strTitle, strMessage);
					
					// The new stamp uses the same day*100+hour form that is read back when the
					// next pass computes nLastDay.
					String strChangedLast = String.valueOf(nCurDay * 100 + t.hour);					
					// The record is rebuilt in a fixed key order, so any other keys on the
					// original line are dropped.
					String strNew = "id:" + strID + "," + "time:" + strTime + "," + "last:" + strChangedLast + ","
						+ "title:" + strTitle + "," + "message:" + strMessage;
					strList.set(i, strNew);
					break;
				}
			}
		}

		if(bChanged) {
			try {			
				File file = new File(strSavePath + "userdata/pushmessage.config");
				// FileWriter then truncates and rewrites the whole file from the in-memory list.
				file.createNewFile();
				FileWriter fileWriter = new FileWriter(file);
				BufferedWriter bufWriter = new BufferedWriter(fileWriter);
				
				for(int i=0; i<strList.size(); i++) {
					String str = strList.get(i);
					bufWriter.write(str);
					// Lines end with CRLF; readLine on the next pass accepts that ending.
					bufWriter.write("\r\n");
				}
				
				bufWriter.close();
				fileWriter.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
}
