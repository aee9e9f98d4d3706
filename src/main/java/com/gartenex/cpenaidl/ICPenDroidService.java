/*
 * Defines the pen service's four calls and the binder plumbing that carries them between
 * processes. Stub is the service side: it checks the interface token on each transaction, unpacks
 * the arguments, calls the implementation and writes a reply. Proxy is the client side: each
 * method packs the token and arguments, makes a blocking transact with flags 0, and rethrows any
 * exception the service reported. asInterface chooses between the two, so a caller in the
 * service's own process gets the object directly with no parceling.
 */
package com.gartenex.cpenaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the pen service: the app registers its callback for pen events and tells the
 * service which OCR languages to use. Calls wait for the service's reply.
 */
public interface ICPenDroidService extends IInterface {
	public static abstract class Stub extends Binder implements ICPenDroidService {
		/**
		 * Written first in every request and checked by enforceInterface. Both sides must use the
		 * same string, or calls are rejected.
		 */
		private static final String DESCRIPTOR = "com.gartenex.cpenaidl.ICPenDroidService";
		/**
		 * Both sides must agree on these codes. They start at 1, which is Binder's
		 * FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_registerCallback = 1;
		static final int TRANSACTION_unregisterCallback = 2;
		static final int TRANSACTION_setOCRLangs = 3;
		static final int TRANSACTION_isServiceOK = 4;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface returns it. That
			// is how asInterface detects a caller in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static ICPenDroidService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the implementation itself is returned; otherwise the remote
			// binder is wrapped in a Proxy.
			if (((iin != null) && (iin instanceof ICPenDroidService))) {
				return ((ICPenDroidService) iin);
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
			switch (code) {
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder and is wrapped again through the callback's own
				// asInterface. A null binder yields a null callback.
				this.registerCallback(ICPenDroidServiceCallback.Stub.asInterface(data.readStrongBinder()));
				// Writes the no-exception marker that the proxy's readException expects ahead of
				// any result.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(ICPenDroidServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setOCRLangs: {
				data.enforceInterface(DESCRIPTOR);
				this.setOCRLangs(data.createStringArray());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isServiceOK: {
				data.enforceInterface(DESCRIPTOR);
				boolean ok = this.isServiceOK();
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false. The proxy treats any
				// nonzero value as true.
				reply.writeInt(ok ? 1 : 0);
				return true;
			}
			// Descriptor queries are answered without a token check, since the caller is asking
			// which interface this is.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			}
			// Unknown codes go to Binder, which handles its own system codes and returns false for
			// the rest.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICPenDroidService {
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
			public void registerCallback(ICPenDroidServiceCallback cb) throws RemoteException {
				callWithBinder(Stub.TRANSACTION_registerCallback, cb);
			}

			@Override
			public void unregisterCallback(ICPenDroidServiceCallback cb) throws RemoteException {
				callWithBinder(Stub.TRANSACTION_unregisterCallback, cb);
			}

			/**
			 * Shared by register and unregister, since both send only the token and one callback
			 * binder and expect no result.
			 */
			private void callWithBinder(int code, ICPenDroidServiceCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Sends the callback's binder so the service can call back into this process.
					// A null callback goes as a null binder.
					data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the service reported, which is why the Stub writes
					// writeNoException before returning.
					reply.readException();
				} finally {
					// Parcels come from a pool, so both are recycled in finally even when transact
					// or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setOCRLangs(String[] langs) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null array is written as length -1, and createStringArray on the service
					// side reads it back as null.
					data.writeStringArray(langs);
					mRemote.transact(Stub.TRANSACTION_setOCRLangs, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isServiceOK() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isServiceOK, data, reply, 0);
					reply.readException();
					// The result is read only after readException, matching the Stub, which writes
					// the exception marker before the int.
					return (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public void registerCallback(ICPenDroidServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ICPenDroidServiceCallback cb) throws RemoteException;

	public void setOCRLangs(String[] langs) throws RemoteException;

	public boolean isServiceOK() throws RemoteException;
}
