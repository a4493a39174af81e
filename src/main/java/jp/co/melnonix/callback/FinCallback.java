package jp.co.melnonix.callback;

/**
 * Told that a search has ended: 0 and no error when stopped, else the reader's code and an Error.
 */
public interface FinCallback {

    void finCallback(int resultCode, Error e);
}
