/*
 * Keeps one shared sync worker in a static field and routes every call through it. Each entry
 * point first creates the worker if none exists. After that, every call reuses the same instance
 * until stop discards it. start runs the worker in the background, using start when online and
 * asyncSend otherwise. The syncSend overloads run a send in the caller's thread. The getters
 * report 0 or false while no worker exists.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;

/**
 * Permite hacer una sincronización de las entidades de la aplicación
 *
 */
public class SynchroManager {
	
	/**
	 * Null until initSynchroThread creates it and reset to null by stop, so the next call builds a
	 * fresh worker.
	 */
	private static SynchroThread mSynchroThread;
		
	public static void start(Context context, boolean online) {
		initSynchroThread(context);
		StatusBarNotificationManager.setupSynchroThreadProgressNotification(context);
		// Any exception from the online or offline launch is logged and not rethrown, so callers
		// never see a failed start.
		if (online) {
			try {
				mSynchroThread.start();
			} catch (Exception e) {
				AMPLogManager.error(Global.getStackTraceLog("Gestor de sincronización - start - true", e));
			}
		}
		else {
			try {
				mSynchroThread.asyncSend();
			} catch (Exception e) {
				AMPLogManager.error(Global.getStackTraceLog("Gestor de sincronización - start - false", e));
			}
		}
	}
	
	public static void stop(Context context) {
		if (mSynchroThread != null) {
			// Interrupts first, then detaches listeners and the progress notification, then drops
			// the reference so a later start begins with a new worker.
			mSynchroThread.interrupt();
			mSynchroThread.removeAllOnSendDataListener();
			StatusBarNotificationManager.removeSynchroThreadProgressNotification(context);
			mSynchroThread = null;
		}
	}
	
	public static boolean isRunning() {
		boolean result = false;
		
		if (mSynchroThread != null)
			result = mSynchroThread.isAlive();
		
		return result;
	}
	
	public static void syncSend(Context context, Credentials credentials) throws SendDataException, TokenException, IOException, SoapException {
		initSynchroThread(context);
		mSynchroThread.syncSend(credentials);
	}
	
	public static void syncSend(Context context) throws SendDataException, TokenException, IOException, SoapException {
		initSynchroThread(context);
		// A null credentials argument is passed through to the worker as is.
		mSynchroThread.syncSend(null);
	}
	
	public static void syncSend(Context context, Credentials credentials, EntityVersion serverMinimumVersions) throws SendDataException, TokenException, IOException, SoapException {
		initSynchroThread(context);
		mSynchroThread.syncSend(credentials, serverMinimumVersions);
	}
	
	public static void syncSend(Context context, EntityVersion serverMinimumVersions) throws SendDataException, TokenException, IOException, SoapException {
		initSynchroThread(context);
		mSynchroThread.syncSend(null, serverMinimumVersions);
	}
	
	/**
	 * Initialising first guarantees a worker exists, so the listener is actually attached. The
	 * finally block detaches it even when the send throws, so it only sees this one send.
	 */
	public static void syncSend(Context context, SynchroThread.OnSendDataListener listener) throws SendDataException, TokenException, IOException, SoapException {
		initSynchroThread(context);
		try {
			addOnSendDataListener(listener);
			mSynchroThread.syncSend(null);
		} finally {
			removeOnSendDataListener(listener);
		}
	}
	
	public static void addOnSendDataListener(SynchroThread.OnSendDataListener listener) {
		// With no worker the listener is silently dropped, so listeners added before any start or
		// send receive nothing.
		if(mSynchroThread != null)
			mSynchroThread.addOnSendDataListener(listener);
	}
	
	public static void removeOnSendDataListener(SynchroThread.OnSendDataListener listener) {
		if(mSynchroThread != null)
			mSynchroThread.removeOnSendDataListener(listener);
	}
	
	/**
	 * Obtiene la fecha de la última sincronización realizada
	 * @return fecha de la última sincronización como long o 0 si no hay hilo de sincronización
	 */
	public static long getLastSynchroDate() {
		long result = 0;
		if (mSynchroThread != null)
			result = mSynchroThread.getLastSynchroDate();
		
		return result;
	}
	
	/**
	 * Obtiene la fecha de la última sincronización realizada en modo online
	 * @return fecha de la última sincronización online como long o 0 si no hay hilo de sincronización
	 */
	public static long getLastOnlineSynchroDate() {
		long result = 0;
		if (mSynchroThread != null)
			result = mSynchroThread.getLastOnlineSynchroDate();
		
		return result;
	}
	
	private static void initSynchroThread(Context context) {
		if (mSynchroThread == null)
			mSynchroThread = new SynchroThread(context);
	}
	
	
}
