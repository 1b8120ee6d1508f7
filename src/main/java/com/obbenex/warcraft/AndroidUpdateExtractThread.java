/*
 * Unpacks a zip stream into m_strSavePath on a background thread. The "localversion" entry is not
 * written as it is read: its first line is kept and written only after every other entry, and its
 * absence makes the run report "invalid zip". A zero-size entry removes the matching file and any
 * parent folders it leaves empty, and entries resolving outside the save path are skipped.
 * m_bComplete becomes true even after an error, so a poller should check m_strErrorString once it
 * does.
 */
package com.obbenex.warcraft;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class AndroidUpdateExtractThread extends Thread
{
    public String m_strErrorString = null;
    public boolean m_bComplete = false;
    public int m_nCurExtraced = 0;

    InputStream m_Stream = null;
    /**
     * Joined to entry names by plain concatenation, so it must end with a slash.
     */
    String m_strSavePath = null;

    public AndroidUpdateExtractThread(InputStream Stream, String strSavePath)
    {
        m_Stream = Stream;
        m_strSavePath = strSavePath;
    }

    @Override
    public void run()
    {
        Log.e("extracting", m_strSavePath);

        try
        {
            String strLocalVersion = null;
            m_nCurExtraced = 0;
            ZipInputStream zipFile = new ZipInputStream(m_Stream);
            ZipEntry ze = zipFile.getNextEntry();
            byte buffer[] = new byte[1024];
            int nRead;
            
            while(ze != null)
            {
                // Counts every entry read, including skipped ones and localversion.
                m_nCurExtraced++;
                if(ze.getName().equals("localversion"))
                {
                    InputStreamReader reader = new InputStreamReader(zipFile);
                    BufferedReader bufReader = new BufferedReader(reader);
                    strLocalVersion = bufReader.readLine();
                }
                else
                {
                    String strPath = m_strSavePath + ze.getName();
                    strPath = strPath.replace('\\', '/');
                    
                    File file = new File(strPath);
                    // An entry such as "../x" resolves outside the save path and is skipped
                    // without being written.
                    if(!isInsideSavePath(file))
                    {
                        ze = zipFile.getNextEntry();
                        continue;
                    }
                    if(ze.isDirectory())
                    {
                    	file.mkdirs();
                    }
                    else
                    {
                        if(file.exists())
                        {
                            file.delete();
                        }
                        
                        strPath = file.getParent();
                        if(!strPath.endsWith("/"))
                        {
                            strPath = strPath + "/";
                        }
                        
                        File dir = new File(strPath);
                        // getSize can be -1 when the stream does not know the size yet; that is
                        // not 0, so such entries are still written out.
                        if(ze.getSize() != 0)
                        {
                        	if(!dir.exists())
                        	{
                        		dir.mkdirs();
                        	}
                        	
                            FileOutputStream output = new FileOutputStream(file);
                            try
                            {
                                while ((nRead = zipFile.read(buffer)) > 0)
                                {
                                    output.write(buffer, 0, nRead);
                                }
                            }
                            finally
                            {
                                output.close();
                            }
                        }
                        else
                        {
                        	// An empty entry removes the file; also remove parent folders left empty
                        	while(strPath.length() > m_strSavePath.length() && dir.exists() && dir.list().length == 0)
                        	{
                        		strPath = dir.getParent();
                        		if(!strPath.endsWith("/"))
                        		{
                        			strPath = strPath + "/";
                        		}
                        		
                            	dir.delete();
                            	dir = new File(strPath);
                        	}
                        }
                    }
                }
                
                ze = zipFile.getNextEntry();   
            }

            if(strLocalVersion != null)
            {
                // Written last, so a localversion file only appears after all other entries were
                // handled without an exception.
                File file = new File(m_strSavePath + "localversion");
                if(file.exists())
                {
                	file.delete();
                }
                
                FileOutputStream output = new FileOutputStream(file);
                output.write(strLocalVersion.getBytes());
                output.close();
            }
            else
            {
            	m_strErrorString = "invalid zip";
            }
            
        }
        catch (ZipException e)
        {
            m_strErrorString = e.toString();
            e.printStackTrace();
        }
        catch (IOException e)
        {
            m_strErrorString = e.toString();
            e.printStackTrace();
        }

		m_bComplete = true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * to the base so "/d/data2" is not counted as inside "/d/data". An IOException here ends the
     * whole extraction through the catch in run.
     */
    private boolean isInsideSavePath(File file) throws IOException
    {
        String strBase = new File(m_strSavePath).getCanonicalPath();
        String strTarget = file.getCanonicalPath();
        String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
        return strTarget.equals(strBase) || strTarget.startsWith(strPrefix);
    }
}
