package jp.co.talvito.model;

/**
 * Stand-in for the TEC SDK's tag record: PC, CRC and user data in hex, and the RSSI index (0-255).
 */
public class TagPack {

    private final String pc;
    private final String crc;
    private final String userData;
    private final int rssi;

    public TagPack(String pc, String crc, String userData, int rssi) {
        this.pc = pc;
        this.crc = crc;
        this.userData = userData;
        this.rssi = rssi;
    }

    public String getTagPC() {
        return pc;
    }

    public String getTagCRC() {
        return crc;
    }

    public String getTagUserData() {
        return userData;
    }

    public int getTagRSSI() {
        return rssi;
    }
}
