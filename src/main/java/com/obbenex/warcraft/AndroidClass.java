/*
 * Static entry points that the Unity game calls by name, each returning a string (mostly "true"),
 * plus lifecycle forwarding to the platform SDK and the analytics agent. Arguments come through
 * m_List: the caller clears it, pushes values in a fixed order, then calls an action method that
 * reads them by index, such as SubmitPlayerData (five values), LoginData (two), MakeOrder (one) or
 * Pay. Init must run first. It starts asynchronous SDK setup, whose outcome arrives in
 * loginHandler and sets m_sdkInitSucceed, which gates Login. A successful login is turned into a
 * createUser JSON message sent back to Unity.
 */
package com.obbenex.warcraft;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.myplaysdk.app.OnCompleteListener;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.app.State;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONObject;

// Bridge between the Unity game and the platform SDK
public class AndroidClass {
	public static String m_strPlatformID = "206021";
	public static String m_strPlatformName = "TW";
	public static String m_strLanguage = "TW";
	public static String m_strOSIMEI = "";
	public static String m_strOSID = "0";
	public static String m_strAPKVersion = "warcraft_tw_1.0";
	public static String m_strVersionURL = "http://updates.example/zqbl/android/version.txt";
	public static String m_strPushURL="http://notify.example/";
	public static String m_strPostInfoURL = "http://203.0.113.10:20009/";
	public static String m_needOpenUrl = null;
    /**
     * Shared argument buffer between Unity calls; every action method reads it by position, so the
     * push order is part of each call's contract.
     */
    public static ArrayList<String> m_List = new ArrayList<String>();
    public static ArrayList<String> m_PlayerData = new ArrayList<String>();
    
    /**
     * The lifecycle forwarders below all skip when m_sdk is null, so calls made before Init or
     * after ExitGame do nothing.
     */
    public static void Destroy()
    {
    	if(m_sdk != null)
    	{
    		m_sdk.onDestroy();
    	}
    }

    public static void Pause()
    {
    	if(m_sdk != null)
    	{
    		m_sdk.onPause();
    		UMGameAgent.onPause(UnityPlayer.currentActivity);
    	}
    }
    
    public static void Resume()
    {
    	if(m_sdk != null)
    	{
    		m_sdk.onResume();
    		UMGameAgent.onResume(UnityPlayer.currentActivity);
    	}
    }
    
    public static void Stop()
    {
    	if(m_sdk != null)
    	{
    		m_sdk.onStop();
    	}
    }
    
    public static void Start()
    {
    	if(m_sdk != null)
    	{
    		m_sdk.onStart();
    	}
    }
    
    public static void ActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(m_sdk!=null)
    	{
    		m_sdk.onActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * Returns the app's external files directory with a trailing slash so callers can append file
     * names directly; returns an empty string when no Unity activity is current.
     */
    public static String DataPath()
    {
        if (UnityPlayer.currentActivity != null)
        {
            String strRet = UnityPlayer.currentActivity.getExternalFilesDir(null).getAbsolutePath();
            if(!strRet.endsWith("/") && !strRet.endsWith("\\"))
            {
            	strRet += "/";
            }
            return strRet;        
        }
        return "";
    }

    public static String OpenURL(String strURL)
    {
    	// The intent carries no URL; the target is left in this static field for the started
    	// activity.
    	m_needOpenUrl = strURL;
    	Intent i = new Intent(UnityPlayer.currentActivity, WebViewActivity.class);
    	UnityPlayer.currentActivity.startActivity(i);
        return "true";
    }

    public static String PlatformID()
    {
        return m_strPlatformID;
    }

    public static String PlatformName()
    {
        return m_strPlatformName;
    }
    
    public static String Language()
    {
        return m_strLanguage;
    }

    public static String IMEI()
    {
        // The lookup is retried on every call until it yields a non-empty id, since a null result
        // is stored as empty.
        if (m_strOSIMEI == null || m_strOSIMEI.length() == 0)
        {
            TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
            m_strOSIMEI = telephonyManager.getDeviceId();
            if (m_strOSIMEI == null || m_strOSIMEI.length() == 0)
            {
                m_strOSIMEI = "";
            }
        }

        return m_strOSIMEI;
    }

    public static String AvailMemory()
    {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem); 
        // Bytes to whole megabytes with truncating division, e.g. 3,221,225,472 bytes becomes
        // 3072.
        return String.valueOf(mem.availMem/1024/1024);
    }

    public static String Post(String info1, String info2, String info3)
    {
        // Fills m_List with exactly three values so PostInfo's size check passes.
        Clear();
        Push(info1);
        Push(info2);
        Push(info3);

        return PostInfo();
    }

    public static String PostInfo()
    {
        // Anything other than exactly three pushed values skips the post silently; the caller
        // still gets "true".
        if(m_List.size() != 3)
        {
            return "true";
        }

        AndroidUpdatePostThread.m_strPath = DataPath();
        // The second pushed value becomes a boolean only when it is exactly "true"; any other
        // text, including "True", gives false.
        AndroidUpdatePostThread updatePostThread = new AndroidUpdatePostThread(m_List.get(0), m_List.get(1).equals("true"), m_List.get(2));
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem); 

        // Total memory in MB, read from the first line of /proc/meminfo
        int nTotalMemory = 0;
        try
        {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            // The first line has the form "MemTotal: 3915268 kB"; splitting on whitespace gives
            // the number at index 1, and 3915268 / 1024 = 3823 MB. Any read or parse failure
            // leaves 0.
            nTotalMemory = Integer.valueOf(localBufferedReader.readLine().split("\\s+")[1])/1024;
            localBufferedReader.close();
        }
        catch (Exception e)
        {
            nTotalMemory = 0;
        }

        // Sent as "available/total" in MB, e.g. "3072/3823".
        String strMem = String.valueOf(mem.availMem/1024/1024) + "/" + String.valueOf(nTotalMemory);
        updatePostThread.AddString("memory", strMem);
        updatePostThread.AddString("imei", IMEI());
        updatePostThread.start();

        return "true";
    }

    public static String OSID()
    {
        return m_strOSID;
    }

    public static String Clear()
    {
        m_List.clear();
        return "true";
    }

    public static String Push(String str)
    {
        m_List.add(str);
        return "true";
    }
    
    public static String ClearPlayerData()
    {
    	// Resets the player fields and also empties the shared argument buffer, so any pending
    	// pushed values are lost.
    	m_userId = null;
    	m_username = null;
    	m_roleLvl = null;
    	m_serverId = null;
    	m_serverName = null;
        m_List.clear();
        Log.i("PushPlayerData1", "Clear Player data");
        return "true";
    }
    public static String PushPlayerData(String PlayerData)
    {
        m_List.add(PlayerData);
        Log.i("PushPlayerData", PlayerData);
        return "true";
    }

    public static String SubmitPlayerData()
    {
    	Log.i("SubmitPlayerData","PlayerData");
    	// Requires at least five pushed values in the order user id, user name, role level, server
    	// id, server name; fewer throws IndexOutOfBoundsException.
    	m_userId = m_List.get(0);
    	m_username = m_List.get(1);
    	m_roleLvl = m_List.get(2);
    	m_serverId = m_List.get(3);
    	m_serverName = m_List.get(4);
    	// The login upload runs only when a server id was pushed; m_serverId is also read later by
    	// the help, community and pay calls.
    	if(m_serverId != null)
    	{
    		m_sdk.uploadLoginInfo("3", m_serverId, m_userId);
    	}
        return "true";
    }
    public static String ExitAndRestart()
    {
        // Schedules the app's launch intent 100 ms ahead with the alarm service, then ends the
        // process so the alarm starts a fresh instance.
        Intent i = UnityPlayer.currentActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage( UnityPlayer.currentActivity.getBaseContext().getPackageName() );
        PendingIntent pending = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
        System.exit(0);
        return "true";
    }

    public static String Init()
    {
    	// Listens for newly installed packages; the filter needs the "package" data scheme because
    	// those broadcasts carry package: URIs and would not match without it.
    	IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);  
        packageFilter.addDataScheme("package");  
        UnityPlayer.currentActivity.registerReceiver(mPackageInstallationListener, packageFilter);  
        // initSdk must come first: it assigns m_sdk, which onCreate is then called on.
        initSdk();
        m_sdk.onCreate();
        UMGameAgent.setDebugMode(true);
        UMGameAgent.init(UnityPlayer.currentActivity);
        return "true";
    }
    
    /**
     * Gets the SDK singleton once and starts asynchronous init; the result reaches loginHandler as
     * INIT_SDK_COMPLETE. Login calls this again to retry while init has not succeeded.
     */
    static void initSdk()
    {
    	if(m_sdk == null)
		{
			m_sdk = Sdk.getInstance();
		}
		m_sdk.initAsync(UnityPlayer.currentActivity, m_privateKey, loginHandler);
    }
	
	static void getGidComplete(JSONObject result)
	{
		String returnCode = result.optString("RETURN_CODE");
		// A RETURN_CODE of "-100" is the success value here, as in loginHandler; anything else
		// shows the SDK's message to the user.
		if("-100".equals(returnCode)) 
		{
			String gid = LoginInfo.getPgid();
			String token = LoginInfo.getLoginToken();
			// Built by concatenation, so token and gid go in as they are; the message is delivered
			// to the OnPlatformMessage method of the Unity object named "Main Camera".
			String strLoginResult = "{\"event\":\"createUser\",\"sp\":false,\"imei\":\"" + IMEI() + "\",\"device\":1,\"channelId\":6021,\"dataJson\":{\"token\":\"" + token + "\",\"gid\":\"" + gid + "\"}}";
            UnityPlayer.UnitySendMessage("Main Camera", "OnPlatformMessage", strLoginResult);
            Log.i("LoginJson", "createUser gid = " + gid);
		}
		else
		{
			String returnMsg = result.optString("RETURN_MSG");
			m_sdk.showAlert(UnityPlayer.currentActivity, returnMsg);
		}
	}
    
    public static String ExitGame()
    {
    	// Runs the SDK lifecycle in the order pause, stop, destroy, then drops m_sdk so the null
    	// guards make any later lifecycle callbacks no-ops before the process exits.
    	Pause();
    	Stop();
    	Destroy();
    	m_sdk = null;
    	UnityPlayer.currentActivity.finish();
        System.exit(0);
        return "true";
    }
   
    public static String CustomService()
    {
    	// SDK pages are shown on the UI thread; m_serverId and m_userId are read when the runnable
    	// runs, not when this method is called, and any exception is only logged.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                try
                {
                	m_sdk.showHelpPage(m_serverId, m_userId);
                }
                catch (Exception e)
                {
                	Log.i("showHelpPage","SdkInit showHelpPage Error");
                }   				
			}
    	});
        return "true";
    }

    public static String InviteFriends(String strCode)
    {
    	// Kept in a static field so the UI-thread runnable can read it.
    	m_userCode = strCode;
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
			      try
			      {	  
			    	  m_sdk.showCommunityPage(m_serverId, m_userId, m_userCode);
			      }
			      catch (Exception e) 
			      {
			    	  Log.i("InviteFriends","SdkInit Show InviteFriends Error");
			      }
			}
    	});
        return "true";
    }
    
    public static String showHelpPage()
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                try
                {
                	m_sdk.showHelpPage(m_serverId, m_userId);
                }
                catch (Exception e)
                {
                	Log.i("showHelpPage","SdkInit showHelpPage Error");
                }   				
			}
    	});
    	return "true";
    }
    
    public static String Login()
    {
    	Log.i("Login","SdkInit Begin Login");
    	// While init has not succeeded, Login only retries init and shows nothing; the caller has
    	// to call Login again once INIT_SDK_COMPLETE reports success.
    	if(!m_sdkInitSucceed)
    	{
    		Log.i("Login","SdkInit Login2");
    		initSdk();
    	}
    	else
    	{
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    			@Override
    			public void run() {
                      try
                      {	  
                    	  m_sdk.showMemberCenter();
                      }
                      catch (Exception e) 
                      {
                    	  Log.i("Login","SdkInit Show Login Error");
                      }
    			}
        	});	
    	}
        return "true";
    };

    public static String Logout()
    {
        return "true";
    }

    public static String LoginData()
    {
    	Log.i("LoginData","Push Login Data");
    	// Requires at least two pushed values: user id, then user name.
    	m_userId = m_List.get(0);
    	m_username = m_List.get(1);
        return "true";
    }

    public static String MakeOrder()
    {
        // The single pushed value is the amount. It and m_userId are inserted unquoted, so both
        // must be numeric text: with id "1001" and amount "30" the result has "UID":1001 and
        // "amount":30.
        String strMoney = m_List.get(0);
        String result = "{\"OP\":[\"DKM_MKORDER\",\"DKM\"],\"CL\":{\"UID\":" + m_userId + ",\"INFO\":\"\",\"OSID\":\"0\"}, " +
                "\"DATA\":{\"payeename\":\"" + m_username + "\",\"payername\":\"" + m_username + "\",\"channel\":207,\"cardnum\":\"\"," +
                "\"cardpwd\":\"\",\"cardamount\":" + strMoney + ",\"amount\":" + strMoney + "}}";

        Log.e("result:", result);
        return result;
    }

    public static String Pay()
    {
        Log.i("Sdk Pay","begin Pay");
        // Copies the buffer now, so Clear or Push calls made before the UI thread runs the payment
        // cannot change the values it sees.
        final ArrayList<String> list = new ArrayList<String>(m_List);
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                  try
                  {	  
                	  DoPay(list);
                  }
                  catch (Exception e) 
                  {
                	  Log.i("Login","SdkInit Show Login Error");
                  }
			}
    	});    		
        return "true";
    }

    
    static void DoPay(ArrayList<String> list)
    {
        for(int i=0; i<list.size(); i++)
        {
            Log.e("Sdk Pay list:"+i, list.get(i));
        }

        try
        {
        	// The goods id is the second pushed value; with fewer than two values the exception is
        	// caught and logged like any SDK failure.
        	String strGoodsId = list.get(1);
        	Log.i("Sdk Pay Goodsid",strGoodsId+" ,serverid = "+m_serverId+", uerId = "+m_userId);
        	m_sdk.payFor(strGoodsId, m_serverId, m_userId);
        }
        catch(Exception e)
        {
            Log.e("Failure calling remote service", e.getMessage());
        }        

    }
    
    static String m_roleLvl;
    static String m_serverName;
    static String m_serverId;
    static String m_username;
    static String m_userId;
    static String m_userCode;
    static String m_privateKey = "YOUR_PRIVATE_KEY";
    static Sdk m_sdk = null;
    /**
     * Set only by the INIT_SDK_COMPLETE case of loginHandler; decides whether Login shows the
     * member center or retries init.
     */
    static boolean m_sdkInitSucceed = false;
    public static Activity m_mainActivity = null;
	
	// Receives the SDK's init, login success and login failure messages
	static Handler loginHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what) {
			// msg.obj is cast to JSONObject; the payment handler is registered only on success, so
			// payment messages are wired up only after init succeeds.
			case State.INIT_SDK_COMPLETE:{
				Log.i("Unity", "SdkInit1");
				JSONObject result = (JSONObject)msg.obj;
				String returnCode = result.optString("RETURN_CODE");
				if("-100".equals(returnCode)) {
			          m_sdkInitSucceed = true;
			          m_sdk.setPaymentHandler(paymentHandler);
					  Log.i("Unity", "SdkInit Succeed");
				} 
				else 
				{
		           m_sdkInitSucceed = false;
		           String returnMsg = result.optString("RETURN_MSG");
		          m_sdk.showAlert(UnityPlayer.currentActivity, returnMsg);
		          Log.i("Unity", "SdkInit Failed");
				}
			}
				break;
			case State.LOGIN_SUCCESS:
				Log.i("Unity", "SdkInit Login Success");
				// Login success triggers an asynchronous gid request, whose result goes to
				// getGidComplete.
				m_sdk.getGid(new OnCompleteListener(){
					@Override
					public void onComplete(JSONObject result)
					{
						getGidComplete(result);
					}
				});
				break;
			case State.LOGIN_FAIL:
				Log.i("Unity", "SdkInit Login Fail");
				break;
			}
		}
	};
	
    // Payment results are not handled
    static Handler paymentHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
		}
    };
    
    static BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() 
    {  
    	@Override
    	public void onReceive(Context context, Intent intent) 
        {  
    		// Fires for every package install but acts on only one package; it pays with the live
    		// m_List, not the copy Pay makes, so it uses whatever values were pushed last.
    		if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) 
    		{
    			DoPay(m_List);
    		}  
        }  
    };  
    
}
