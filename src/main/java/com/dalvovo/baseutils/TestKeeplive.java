/*
 * Binder interface with one call, basicTypes, built with the Stub and Proxy pattern. A service
 * returns a Stub subclass from onBind, and a client passes the IBinder it receives to asInterface.
 * In the same process the client gets the Stub itself, otherwise a Proxy. The Proxy writes the
 * arguments into a Parcel and transacts, and the Stub's onTransact reads them back in the same
 * order and calls the implementation. Both sides must use the same descriptor string.
 */
package com.dalvovo.baseutils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TestKeeplive extends IInterface{
    void basicTypes(int anInt, long aLong, boolean aBoolean,float aFloat, double aDouble, String aString)
            throws RemoteException;


    public static abstract class Stub extends Binder implements TestKeeplive {
        private static final String DESCRIPTOR="com.dalvovo.baseutils.TestKeeplive";

        public Stub(){
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, which is how
            // asInterface skips the Proxy in the same process.
            this.attachInterface(this,DESCRIPTOR);
        }

        public static TestKeeplive asInterface(IBinder obj){
            if ((obj==null)){
                return null;
            }
            IInterface iin=obj.queryLocalInterface(DESCRIPTOR);
            // A local object of another interface type falls through to a Proxy.
            if (((iin!=null)&&(iin instanceof TestKeeplive))){
                return ((TestKeeplive)iin);
            }
            return new Proxy(obj);
        }

        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION, so a second method would take +1.
         */
        static final int TRANSACTION_basicTypes=(IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_basicTypes:
                    // Throws SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0=data.readInt();
                    long _arg1;
                    _arg1=data.readLong();
                    boolean _arg2;
                    // Booleans travel as an int, 1 for true and 0 for false, matching writeInt in
                    // the Proxy.
                    _arg2=(0!=data.readInt());
                    float _arg3;
                    _arg3=data.readFloat();
                    double _arg4;
                    _arg4=data.readDouble();
                    java.lang.String _arg5;
                    _arg5=data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Writes the no-exception header that the Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements TestKeeplive {

            private IBinder mRemote;
            Proxy(IBinder remote){
                mRemote=remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(((aBoolean)?(1):(0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // Rethrows any exception that the remote side recorded in the reply.
                    _reply.readException();
                }
                finally {
                    // Both parcels come from a pool and are recycled even if the transaction
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }


        }


    }
}
