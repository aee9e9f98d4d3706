/*
 * STAND-IN: not the real pen service app, nor the pen. The pen service is a separate app that
 * drives a scanning pen over Bluetooth; neither can run here. This plain Service answers the
 * app's ICPenDroidService calls and passes on to the registered callbacks the pen events that
 * a run or a test gives it (scan(), pressButton()). It lives in stubs/, on the test class path.
 */
package com.gartenex.cpenservice;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class CPenServiceStandIn extends Service {

	public final List<ICPenDroidServiceCallback> callbacks = new ArrayList<ICPenDroidServiceCallback>();
	public String[] ocrLangs;

	private final ICPenDroidService.Stub binder = new ICPenDroidService.Stub() {
		@Override
		public void registerCallback(ICPenDroidServiceCallback cb) {
			callbacks.add(cb);
		}

		@Override
		public void unregisterCallback(ICPenDroidServiceCallback cb) {
			for (int i = callbacks.size() - 1; i >= 0; i--) {
				if (callbacks.get(i).asBinder() == cb.asBinder()) {
					callbacks.remove(i);
				}
			}
		}

		@Override
		public void setOCRLangs(String[] langs) {
			ocrLangs = langs;
		}

		@Override
		public boolean isServiceOK() {
			return true;
		}
	};

	/**
	 * Creates the stand-in and hands its binder to whoever binds the pen service intent that the
	 * app uses, as Android would once the pen service app is installed. Like Android, unbinding
	 * does not call onServiceDisconnected.
	 */
	public static CPenServiceStandIn install(Application app) {
		CPenServiceStandIn service = Robolectric.setupService(CPenServiceStandIn.class);
		Intent intent = new Intent("com.gartenex.cpenaidl.ICPenDroidService").setPackage("com.gartenex.cpenservice");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.gartenex.cpenservice", CPenServiceStandIn.class.getName()), service.binder);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The pen scans a line: the text and the separator come from the caller.
	 */
	public void scan(String text, String separator) throws RemoteException {
		for (ICPenDroidServiceCallback cb : new ArrayList<ICPenDroidServiceCallback>(callbacks)) {
			cb.scanStart();
			cb.textScanned(text, separator);
			cb.scanStop();
		}
	}

	/**
	 * The pen's button is pressed and released.
	 */
	public void pressButton(int btnAction) throws RemoteException {
		for (ICPenDroidServiceCallback cb : new ArrayList<ICPenDroidServiceCallback>(callbacks)) {
			cb.buttonDown(btnAction);
			cb.buttonUp();
		}
	}
}
