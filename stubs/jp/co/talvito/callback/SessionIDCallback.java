package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface SessionIDCallback {
    void onCallback(int sessionFlag, int resultCode, int resultCodeExtended);
}
