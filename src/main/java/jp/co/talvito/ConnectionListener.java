/*
 * Callback interface through which a listener is told of connection state changes, timeouts,
 * received packets, and connect, failure and loss events.
 */
package jp.co.talvito;

interface ConnectionListener {

    void onStateChanged(int state);

    void onTimeout(boolean communicationTimeout, boolean disconnect);

    void onReceivePacket(byte[] packet);

    void onConnected(String deviceType);

    void onConnectionFailed();

    void onConnectionLost();

}
