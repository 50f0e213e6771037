package com.pelvirex.mobile.app.utils;

/**
 * Runs work off the UI thread. The list searches use finished as a shared flag between a search and
 * the one it replaces.
 */
public class ThreadUtil {

	public static volatile boolean finished;

	public static Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}
}
