package jp.co.talvito.callback;

import java.util.HashMap;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface ReadBarcodeCallback {
    void onCallback(HashMap<String, String> result, int status, int param);
}
