package jp.co.talvito;

/**
 * Stand-in for the TEC SDK's result code helper: it keeps the last extended code, which
 * TecRfidSuite.getResultCodeExtended answers, and gives back the result code.
 */
class Util {

    private static volatile int resultCodeExtended = DefaultProperty.resultCodeExtended;

    static int resultCodeSetter(int resultCode, int extended) {
        resultCodeExtended = extended;
        return resultCode;
    }

    static int getResultCodeExtended() {
        return resultCodeExtended;
    }
}
