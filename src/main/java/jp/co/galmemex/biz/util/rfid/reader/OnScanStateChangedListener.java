package jp.co.galmemex.biz.util.rfid.reader;

import jp.co.galmemex.biz.util.rfid.tag.Tag;

public interface OnScanStateChangedListener {

    /**
     * @param epcMetadata the decoded tag, or null
     * @param userData    the data read from the tag's memory
     * @param rssi        in dBm
     */
    void onTagScanned(String epc, Tag epcMetadata, String userData, float rssi);

    void onReadBarcode(int type, byte[] dataByte);

    void onScanTriggerStateChanged(boolean isPressed);
}
