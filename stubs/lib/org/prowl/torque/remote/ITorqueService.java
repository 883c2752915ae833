// Stand-in for Torque's remote-service interface (Torque is a host program that cannot be had
// here): the calls the plug-in makes, bound in-process through Stub.asInterface.
package org.prowl.torque.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITorqueService extends IInterface {
    int getVersion() throws RemoteException;

    String[] getVehicleProfile() throws RemoteException;

    String[] sendCommand(String header, String command) throws RemoteException;

    void sendPIDData(String pluginName, String[] names, String[] shortNames, String[] modeAndPids,
            String[] equations, float[] minValues, float[] maxValues, String[] units,
            String[] headers) throws RemoteException;

    boolean isConnectedToECU() throws RemoteException;

    int requestAccess(String reason) throws RemoteException;

    void releaseAccess(String reason, boolean reconnect) throws RemoteException;

    abstract class Stub extends Binder implements ITorqueService {
        static final String DESCRIPTOR = "org.prowl.torque.remote.ITorqueService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike generated AIDL code, which wraps
         * such a binder in a proxy.
         */
        public static ITorqueService asInterface(IBinder binder) {
            return binder == null ? null : (ITorqueService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
