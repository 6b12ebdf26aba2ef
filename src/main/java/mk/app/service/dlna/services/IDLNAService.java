/*
 * Defines a Binder interface that lets a client ask whether the DLNA service has started and push
 * string or boolean preference updates to it. The service side extends Stub, whose onTransact
 * reads each request parcel and calls the matching abstract method. Clients obtain an instance
 * through asInterface, which wraps a remote binder in Proxy. Proxy and Stub must agree on the
 * descriptor, the transaction codes, and the order and encoding of every argument and result,
 * because each side reads exactly what the other wrote.
 */
package mk.app.service.dlna.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDLNAService extends IInterface {
	boolean isStart() throws RemoteException;

	void updatePreferenceString(String key, String val) throws RemoteException;

	void updatePreferenceBool(String key, boolean val) throws RemoteException;

	public abstract static class Stub extends Binder implements IDLNAService {
		private static final String DESCRIPTOR = "mk.app.service.dlna.services.IDLNAService";

		/**
		 * These codes are the wire identifiers shared by Stub and Proxy, and changing one on only
		 * one side routes calls to the wrong method.
		 */
		static final int TRANSACTION_isStart = 3;
		static final int TRANSACTION_updatePreferenceString = 1;
		static final int TRANSACTION_updatePreferenceBool = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDLNAService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns the object registered by attachInterface only when the
			// binder lives in this process, so local callers reach the Stub directly without
			// parcels.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDLNAService) {
				return (IDLNAService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_updatePreferenceString: {
				// Throws SecurityException unless the parcel starts with the token Proxy wrote
				// from DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				String k = data.readString();
				String v = data.readString();
				updatePreferenceString(k, v);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updatePreferenceBool: {
				data.enforceInterface(DESCRIPTOR);
				String k = data.readString();
				// Booleans travel as an int, and any nonzero value reads as true, matching the 1
				// or 0 that Proxy writes.
				boolean v = data.readInt() != 0;
				updatePreferenceBool(k, v);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isStart: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = isStart();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDLNAService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void updatePreferenceString(String k, String v)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(k);
					_data.writeString(v);
					mRemote.transact(Stub.TRANSACTION_updatePreferenceString,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					// Both parcels are recycled in finally, so they return to the pool even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void updatePreferenceBool(String k, boolean v)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(k);
					_data.writeInt(v ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_updatePreferenceBool,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isStart() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isStart, _data, _reply, 0);
					_reply.readException();
					boolean _result = (0 != _reply.readInt());
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
