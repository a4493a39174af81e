package jp.co.talvito;

/**
 * Stand-in for the TEC SDK's base of a link to the reader: what BluetoothConnectionBLE overrides.
 */
abstract class AbstractConnection {

    public abstract boolean write(byte[] data, int timeout);

    public abstract void setListener(ConnectionListener listener);
}
