package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface QValueCallback {
    void onCallback(int qValue, int resultCode, int resultCodeExtended);
}
