package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface ErrorEventHandler {
    void onEvent(int resultCode, int resultCodeExtended);
}
