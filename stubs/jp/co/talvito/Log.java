package jp.co.talvito;

/**
 * Stand-in for the TEC SDK's internal log: the messages go to android.util.Log.
 */
class Log {

    private static final String TAG = "TecRfidSuite";

    static void error(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    static void info(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }
}
