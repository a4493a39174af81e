package jp.co.galmemex.biz.util.rfid.reader;

/**
 * Events of the TEC reader: a batch of tags, and the radar's position, RSSI and locked EPC.
 */
public interface OnTECScanStateChangedListener {

    void onTagScannedCompose();

    void onPositionMove(String angle, String power, String realAngle);

    void onRSSIChanged(String rssi);

    void onEPCLocked(String epc);

    void onScannerEvent(String s);
}
