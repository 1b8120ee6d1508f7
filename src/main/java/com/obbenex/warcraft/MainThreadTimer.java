/*
 * Drives a periodic callback from a background Timer into the thread that created the object. The
 * timer task only posts an empty message, and the Handler, bound to the creating thread's Looper,
 * performs the reflective OnUpdate call there.
 */
package com.obbenex.warcraft;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

// Every 200 ms a timer thread posts a message; the handler then calls OnUpdate() on the owner
public class MainThreadTimer {
	Timer m_Timer = new Timer();
	UpdateCaller m_Caller = new UpdateCaller();
	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so that
	 * thread must have one.
	 */
	UpdateHandler m_UpdateHandler = new UpdateHandler(); 
	public MainThreadTimer(
			Object CallBackObject
			)
	{
		m_Caller.m_Handler = m_UpdateHandler;
		m_UpdateHandler.m_CallBackObject = CallBackObject; 
		// No initial delay, so the first tick fires at once.
		m_Timer.schedule(m_Caller, 0, 200);
	}
	public void Destroy()
	{
		if( m_Timer != null)
		{
			// After cancel no more ticks are queued, though a message already posted may still be
			// handled. The null check lets Destroy be called twice.
			m_Timer.cancel();
		}
		m_Timer = null;
		m_Caller = null;
		m_UpdateHandler = null;
	}
	class UpdateCaller extends TimerTask
	{ 
		public Handler m_Handler = null; 
		@Override
		public void run() {
			if( m_Handler != null)
				m_Handler.sendEmptyMessage(0);
		}
	}
	static class UpdateHandler extends Handler {   
		public Object m_CallBackObject = null; 
		@Override
		public void handleMessage(Message msg) {
			if( m_CallBackObject != null)
			{
				try {
					// getMethod finds only a public, parameterless OnUpdate, including an
					// inherited one. A missing method prints a stack trace on every tick.
					Method method = m_CallBackObject.getClass().getMethod(
							"OnUpdate");
				
				 	if( method != null)
				 	{
				 		method.invoke(m_CallBackObject);
				 	}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	} 
}
