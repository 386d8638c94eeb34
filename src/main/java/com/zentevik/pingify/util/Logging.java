/*
 * Wraps logging so each message goes to Android logcat, an SLF4J logger and, when Fabric is
 * initialized, the Crashlytics log. getLogger hands out a new LogHandler per call, and the static
 * log is the handler for Logging itself. Every level method follows the same order: logcat first,
 * then the file logger if set, then Crashlytics.
 */
package com.zentevik.pingify.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garbenex.util.PooledExecutor;

import io.fabric.sdk.android.Fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logging
{
	/**
	 * Built in the static initializer when the class loads, which also schedules its file logger
	 * lookup.
	 */
	final static LogHandler log;
	static {
		log = getLogger(Logging.class);
	}
	
	/**
	 * Not cached: each call makes a new handler and schedules another LoggerFactory lookup.
	 */
	public static LogHandler getLogger(Class c)
	{
		return new LogHandler(c);
	}
	
	/**
	 * Logs to logcat, to a file logger and to Crashlytics. The file logger is created
	 * on the pooled executor, so until it exists messages only go to logcat and Crashlytics.
	 */
	public static class LogHandler
	{
		private Class logClass;
		/**
		 * Null until the pooled task runs; each method checks it before use.
		 */
		private Logger fileLogger;
		
		public LogHandler(Class logClass)
		{
			this.logClass = logClass;
			PooledExecutor.execute(new Runnable()
			{
				@Override
				public void run() {
					fileLogger = LoggerFactory.getLogger(logClass);
				}
			});
		}
		
		public void info(String msg)
		{

			// The tag is the class's toString, e.g. "class com.zentevik.pingify.util.Logging".
			Log.i(this.logClass.toString(), msg);
			if (this.fileLogger != null)
				this.fileLogger.info(msg);
			// Crashlytics.log receives only the message text, without the level or tag.
			if (Fabric.isInitialized())
				Crashlytics.log(msg);
		}

		public void debug(String msg)
		{

			Log.d(this.logClass.toString(), msg);
			if (this.fileLogger != null)
				this.fileLogger.debug(msg);
			if (Fabric.isInitialized())
				Crashlytics.log(msg);
		}

		public void debug(String msg, Throwable throwable)
		{

			Log.d(this.logClass.toString(), msg, throwable);
			if (this.fileLogger != null)
				this.fileLogger.debug(msg, throwable);
			// The throwable goes to Crashlytics as its toString, a separate entry after the
			// message; a null throwable adds nothing.
			if (Fabric.isInitialized()) {
				Crashlytics.log(msg);
				if (throwable != null)
					Crashlytics.log(throwable.toString());
			}
		}

		public void warn(String msg)
		{

			Log.w(this.logClass.toString(), msg);
			if (this.fileLogger != null)
				this.fileLogger.warn(msg);
			if (Fabric.isInitialized())
				Crashlytics.log(msg);
		}

		public void warn(String msg, Throwable throwable)
		{

			Log.w(this.logClass.toString(), msg, throwable);
			if (this.fileLogger != null)
				this.fileLogger.warn(msg, throwable);
			if (Fabric.isInitialized()) {
				Crashlytics.log(msg);
				if (throwable != null)
					Crashlytics.log(throwable.toString());
			}
		}

		public void error(String msg)
		{

			Log.e(this.logClass.toString(), msg);
			if (this.fileLogger != null)
				this.fileLogger.error(msg);
			if (Fabric.isInitialized())
				Crashlytics.log(msg);
		}

		public void error(String msg, Throwable throwable)
		{

			Log.e(this.logClass.toString(), msg, throwable);
			if (this.fileLogger != null)
				this.fileLogger.error(msg, throwable);
			if (Fabric.isInitialized()) {
				Crashlytics.log(msg);
				if (throwable != null)
					Crashlytics.log(throwable.toString());
			}

		}
	}
}
