package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface AntennaPolarizationCallback {
    void onCallback(int polarization, int resultCode, int resultCodeExtended);
}
