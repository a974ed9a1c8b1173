/*
 * Turns a Bluetooth LE GATT link into a pair of byte streams. connectGatt builds the pipe and the
 * write stream, starts the connection and waits up to 10 seconds on the ready latch while the
 * callbacks run: connection, service discovery, choice of the first writable and first notifying
 * characteristic, then enabling notifications through the CCC descriptor. Notification bytes go
 * into the pipe and are read from inputStream; outputStream sends 20-byte chunks, each waiting on
 * writeDone for its write callback. A disconnect or close closes the pipe, so a reader sees end of
 * stream after the buffered bytes.
 */
package www.jalvelia.aeedriverlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A byte stream over Bluetooth LE GATT: notifications of the device's notifying characteristic feed
 * inputStream, outputStream writes to its writable characteristic.
 */
@SuppressLint("MissingPermission")
public class BleGattManager {
    static final String TAG = "BleGattManager";
    // Client Characteristic Configuration descriptor (Bluetooth standard)
    static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The default 23-byte ATT MTU less its 3-byte header; 45 bytes go as 20, 20 and 5.
     */
    static final int CHUNK = 20;

    final Context context;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeChar;
    /**
     * Written on GATT callback threads and read by writers and isConnected.
     */
    volatile boolean connected = false;
    /**
     * Recreated per connectGatt and counted down once when setup ends, either way.
     */
    CountDownLatch ready;
    /**
     * Starts empty; each write callback adds the one permit the waiting chunk takes.
     */
    final Semaphore writeDone = new Semaphore(0);
    PipedOutputStream pipe;
    public InputStream inputStream;
    public OutputStream outputStream;

    public BleGattManager(Context context) {
        this.context = context;
    }

    final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only a successful connect goes on to discovery; a failed connect or later disconnect
            // marks the link down, frees a waiting connectGatt and ends the input stream.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else {
                connected = false;
                if (ready != null) ready.countDown();
                try { if (pipe != null) pipe.close(); } catch (IOException ignored) { }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic notifyChar = null;
            // The first match in discovery order is taken; writeChar is set only while null, so an
            // earlier choice is kept.
            for (BluetoothGattService s : g.getServices()) {
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    int p = c.getProperties();
                    if (writeChar == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                        writeChar = c;
                    if (notifyChar == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        notifyChar = c;
                }
            }
            if (writeChar != null && notifyChar != null) {
                g.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor d = notifyChar.getDescriptor(CCC_UUID);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // A queued descriptor write leaves setup to onDescriptorWrite; if it was not
                    // queued, or there is no descriptor, the link counts as connected at once.
                    if (g.writeDescriptor(d)) return;
                }
                connected = true;
            } else {
                // Without both characteristics connected stays false, so connectGatt returns
                // false.
                Log.e(TAG, "no writable/notifying characteristic");
            }
            ready.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The status is not checked: any completion counts as connected.
            connected = true;
            ready.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            try {
                // Flushing wakes the reader; a full pipe buffer blocks this callback until the
                // reader drains it, and a closed pipe drops the bytes with a log line.
                pipe.write(c.getValue());
                pipe.flush();
            } catch (IOException ex) {
                Log.e(TAG, "read: " + ExceptionHelper.getErrorMessage(ex));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writeDone.release();
        }
    };

    public boolean connectGatt(BluetoothDevice device) throws IOException {
        // A fresh pipe per connection, buffering BleData.MAX_BUFFER_LEN * 4 bytes.
        pipe = new PipedOutputStream();
        inputStream = new PipedInputStream(pipe, BleData.MAX_BUFFER_LEN * 4);
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Off 0 and len 45 copy [0,20), [20,40) and [40,45).
                for (int i = off; i < off + len; i += CHUNK) {
                    // Checked per chunk, so a disconnect stops a long write between chunks.
                    if (!connected) throw new IOException("GATT disconnected");
                    byte[] part = java.util.Arrays.copyOfRange(b, i, Math.min(off + len, i + CHUNK));
                    writeChar.setValue(part);
                    // A false return means nothing was queued and no callback will come.
                    if (!gatt.writeCharacteristic(writeChar)) throw new IOException("GATT write failed");
                    try {
                        // One chunk in flight at a time; no callback within 2 seconds fails the
                        // write.
                        if (!writeDone.tryAcquire(2000, TimeUnit.MILLISECONDS)) throw new IOException("GATT write timeout");
                    } catch (InterruptedException ex) {
                        throw new IOException(ex);
                    }
                }
            }
        };
        // Made before connectGatt so callbacks that arrive at once find it.
        ready = new CountDownLatch(1);
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) return false;
        try {
            // The await result is ignored: on timeout the current connected is returned; an
            // interrupt returns false.
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            return false;
        }
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        // Cleared first so a running write fails at its next chunk; closing the pipe ends the
        // input stream.
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        try { if (pipe != null) pipe.close(); } catch (IOException ignored) { }
    }
}
