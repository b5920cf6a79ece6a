/*
 * Stand-in for the account app's AIDL interface (its client side, as the aidl tool would write
 * it): the account app is another program and is not part of this project. One call,
 * getAccountStatus, answers JSON: {"status":"login","tel_no":...,"user_id":...} or
 * {"status":"unlogin"}. Stub and Proxy carry the call over a real Binder.
 */
package com.obtatec.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GNAccountInterface extends IInterface {

    String getAccountStatus() throws RemoteException;

    abstract class Stub extends Binder implements GNAccountInterface {
        private static final String DESCRIPTOR = "com.obtatec.account.aidl.GNAccountInterface";
        static final int TRANSACTION_getAccountStatus = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GNAccountInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GNAccountInterface) {
                return (GNAccountInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_getAccountStatus) {
                data.enforceInterface(DESCRIPTOR);
                String result = getAccountStatus();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements GNAccountInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getAccountStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAccountStatus, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
