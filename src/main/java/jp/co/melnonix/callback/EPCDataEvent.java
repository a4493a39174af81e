package jp.co.melnonix.callback;

/**
 * Told the EPC that a search by EPC list has chosen as its target.
 */
public interface EPCDataEvent {

    void dataEvent(String epcCode);
}
