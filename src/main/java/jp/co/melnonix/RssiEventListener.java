package jp.co.melnonix;

/**
 * Short range: told the target's level (0 to 15) each read, and -1 when it is lost.
 */
public interface RssiEventListener {

    void rssiEvent(int rssi);
}
