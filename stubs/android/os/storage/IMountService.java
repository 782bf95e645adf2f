/*
 * Stand-in for the system's mount service interface, which SDK 35 no longer has. It does not
 * unmount anything: it logs the volume that it is asked to unmount, under the tag IMountService.
 */
package android.os.storage;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public interface IMountService {

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption)
            throws RemoteException;

    class Stub implements IMountService {

        /**
         * Returns a new Stub for any non-null binder, never a proxy calling through it.
         */
        public static IMountService asInterface(IBinder binder) {
            return binder == null ? null : new Stub();
        }

        @Override
        public void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) {
            Log.i("IMountService", "unmountVolume " + mountPoint + " force=" + force
                    + " removeEncryption=" + removeEncryption);
        }
    }
}
