package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A connection to one reader.
 */
public interface ReaderConnection {

    /**
     * Disconnects from the reader and frees what the connection holds.
     */
    void dispose();
}
