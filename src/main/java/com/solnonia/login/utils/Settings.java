/*
 * Holds one executor for the login SDK's background requests. The pool is created the first time
 * getExecutor is called, and every later caller gets that same pool. The method is synchronized,
 * so two first calls at once cannot build two pools.
 */
package com.solnonia.login.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared settings of the login SDK.
 */
public class Settings {

	private static ExecutorService executor;

	/**
	 * The executor that runs requests off the main thread. Its threads are daemons and end after a
	 * minute without work.
	 */
	public static synchronized Executor getExecutor() {
		// Created on first use only; the lock held by the synchronized method keeps the check and
		// the assignment together.
		if (executor == null) {
			executor = Executors.newCachedThreadPool(new ThreadFactory() {

				private final AtomicInteger count = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "TWMLogin-request-" + count.getAndIncrement());
					// Daemon threads do not keep the JVM alive, so idle request threads never hold
					// up process exit.
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return executor;
	}
}
