/*
 * Holds fixed initial values for a reader's properties, such as state, enable and claim flags,
 * result codes, read modes and availability states, as constants with no behavior.
 */
package jp.co.talvito;

class DefaultProperty {

    public static final int state = 1;

    public static final boolean deviceEnabled = false;

    public static final boolean dataEventEnabled = false;

    public static final boolean claimed = false;

    public static final int resultCode = 101;

    public static final int resultCodeExtended = 0;

    public static final int openResult = 0;

    public static final boolean continuousReadMode = false;

    public static final boolean continuousReadModeEx = false;

    public static final int readTimerInterval = 0;

    /**
     * These availability defaults and communicationMode take the int value, through getInt, of an
     * INDEFINITE or NONE constant in TecRfidSuite's nested types.
     */
    public static final int isAvailableScanner = TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt();

    public static final int isAvailableTagReadMode = TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt();

    public static final int isAvailableTruncate = TecRfidSuite.TruncateDecision.INDEFINITE_TRUNCATE_STATE.getInt();

    public static final int connectionState = 0;

    public static final int communicationMode = TecRfidSuite.CommunicationMode.COMMUNICATION_MODE_NONE.getInt();

    public static final boolean powerAutomaticAdjustmentContinuousReadMode = false;
}
