package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface TriggerSwModeCallback {
    void onCallback(int triggerSwMode, int resultCode, int resultCodeExtended);
}
