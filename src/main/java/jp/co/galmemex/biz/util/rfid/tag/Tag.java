package jp.co.galmemex.biz.util.rfid.tag;

import java.util.Map;

/**
 * A tag whose EPC has been decoded by the scheme that its header names.
 */
public abstract class Tag {

    /**
     * @param epcHex the EPC in hex
     * @return the header, the EPC's first byte
     */
    public static int getEpcHeader(String epcHex) {
        return Integer.parseInt(epcHex.substring(0, 2), 16);
    }

    /**
     * Puts the decoded fields into an event's parameters.
     */
    public abstract void writeToJSON(Map<String, Object> param);
}
