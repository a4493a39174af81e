package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TEC SDK's store of found BLE devices, by address.
 */
public class FCLBluetoothLEDeviceStore {

    private static final Map<String, FCLBluetoothLEDeviceStore> stores = new ConcurrentHashMap<>();

    public BluetoothDevice thisDevice;

    public static Map<String, FCLBluetoothLEDeviceStore> getDeviceStoreMap() {
        return stores;
    }

    public void addDevice(String address, FCLBluetoothLEDeviceStore store) {
        stores.put(address, store);
    }
}
