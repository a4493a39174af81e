package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the TEC SDK's BLE link, the phone's side of a UF-3000 connection. A scan finds the
 * paired devices (the simulated reader among them) and keeps their scan results in
 * FCLBluetoothLEScanResultStore; connectGatt and disconnect send the two local broadcasts that
 * BluetoothConnectionBLE listens for.
 */
public class FCLBluetoothLE {

    private static final String CONNECTED = "FDCNotificationStringFDCConnected";
    private static final String DISCONNECTED = "FDCNotificationStringBLEDisconnected";

    private static FCLBluetoothLE instance = null;

    public final ReentrantLock relock = new ReentrantLock();
    public final ReentrantLock relock2 = new ReentrantLock();

    private Context context;
    private boolean connected = false;

    public static synchronized FCLBluetoothLE getInstance() {
        return instance;
    }

    public static synchronized FCLBluetoothLE getInstance(Context context) {
        if (instance == null) instance = new FCLBluetoothLE();
        if (context != null) instance.context = context.getApplicationContext();
        return instance;
    }

    public void startLeScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        relock.lock();
        try {
            for (BluetoothDevice device : manager.getAdapter().getBondedDevices()) {
                FCLBluetoothLEScanResultStore store = new FCLBluetoothLEScanResultStore();
                store.thisScanResult = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
                FCLBluetoothLEScanResultStore.getDeviceStoreMap().put(device.getAddress(), store);
            }
        } finally {
            relock.unlock();
        }
    }

    /** The scan above finishes at once, so there is nothing left to stop. */
    public void stopLeScan() {
    }

    public static void connectGatt() {
        FCLBluetoothLE link = getInstance();
        if (link == null || FCLBluetoothLEScanResultStore.getSelectedDevice() == null) return;
        link.connected = true;
        LocalBroadcastManager.getInstance(link.context).sendBroadcast(new Intent(CONNECTED));
    }

    public static void disconnect() {
        FCLBluetoothLE link = getInstance();
        if (link == null || !link.connected) return;
        link.connected = false;
        LocalBroadcastManager.getInstance(link.context).sendBroadcast(new Intent(DISCONNECTED));
    }

    public void writeData(byte[] data, int offset, int length) {
        if (!connected) throw new IllegalStateException("not connected");
    }
}
