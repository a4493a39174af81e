package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface BatteryLevelCallback {
    void onCallback(int batteryLevel, int resultCode, int resultCodeExtended);
}
