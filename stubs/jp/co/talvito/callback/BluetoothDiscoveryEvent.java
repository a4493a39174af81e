package jp.co.talvito.callback;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface BluetoothDiscoveryEvent {
    void onFindDevice(BluetoothDevice device);

    void onDiscoveryFinished();
}
