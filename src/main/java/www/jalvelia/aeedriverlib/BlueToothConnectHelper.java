/*
 * Opens, checks and closes RFCOMM sockets by the Serial Port Profile UUID, and tells which devices
 * need the GATT path instead.
 */
package www.jalvelia.aeedriverlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** Classic Bluetooth (RFCOMM serial port) connection to a paired device. */
@SuppressLint("MissingPermission")
public final class BlueToothConnectHelper {
    // Serial Port Profile
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** A Bluetooth Low Energy only device is reached over GATT, any other over an RFCOMM socket. */
    public static boolean isBleGattMode(BluetoothDevice device) {
        // DUAL, CLASSIC and UNKNOWN types all take the RFCOMM path.
        return device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
    }

    public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            // Blocks until connected or failed; on failure the socket is closed before rethrowing,
            // so callers never get an unconnected socket.
            s.connect();
        } catch (IOException ex) {
            close(s);
            throw ex;
        }
        return s;
    }

    public static boolean isConnected(BluetoothSocket socket) {
        return socket != null && socket.isConnected();
    }

    public static void close(BluetoothSocket socket) {
        // null is ignored and close errors are only logged, so this never throws.
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ex) {
            Log.e("BlueToothConnectHelper", "close: " + ExceptionHelper.getErrorMessage(ex));
        }
    }
}
