// Part of the host stand-in: Robolectric hands every BluetoothDevice one shared socket, so this
// shadow gives each connect a socket of its own, served by the ELM327 stand-in at its address;
// a socket to any other paired device fails to connect, as a device that is no adapter does.
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowPairedDevice extends ShadowBluetoothDevice {
    /** The adapters in range, by address. */
    public static final Map<String, ElmDevice> ADAPTERS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        ElmDevice adapter = ADAPTERS.get(device.getAddress());
        if (adapter == null) {
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            socket.close();
        } else {
            adapter.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        }
        return socket;
    }
}
