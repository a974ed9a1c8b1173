/*
 * Bridges local socket clients to one bonded Bluetooth device. A single worker thread accepts
 * clients on a LocalServerSocket and serves them one at a time. Each client gets two threads that
 * copy bytes between the local socket and either a classic Bluetooth socket or a GATT manager's
 * streams. A scheduled checker reconnects the Bluetooth link every second when it has dropped, and
 * connecting and closing share lockerBLESocket. start binds the server before startBLEServer reads
 * it; stop clears the active flag, wakes accept, closes both links and waits for in-flight loop
 * passes counted by waitLock before shutting the executors down.
 */
package www.jalvelia.aeedriverlib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class BleData {
    /**
     * Both executors are created lazily by startBLEServer and set back to null by stop, so the
     * next start builds fresh ones: serviceExecutor runs the accept loop and serviceFixedExecutor
     * runs the reconnect checker.
     */
    ExecutorService serviceExecutor = null;
    ScheduledExecutorService serviceFixedExecutor = null;

    Context context;

    BluetoothDevice device;
    BluetoothSocket socket;
    /**
     * Listening socket bound by start. The accept loop replaces it if accept fails while still
     * active.
     */
    LocalServerSocket server;



    /**
     * Size of each forwarding thread's buffer, so a single read or write moves at most 2048 bytes.
     */
    final static int MAX_BUFFER_LEN=2048; //最大缓冲区
    final static String TAG_AEE = "BLE_AEE";
    final static String TAG_NonFiscalPrinter = "BLE_NPrinter";
    /**
     * Used as the log tag, and also decides which local server name is bound and which prefix the
     * forwarding thread names get.
     */
    String TAG;
    /**
     * A bonded device matches when this string contains that device's address wrapped in
     * parentheses, so the address can sit inside a longer label.
     */
    String bleAddress;
    ReentrantLock lockerBLESocket = new ReentrantLock();//锁定查询检查和关闭Socket操作
    /**
     * Counts checker runs and accept-loop passes currently in progress; stop polls it down to zero
     * before shutting the executors down.
     */
    AtomicInteger waitLock = new AtomicInteger(0);

    BleGattManager gattManager = null;
    /**
     * Chosen per device on every connect; decides whether gattManager or socket is the live link
     * for checks, closing and the forwarding streams.
     */
    boolean isBleGattMode = false;
    /**
     * Set to true only after a connect succeeds, and cleared first thing in closeLastBleSocket, so
     * checkBLEConn fails as soon as a close starts.
     */
    boolean bleActive = false;

    /**
     * Per-instance switch; isActive also requires the service-wide flag.
     */
    boolean active = false;

    /**
     * Only stores its arguments; no Bluetooth or socket work happens until start is called.
     */
    public BleData(Context ct, String tag, String ABleAddress) {
        this.context = ct;
        this.TAG = tag;
        this.bleAddress = ABleAddress;

    }

    /**
     * The checker starts at once and then waits 1000 ms after each run finishes before the next
     * one.
     */
    final static int BluetoothCheckerThreadIntervalMS = 1000;//检测间隔
    final static int BluetoothCheckerThreadInitialDelayMS = 0;

    /**
     * Starts the reconnect checker and the accept loop; expects server to be already bound by
     * start or by the accept loop's restart.
     */
    void startBLEServer() {
        active = true;

        if (serviceExecutor == null) {
            serviceExecutor = Executors.newFixedThreadPool(1);
        }
        // Only a newly created scheduler gets the checker, so a restart from inside the accept
        // loop reuses it and does not add a second periodic check.
        boolean needChecker = serviceFixedExecutor == null;
        if (serviceFixedExecutor == null) {
            serviceFixedExecutor = Executors.newScheduledThreadPool(1);
        }

        // 开启检测循环
        if (needChecker) serviceFixedExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Counted so that stop waits for a check that is already running.
                waitLock.incrementAndGet();
                // The 10 ms lock wait means a tick is simply skipped while a connect or close
                // holds the lock.
                try {
                    // 检查蓝牙Socket是否已经打开
                    createBLESocket("CheckBluetoothSocket", 10);
                } catch (Exception exCreateBLE) {
                    Log.e(TAG, String.format("createBLESocket(Looper) fail,%s",
                            ExceptionHelper.getErrorMessage(exCreateBLE)));
                } finally {
                    waitLock.decrementAndGet();
                }
            }
        }, BluetoothCheckerThreadInitialDelayMS, BluetoothCheckerThreadIntervalMS, TimeUnit.MILLISECONDS);

        // Runs one client at a time, because handleClient joins both forwarding threads before it
        // returns. On the restart path the new loop is queued on this same single thread and
        // starts once the current loop breaks.
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // One count per pass, so a long handleClient call keeps stop waiting until the
                    // forced limit is reached.
                    waitLock.incrementAndGet();
                    try {
                        // stop's dummy connection wakes accept; handleClient then returns at once
                        // because the instance is inactive, and this check ends the loop.
                        if (!isActive())
                            break;
                        try {
                            LocalSocket socket = null;
                            try {
                                socket = server.accept();
                                if (socket != null) {
                                    final LocalSocket usocket = socket;
                                    try {
                                        handleClient(usocket);
                                    } catch (Exception e) {
                                        String smsg = ExceptionHelper.getErrorMessage(e);
                                        Log.e(TAG, String.format(" handleClient failed,%s(%s)", smsg, e.getClass().getName()));

                                        // Only the client socket is closed; the loop goes on to
                                        // accept the next client.
                                        closeLocalSocket(socket);
                                    }
                                }
                            } catch (Exception x) {
                                // Failures after stop are ignored, because stop closing the server
                                // is expected to break accept; the loop then exits at the active
                                // check.
                                if (isActive()) {

                                    closeLocalSocket(socket);

                                    String smsg = ExceptionHelper.getErrorMessage(x);
                                    Log.e(TAG, String.format("Socket server listen failed,%s(%s)", smsg, x.getClass().getName()));
                                    try {
                                        // The old server is closed before a new one is bound under
                                        // the same name, then startBLEServer queues a fresh loop
                                        // and this loop breaks.
                                        server.close();
                                        server = new LocalServerSocket(TAG=="BLE_AEE"?"www.jalvelia.aeedriverlib.serversocket":"www.jalvelia.aeedriverlib.serversocket1");
                                        startBLEServer();
                                    } catch (Exception exClose) {

                                        Log.e(TAG, String.format("Close Socket server: %s", ExceptionHelper.getErrorMessage(exClose)));
                                    }
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, String.format("StartServer error, %s", ExceptionHelper.getErrorMessage(ex)));
                        }
                    } finally {
                        waitLock.decrementAndGet();
                    }
                }
            }
        });
    }

    /**
     * Polls every 10 ms until timeOut ms pass, returning true as soon as bleActive is set and the
     * current link reports connected. If no device is known, it looks the device up again; after
     * the third failed lookup it closes the link and returns false. Any exception, such as a
     * missing adapter, also gives false. Example: with timeOut 500 and a dropped socket, it
     * returns false after about 500 ms.
     */
    boolean checkBLEConn(int timeOut, boolean needLock, String callerName) {
        try {
            final long delayMS = 10;
            int retryCount = 2;

            int retry = 0;
            long startTime = System.currentTimeMillis();

            while (timeOut + startTime >= System.currentTimeMillis()) {
                if (device == null) {
                    device = findBleDevice(false);
                }
                if (device == null) {
                    if (retry == retryCount) {
                        closeLastBleSocket(needLock);
                        return false;
                    }

                    retry++;

                    Thread.sleep(delayMS);
                    continue;
                }

                // getBluetoothAdapter throws rather than returning null; that throw is caught
                // below and turned into false.
                boolean isConn = BleData.getBluetoothAdapter(context) != null
                        && (isBleGattMode
                        ? (gattManager != null && gattManager.isConnected())
                        : BlueToothConnectHelper.isConnected(socket));

                if (bleActive && isConn)
                    return true;

                Thread.sleep(delayMS);

            }

        } catch (Exception exCheck) {
            return false;
        }

        return false;
    }

    /**
     * Returns true at once if the link is already up. Otherwise, while holding lockerBLESocket, it
     * closes the old link, enables the adapter, stops discovery, finds the bonded device and
     * connects by GATT or by socket. Returns false when inactive, when the lock isn't free within
     * waitTimeout ms, or on any failure.
     */
    boolean createBLESocket(String callerName, int waitTimeout) {
        if (!isActive()) {
            Log.e(TAG, "createBLESocket fail,Active = false");
            return false;
        }

        try {
            // An interrupted wait throws InterruptedException, which the outer catch logs,
            // returning false.
            if (!lockerBLESocket.tryLock(waitTimeout, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "createBLESocket - Failed to lock mutex, returning. Caller:" + callerName);
                return false;
            }

            try {
                // Keeps the once-a-second checker calls out of the debug log.
                if (!"CheckBluetoothSocket".equals(callerName)) {
                    android.util.Log.d(TAG, "createBLESocket..." + callerName);
                }

                // 检查蓝牙设备是否连接
                if (bleActive && checkBLEConn(500, false, callerName)) {
                    // 已经连接
                    return true;
                }

                // 尝试关闭蓝牙Socket
                closeLastBleSocket(false);

                Log.i(TAG, String.format("createBLESocket - Trying to Open the device(%s). Caller:%s", bleAddress, callerName));

                // 取蓝牙适配器
                final BluetoothAdapter bluetoothAdapter = BleData.getBluetoothAdapter(context);

                // 激活设备
                if (!bluetoothAdapter.isEnabled()) {
                    // Enabling is asynchronous, so the state is polled up to 10 times at 100 ms
                    // intervals, about one second, stopping early once enabled or deactivated.
                    bluetoothAdapter.enable();
                    final int maxActiveCount = 10;
                    final int activeTimeoutMS = 100;
                    for (int activeCount = 0; activeCount < maxActiveCount; activeCount++) {
                        BleData._sleep(activeTimeoutMS);
                        if (!isActive()) {
                            break;
                        }

                        if (bluetoothAdapter.isEnabled()) {
                            break;
                        }
                    }
                }

                if (!isActive()) {
                    Log.e(TAG, "DeActive, Exit");
                    return false;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    Log.e(TAG, "Enable BLE Adapter failed");
                    return false;
                }

                // 取消搜索
                if (bluetoothAdapter.isDiscovering()) {
                    Log.i(TAG, "Canceling Discovery...");
                    // Gives the cancel 500 ms before a device lookup and connect are attempted.
                    bluetoothAdapter.cancelDiscovery();
                    BleData._sleep(500);
                }

                // 获取蓝牙设备
                device = findBleDevice(true);

                if (device == null) {
                    Log.e(TAG, "createBLESocket -Create BLE socket failed, the bounded device not found!");

                    return false;
                }

                // 连接 BLE 设备
                isBleGattMode = BlueToothConnectHelper.isBleGattMode(device);
                Log.i(TAG, String.format("Connect %s by %s...", bleAddress, isBleGattMode ? "BLEGatt" : "BLESocket"));

                if (isBleGattMode) {
                    // The previous GATT manager is closed before it is replaced, so two managers
                    // never stay open for one device.
                    if (gattManager != null) {
                        gattManager.close();
                    }
                    gattManager = new BleGattManager(context);
                    if (!gattManager.connectGatt(device)) {
                        // Caught below and logged; bleActive stays false, so the next checker run
                        // tries again.
                        throw new IOException("GATT connect failed");
                    }
                } else {
                    // The connect runs outside the monitor; only the field swap is guarded,
                    // matching the synchronized close in closeLastBleSocket.
                    BluetoothSocket tmpSocket = BlueToothConnectHelper.connect(device);
                    synchronized (this) {
                        socket = tmpSocket;
                    }
                }

                // Set last so that checkBLEConn never reports a link that is still being built.
                bleActive = true;

                Log.i(TAG, String.format("createBLESocket - Connect %s OK(Caller:%s)", bleAddress, callerName));

                return true;

            } finally {
                lockerBLESocket.unlock();
            }
        } catch (Exception ex) {
            Log.e(TAG, "createBLESocket failed, " + ExceptionHelper.getErrorMessage(ex));
        }

        return false;
    }

    /**
     * Clears bleActive, then closes whichever link the current mode uses. With needLock true it
     * takes lockerBLESocket, for callers that don't hold it, such as the forwarding threads and
     * stop; with false the caller must already hold the lock and only the object monitor is taken.
     * Returns early without sleeping when there is nothing to close.
     */
    private void closeLastBleSocket(boolean needLock) {

        bleActive = false;

        if (isBleGattMode) {
            if (gattManager == null) return;
            if (needLock) {
                Log.i(TAG, "LockClose BLE GATT...");
                lockerBLESocket.lock();
                try {
                    if (gattManager != null) {
                        gattManager.close();
                        gattManager = null;
                    }
                } finally {
                    lockerBLESocket.unlock();
                    Log.i(TAG, "LockClose BLE GATT complete");
                }
            } else {
                Log.i(TAG, "Close BLE GATT...");
                synchronized (this) {
                    gattManager.close();
                    gattManager = null;
                }
                Log.i(TAG, "Close BLE GATT complete");
            }
        } else {
            if (socket == null) return;
            if (needLock) {
                Log.i(TAG, "LockClose BLE socket...");
                lockerBLESocket.lock();
                try {
                    BlueToothConnectHelper.close(socket);
                    socket = null;
                } finally {
                    lockerBLESocket.unlock();
                    Log.i(TAG, "LockClose BLE socket complete");
                }
            } else {
                Log.i(TAG, "Close BLE socket...");
                synchronized (this) {
                    BlueToothConnectHelper.close(socket);
                    socket = null;
                }
                Log.i(TAG, "Close BLE socket complete");
            }
        }
        // One-second pause after a real close, before any reconnect; when called from
        // createBLESocket the lock is still held during it, so checker ticks are skipped.
        _sleep(1000);
    }

    /**
     * A null socket or one that isn't connected is left alone; close errors are logged and never
     * thrown.
     */
    void closeLocalSocket(LocalSocket socket) {
        if (socket == null) return;
        if (socket.isConnected()) {
            String localHashCode = String.format("%s", socket.hashCode());
            try {
                android.util.Log.d(TAG, String.format("closeLocalSocket(%s)...", localHashCode));
                socket.close();
                Log.i(TAG, String.format("closeLocalSocket(%s) OK", localHashCode));
            } catch (Exception exCloseLocal) {
                Log.e(TAG, String.format("closeLocalSocket(%s) Error, %s", localHashCode, ExceptionHelper.getErrorMessage(exCloseLocal)));
            }
        }
    }


    //关闭本地和BLE的Socket
    private void closeBothSockets(LocalSocket localSocket) {

        //先关闭本地Socket
        closeLocalSocket(localSocket);

        // The local client is closed first, then the Bluetooth link under the lock, so the checker
        // can open a new link for the next client.
        closeLastBleSocket(true);
    }


    boolean isAEE() {
        return TAG_AEE.equals(TAG);
    }

    /**
     * Searches only bonded devices and returns the first match. It returns null when the bonded
     * set is null, when nothing matches, or when any exception is thrown, for example from a
     * missing adapter.
     */
    BluetoothDevice findBleDevice(boolean bFetchUUid) {
        try {
            final BluetoothAdapter bluetoothAdapter = BleData.getBluetoothAdapter(context);
            BluetoothDevice bleDevice = null;

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices == null) {
                return null;
            }
            for (BluetoothDevice ldevice : pairedDevices) {
                if (bleAddress.contains(String.format("(%s)", ldevice.getAddress()))) {
                    bleDevice = ldevice;
                    break;
                }
            }

            if (bleDevice != null) {
                if (bFetchUUid) {
                    bleDevice.fetchUuidsWithSdp();
                }
            }
            return bleDevice;
        } catch (Exception ex) {
            Log.e(TAG, "findBleDevice Error," + ExceptionHelper.getErrorMessage(ex));
        }
        return null;
    }


    /**
     * Runs on the accept thread. The client is rejected unless the link is ready within 500 ms.
     * Then two forwarding threads are started and this method blocks until both have ended.
     */
    final void handleClient(final LocalSocket localSocket) {

        if (!isActive()) return;

        String clientToken = "CLIENT" + String.valueOf(localSocket.hashCode());

        Log.i(TAG, "[" + clientToken + "] client connected");

        if (!checkBLEConn(500, true, "serviceExecutor")) {
            Log.e(TAG, "[CLIENT"+clientToken+"] reject: BLE not ready");
            closeLocalSocket(localSocket);
            return;
        }

        try {
            // A one-second read timeout lets the local-to-Bluetooth thread wake up regularly;
            // isTimeoutError treats that timeout as a retry, so the thread can notice that
            // forwardingActive has been cleared.
            localSocket.setSoTimeout(1000);
        } catch (IOException e1) {
            Log.e(TAG, "["+clientToken+"] reject: setSoTimeout failed");
            closeLocalSocket(localSocket);
            return;
        }

        // Shared stop flag: whichever thread exits first clears it and interrupts the other.
        final AtomicBoolean forwardingActive = new AtomicBoolean(true);
        // Held in an array so each lambda can reach the other thread; both slots are filled before
        // either thread starts.
        final Thread[] threads = new Thread[2];

        // 蓝牙→本地 转发
        threads[0] = new Thread(() -> {
            String threadName = Thread.currentThread().getName();
            try {

                // The streams are taken once when the thread starts, so a reconnect by the checker
                // during the session does not switch this thread to the new link.
                InputStream bleIn = isBleGattMode ? gattManager.inputStream : socket.getInputStream();
                OutputStream localOut = localSocket.getOutputStream();
                byte[] buf = new byte[MAX_BUFFER_LEN];

                while (isActive() && forwardingActive.get()) {

                    // In socket mode the thread checks available() every 10 ms instead of blocking
                    // in read, so it can see flag changes and interrupts.
                    if (!isBleGattMode && bleIn.available() <= 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    int len = bleIn.read(buf);

                    // End of the Bluetooth stream tears down both sides, because the link is gone
                    // for this client.
                    if (len == -1) {
                        Log.e(TAG, String.format("[%s] BLE closed normally", threadName));

                        closeBothSockets(localSocket);

                        break;
                    }
                    if (len > 0) {
                        // Every chunk in either direction is logged as hex before it is forwarded.
                        Log.i(TAG, threadName + ":" + BufHelper.bufToHex(buf, 0, len, ' '));
                        localOut.write(buf, 0, len);
                        localOut.flush();
                    }
                }
            } catch (IOException e) {
                // Errors raised after the other thread has already ended the session are dropped
                // without logging or closing.
                if (forwardingActive.get()) {
                    // Only errors classed as Bluetooth ones also close the Bluetooth link; a local
                    // failure closes just the client.
                    if (isBluetoothSocketError(e)) {
                        Log.e(TAG, String.format("[%s]Process %s ble IOEror: %s", threadName, clientToken, e.getMessage()));
                        closeBothSockets(localSocket);
                    } else {
                        Log.e(TAG, String.format("[%s]Process %s local IOEror: %s", threadName, clientToken, e.getMessage()));
                        closeLocalSocket(localSocket);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, String.format("[%s] error: %s", threadName, ex.getMessage()));
                closeLocalSocket(localSocket);
            } finally {
                forwardingActive.set(false);
                // The interrupt wakes the partner out of a sleep or blocking call so both threads
                // end together.
                if (threads[1] != null && threads[1].isAlive()) threads[1].interrupt();
                android.util.Log.d(TAG, String.format("[%s] bleToLocalThread exit", threadName));
            }
        }, (isAEE() ? "AEE2Driver-" : "NP2Driver-") + clientToken);

        // 本地→蓝牙 转发
        threads[1] = new Thread(() -> {
            String threadName = Thread.currentThread().getName();
            try {
                InputStream localIn = localSocket.getInputStream();

                OutputStream bleOut = isBleGattMode ? gattManager.outputStream : socket.getOutputStream();
                byte[] buf = new byte[MAX_BUFFER_LEN];
                while (isActive() && forwardingActive.get()) {

                    int len = 0;
                    try {
                        len = localIn.read(buf);
                    }
                    catch (IOException e) {
                        // A read timeout only restarts the loop; any other IOException reaches the
                        // outer handler.
                        if (!isTimeoutError(e))
                            throw e;
                        else {
                            continue; //just timeout on SoTimeoutException
                        }
                    }
                    // The client hung up; only the local socket is closed, so the Bluetooth link
                    // stays open for the next client.
                    if (len == -1) {
                        android.util.Log.w(TAG, String.format("[%s] LocalSocket closed normally", threadName));

                        closeLocalSocket(localSocket);

                        break;
                    }
                    if (len > 0) {
                        Log.i(TAG, threadName + ":" + BufHelper.bufToHex(buf, 0, len, ' '));
                        bleOut.write(buf, 0, len);
                        bleOut.flush();
                    }

                }
            } catch (IOException e) {
                if (forwardingActive.get()) {
                    if (isBluetoothSocketError(e)) {
                        Log.e(TAG,String.format("[%s]BLE IO error: %s",threadName ,e.getMessage()));
                        closeBothSockets(localSocket);
                    } else {
                        Log.e(TAG,String.format("[%s]local IO error: %s",threadName, e.getMessage()));
                        closeLocalSocket(localSocket);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, String.format("[%s]error: %s", threadName, ex.getMessage()));
                closeLocalSocket(localSocket);
            } finally {
                forwardingActive.set(false);
                if (threads[0] != null && threads[0].isAlive()) threads[0].interrupt();
                android.util.Log.d(TAG, String.format("[%s]localToBleThread exit", threadName));
            }
        }, (isAEE() ? "Driver2AEE-" : "Driver2NP-") + clientToken);

        // Started only after both slots are set, because each thread's finally block reads the
        // other slot.
        threads[0].start();
        threads[1].start();

        try {
            threads[0].join();
            threads[1].join();
        } catch (InterruptedException e) {
            // If the accept thread is interrupted while waiting, it closes the client and returns
            // without waiting for the forwarding threads.
            closeLocalSocket(localSocket);
        }

        android.util.Log.d(TAG, "[" + clientToken + "] handling finished");
    }

    /**
     * Classifies by text only: true if any stack frame's class name contains bluetoothsocket, or
     * if the lowercased message contains one of the keywords. Example: message "Connection
     * refused" gives true; a null message with no such frame gives false.
     */
    private boolean isBluetoothSocketError(IOException e) {
        for (StackTraceElement elm : e.getStackTrace()) {
            if (elm.getClassName().toLowerCase().contains("bluetoothsocket"))
            { return true; }
        }
        String msg = e.getMessage();
        if (msg == null) return false;
        msg = msg.toLowerCase();
        return msg.contains("bt") ||
                msg.contains("bluetooth") ||
                msg.contains("rfcomm") ||
                msg.contains("connection refused") ||
                msg.contains("host unreachable") ||
                msg.contains("broken pipe");
    }


    /**
     * Both this instance's flag and the service-wide flag must be set.
     */
    boolean isActive() {
        return active && AEEService.active;
    }

    /**
     * Restarts cleanly when already running: stop resets the executors, so startBLEServer creates
     * new ones with a new checker. sleepAfterStart, if positive, delays the return by that many
     * milliseconds.
     */
    public void start(int sleepAfterStart) throws Exception {

        if (server != null) stop();

        server = new LocalServerSocket(TAG=="BLE_AEE"?"www.jalvelia.aeedriverlib.serversocket":"www.jalvelia.aeedriverlib.serversocket1");

        startBLEServer();

        if (sleepAfterStart > 0)
            _sleep(sleepAfterStart);
    }

    /**
     * Order matters: clear the flag, wake accept, close the Bluetooth link and the server, then
     * wait for the loops and shut the executors down.
     */
    public void stop() {

        active = false;

        Log.i(TAG, "Stop BLE server...");

        if (server != null) {

            try {
                // accept blocks until a client arrives, so a throwaway connection to the server's
                // own address wakes the loop and lets it see that the instance is inactive.
                final LocalSocket localServerCloseSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
                localServerCloseSocket.connect(server.getLocalSocketAddress());
                localServerCloseSocket.close();
            } catch (Exception x) {
                x.printStackTrace();
            }

            try {
                // Closed with the lock held, so the close waits for any connect in progress to
                // finish.
                closeLastBleSocket(true);
                server.close();

            } catch (Exception exCloseServer1) {
                Log.e(TAG, "Stop BLE server fail, " + ExceptionHelper.getErrorMessage(exCloseServer1));
            }

            server = null;
        }

        // The flag is checked after each 100 ms sleep and the break comes when the count is
        // already zero, so the wait lasts at most 31 sleeps, about 3.1 seconds.
        int forceCount = 30;

        //等待检测和监听线程退出
        while (waitLock.get() != 0) {
            Log.i(TAG, "Stop>>" + waitLock.get());

            BleData._sleep(100);

            if (forceCount-- <= 0) {
                Log.e(TAG, "Force Stop");
                break;
            }
        }
        // shutdown stops new tasks but does not interrupt one that is still running.
        if (serviceExecutor != null) {
            serviceExecutor.shutdown();
            serviceExecutor = null;
        }

        if (serviceFixedExecutor != null) {
            serviceFixedExecutor.shutdown();
            serviceFixedExecutor = null;
        }

        Log.i(TAG, "Ble server Stoped");
    }

    /**
     * An interruption ends the sleep early and is only logged, so callers can't tell a full sleep
     * from a cut-short one.
     */
    public static void _sleep(int timeOut) {
        try {
            Thread.sleep(timeOut);
        } catch (Exception ex) {
            android.util.Log.e("BleData", "_sleep Error," + ExceptionHelper.getErrorMessage(ex));
        }
    }

    /**
     * Throws instead of returning null, so any caller that gets a value always has an adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) throws Exception {

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (btManager == null) {
            throw new Exception("Create BluetoothManager Error");
        }
        final BluetoothAdapter result = btManager.getAdapter();
        if (result == null) {
            throw new Exception("Create BluetoothAdapter Error");
        }
        return result;
    }

    /**
     * Gathers every missing Bluetooth runtime permission and reports them all in one exception.
     * Android 12 and later need scan, advertise and connect; older versions need admin and
     * location. Example: if scan and connect are missing, the message is the NoPermittions text, a
     * colon, then both permission names separated by a comma, with the leading comma removed by
     * substring(1).
     */
    public static void checkPermittions(Context context) throws Exception {

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);

        if (bluetoothAdapter != null) {

            List<String> permittions =  new ArrayList<String>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permittions.add(Manifest.permission.BLUETOOTH_SCAN);
                permittions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permittions.add(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                permittions.add(Manifest.permission.BLUETOOTH_ADMIN);
                permittions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permittions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

             StringBuilder stringBuilderError = new StringBuilder();

            for (String sPemittion : permittions) {
                if (ActivityCompat.checkSelfPermission(context, sPemittion) != PackageManager.PERMISSION_GRANTED) {
                    stringBuilderError.append("," + sPemittion);
                }
            }
            if (stringBuilderError.length() > 0){
                throw new Exception(context.getString(R.string.NoPermittions) + ":" + stringBuilderError.substring(1));
            }
        }
    }

    /**
     * Matches by message text only, so an exception without a message is never treated as a
     * timeout and the caller rethrows it.
     */
    static boolean isTimeoutError(IOException e) {
        String msg = e.getMessage();
        if (msg == null) return false;
        msg = msg.toLowerCase();
        return msg.contains("eagain")
                || msg.contains("try again")
                || msg.contains("timed out")
                || msg.contains("etimedout");
    }
}
