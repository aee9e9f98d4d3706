/*
 * Defines a Binder IPC callback through which a pen service reports events: button presses,
 * connection changes, scan start, stop, failure and text, and battery state. The receiving side
 * subclasses Stub, whose onTransact reads each incoming Parcel and calls the matching method. The
 * sending side gets a Proxy from asInterface, and the Proxy writes the arguments into a Parcel and
 * sends a one-way transaction. The order in which a Proxy method writes its arguments must match
 * the order in which the matching onTransact case reads them, and both ends must use the same
 * transaction codes.
 */
package com.gartenex.cpenaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICPenDroidServiceCallback extends IInterface {
	public static abstract class Stub extends Binder implements
			ICPenDroidServiceCallback {
		/**
		 * Every Proxy call writes this string as its interface token, and every onTransact case
		 * checks it with enforceInterface, so both ends must use exactly the same value.
		 */
		private static final String DESCRIPTOR = "com.gartenex.cpenaidl.ICPenDroidServiceCallback";
		/**
		 * Each method has its own code. Sender and receiver must agree on every number, or calls
		 * reach the wrong method.
		 */
		static final int TRANSACTION_BatteryInfo = 9;
		static final int TRANSACTION_buttonDown = 1;
		static final int TRANSACTION_buttonUp = 2;
		static final int TRANSACTION_penConnected = 3;
		static final int TRANSACTION_penDisconnected = 4;
		static final int TRANSACTION_scanFail = 8;
		static final int TRANSACTION_scanStart = 6;
		static final int TRANSACTION_scanStop = 7;
		static final int TRANSACTION_textScanned = 5;

		/**
		 * Registering under DESCRIPTOR lets queryLocalInterface in the same process return this
		 * object itself.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from this process gives the local object, so calls
		 * skip marshalling. Any other binder is wrapped in a Proxy.
		 */
		public static ICPenDroidServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICPenDroidServiceCallback))) {
				return ((ICPenDroidServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Each case checks the token, then reads the arguments in the order the Proxy wrote
			// them. No case writes a reply, because every call arrives one-way.
			switch (code) {
			case TRANSACTION_buttonDown: {
				data.enforceInterface(DESCRIPTOR);
				int btnAction = data.readInt();
				this.buttonDown(btnAction);
				return true;
			}
			case TRANSACTION_buttonUp: {
				data.enforceInterface(DESCRIPTOR);
				this.buttonUp();
				return true;
			}
			case TRANSACTION_penConnected: {
				data.enforceInterface(DESCRIPTOR);
				this.penConnected();
				return true;
			}
			case TRANSACTION_penDisconnected: {
				data.enforceInterface(DESCRIPTOR);
				this.penDisconnected();
				return true;
			}
			case TRANSACTION_textScanned: {
				data.enforceInterface(DESCRIPTOR);
				// The text is read first and the separator second. Swapping the order on one side
				// alone would swap the two values.
				String textScanned = data.readString();
				String textSeparator = data.readString();
				this.textScanned(textScanned, textSeparator);
				return true;
			}
			case TRANSACTION_scanStart: {
				data.enforceInterface(DESCRIPTOR);
				this.scanStart();
				return true;
			}
			case TRANSACTION_scanStop: {
				data.enforceInterface(DESCRIPTOR);
				this.scanStop();
				return true;
			}
			case TRANSACTION_scanFail: {
				data.enforceInterface(DESCRIPTOR);
				this.scanFail();
				return true;
			}
			case TRANSACTION_BatteryInfo: {
				data.enforceInterface(DESCRIPTOR);
				String batteryLevel = data.readString();
				String charging = data.readString();
				this.BatteryInfo(batteryLevel, charging);
				return true;
			}
			// Answers the framework's descriptor query. It calls no enforceInterface, because this
			// query carries no interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			}
			// Codes not listed above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The sending side's implementation, which turns each call into a transaction on the
		 * remote binder.
		 */
		private static class Proxy implements ICPenDroidServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void buttonDown(int btnAction) throws RemoteException {
				// The Parcel comes from the pool and is recycled in finally, even when transact
				// throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(btnAction);
					// With FLAG_ONEWAY, transact returns without waiting for the receiver and
					// passes no reply Parcel, so exceptions thrown inside the receiver's method do
					// not come back here.
					mRemote.transact(Stub.TRANSACTION_buttonDown, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void buttonUp() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_buttonUp, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void penConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_penConnected, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void penDisconnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_penDisconnected, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void textScanned(String textScanned, String textSeparator)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Written in the same order that the textScanned case reads them.
					data.writeString(textScanned);
					data.writeString(textSeparator);
					mRemote.transact(Stub.TRANSACTION_textScanned, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void scanStart() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_scanStart, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void scanStop() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_scanStop, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void scanFail() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_scanFail, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void BatteryInfo(String batteryLevel, String charging)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Battery level and charging state both travel as strings. They are read back
					// in this order by the BatteryInfo case.
					data.writeString(batteryLevel);
					data.writeString(charging);
					mRemote.transact(Stub.TRANSACTION_BatteryInfo, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

		}
	}

	/**
	 * For calls from another process, onTransact runs these methods on a Binder thread, not on the
	 * main thread.
	 */
	public void buttonDown(int btnAction) throws RemoteException;

	public void buttonUp() throws RemoteException;

	public void penConnected() throws RemoteException;

	public void penDisconnected() throws RemoteException;

	public void textScanned(String textScanned, String textSeparator)
			throws RemoteException;

	public void scanStart() throws RemoteException;

	public void scanStop() throws RemoteException;

	public void scanFail() throws RemoteException;

	public void BatteryInfo(String batteryLevel, String charging)
			throws RemoteException;
}
