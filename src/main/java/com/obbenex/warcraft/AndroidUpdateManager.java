/*
 * Drives a launcher update as a state machine polled from outside. Init downloads version.txt, and
 * each later OnUpdate call reads progress from the active download, extract or delete thread. When
 * a thread finishes, OnUpdate calls OnDownloadFileComplete, which picks the next step from
 * m_eLauncherState. The chain can be: replace the APK, wipe a stale cache, seed cache markers from
 * the assets, fetch ziplist.txt, then download and unpack one zip per version until the local
 * version reaches the target. Callers poll the public fields for state, error and progress, and
 * call StartDownload once the state is WaitingAcceptNetwork.
 */
package com.obbenex.warcraft;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All fields are shared between the caller's polling and the completion handler, and only one
 * download thread is tracked at a time, so each step must start its thread only after the previous
 * one has been cleared in OnUpdate.
 */
public class AndroidUpdateManager {
	
	public enum EDownloadingState {
		DownloadingVersion, 
		RemoveOldVersion,
		ExtractingFirst,
		WaitingAcceptNetwork,
		DownloadingZipList,
		DownloadingAPK,
		WaitingInstallAPK,
		DownloadingPackage,
		ExtractingZip,
		Complete,
	};

	public enum EErrorString {
		DownloadingNotComplete,
		DownloadingURLException,
		DownloadingFileException,
		CannotOpenFile, 
		UnzipError,
		UnzipIOError,
		RemoveError,
		NoError,
	};
	
	/**
	 * Selects the branch of OnDownloadFileComplete, so it must be set before the matching thread
	 * is started.
	 */
	public EDownloadingState m_eLauncherState = EDownloadingState.DownloadingVersion;
	/**
	 * Stays NoError until any step fails; no shown code resets it, so one failure ends the chain.
	 */
	public EErrorString m_eError = EErrorString.NoError;
	public String m_strNews = null;
	public String m_strDownloadingFileName = null;
	public String m_strDownloadingFile = null;
	/**
	 * Total bytes for the whole pending update: the APK size from version.txt, or the sum of the
	 * ziplist sizes, with m_nAllDownloaded adding each finished file.
	 */
	public int m_nAllSize = 0;
	public int m_nAllDownloaded = 0;
	public int m_nCurFileSize  = 0;
	public int m_nCurFileDownloaded = 0;
	/**
	 * Entry count of the current zip, used with m_nCurExtraced for extraction progress.
	 */
	public int m_nExtractCount = 0;
	public int m_nCurExtraced = 0;
	
	public String m_strNewAPKVersion = null;
	public String m_strNewZipVersion = null;
    public String m_strNewZipVersionMini = null;
    public String m_strLocalVersion = null;
    public String m_strExceptionString = null;
    
    /**
     * Base URL for APKs, ziplist and zips; it is read from the url line of version.txt and always
     * ends in a slash.
     */
    String m_strURL = null;
    String m_strSavePath = null;
    String m_strCurAPKVersion = null;
    String m_strCharset = null;
    String m_strVersionURL = null;
    
    AndroidUpdateDownloadThread m_DownloadingThread = null;
    AndroidUpdateExtractThread m_ExtractThread = null;
    AndroidUpdateDeleteThread m_RemoveThread = null;
    
    File m_ExtractFile = null;
    InputStream m_ExtractStream = null;
    
    Activity m_Activity;
    
    
    /**
     * Prefers the version written in the save folder, falls back to the bundled asset, and uses
     * "0" when neither can be read; the result is also cached in m_strLocalVersion.
     */
    String GetLocalVersion(){
    	String localversion = GetCacheVersion();
    	if(localversion == null)
    		localversion = GetPackageVersion();
    	if(localversion == null)
    		localversion = "0";
    	m_strLocalVersion = localversion;
    	return localversion;
    }
    
    /**
     * Returns null when the file is missing or unreadable, which callers treat as no cached
     * install.
     */
    String GetCacheVersion(){
    	String localversion = null;
		try {
	        File f = new File(m_strSavePath + "localversion");
			FileReader reader = new FileReader(f);
			BufferedReader bufReader = new BufferedReader(reader);
			localversion = bufReader.readLine();
			bufReader.close();
			reader.close();
		} catch (FileNotFoundException e){
		} catch (IOException e) {
		}
		return localversion;
    }
    
    /**
     * Reads the version bundled in the APK assets, or null if the asset is absent.
     */
    String GetPackageVersion(){
    	String localversion = null;
		try {
			InputStream stream = m_Activity.getResources().getAssets().open("localversion");
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(stream));
			localversion = bufReader.readLine();
			bufReader.close();
			stream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return localversion;
    }
    
    String GetCachePackageType(){
    	String packagetype = null;
		try {
	        File f = new File(m_strSavePath + "packagetype");
			FileReader reader = new FileReader(f);
			BufferedReader bufReader = new BufferedReader(reader);
			packagetype = bufReader.readLine();
			bufReader.close();
			reader.close();
		} catch (FileNotFoundException e){
		} catch (IOException e) {
		}
		return packagetype;
    }
    
    /**
     * Cache and asset package types are compared in the version step; a mismatch wipes the cache.
     */
    String GetPackageType(){
    	String packagetype = null;
		try {
			InputStream stream = m_Activity.getResources().getAssets().open("packagetype");
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(stream));
			packagetype = bufReader.readLine();
			bufReader.close();
			stream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return packagetype;
    }
    
    
    /**
     * Counts entries by walking the whole stream and then closes it, so the caller must open a
     * fresh stream for the real extraction.
     */
    int GetZipFileCount(InputStream inputStream){
    	ZipInputStream zipFile = new ZipInputStream(inputStream);
    	int nCount = 0;
    	try {
    		ZipEntry ze = zipFile.getNextEntry();
    		while(ze != null){
    			nCount++;
    			ze = zipFile.getNextEntry();
    		}
    		zipFile.close();
    	} catch (IOException e) {
			e.printStackTrace();
		}
    	return nCount;
    }
    
    /**
     * Resets per-file progress and downloads m_strURL + name into the save folder under the same
     * name; m_strURL must already be set from version.txt.
     */
    void DownloadFile(String strFileName){
    	m_nCurFileSize = 0;
    	m_nCurFileDownloaded = 0;
    	m_strDownloadingFileName = strFileName;
    	m_strDownloadingFile = m_strSavePath + strFileName;
    	m_DownloadingThread = new AndroidUpdateDownloadThread(m_strURL + strFileName, m_strDownloadingFile);
    	m_DownloadingThread.start();
    }
    
    
    /**
     * Gathers device details and sends them in one background post tagged "0"; any part that fails
     * to read is left at 0 or empty.
     */
    public void PostSystemInfo(){
    	ActivityManager am = (ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
    	am.getMemoryInfo(mem);
    	
    	//INIT memory
    	int nTotalMemory = 0;
    
        try { 
            FileReader localFileReader = new FileReader("/proc/meminfo"); 
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192); 
            String strTotalMemory = localBufferedReader.readLine();
            localBufferedReader.close();
            // The first line of /proc/meminfo looks like "MemTotal: 2048000 kB"; splitting on
            // whitespace gives 2048000, and dividing by 1024 gives 2000 MB.
            nTotalMemory = Integer.valueOf(strTotalMemory.split("\\s+")[1]) / 1024;
        } catch (Exception localIOException) {
        }
        
        //INIT resolutions
    	int nWidth = 0, nHeight = 0;
        DisplayMetrics display = new DisplayMetrics();
        m_Activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        if (display != null)
        {
        	nWidth = display.widthPixels;
        	nHeight = display.heightPixels;
        }
        
        //INIT network
        TelephonyManager telephony = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
        String strIP = "";
        try {
			// Keeps the first non-loopback address of the first interface that has one; the inner
			// break only leaves the address loop, so the length check stops the outer loop.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface net = en.nextElement();
				 for (Enumeration<InetAddress> address = net.getInetAddresses(); address.hasMoreElements();) {
					InetAddress add = address.nextElement();
					if (!add.isLoopbackAddress()) {
						strIP = add.getHostAddress();
						break;
					}
				 }
				 if(strIP.length() > 0)
					 break;
			}
		} catch (Exception e) {
		}
        
        String type = "";
        ConnectivityManager cm = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives "null"; mobile subtypes outside the listed 2G, 3G and LTE values
        // leave the type empty.
        if(info == null){
        	type = "null";
        }
        else if(info.getType() == ConnectivityManager.TYPE_WIFI){
        	type = "wifi";
        }
        else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
        	int subType = info.getSubtype();
        	if(subType == TelephonyManager.NETWORK_TYPE_CDMA|| subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_EDGE){
        		type = "2g";
            }
            else if(subType == TelephonyManager.NETWORK_TYPE_UMTS|| subType == TelephonyManager.NETWORK_TYPE_HSDPA||subType == TelephonyManager.NETWORK_TYPE_EVDO_A||subType == TelephonyManager.NETWORK_TYPE_EVDO_0||subType == TelephonyManager.NETWORK_TYPE_EVDO_B){
            	type = "3g";
            }
            else if(subType == TelephonyManager.NETWORK_TYPE_LTE){
            	type = "4g";
            }
        }
        
        //nowtime 
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = formater.format(new Date());
    	
    	//Post sys
    	AndroidUpdatePostThread postThread = new AndroidUpdatePostThread("0", true, null);
    	postThread.AddString("sys", "0");
    	postThread.AddString("cpu", Build.CPU_ABI);
    	// Sent as available/total in MB: availMem is in bytes, while the total comes from the kB
    	// figure above.
    	postThread.AddString("memory", String.valueOf(mem.availMem / 1024 / 1024) + "/" + String.valueOf(nTotalMemory));
    	postThread.AddString("os", Build.BOARD + " " + Build.MODEL);
    	postThread.AddString("simoperator", telephony.getSimOperator());
    	postThread.AddString("ip", strIP);
    	postThread.AddString("imei", telephony.getDeviceId());
    	postThread.AddString("platform", AndroidClass.m_strPlatformID);
    	postThread.AddString("screensize", String.valueOf(nWidth) + "/" + String.valueOf(nHeight));
    	postThread.AddString("time", strTime);
    	postThread.AddString("appid", AndroidClass.m_strPlatformID);
    	postThread.AddString("client_ver", AndroidClass.m_strAPKVersion);
    	postThread.AddString("resolution", String.valueOf(nWidth) + "/" + String.valueOf(nHeight));
    	postThread.AddString("network", type);
    	postThread.start();
    }
    
	public void Init(String strCharset, String strAPKVersion, String strVersionURL, Activity activity){
    	
    	m_strCharset = strCharset;
    	m_strCurAPKVersion = strAPKVersion;
    	// The path gets a trailing separator because every file name is appended to it directly.
    	m_strSavePath = activity.getExternalFilesDir(null).getAbsolutePath();
        if(!m_strSavePath.endsWith("/") && !m_strSavePath.endsWith("\\")){
        	m_strSavePath = m_strSavePath + "/";
        }
        
        Log.d("savepath:", m_strSavePath);
        AndroidUpdatePostThread.m_strPath = m_strSavePath;
        
    	m_strVersionURL = strVersionURL;
    	// m_Activity is set before PostSystemInfo, which needs it for system services and the
    	// display.
    	m_Activity = activity;
    	
    	PostSystemInfo();
    	
    	AndroidUpdatePostThread postThread = new AndroidUpdatePostThread("3", true, "");
    	postThread.start();
    	
    	// Starts the chain; all later steps come from OnUpdate polling.
    	DownloadVersion();
	}
    
    /**
     * Uses the separate version URL because m_strURL is only known after this file is parsed.
     */
    void DownloadVersion(){
    	File dir = new File(m_strSavePath);
    	dir.mkdirs();
    	
    	m_eLauncherState = EDownloadingState.DownloadingVersion;
    	m_strDownloadingFileName = "version.txt";
    	m_strDownloadingFile = m_strSavePath + m_strDownloadingFileName;
    	m_DownloadingThread = new AndroidUpdateDownloadThread(m_strVersionURL, m_strDownloadingFile);
    	m_DownloadingThread.start();
    	
    	AndroidUpdatePostThread postThread = new AndroidUpdatePostThread("4", true, "");
    	postThread.start();
    }
    
    /**
     * A minimarker file holds a variant name, and a minirequest file overrides it once and is
     * deleted after reading. If a name is found, its pair in versionmini replaces the target zip
     * version.
     */
    void DownloadZiplist(){
    	String miniName = null;
    	File fileMiniMarker = new File(m_strSavePath + "minimarker");
    	if(fileMiniMarker.exists()){
    		//MiniMarker exists
    		try {
    			FileReader readerMiniMarker = new FileReader(fileMiniMarker);
    			BufferedReader bufReaderMiniMarker = new BufferedReader(readerMiniMarker);
    			miniName = bufReaderMiniMarker.readLine();
    			bufReaderMiniMarker.close();
    			readerMiniMarker.close();
    			
    			File fileMiniRequest = new File(m_strSavePath + "minirequest");
    	    	if(fileMiniRequest.exists()){
    	    		//MiniRequest exists
    	    		FileReader readerMiniRequest = new FileReader(fileMiniRequest);
    	    		BufferedReader bufReaderMiniRequest = new BufferedReader(readerMiniRequest);
    	    		miniName = bufReaderMiniRequest.readLine();
    	    		bufReaderMiniRequest.close();
    	    		readerMiniRequest.close();
    	    		fileMiniRequest.delete();
    	    	}
    		} catch (FileNotFoundException e) {
    		} catch (IOException e) {
    		}
    	}
    	if(miniName != null){
    		//Find Mini file
    		String[] strSub = m_strNewZipVersionMini.split(",");
			if (strSub != null && strSub.length > 0){
				for(int i = 0; i < strSub.length - 1; i+=2){
					if(miniName.equals(strSub[i])){
						m_strNewZipVersion = strSub[i + 1];
						break;
					}
				}
			}
		}
    	
    	// An install already at the target version finishes without fetching ziplist.txt.
    	if(m_strNewZipVersion.equals(GetLocalVersion())){
    		m_eLauncherState = EDownloadingState.Complete;
    	}
    	else{
	    	m_eLauncherState = EDownloadingState.DownloadingZipList;
	    	DownloadFile("ziplist.txt");
    	}
    }
    
    /**
     * Copies the bundled package type into the cache as both packagetype and minimarker, so the
     * next DownloadZiplist picks the variant named by it.
     */
    void ExtractingFirstZip(){
    	String strPackage;
    	try {
			strPackage = GetPackageType();
			if(strPackage != null){
				
				FileOutputStream outputType;
				File fileType = new File(m_strSavePath + "packagetype");
				if(fileType.exists())
					fileType.delete();
				outputType = new FileOutputStream(fileType);
				outputType.write(strPackage.getBytes());
				outputType.close();
	    		
	    		FileOutputStream outputMarker;
				File fileMarker = new File(m_strSavePath + "minimarker");
				if(fileMarker.exists())
					fileMarker.delete();
				outputMarker = new FileOutputStream(fileMarker);
				outputMarker.write(strPackage.getBytes());
				outputMarker.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
    	
    	// The zip list is fetched here only when no extraction is running.
    	if(m_ExtractThread == null){
    		DownloadZiplist();
    	}
    }
    
    /**
     * Called by the user of this class once the state is WaitingAcceptNetwork. A pending APK
     * version wins; otherwise the first zip is named after the current local version, e.g. local
     * "5" fetches "5.zip".
     */
    public void StartDownload(){
    	if(m_strNewAPKVersion != null){
    		m_eLauncherState = EDownloadingState.DownloadingAPK;
    		DownloadFile(m_strNewAPKVersion + ".apk");
    	}
    	else{
    		m_eLauncherState = EDownloadingState.DownloadingPackage;
    		DownloadFile(GetLocalVersion() + ".zip");
    	}
    };
    
    /**
     * Matches the lower-cased title plus a colon at the start of the line, which is
     * case-sensitive, and returns the rest; "versionmini:x" does not match "version:", so the two
     * keys stay apart.
     */
    String GetConfig(String strLine, String strTitle){
    	String strMarker = strTitle + ":";
    	if(strLine.startsWith(strMarker.toLowerCase()))
    		return strLine.substring(strMarker.length());
    	return null;
    };
    
    /**
     * Hyphens are dropped before parsing, so "1-0-3" compares as 103; null or empty gives 0.
     */
    long GetVersionNumber(String strVersion){
    	if(strVersion != null && strVersion.length() > 0){
    		String str = strVersion.replace("-", "");
    		if(str != null && str.length() > 0)
    			return Long.parseLong(str);
    	}
    	return 0;
    }
    
    /**
     * Runs when the thread for the current state finishes and moves to the next state from what
     * that step produced.
     */
    void OnDownloadFileComplete(){
    	switch(m_eLauncherState){
    	case DownloadingVersion:
    		try {
    			AndroidUpdatePostThread postThread = new AndroidUpdatePostThread("5", true, "");
    	    	postThread.start();
    	    	
    	    	//Read version info
				File file = new File(m_strDownloadingFile);
				FileInputStream fileStream = new FileInputStream(file);
				InputStreamReader streamReader = new InputStreamReader(fileStream, m_strCharset);
				BufferedReader bufReader = new BufferedReader(streamReader);
				String strLine = null;
				String strAPKVersion = null;
				String strBaseVersion = null;
				int nAPKSize = 0;
			    m_strNewZipVersion = null;
			    m_strURL = null;
			    m_strNews = null;
			    String strCacheVersion;
			    String strPackageVersion;
			    
			    // Reading stops at the first empty line, so keys after a blank line are ignored.
			    while((strLine = bufReader.readLine()) != null && strLine.length() != 0){
			    	String strConfig;
			    	if((strConfig = GetConfig(strLine, AndroidClass.m_strPlatformName)) != null){
			    		String[] strSub = strConfig.split(",");
			    		// The platform line must hold exactly version,size; other shapes leave the
			    		// APK version unset, which fails the check below.
			    		if(strSub.length == 2){
			    			strAPKVersion = strSub[0];
			    			nAPKSize = Integer.parseInt(strSub[1]);
			    		}
			    		continue;
			    	}
			    	if((strConfig = GetConfig(strLine, "baseversion")) != null){
			    		strBaseVersion = strConfig;
			    		continue;
			    	}
			    	if((strConfig = GetConfig(strLine, "version")) != null){
			    		m_strNewZipVersion = strConfig;
			    		continue;
			    	}
			    	if((strConfig = GetConfig(strLine, "versionmini")) != null){
			    		m_strNewZipVersionMini = strConfig;
			    		continue;
			    	}
			    	if((strConfig = GetConfig(strLine, "url")) != null){
			    		m_strURL = strConfig;
			    		if(!m_strURL.endsWith("/"))
			    			m_strURL = m_strURL + "/";
			    		continue;
			    	}
			    	if((strConfig = GetConfig(strLine, "news")) != null){
			    		m_strNews = strConfig.replace("\\n", "\n");
			    	}
			    }
			    
			    bufReader.close();
			    streamReader.close();
			    fileStream.close();
			    
			    // Every key, including a positive APK size, is required; otherwise the update
			    // stops with DownloadingNotComplete.
			    if(m_strNewZipVersion == null || m_strNewZipVersionMini == null|| m_strURL == null || m_strNews == null || strBaseVersion == null || strAPKVersion == null ||nAPKSize <= 0){
			    	Log.e("readerror:", " newzipversion:" + m_strNewZipVersion + "  newzipversionmini" + m_strNewZipVersionMini + "  url:" + m_strURL + "  news:" + m_strNews + "  apk:"+strAPKVersion+"   baseversion"+strBaseVersion);
			    	m_eError = EErrorString.DownloadingNotComplete;
			    	break;
			    }
			    // Any APK version different from the running one, newer or not, takes priority,
			    // and zip updates wait for it.
			    if(!strAPKVersion.equals(m_strCurAPKVersion)){
			    	m_strNewAPKVersion = strAPKVersion;
			    	m_nAllSize = nAPKSize;
			    	m_nAllDownloaded = 0;
			    	//Waiting Update APK
			    	m_eLauncherState = EDownloadingState.WaitingAcceptNetwork;
			    	break;
			    }
			    m_strNewAPKVersion = null;
			    strCacheVersion = GetCacheVersion();
			    strPackageVersion = GetPackageVersion();
			    String strCacheType = GetCachePackageType();
			    String strPackageType = GetPackageType();
			    if(strCacheType == null)
			    	strCacheType = "";
			    if(strPackageType == null)
			    	strPackageType = "";
			    // The cache is wiped when its package type differs from the bundled one, or when a
			    // cached version is not newer than the bundled version, e.g. cache "1-2" (12)
			    // against asset "1-5" (15).
			    if(!strCacheType.equals(strPackageType) || (strCacheVersion != null && GetVersionNumber(strCacheVersion) <= GetVersionNumber(strPackageVersion))){
			    	m_eLauncherState = EDownloadingState.RemoveOldVersion;
		    		m_RemoveThread = new AndroidUpdateDeleteThread(m_strSavePath);
		    		m_RemoveThread.start();
			    	break;
			    }
			    String strLocalVersion = GetLocalVersion();
			    if(strLocalVersion != "0"){
			    	// A local version older than baseversion cannot be patched forward, so the
			    	// cache is wiped and the bundled version is used instead.
			    	long nBaseVersion = GetVersionNumber(strBaseVersion);
			    	long nCurVersion = GetVersionNumber(strLocalVersion);
			    	Log.e("BaseVersion:", String.valueOf(nBaseVersion));
			    	Log.e("CurVersion:", String.valueOf(nCurVersion));
			    	if(nCurVersion < nBaseVersion){
				    	m_eLauncherState = EDownloadingState.RemoveOldVersion;
			    		m_RemoveThread = new AndroidUpdateDeleteThread(m_strSavePath);
			    		m_RemoveThread.start();
			    	}
			    	else{
			    		DownloadZiplist();
			    	}
			    }
			    else{
			    	// With no version found anywhere, the cache markers are seeded from the assets
			    	// first.
			    	ExtractingFirstZip();
			    }
			    
		    	postThread = new AndroidUpdatePostThread("6", true, "");
		    	postThread.start();
			} catch (FileNotFoundException e) {
				m_eError = EErrorString.CannotOpenFile;
				m_strExceptionString = e.toString();
			} catch (IOException e) {
				m_eError = EErrorString.CannotOpenFile;
				m_strExceptionString = e.toString();
			}
    		break;
    	case ExtractingFirst:
			if(m_ExtractStream != null){
				try {
					m_ExtractStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_ExtractStream = null;
			}
			
			DownloadZiplist();
    		break;
    	// After the wipe thread ends, the cache is reseeded from the bundled assets.
    	case RemoveOldVersion:
    		ExtractingFirstZip();
    		break;
    	case DownloadingZipList:
    		try {
				File file = new File(m_strDownloadingFile);
				FileReader reader = new FileReader(file);
				BufferedReader bufReader = new BufferedReader(reader);
				String strLine = null;
				m_nAllSize = 0;
				m_nAllDownloaded = 0;
				String strCurVersion = GetLocalVersion();
				// Each line is from,to,size and is followed as a chain from the local version.
				// With local "5", lines "5,6,100" and "6,7,200", and target "7", the total is 300.
				// The first line without three fields ends the scan.
				while((strLine = bufReader.readLine()) != null){
					String[] fields = strLine.split(",");
					if(fields == null || fields.length != 3)
						break;
					if(!strCurVersion.equals(fields[0]))
						continue;
					strCurVersion = fields[1];
					m_nAllSize += Integer.parseInt(fields[2]); 
					if(strCurVersion.equals(m_strNewZipVersion))
						break;
				}
				bufReader.close();
				reader.close();
				// An empty total means no chain step matched: done if already at the target,
				// otherwise the list cannot reach it.
				if(m_nAllSize==0){
					if(strCurVersion.equals(m_strNewZipVersion))
						m_eLauncherState = EDownloadingState.Complete;
					else{
						m_eError = EErrorString.DownloadingNotComplete;
						m_strExceptionString = null;
					}
					break;
				}
				//Waiting Update ziplist
		    	m_eLauncherState = EDownloadingState.WaitingAcceptNetwork;
			} catch (FileNotFoundException e) {
				m_eError = EErrorString.CannotOpenFile;
				m_strExceptionString = e.toString();
			} catch (IOException e) {
				m_eError = EErrorString.CannotOpenFile;
				m_strExceptionString = e.toString();
			}
    		break;
    	case DownloadingAPK:
    		// The old APK named after the running version is deleted once the new one is on disk,
    		// and installing is left to the caller.
    		File file = new File(m_strDownloadingFile);
    		if(file.exists()){
    			File oldAPK = new File(m_strSavePath + m_strCurAPKVersion + ".apk");
    			if(oldAPK.exists()){
    				oldAPK.delete();
    			}
    			m_eLauncherState = EDownloadingState.WaitingInstallAPK;
    		}
    		else
    			m_eError = EErrorString.CannotOpenFile;
    		break;
    	case DownloadingPackage:
    		m_ExtractFile = new File(m_strDownloadingFile);
    		if(m_ExtractFile.exists()){
    			m_eLauncherState = EDownloadingState.ExtractingZip;
    			try {
					// Counting uses its own stream, which GetZipFileCount closes; a second stream
					// is kept in m_ExtractStream so it can be closed after extraction.
					m_nExtractCount = GetZipFileCount(new FileInputStream(m_ExtractFile));
					m_ExtractStream = new FileInputStream(m_ExtractFile);
					m_ExtractThread = new AndroidUpdateExtractThread(m_ExtractStream, m_strSavePath);
					m_ExtractThread.start();
				} catch (FileNotFoundException e) {
					m_eError = EErrorString.CannotOpenFile;
					m_strExceptionString = e.toString();
					e.printStackTrace();
				}
    		}
    		// A missing zip file or failed open leaves no thread, reported as UnzipIOError.
    		if(m_ExtractThread == null){
    			m_ExtractFile = null;
    			m_eError = EErrorString.UnzipIOError;
    		}
    		break;
    	case ExtractingZip:
			if(m_ExtractStream != null){
				try {
					m_ExtractStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_ExtractStream = null;
			}
			// Each zip is deleted after it has been unpacked.
			if(m_ExtractFile != null){
				m_ExtractFile.delete();
				m_ExtractFile = null;
			}
			
			// The local version is re-read; until it equals the target, the zip named after it is
			// fetched, giving one zip per version step.
			String strLocalVersion = GetLocalVersion();
			if(strLocalVersion.equals(m_strNewZipVersion)){
				m_eLauncherState = EDownloadingState.Complete;
				break;
			}
	    	m_eLauncherState = EDownloadingState.DownloadingPackage;
			DownloadFile(GetLocalVersion() + ".zip");
			break;
    	}
    }
    
    /**
     * Must be called repeatedly. It copies progress from the active threads and hands finished
     * ones to OnDownloadFileComplete, clearing each thread reference first so a new step can start
     * one.
     */
    public void OnUpdate(){
    	if(m_DownloadingThread != null){
    		m_nCurFileSize = m_DownloadingThread.m_nLength;
    		m_nCurFileDownloaded = m_DownloadingThread.m_nDownloaded;
    		m_strExceptionString = m_DownloadingThread.m_strErrorString;
    		switch(m_DownloadingThread.m_eDownloadResult){
    		case Complete:
    			m_DownloadingThread = null;
    			// A download counts as done only when its byte count matches the reported length;
    			// otherwise the step fails with no retry.
    			if(m_nCurFileSize == m_nCurFileDownloaded){
    				m_nAllDownloaded += m_nCurFileDownloaded;
    				OnDownloadFileComplete();
    			}
    			else{
    				Log.e("filesizeerror:", " length:"+m_nCurFileSize+"  downloaded"+m_nCurFileDownloaded);
    				m_eError = EErrorString.DownloadingNotComplete;
    			}
    			break;
    		case MalformedURLException:
    			m_DownloadingThread = null;
    			m_eError = EErrorString.DownloadingURLException;
    			break;
    		case IOException:
    			m_DownloadingThread = null;
    			m_eError = EErrorString.DownloadingFileException;
    			break;
    		}
    	}
    	if(m_ExtractThread != null){
    		m_nCurExtraced = m_ExtractThread.m_nCurExtraced;
    		if(m_ExtractThread.m_bComplete){
        		if(m_ExtractThread.m_strErrorString == null){
        			m_ExtractThread = null;
        			OnDownloadFileComplete();
        		}
        		else{
        			m_strExceptionString = m_ExtractThread.m_strErrorString;
        			m_eError = EErrorString.UnzipError;
        			m_ExtractThread = null;
        			try {
        				m_ExtractStream.close();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        		}
        	}
    	}
    	if(m_RemoveThread != null){
    		if(m_RemoveThread.m_bComplete){
    			// The wipe is checked by the absence of the cached version file; if it is still
    			// there, the step fails with RemoveError.
    			File file = new File(m_strSavePath + "localversion");
    			if(file.exists()){
    				
    				m_strExceptionString = "";
    				m_eError = EErrorString.RemoveError;
    				m_RemoveThread = null;
    			}
    			else{
        			m_RemoveThread = null;
        			OnDownloadFileComplete();
    			}
        	}
    	}
    }
}
