/*
 * Downloads one URL to a file on a background thread while a poller reads m_nLength, m_nDownloaded
 * and m_eDownloadResult for progress and outcome, with the exception text in m_strErrorString on
 * failure.
 */
package com.obbenex.warcraft;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AndroidUpdateDownloadThread extends Thread
{
    public int m_nLength = 0;
    public int m_nDownloaded = 0;
    public EDownloadingResult m_eDownloadResult = EDownloadingResult.Downloading;
    public String m_strErrorString = null;

    String m_strURL = null;
    String m_strSavePath = null;

    enum EDownloadingResult
    {
        Downloading, Complete, MalformedURLException, IOException,
    }

    public AndroidUpdateDownloadThread(String strURL, String strSavePath)
    {
        m_strURL = strURL;
        m_strSavePath = strSavePath;
        m_eDownloadResult = EDownloadingResult.Downloading;
    }

    @Override
    public void run()
    {
        Log.e("downloading", m_strURL);

        m_eDownloadResult = EDownloadingResult.Downloading;
        try
        {
            File file = new File(m_strSavePath);
            if (file.exists())
            {
                // Removed before connecting, so a failure to connect leaves no older file at the
                // save path.
                file.delete();
            }

            //需要保证URL字符串的有效性
            URL url = new URL(m_strURL);
            URLConnection connect = url.openConnection();
            // Asks for an unencoded body so the reported length matches the bytes counted below.
            connect.setRequestProperty("Accept-Encoding", "identity");
            connect.connect();
            // This is -1 when the server sends no length, so progress must cope with an unknown
            // total.
            m_nLength = connect.getContentLength();
            m_nDownloaded = 0;
            InputStream input = connect.getInputStream();

            FileOutputStream output = new FileOutputStream(file);
            byte data[] = new byte[1024];
            int nRead;

            try
            {
                // read returns -1 at end of stream; e.g. a 2500-byte body could arrive as 1024,
                // 1024 and 452, ending with m_nDownloaded at 2500.
                while ((nRead = input.read(data)) > 0)
                {
                    output.write(data, 0, nRead);
                    m_nDownloaded += nRead;
                }
            }
            finally
            {
                output.close();
                input.close();
            }
            m_eDownloadResult = EDownloadingResult.Complete;
        }
        catch (MalformedURLException e)
        {
            m_eDownloadResult = EDownloadingResult.MalformedURLException;
            m_strErrorString = e.toString();
        }
        catch (IOException e)
        {
            m_eDownloadResult = EDownloadingResult.IOException;
            m_strErrorString = e.toString();
        }
    }
}
