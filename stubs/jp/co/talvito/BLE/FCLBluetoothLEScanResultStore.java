package jp.co.talvito.BLE;

import android.bluetooth.le.ScanResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TEC SDK's store of BLE scan results, by device address, and of the device
 * chosen for the next connectGatt.
 */
public class FCLBluetoothLEScanResultStore {

    private static final Map<String, FCLBluetoothLEScanResultStore> stores = new ConcurrentHashMap<>();
    private static volatile ScanResult selected = null;

    public ScanResult thisScanResult;

    public static Map<String, FCLBluetoothLEScanResultStore> getDeviceStoreMap() {
        return stores;
    }

    public static void setSelectedDevice(ScanResult result) {
        selected = result;
    }

    static ScanResult getSelectedDevice() {
        return selected;
    }
}
