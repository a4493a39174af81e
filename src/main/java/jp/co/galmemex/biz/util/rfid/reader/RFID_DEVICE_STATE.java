package jp.co.galmemex.biz.util.rfid.reader;

/**
 * State of the reader connection as reported to OnReaderStateChangedListener.
 */
public enum RFID_DEVICE_STATE {
    Disconnected,
    Finding,
    Connected
}
