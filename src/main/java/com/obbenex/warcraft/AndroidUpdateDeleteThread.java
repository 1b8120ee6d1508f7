/*
 * Deletes a directory tree, or a single file, on a background thread while keeping every file
 * whose path ends in version.txt or common.config; a poller reads m_bComplete to learn when it has
 * finished.
 */
package com.obbenex.warcraft;

import java.io.File;

public class AndroidUpdateDeleteThread  extends Thread
{
    public boolean m_bComplete = false;
    
    String m_strPath;
    
    public AndroidUpdateDeleteThread(String strPath)
    {
        m_strPath = strPath;
    }
    
    void DeleteFileRecursion(File file)
    {
        if (file.isFile())
        {
            if(!file.getAbsolutePath().endsWith("version.txt"))
            {
                if (!file.getAbsolutePath().endsWith("common.config"))
                {
                    file.delete();
                }
            }
        }
        else if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null && children.length > 0)
            {
                for (int i = 0; i < children.length; i++)
                {
                    DeleteFileRecursion(children[i]);
                }
            }
            // A directory that still holds a kept file is not empty, so this delete fails and the
            // directory stays, keeping the preserved files reachable.
            file.delete();
        }
    }
    
    
    
    
    @Override
    public void run() 
    {         
        m_bComplete = false;    
         File file = new File(m_strPath);
         if(file.exists())
         {
             DeleteFileRecursion(file);
         }
         m_bComplete = true;     
    }



}
