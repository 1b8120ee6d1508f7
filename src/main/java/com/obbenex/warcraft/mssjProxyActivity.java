/*
 * Runs an update screen that shows the state and progress of an AndroidUpdateManager, then hands
 * off to the game activity once the update reports completion. onCreate builds an AbsoluteLayout
 * of images and text views, initialises the manager with values from AndroidClass and creates a
 * MainThreadTimer bound to this activity. Each OnUpdate call advances the manager, turns its state
 * or error into resource strings, sets the two progress fractions and re-lays out every widget
 * through AdjustAllWidget. StartGame copies stored preferences, launches one of two activity
 * classes chosen by API level and exits the process. DestroyUpdater is the shared teardown, after
 * which OnUpdate returns at once.
 */
package com.obbenex.warcraft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavan.g018a.prod.R;

import java.util.Map;

public class mssjProxyActivity extends Activity {
	/**
	 * Tracks the answer to the network-download prompt; OnUpdate reads it while the manager is in
	 * WaitingAcceptNetwork and either starts the download or exits.
	 */
	public enum EAlertState
    {
    	None,
		Waiting,
		OK,
		Cancel,
    }

    /**
     * Created with the activity, initialised in onCreate and set to null by DestroyUpdater;
     * OnUpdate treats null as "updater finished" and returns immediately.
     */
    AndroidUpdateManager		m_UpdateManager = new AndroidUpdateManager();
    MainThreadTimer             m_Timer = null;
    ImageView					m_ImageBG = null;
    ImageView					m_ImageNewsBG = null;
    ImageView					m_ProgressCur = null;
    ImageView					m_ProgressCurBG = null;
    ImageView					m_ProgressAll = null;
    ImageView					m_ProgressAllBG = null;
    TextView					m_TextVersion = null;
    TextView					m_TextNews = null;
    TextView					m_TextState = null;
    TextView					m_TextLeft1 = null;
    TextView					m_TextLeft2 = null;
    TextView					m_TextRight1 = null;
    TextView					m_TextRight2 = null;
    AbsoluteLayout				m_Layout = null;
    /**
     * Fraction of the current file done, kept in 0..1 by OnUpdate and multiplied into the inner
     * bar width by AdjustAllWidget.
     */
    float						m_fProgressCur = 0.0f;
    /**
     * Fraction of the whole download done, same 0..1 range; the extracting states leave it at
     * whatever value it last had.
     */
    float						m_fProgressAll = 0.0f;
    EAlertState					m_eAlertState = EAlertState.None;
    
    /**
     * Stops the timer before dropping both references, so no further ticks reach OnUpdate through
     * it, and the null manager makes any later OnUpdate call a no-op; safe to call more than once.
     */
    void			DestroyUpdater( )
    {
        if ( m_Timer != null )
        	m_Timer.Destroy( );
        m_Timer = null;
        m_UpdateManager = null;
    }
    
    /**
     * Uses whole-unit integer division with no rounding: 1023 gives "1023B", 1536 gives "1KB",
     * 2621440 (2.5 MB) gives "2MB".
     */
    String			GetSizeDesc( int nSize )
    {
        String strMessage = "";
        if ( nSize < 1024 )
        {
            strMessage += nSize;
            strMessage += "B";
        }
        else if ( nSize < 1024 * 1024 )
        {
            strMessage += nSize / 1024;
            strMessage += "KB";
        }
        else
        {
            strMessage += nSize / 1024 / 1024;
            strMessage += "MB";
        }
        return strMessage;
    }
    
    public void StartGame( )
	{
		// Teardown comes first so the timer cannot tick again while the next activity is being
		// started.
		DestroyUpdater( );
		Intent changeIntent = null;
		
    	//动态设定UI环境
    	String strs[] = new String[ 2 ];
		strs[ 0 ] = "com.obbenex.warcraft.mssjActivity";
		strs[ 1 ] = "com.obbenex.warcraft.mssjNativeActivity";
		// Merges the preferences stored under both candidate activity names into the package-level
		// preferences before either one starts.
		copyPlayerPrefs( this, strs );
		try
    	{
  		  //判断本机的API版本号
  		  boolean bNative = ( android.os.Build.VERSION.SDK_INT >= 9 );
  	      // API level 9 and above launches the second class name, lower levels the first; either
  	      // way the current intent's extras are forwarded.
  	      if ( !bNative )
  	    	  //转到引擎主框架
  	    	  changeIntent = new Intent( this, Class.forName(strs[ 0 ] ) );
  	      else
  	    	  //转到引擎主框架
  		      changeIntent = new Intent( this, Class.forName(strs[ 1 ] ) );
	    	//添加标志
    		changeIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
    		//取出并传递参数
    		Bundle extras = getIntent( ).getExtras( );
    		if ( extras != null )
    			changeIntent.putExtras( extras );
    		//启动应用
    		startActivity( changeIntent );
    	} 
    	catch (ClassNotFoundException e) 
    	{
   			e.printStackTrace( );
   		}
   		finally
   		{
   			// Runs whether the launch succeeded or the class was not found, so this process always
   			// ends here after the hand-off attempt.
   			System.exit( 0 );
   		}
	}

	public void OnUpdate( )
    {
        if ( m_UpdateManager == null )
            return ;

        m_UpdateManager.OnUpdate( );
        // Completion wins over everything else: StartGame ends the process, so no further text or
        // layout updates happen on this path.
        if ( m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.Complete )
        {
            StartGame( );
        }
        else
        {
            // Error path: builds "message(file name)" plus the exception text on a new line, shows
            // it in the state view and tears the updater down; the return skips the version text
            // and relayout, leaving the last layout on screen.
            if ( m_UpdateManager.m_eError != AndroidUpdateManager.EErrorString.NoError )
            {
                String strState = "";
                switch ( m_UpdateManager.m_eError )
                {
                    case DownloadingNotComplete:
                        strState = getString( R.string.androidupdateerror_notcomplete );
                        break;
                    case DownloadingURLException:
                        strState = getString( R.string.androidupdateerror_urlexception );
                        break;
                    case DownloadingFileException:
                        strState = getString( R.string.androidupdateerror_fileexception );
                        break;
                    case CannotOpenFile:
                        strState = getString( R.string.androidupdateerror_cannotopenfile );
                        break;
                    case UnzipError:
                        strState = getString( R.string.androidupdateerror_unziperror );
                        break;
                    case UnzipIOError:
                        strState = getString( R.string.androidupdateerror_unzipioerror );
                        break;
                    case RemoveError:
                        strState = getString( R.string.androidupdateerror_removeerror );
                        break;
                    default:
                        strState = getString( R.string.androidupdateerror_default );
                        break;
                }
                if ( m_UpdateManager.m_strDownloadingFileName != null )
                {
                    strState += "(";
                    strState += m_UpdateManager.m_strDownloadingFileName;
                    strState += ")";
                }
                if ( m_UpdateManager.m_strExceptionString != null )
                {
                    strState += "\n";
                    strState += m_UpdateManager.m_strExceptionString;
                }

                m_TextState.setText( strState );
                //destroy self
                DestroyUpdater( );
                return;
            }
            else
            {
                String strState = "";
                switch ( m_UpdateManager.m_eLauncherState )
                {
                    case DownloadingVersion:
                        strState = getString( R.string.androidupdatestate_downloadingversion );
                        break;
                    case RemoveOldVersion:
                        strState = getString( R.string.androidupdatestate_removeoldversion );
                        break;
                    case ExtractingFirst:
                        strState = getString( R.string.androidupdatestate_extractingfirst );
                        break;
                    case WaitingAcceptNetwork:
                        // The strState stays empty for this state. None moves straight to OK, so
                        // the next call starts the download; Waiting leaves everything as it is;
                        // Cancel tears down and exits the process.
                        if ( m_eAlertState == EAlertState.None )
                        {
                            m_eAlertState = EAlertState.OK;
                        }
                        else if ( m_eAlertState == EAlertState.Waiting )
                        {
                        }
                        else if ( m_eAlertState == EAlertState.OK )
                        {
                            m_UpdateManager.StartDownload( );
                        }
                        else   //EAlertState.Cancel
                        {
                            DestroyUpdater( );
                            System.exit( 0 );
                        }
                        break;
                    case DownloadingZipList:
                        strState = getString( R.string.androidupdatestate_downloadingziplist );
                        break;
                    case DownloadingAPK:
                        strState = getString( R.string.androidupdatestate_downloadingapk );
                        break;
                    case WaitingInstallAPK:
                    	{
                    		Intent i = new Intent(Intent.ACTION_VIEW);  
                    		i.setDataAndType(Uri.parse( "file://" + m_UpdateManager.m_strDownloadingFile), "application/vnd.android.package-archive");
                    		startActivity(i);
                    		DestroyUpdater( );
                    		return;
                    	}
                    case DownloadingPackage:
                        strState = getString( R.string.androidupdatestate_downloadingpackage );
                        break;
                    case ExtractingZip:
                        strState = getString( R.string.androidupdatestate_extractingzip );
                        break;
                }
                // Extraction shows "(processed n/m)" after the state text and fills the
                // current-file bar completely; the overall bar is not touched here.
                if ( m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.ExtractingZip
                     || m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.ExtractingFirst )
                {
                    strState += "(";
                    strState += getString( R.string.androidupdatestate_extractingprocessed );
                    strState += m_UpdateManager.m_nCurExtraced;
                    strState += "/";
                    strState += m_UpdateManager.m_nExtractCount;
                    strState += ")";
                    m_fProgressCur = 1.0f;
                    m_TextRight1.setText(GetSizeDesc( m_UpdateManager.m_nCurFileSize ) + "/" + GetSizeDesc( m_UpdateManager.m_nCurFileSize ));
                }
                else if ( m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.DownloadingAPK
                          || m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.DownloadingPackage )
                {
                    // A zero or negative size means the size is not known yet, so the bar is shown
                    // empty rather than dividing by it.
                    if ( m_UpdateManager.m_nCurFileSize > 0 )
                    {
                    	m_fProgressCur = (float) m_UpdateManager.m_nCurFileDownloaded / (float) m_UpdateManager.m_nCurFileSize;
                        if ( m_fProgressCur > 1.0f )
                        	m_fProgressCur = 1.0f;
                        m_TextRight1.setText( GetSizeDesc( m_UpdateManager.m_nCurFileDownloaded ) + "/" + GetSizeDesc( m_UpdateManager.m_nCurFileSize ) );
                    }
                    else
                    	m_fProgressCur = 0.0f;
                    if ( m_UpdateManager.m_nAllSize > 0 )
                    {
                        // Overall progress counts finished files plus the part of the current one:
                        // 3 MB done, 1 MB of the current file and an 8 MB total give 0.5 and the
                        // label "4MB/8MB".
                        int nAll = m_UpdateManager.m_nAllDownloaded + m_UpdateManager.m_nCurFileDownloaded;
                        m_fProgressAll = (float) nAll / (float) m_UpdateManager.m_nAllSize;
                        // Clamped because the byte counters can exceed the announced size, which
                        // would otherwise draw the fill past its frame.
                        if ( m_fProgressAll > 1.0f )
                        	m_fProgressAll = 1.0f;
                        m_TextRight2.setText( GetSizeDesc( nAll ) + "/" + GetSizeDesc( m_UpdateManager.m_nAllSize ) );
                    }
                    else
                    	m_fProgressAll = 0.0f;
                }
                else
                {
                	// Every other state, such as downloading the version or zip list, shows both
                	// bars empty.
                	m_fProgressCur = 0.0f;
                	m_fProgressAll = 0.0f;
                }
                
                // The news text is replaced only when the manager has some, so a null keeps the
                // previous text.
                if ( m_UpdateManager.m_strNews != null )
                	m_TextNews.setText(m_UpdateManager.m_strNews);
                m_TextState.setText(strState);
            }        	
            // Missing local or new versions are shown as "0" so the two-line version label always
            // has a value on each line.
            String strVersion = getString( R.string.androidupdatestate_curversion );
			if (m_UpdateManager.m_strLocalVersion != null)
				strVersion += m_UpdateManager.m_strLocalVersion;
			else
				strVersion += "0";
			strVersion += "\n";
			strVersion += getString(R.string.androidupdatestate_newversion);
			if (m_UpdateManager.m_strNewZipVersion != null)
				strVersion += m_UpdateManager.m_strNewZipVersion;
			else
				strVersion += "0";
        	m_TextVersion.setText(strVersion);
        	// Relayout on every tick is needed because the fill widths follow the progress
        	// fractions and the news box follows the news text's measured size.
        	AdjustAllWidget( ); 
        }
    }
    
	/**
	 * Positions every child in absolute pixels from the current display size; the progress fills
	 * read m_fProgressCur and m_fProgressAll, so the fractions must be set before this is called.
	 */
	protected void AdjustAllWidget()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		int	nScreenWidth = display.getWidth( );
		int nScreenHeight = display.getHeight( );

		//调整背景
		AbsoluteLayout.LayoutParams bgLP = (AbsoluteLayout.LayoutParams) m_ImageBG.getLayoutParams( );
		if ( bgLP != null )
		{
			bgLP.x = 0;
			bgLP.y = 0;
	    	bgLP.width = nScreenWidth;
			bgLP.height = nScreenHeight;
			m_ImageBG.setLayoutParams( bgLP );
		}

		//调整新闻版
		AbsoluteLayout.LayoutParams newsLP = (AbsoluteLayout.LayoutParams) m_TextNews.getLayoutParams( );
		if ( newsLP != null )
		{
			// Until the news view has been measured its size is zero; it stays invisible through
			// its transparent text and the zero-alpha frame, and is shown in yellow with an opaque
			// frame only once it can be centred.
			if ( m_TextNews.getWidth( ) > 0 && m_TextNews.getHeight( ) > 0 )
			{
				m_TextNews.setTextColor( 0xffffff00 );
				m_ImageNewsBG.setAlpha( 255 );
				int nX = ( nScreenWidth - m_TextNews.getWidth( ) ) / 2;
	    		// Centred on the screen and raised 40 px; the frame below it is padded 15 px on
	    		// every side, so it is 30 px wider and taller than the text.
	    		int nY = ( nScreenHeight - m_TextNews.getHeight( ) ) / 2 - 40;
				newsLP.x = nX;
				newsLP.y = nY;
				m_TextNews.setLayoutParams( newsLP );
	
				//调整新闻栏的背景图
	     		AbsoluteLayout.LayoutParams newsLP2 = (AbsoluteLayout.LayoutParams) m_ImageNewsBG.getLayoutParams( );
				newsLP2.x = nX - 15;
				newsLP2.y = nY - 15;
				newsLP2.width = m_TextNews.getWidth( ) + 30;
				newsLP2.height = m_TextNews.getHeight( ) + 30;
				m_ImageNewsBG.setLayoutParams( newsLP2 );
			}
		}
		else
			m_ImageNewsBG.setVisibility(View.GONE);

    	AbsoluteLayout.LayoutParams versionLP = (AbsoluteLayout.LayoutParams) m_TextVersion.getLayoutParams( );
    	if ( versionLP != null )
    	{
		    versionLP.x = 0;
		    versionLP.y = 0;
		    m_TextVersion.setLayoutParams( versionLP );
    	}

    	// A fifth of the width on each side is kept for the labels, and the bars take the middle
    	// three fifths. Example for 1280x720 with 24 px text: nSpace 256, bar width 768, bar
    	// height 24, end caps 22 px wide (768*20/688) and 5 px tall (24*10/47), row spacing 36.
    	int nSpace = nScreenWidth / 5;
    	int nProgressWidth = nScreenWidth - nSpace * 2;
    	// Bar height follows the label text size so each bar lines up with its label row.
    	int nProgressHeight = (int) m_TextLeft1.getTextSize( );
    	int nProgressHeaderWidth      = (int) ( nProgressWidth * 20.0f / 688.0f );
    	int nProgressHeaderHeight     = (int) ( nProgressHeight * 10.0f / 47.0f );
    	int nProgressHeightSpace      = (int) ( nProgressHeight * 1.5f );

    	AbsoluteLayout.LayoutParams stateLP = (AbsoluteLayout.LayoutParams) m_TextState.getLayoutParams( );
    	if ( stateLP != null )
    	{
    		stateLP.x = 0;
    		stateLP.y = 0;
    		stateLP.width = nScreenWidth;
    		// The state text fills the screen above the two bar rows with bottom gravity, so it
    		// sits just above the bars: 720 - 72 - 10 = 638 in the example.
    		stateLP.height = nScreenHeight - nProgressHeightSpace * 2 - 10;
    		m_TextState.setLayoutParams( stateLP );
    	}

    	AbsoluteLayout.LayoutParams leftLP1 = (AbsoluteLayout.LayoutParams) m_TextLeft1.getLayoutParams( );
    	if ( leftLP1 != null )
    	{
    		leftLP1.x = 0;
    		// Labels sit 5 px above their bars so the text lines up with each row; the first row
    		// is two row spacings from the bottom, the second one spacing.
    		leftLP1.y = nScreenHeight - nProgressHeightSpace * 2 - 5;
    		leftLP1.width = nSpace;
    		m_TextLeft1.setLayoutParams( leftLP1 );
    	}

    	AbsoluteLayout.LayoutParams leftLP2 = (AbsoluteLayout.LayoutParams) m_TextLeft2.getLayoutParams( );
    	if ( leftLP2 != null )
    	{
    		leftLP2.x = 0;
    		leftLP2.y = nScreenHeight - nProgressHeightSpace - 5;
    		leftLP2.width = nSpace;
    		m_TextLeft2.setLayoutParams( leftLP2 );
    	}

    	AbsoluteLayout.LayoutParams rightLP1 = (AbsoluteLayout.LayoutParams) m_TextRight1.getLayoutParams( );
    	if ( rightLP1 != null )
    	{
    		// Right-hand labels take the last fifth of the width, mirroring the left labels.
    		rightLP1.x = nScreenWidth - nSpace;
    		rightLP1.y = nScreenHeight - nProgressHeightSpace * 2 - 5;
    		rightLP1.width = nSpace;
    		m_TextRight1.setLayoutParams( rightLP1 );
    	}

    	AbsoluteLayout.LayoutParams rightLP2 = (AbsoluteLayout.LayoutParams) m_TextRight2.getLayoutParams( );
    	if ( rightLP2 != null )
    	{
    		rightLP2.x = nScreenWidth - nSpace;
    		rightLP2.y = nScreenHeight - nProgressHeightSpace - 5;
    		rightLP2.width = nSpace;
    		m_TextRight2.setLayoutParams( rightLP2 );
    	}

    	AbsoluteLayout.LayoutParams progressCurBGLP = (AbsoluteLayout.LayoutParams) m_ProgressCurBG.getLayoutParams( );
    	if ( progressCurBGLP != null )
    	{
	    	progressCurBGLP.x = nSpace;
    		progressCurBGLP.y = nScreenHeight - nProgressHeightSpace * 2;
    		progressCurBGLP.width = nProgressWidth;
    		progressCurBGLP.height = nProgressHeight;
    		m_ProgressCurBG.setLayoutParams( progressCurBGLP );
    	}

    	AbsoluteLayout.LayoutParams progressCurLP = (AbsoluteLayout.LayoutParams) m_ProgressCur.getLayoutParams( );
    	if ( progressCurLP != null )
    	{
    		// The fill is inset by the end-cap sizes so it stays inside the frame; at 50 % in the
    		// example its width is (768 - 44) * 0.5 = 362.
    		progressCurLP.x = nSpace + nProgressHeaderWidth;
    		progressCurLP.y = nScreenHeight - nProgressHeightSpace * 2 + nProgressHeaderHeight;
    		progressCurLP.width  = (int)( ( nProgressWidth - nProgressHeaderWidth * 2 ) * m_fProgressCur );
    		progressCurLP.height = nProgressHeight - nProgressHeaderHeight * 2;
    		m_ProgressCur.setLayoutParams( progressCurLP );
    	}

    	AbsoluteLayout.LayoutParams progressAllBGLP = (AbsoluteLayout.LayoutParams) m_ProgressAllBG.getLayoutParams( );
    	if ( progressAllBGLP != null )
    	{
	    	progressAllBGLP.x = nSpace;
    		progressAllBGLP.y = nScreenHeight - nProgressHeightSpace;
    		progressAllBGLP.width = nProgressWidth;
    		progressAllBGLP.height = nProgressHeight;
    		m_ProgressAllBG.setLayoutParams( progressAllBGLP );
    	}

    	AbsoluteLayout.LayoutParams progressAllLP = (AbsoluteLayout.LayoutParams) m_ProgressAll.getLayoutParams( );
    	if ( progressAllLP != null )
    	{
	    	progressAllLP.x = nSpace + nProgressHeaderWidth;
	    	progressAllLP.y = nScreenHeight - nProgressHeightSpace + nProgressHeaderHeight;
    		progressAllLP.width = (int)( ( nProgressWidth - nProgressHeaderWidth * 2 ) * m_fProgressAll );
    		progressAllLP.height = nProgressHeight - nProgressHeaderHeight * 2;
    		m_ProgressAll.setLayoutParams( progressAllLP );
    	}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
    	// Window features must be requested before setContentView, which is why these calls come
    	// ahead of building and attaching the layout.
    	setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        m_Layout = new AbsoluteLayout(this);  
        
        m_ImageBG = new ImageView(this);
        m_ImageBG.setImageResource(R.drawable.updatebg);
        m_ImageBG.setScaleType(ImageView.ScaleType.CENTER_CROP);

        m_ImageNewsBG = new ImageView(this);
        m_ImageNewsBG.setImageResource(R.drawable.newsbg);
        m_ImageNewsBG.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starts fully transparent, matching the transparent news text, until AdjustAllWidget has
        // real measurements to place them.
        m_ImageNewsBG.setAlpha( 0 );

        m_ProgressCur = new ImageView(this);
        m_ProgressCur.setImageResource(R.drawable.progress);
        m_ProgressCur.setScaleType(ImageView.ScaleType.FIT_XY);
        
        m_ProgressCurBG = new ImageView(this);
        m_ProgressCurBG.setImageResource(R.drawable.progressbg);
        m_ProgressCurBG.setScaleType(ImageView.ScaleType.FIT_XY);
        
        m_ProgressAll = new ImageView(this);
        m_ProgressAll.setImageResource(R.drawable.progress);
        m_ProgressAll.setScaleType(ImageView.ScaleType.FIT_XY);
        
        m_ProgressAllBG = new ImageView(this);
        m_ProgressAllBG.setImageResource(R.drawable.progressbg);
        m_ProgressAllBG.setScaleType(ImageView.ScaleType.FIT_XY);

        m_TextState = new TextView(this);
		m_TextState.setTextColor(0xffffff00);
		m_TextState.setShadowLayer(1, 1, 1, 0xff000000);
		m_TextState.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        
        m_TextNews = new TextView(this);
        // Fully transparent until the news view has been measured and placed.
        m_TextNews.setTextColor(Color.argb(0, 0, 0, 0) );
        m_TextNews.setShadowLayer(1, 1, 1, 0xff000000);
        
        m_TextVersion = new TextView(this);
        m_TextVersion.setTextColor(0xffffff00);
        m_TextVersion.setShadowLayer(1, 1, 1, 0xff000000);
        
        m_TextLeft1 = new TextView(this);
        m_TextLeft1.setTextColor(0xffffff00);
        m_TextLeft1.setShadowLayer(1, 1, 1, 0xff000000);
        m_TextLeft1.setGravity(Gravity.RIGHT);
        m_TextLeft1.setText(R.string.androidupdatestate_curprogress);
        
        m_TextLeft2 = new TextView(this);
        m_TextLeft2.setTextColor(0xffffff00);
        m_TextLeft2.setShadowLayer(1, 1, 1, 0xff000000);
        m_TextLeft2.setGravity(Gravity.RIGHT);
        m_TextLeft2.setText(R.string.androidupdatestate_allprogress);
        
        m_TextRight1 = new TextView(this);
        m_TextRight1.setTextColor(0xffffff00);
        m_TextRight1.setShadowLayer(1, 1, 1, 0xff000000);
        
        m_TextRight2 = new TextView(this);
        m_TextRight2.setTextColor(0xffffff00);
        m_TextRight2.setShadowLayer(1, 1, 1, 0xff000000);
        
        // Children are drawn in the order added, so the full-screen background added first sits
        // behind every other view.
        m_Layout.addView(m_ImageBG);
        m_Layout.addView(m_ImageNewsBG);
        m_Layout.addView(m_ProgressCur);
        m_Layout.addView(m_ProgressAll);
        m_Layout.addView(m_ProgressCurBG);
        m_Layout.addView(m_ProgressAllBG);
        m_Layout.addView(m_TextVersion);
        m_Layout.addView(m_TextNews);
        m_Layout.addView(m_TextState);
        m_Layout.addView(m_TextLeft1);
        m_Layout.addView(m_TextLeft2);
        m_Layout.addView(m_TextRight1);
        m_Layout.addView(m_TextRight2);

        // Called once before the first tick to place the widgets; the news box stays hidden
        // because nothing has been measured yet.
        AdjustAllWidget( );    
        
        setContentView(m_Layout);
        // The manager must be initialised before the timer is created, since the timer is bound to
        // this activity, whose OnUpdate drives the manager.
        m_UpdateManager.Init( "GBK",AndroidClass.m_strAPKVersion, AndroidClass.m_strVersionURL, this );
        m_Timer = new MainThreadTimer( this );
        
        Intent intent = new Intent( );
        intent.setClass( this, MessageService.class );//启动消息服务
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startService( intent );
        Log.i("mssj", "Begin Service" );
        // Publishes this activity through a static field so other code can reach it.
        AndroidClass.m_mainActivity = this;
	}

    @Override
    protected void onDestroy()
    {
        // Stops the timer and drops the manager so nothing updates views of a destroyed activity.
        DestroyUpdater( );
        super.onDestroy();
    }
    
    /**
     * Runs only when the package-level preferences are completely empty, so it copies once and
     * never overwrites data already there.
     */
    static protected void copyPlayerPrefs(Context context, String[] activityClassNames)
    {
      SharedPreferences main = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);       
      if (main.getAll().isEmpty())
      {
        SharedPreferences.Editor mainEditor = main.edit();
        // One editor is shared across all sources, so a key found in more than one source keeps
        // the value from the later name in the array.
        for (String playerActivityClassName : activityClassNames)
        {
          SharedPreferences player = context.getSharedPreferences(playerActivityClassName, Context.MODE_PRIVATE);          
          Map<String, ?> playerPrefs = player.getAll();
          
          if (!playerPrefs.isEmpty())
          {
            for (Map.Entry<String, ?> entry : playerPrefs.entrySet())
            {
              Object value = entry.getValue();
              // Only Integer, Float and String values are copied; Boolean, Long and string-set
              // entries are skipped.
              if (value.getClass() == Integer.class)
                mainEditor.putInt(entry.getKey(), (Integer) value);
              else if (value.getClass() == Float.class)
                mainEditor.putFloat(entry.getKey(), (Float) value);
              else if (value.getClass() == String.class)
                mainEditor.putString(entry.getKey(), (String) value);
            }
        
            // Commits after each source that has entries, so the values from earlier sources are
            // already written when later ones are read.
            mainEditor.commit();
          }
        }
      }
    }
}
