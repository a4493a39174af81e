/*
 * Listener given each new state of the reader connection.
 */
package jp.co.galmemex.biz.util.rfid.reader;

public interface OnReaderStateChangedListener {

    void onReaderStateChanged(RFID_DEVICE_STATE newState);
}
