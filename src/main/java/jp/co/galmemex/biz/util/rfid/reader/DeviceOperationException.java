package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A reader operation that failed; the message is the error text that the caller is given.
 */
public class DeviceOperationException extends RuntimeException {

    public DeviceOperationException(String message) {
        super(message);
    }
}
