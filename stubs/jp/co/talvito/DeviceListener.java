package jp.co.talvito;

/**
 * Stand-in for the TEC SDK's device listener: told when a BLE link reaches a new state.
 */
interface DeviceListener {

    void onStateChanged(int state);
}
