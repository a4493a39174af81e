package jp.co.talvito.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TEC SDK's second store of found BLE devices, by address.
 */
public class FCLBluetoothLEDeviceStoreSub {

    private static final Map<String, FCLBluetoothLEDeviceStoreSub> stores = new ConcurrentHashMap<>();

    public BluetoothDevice thisDevice;

    public static Map<String, FCLBluetoothLEDeviceStoreSub> getDeviceStoreMap() {
        return stores;
    }
}
