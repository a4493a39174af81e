/*
 * Gives Bluetooth LE scanning the same singleton surface as the classic manager, with the same
 * rule for choosing and requiring an adapter. Discovery is handed to FCLBluetoothLE's LE scan, and
 * listing reads the scan results that class keeps in FCLBluetoothLEScanResultStore.
 * startBluetoothDiscovery stores the context it is given. stopBluetoothDiscovery and getContext
 * then reach FCLBluetoothLE through that same context. The shared result stores are read only
 * after acquiring FCLBluetoothLE's locks with tryLock, so a busy lock yields no entries instead of
 * blocking.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.BLE.FCLBluetoothLEDeviceStore;
import jp.co.talvito.BLE.FCLBluetoothLEDeviceStoreSub;
import jp.co.talvito.BLE.FCLBluetoothLEScanResultStore;
import jp.co.talvito.callback.BluetoothDiscoveryEvent;

/**
 * 内部クラス。
 * BluetoothDeviceの設定/デバイス検索を行う。
 */
class BluetoothManagerBLE {

    private static BluetoothManagerBLE instance = null;

    private BluetoothAdapter adapter;
    /**
     * Created with the instance, so the holder itself is never null; its context is null until the
     * first start.
     */
    private ContextInfo         mContextInfo = new ContextInfo();

    private BluetoothManagerBLE() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetoothに対応しているか
        if(adapter == null) {
            // 対応していない場合は例外をスロー
            Log.error("Not support Bluetooth");
            throw new IOException();
        }
    }

    private BluetoothManagerBLE(Context context) throws IOException{

        // Below Android 12 (S) the static default adapter is used; from S onward the adapter comes
        // from the system BLUETOOTH_SERVICE, which requires a non-null context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            if (context != null){
                android.bluetooth.BluetoothManager localBluetoothManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (localBluetoothManager != null){
                    adapter = localBluetoothManager.getAdapter();
                } else {
                    Log.error("Bluetooth Adapter acquisition failure.");
                    adapter = null;
                }
            } else {
                Log.error("Bluetooth Adapter acquisition failure.");
                adapter = null;
            }
        }

        // Bluetoothに対応しているか
        if(adapter == null) {
            // 対応していない場合は例外をスロー
            Log.error("Not support Bluetooth");
            throw new IOException();
        }
    }

    /**
     * インスタンスを取得
     * シングルトン実装
     * @return インスタンス
     */
    public synchronized static BluetoothManagerBLE getInstance(Context context) {
        // Synchronized lazy creation; when construction throws, the error is logged, null is
        // returned, and the next call retries.
        if (null == instance) {
            try {
                instance = new BluetoothManagerBLE(context);
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("Failed to create  BluetoothManager");
            }
        }
        return instance;
    }

    public BluetoothDevice getBluetoothDevice(String address){
        return adapter.getRemoteDevice(address);
    }

    /**
     * BluetoothLEのスキャンで見つかったデバイスのアドレスを取得する。
     * @param addressArray 接続済みアドレスリスト
     * @return 0：成功、153：引数エラー
     */
    public int getBluetoothList(ArrayList<String> addressArray){
        if(addressArray == null){
            Log.error("addressArray is null");
            // Code 153 reports the null list; nothing else is done.
            return Util.resultCodeSetter(153, 0);
        }

        addressArray.clear();

        // スキャン結果からBluetoothLEデバイスのアドレスを取得
        if (FCLBluetoothLE.getInstance() != null){
            displayDevice2(addressArray);
        }

        return Util.resultCodeSetter(0, 0);

    }

    private void displayDevice(ArrayList<String> addressArray){

        // Only if relock2 is free, the pending sub-store entries are merged: a key already in the
        // main store gets its device replaced, and a new key is added under the device's address.
        // The sub map is then emptied while the lock is still held. The listing below runs whether
        // or not the merge happened.
        if (FCLBluetoothLE.getInstance().relock2.tryLock()){
            for (String sub_key : FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().keySet()){
                boolean isExist = false;
                // A linear scan over every main-store key; isExist records whether any key
                // equalled sub_key.
                for (String key : FCLBluetoothLEDeviceStore.getDeviceStoreMap().keySet()){
                    if (sub_key.equals(key)){
                        FCLBluetoothLEDeviceStore.getDeviceStoreMap().get(key).thisDevice = FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().get(sub_key).thisDevice;
                        isExist = true;
                    }
                }
                if (!isExist){
                    FCLBluetoothLEDeviceStore deviceData = new FCLBluetoothLEDeviceStore();
                    deviceData.thisDevice = FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().get(sub_key).thisDevice;
                    deviceData.addDevice(deviceData.thisDevice.getAddress(), deviceData);
                }
            }
            FCLBluetoothLEDeviceStoreSub.getDeviceStoreMap().clear();
            FCLBluetoothLE.getInstance().relock2.unlock();
        }

        // Adds device names, not addresses, and skips devices that report no name.
        for (String key : FCLBluetoothLEDeviceStore.getDeviceStoreMap().keySet()){
            BluetoothDevice device = FCLBluetoothLEDeviceStore.getDeviceStoreMap().get(key).thisDevice;
            String deviceName = device.getName();
            if (deviceName != null){
                addressArray.add(deviceName);
            }
        }
    }

    private void displayDevice2(ArrayList<String> addressArray){
        // tryLock does not wait: if another thread holds relock, nothing is added and the caller
        // gets an empty list with success.
        if (FCLBluetoothLE.getInstance().relock.tryLock()){
            for (String key : FCLBluetoothLEScanResultStore.getDeviceStoreMap().keySet()){
                ScanResult result = FCLBluetoothLEScanResultStore.getDeviceStoreMap().get(key).thisScanResult;
                String deviceName = result.getDevice().getName();
                // Results whose device has no name are skipped. A named device contributes its
                // address, so a result named "A" at address X adds X.
                if (deviceName != null){
                    addressArray.add(result.getDevice().getAddress());
                }
            }
            FCLBluetoothLE.getInstance().relock.unlock();
        }
    }

    /**
     * Bluetoothのペアリング用Discovery処理の開始
     * @param context コンテキスト
     * @param listener ペアリング用リスナー
     * @return true:成功 false:失敗
     */
    public boolean startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent listener){

        // Stored before scanning so that stopBluetoothDiscovery later reaches FCLBluetoothLE with
        // the same context.
        mContextInfo.setContext(context);

        // BLEスキャンを開始
        FCLBluetoothLE.getInstance(mContextInfo.getContext()).startLeScan();
        // Returns true whenever startLeScan returns without throwing.
        return true;
    }


    /**
     * Bluetoothの設定用Discovery処理を停止
     * @return true:成功 false:解放失敗
     */
    public boolean stopBluetoothDiscovery(){
        Log.info("start");
        try {
            // Any exception from getting the instance or stopping the scan is logged and turned
            // into false; the finally block logs "end" on both paths.
            FCLBluetoothLE.getInstance(mContextInfo.getContext()).stopLeScan();
        } catch (Exception e){
            Log.error("stopLeScan Exception");
            Log.error(e.getMessage());
            return false;
        } finally {
            Log.info("end");
        }

        return true;
    }




    /**
     * The context from the most recent start, or null if none has been made.
     */
    public Context getContext(){
    return mContextInfo.getContext();
    }

    static class ContextInfo{
        private Context mContext = null;

        public void setContext(Context context){
            mContext = context;
        }

        public Context getContext(){
            return mContext;
        }
    }

}
