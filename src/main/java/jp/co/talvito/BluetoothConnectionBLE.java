/*
 * Manages a Bluetooth LE link to one device, looked up by its identifier, and reports its state to
 * two listeners. connect finds the device, waits for a matching scan result and selects it, then
 * registers local-broadcast receivers for connect and disconnect notices and moves to
 * STATE_CONNECTING; connectGatt is a separate call. The connect receiver reports STATE_CONNECTED
 * to deviceListener. The disconnect receiver reports the loss to the ConnectionListener and then
 * runs dissconnect, which unregisters both receivers, disconnects and returns to STATE_NONE.
 * write(byte[]) hands outgoing bytes to FCLBluetoothLE.
 */
package jp.co.talvito;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.BLE.FCLBluetoothLEScanResultStore;

class BluetoothConnectionBLE extends AbstractConnection {

    /*
     * static Final
     */
    // 未接続状態
    public static final int STATE_NONE = 0;
    // 接続準備中
    public static final int STATE_CONNECTING = 1;
    // 接続完了
    public static final int STATE_CONNECTED = 2;

    /**
     * Only mReceiverConnect uses it, and without a null check, so it must be set by the time that
     * broadcast can arrive.
     */
    private DeviceListener deviceListener = null;
    /*
     * User define classes
     */
    private final BluetoothManagerBLE        mBluetoothManager;     // ブルートゥースマネージャー(ペリフェラルとの通信)
    /**
     * Changed only through setState, which notifies listener only when the value actually changes.
     */
    private int                              mState;                // BT 状態
    /**
     * Set by connect just before the receivers are registered; a null here tells dissconnect there
     * is nothing to unregister.
     */
    private Context mContext = null;                    // コンテキスト

    //インターフェース
    private ConnectionListener listener;

    /*
     * Methods...
     */

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param listener   接続リスナー
     */
    public BluetoothConnectionBLE(Context context, ConnectionListener listener,DeviceListener deviceListener) {
        mBluetoothManager	= BluetoothManagerBLE.getInstance(context);
        mState = STATE_NONE;
        this.listener = listener;
        this.deviceListener = deviceListener;
    }

    /**
     * Bluetooth状態設定
     * @param state
     */
    private synchronized void setState(int state) {
        // Repeated states are not reported: a lost connection calls setState(STATE_NONE) twice,
        // once in connectionLost and once in dissconnect, but listener hears it only once.
        if (mState != state) {

            // 現在の状態を更新
            mState = state;

            // コールバックへ通知
            if( listener != null )
            {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Get current state of connection.<BR>
     * <BR>
     * 現在の接続状態を取得します。
     *
     * @return current state.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Connect to the specified resource.<BR>
     * <BR>
     * 指定リソースに接続してください。
     *
     * @param ResourceName identifier of Resource.<BR>
     *                        on this time, It is Mac Address
     *                        (identifier of リソース)<BR>
     *                        今回の場合はMacアドレス
     * @return true:succeed 成功  <BR>
     *         false:failed 失敗  <BR>
     */
    public synchronized boolean connect(String ResourceName) {

        if( mBluetoothManager == null )
        {
            Log.error("mBluetoothManagerがnull");
            return false;
        }

        //デバイス情報取得
        BluetoothDevice device = null ;
        try
        {
            device	= mBluetoothManager.getBluetoothDevice(ResourceName);
        }
        catch (IllegalArgumentException e)
        {
            // The exception is only printed; device stays null, and connect returns false below.
            e.printStackTrace();
        }

        if(device == null)
        {
            Log.error("device is null");
            return false;
        }

        // スキャン結果取得
        FCLBluetoothLEScanResultStore data = null;
        // Polls the shared scan-result store up to five times, waiting one second after each miss,
        // so a device that never appears gives false after about five seconds.
        for(int i = 0; i < 5; i++)
        {
            data = FCLBluetoothLEScanResultStore.getDeviceStoreMap().get(ResourceName);

            if(data != null)
            {
                break;
            }

            try
            {
                // wait releases this object's lock, so other synchronized methods such as getState
                // can run during the poll. An interrupt ends the wait early, and polling
                // continues.
                this.wait(1000);
            }
            catch (InterruptedException e)
            {
            }
        }

        if(data == null)
        {
            Log.error("data is null");
            return false;
        }
        if(data.thisScanResult == null)
        {
            Log.error("data.thisScanResult is null");
            return false;
        }

        // Peripheralデバイスを指定
        FCLBluetoothLEScanResultStore.setSelectedDevice(data.thisScanResult);
        // コンテキストを取得
        if(mBluetoothManager.getContext() == null)
        {
            Log.error("mBluetoothManager.getContext() is null");
            return false;
        }

        mContext = mBluetoothManager.getContext();
        Log.info("Register connection detection");
        // 接続完了通知の登録
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiverConnect,
                new IntentFilter("FDCNotificationStringFDCConnected"));

        // 切断通知の登録
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiverDisconnext,
                new IntentFilter("FDCNotificationStringBLEDisconnected"));

        // true means connecting has begun, not that the link is up; STATE_CONNECTED comes later
        // through mReceiverConnect.
        setState(STATE_CONNECTING);

        return true;
    }

    /**
     * Connect BLE gatt devices.<BR>
     * <BR>
     * Gattのデバイス系接続を行います
     */
    public void connectGatt() {
        FCLBluetoothLE.getInstance();
        FCLBluetoothLE.connectGatt();
    }

    /**
     * Disconnect to the specified resource.<BR>
     * <BR>
     * 指定リソースからの切断を行ってください。
     *
     */
    public synchronized void dissconnect() {

        Log.info("Start");

        // mContext is null if connect never reached registration, and then unregistering is
        // skipped.
        if(mContext != null)
        {
            Log.info("Unregister connection detection");
            // 接続完了通知の登録解除
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiverConnect);
            // 切断通知の登録解除
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiverDisconnext);
        }

        // 切断
        FCLBluetoothLE.getInstance();
        // The receivers are removed before this call, so the disconnect notice from a deliberate
        // disconnect is not handled as a lost connection.
        FCLBluetoothLE.disconnect();

        // Notifies listener only if the state was not already STATE_NONE.
        setState(STATE_NONE);

        Log.info("End");
    }

    @Override
    public boolean write(byte[] data, int timeout) {

        Log.error("write is not implemented");
        return false;
    }

    /**
     * データ送信
     *
     * @param data  データ
     * @return
     *      true:設定成功
     *      false:失敗
     *
     */
    public boolean write(byte[] data) {

        // 送信
        Log.info("before FCLBluetoothLE.getInstance().writeData");
        
        try {
        	// Sends the whole array from offset 0. A null array throws inside the try, so it gives
        	// false like any other failure.
        	FCLBluetoothLE.getInstance().writeData(data, 0, data.length);
        } catch (Exception e) {
        	Log.error(e.getMessage());
        	return false;
        }
        Log.info("after  FCLBluetoothLE.getInstance().writeData");
        
        return true;
    }
    
    //----------------------------------------------------------------------------------
    //     ボードキャスト
    //----------------------------------------------------------------------------------
    /**
     * 接続完了時のBroadCast情報を受け取ります。
     */
    private BroadcastReceiver mReceiverConnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.info("BLE connected");

            // Only deviceListener is told; mState and listener are not updated here.
            deviceListener.onStateChanged(BluetoothConnectionBLE.STATE_CONNECTED);
        }

    };

    /**
     * 通信断時のBroadCast情報を受け取ります。
     * <BR>ただし、切断操作による切断の場合は除きます。
     */
    private BroadcastReceiver mReceiverDisconnext = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.info("BLE disconnected");

            // connectionLost runs first, so listener hears onConnectionLost before dissconnect
            // unregisters this receiver.
            connectionLost();
            dissconnect();
        }
    };

    /**
     * 接続切断通知
     */
    private void connectionLost()
    {
        if (listener != null)
        {
            listener.onConnectionLost();
        }

        setState(STATE_NONE);
    }

    @Override
    public void setListener( ConnectionListener listener )
    {
        // Replaces the listener used by setState and connectionLost; unlike setState, this method
        // is not synchronized.
        this.listener = listener;
    }
}
