/*
 * Keeps one shared wrapper around the phone's Bluetooth adapter, lists the addresses of devices
 * already paired with it, and runs classic device discovery. The instance is created lazily and
 * refuses to exist without an adapter, which is why the other methods use the adapter with no null
 * check. startBluetoothDiscovery cancels any scan in progress and unregisters the receiver left by
 * the previous call. It then stores the new context and listener and registers one receiver for
 * both found-device and discovery-finished broadcasts. stopBluetoothDiscovery undoes that
 * registration through the stored context and cancels the scan.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import jp.co.talvito.callback.BluetoothDiscoveryEvent;

/**
 * 内部クラス。
 * BluetoothDeviceの設定/デバイス検索を行う。
 */
class BluetoothManager {

    /**
     * Stays null when construction fails, so a later getInstance call tries again.
     */
    private static BluetoothManager instance = null;

    private BluetoothAdapter adapter = null;

    /**
     * The receiver registered by the last start, kept so that the next start or stop can
     * unregister it through the context stored alongside it.
     */
    private BroadcastReceiver	mReceiver = null; // ブロードキャストレシーバ
    private BluetoothDiscoveryEvent discoveryListener = null; // 検索用リスナー
    private ContextInfo         mContextInfo = null;

    /**
     * Always asks for the static default adapter, and throws IOException when the device has no
     * Bluetooth so that no instance ever holds a null adapter.
     */
    private BluetoothManager() throws IOException {
        mContextInfo = new ContextInfo();
        // Bluetoothに対応しているか
        adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null) {
            // 対応していない場合は例外をスロー
            Log.error("Bluetoothに対応していません。");
            throw new IOException();
        }
    }

    private BluetoothManager(Context context) throws IOException{
        mContextInfo = new ContextInfo();
        // Below Android 12 (S) the static getDefaultAdapter is used; from S onward the adapter
        // comes from the BLUETOOTH_SERVICE system service, which needs a non-null context, and a
        // null context or service leaves the adapter null.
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
            // Thrown without a message; getInstance catches it.
            throw new IOException();
        }
    }

    /**
     * インスタンスを取得
     * シングルトン実装
     * @return インスタンス
     */
    public synchronized static BluetoothManager getInstance(Context context) {
        // The method is synchronized, so two threads cannot both construct an instance; on
        // IOException the failure is only logged and null is returned to the caller.
        if (null == instance) {
            try {
                instance = new BluetoothManager(context);
            } catch (IOException e) {
                e.printStackTrace();
                Log.error("Failed to create  BluetoothManager");
            }
        }
        return instance;
    }

    public BluetoothDevice getBluetoothDevice(String address){
        // For a string that is not a valid Bluetooth address, getRemoteDevice throws
        // IllegalArgumentException.
        return adapter.getRemoteDevice(address);
    }

    /**
     * ペアリング済みのBluetoothのアドレスを取得する。
     * @param addressArray 接続済みアドレスリスト
     * @return 0：成功、153：引数エラー
     */
    public int getBluetoothList(ArrayList<String> addressArray){
        if(addressArray == null){
            Log.error("addressArrayがnull");
            // Result code 153 marks the argument error; a null list is never touched.
            return Util.resultCodeSetter(153, 0);
        }

        // Cleared first, so on success the list holds only the currently bonded addresses, and it
        // is empty when nothing is paired.
        addressArray.clear();

        // ペアリング済みのBluetoothデバイスを取得
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices.size() > 0) {
            // ペアリング済みデバイスのアドレスを取得
            for (BluetoothDevice device : devices) {
                addressArray.add(device.getAddress());
            }
        }
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Bluetoothのペアリング用Discovery処理の開始
     * @param context コンテキスト
     * @param listener ペアリング用リスナー
     * @return true:成功 false:失敗
     */
    public boolean startBluetoothDiscovery(Context context, BluetoothDiscoveryEvent listener){
        // Discovery実行中であれば一旦停止
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        // Without this, the old receiver would stay registered next to the new one, and both would
        // deliver every broadcast to the newly stored listener.
        if ((mContextInfo.getContext() != null) && (mReceiver != null)) {
            mContextInfo.getContext().unregisterReceiver(mReceiver);
        }

        mContextInfo.setContext(context);
        discoveryListener = listener;

        // ブロードキャストレシーバの生成
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // 新しく見つかったデバイスの場合

                    // インテントからデバイスインスタンスの取得
                    BluetoothDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                    }else {
                        // Before Android 13 (TIRAMISU) only the untyped getParcelableExtra
                        // overload exists.
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    // ペアリング済みでないデバイスの場合はリスナーに通知する
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED){
                        // 既にペアリング済み
                    } else {
                        // Bonded devices are skipped because getBluetoothList already reports
                        // them, so the listener hears only about devices that still need pairing.
                        if (discoveryListener != null){
                            discoveryListener.onFindDevice(device);
                        }
                    }
                } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // デバイス検索が終了した時はリスナーに通知する
                    if (discoveryListener != null){
                        discoveryListener.onDiscoveryFinished();
                    }
                }
            }
        };

        // ブロードキャストレシーバにアクションを登録
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // Bluetoothのペアリング実行用ブロードキャストレシーバの登録
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On Android 14 and later the registration passes an explicit RECEIVER_EXPORTED flag;
            // earlier versions use the two-argument overload.
            context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }else{
            context.registerReceiver(mReceiver, intentFilter);
        }

        // The same receiver object is registered a second time with this filter; a single
        // unregisterReceiver call removes both registrations.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            context.registerReceiver(mReceiver, filter);
        }

        // ペアリング設定用Discoveryを開始
        return adapter.startDiscovery();
    }

    /**
     * Bluetoothの設定用Discovery処理を停止
     * @return true:成功 false:解放失敗
     */
    public boolean stopBluetoothDiscovery(){
        // Clearing both the context and the receiver afterwards means a second stop, or the next
        // start, skips unregistering; unregistering a receiver twice throws
        // IllegalArgumentException.
        if ((mContextInfo.getContext() != null) && (mReceiver != null)) {
            mContextInfo.getContext().unregisterReceiver(mReceiver);
        }
        mContextInfo.setContext(null);
        mReceiver = null;

        // BT Discovery解放
        return adapter.cancelDiscovery();
    }

    /**
     * Holds the context that the current receiver was registered with, so unregistering goes
     * through that same context.
     */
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
