/*
 * Carries one reader command through the library: its command string, its CommandType, a callback
 * object paired with a CallBackType, and a timeout. It can also hold tag filter bytes, an
 * individual index and a map of read values. The two longer constructors delegate to the
 * five-argument one and then set their extra fields. Fields a constructor does not set keep their
 * defaults: null filters, index 0 and a null read-value map. checkGeneralCommand sorts each
 * command type into a general group or the rest.
 */
package jp.co.talvito;

import java.util.HashMap;

class CommandBean {
    private String command;
    private CommandType commandType;
    /**
     * Held as plain Object, so nothing here checks that it matches callbackType.
     */
    private Object callback;
    private CallBackType callbackType;
    private int timeout;
    /**
     * Stays null unless the filter constructor is used; that constructor stores the caller's
     * arrays by reference, and the getters hand back those same arrays.
     */
    private byte[] filterID = null;
    private byte[] filterMask = null;
    /**
     * 0 unless the constructor that takes individualIndex is used.
     */
    private int individualIndex = 0;
    /**
     * The only field that can change after construction, through setReadValue; null until then.
     */
    private HashMap<String, Integer> readValue = null;

    public enum CommandType {
        CommandTypeDisableTag,
        CommandTypeReadTagID,
        CommandTypeReadTagContinius,
        CommandTypeReadUserDataTag,
        CommandTypeLockTag,
        CommandTypeUnlockTag,
        CommandTypeWriteTagData,
        CommandTypeWriteTagID,
        CommandTypeWriteTagAccessPassword,
        CommandTypeWriteTagKillPassword,
        CommandTypeReadConfiguration,
        CommandTypeWriteConfiguration,
        CommandTypeReadConfigurationForFrequency,
        CommandTypeWriteConfigurationForFrequency,
        CommandTypeGetRssi,
        CommandTypeGetFirmwareVer,
        CommandTypeSaveMemory,
        CommandTypeWriteMemory,
        CommandTypeReadMemory,
        CommandTypeGetCarrierSenseLevel,
        CommandTypeGetBatteryLevel,
        CommandTypeStartMonitoringTriggerSwState,
        CommandTypeBreakEnd,
        CommandTypeReadDataTagEx,
        CommandTypeStartReadBarcode,
        CommandTypeStopReadBarcode,
        CommandTypeReadTIDDataTag,
        CommandTypeBatteryRead,
        CommandTypeReadMemoryLong,
        CommandTypeWriteMemoryLong,
        CommandTypeFirmwareDLModeIn,
        CommandTypeStartTecBoot,
        CommandTypeEraseFirmwareProgram,
        CommandTypeSendText,
        CommandTypeWriteProgramData,
        CommandTypeCompleteDLFirmware,
        CommandTypeRestartFirmWare,
        CommandTypeGetBatteryLevelUF3000,
        CommandTypeMultiReadConfiguration,
        CommandTypeMultiWriteConfiguration,
        CommandTypeGetRssiCS2,
        CommandTypeStartReadTagEx,
        CommandTypeStopReadTagEx,
    }

    /**
     * Base constructor; the other two call it first, so every instance has these five fields set.
     */
    public CommandBean(String command, CommandType commandType, Object callback, CallBackType callbackType, int timeout){
        this.command = command;
        this.commandType = commandType;
        this.callback = callback;
        this.callbackType = callbackType;
        this.timeout = timeout;
    }

    /**
     * Either filter array may be null, which leaves that field at its default.
     */
    public CommandBean(String command, CommandType commandType, Object callback, CallBackType callbackType, byte[] filterID, byte[] filterMask, int timeout){
        this(command, commandType, callback, callbackType, timeout);
        this.filterID = filterID;
        this.filterMask = filterMask;
    }

    /**
     * Here individualIndex comes second, right after the command string, unlike the order in the
     * other constructors.
     */
    public CommandBean(String command, int individualIndex, CommandType commandType, Object callback, CallBackType callbackType, int timeout){
        this(command, commandType, callback, callbackType, timeout);
        this.individualIndex = individualIndex;
    }

    public enum CallBackType {
        CallBackTypeResultCallbackHandler,
        CallBackTypeResultTagCallbackHandler,
        CallBackTypeReadUserData,
        CallBackTypeConfigurationRead,
        CallBackTypeConfigurationWrite,
        CallBackTypeConfigurationReadForFrequency,
        CallBackTypeConfigurationWriteForFrequency,
        CallBackTypeRssiCallback,
        CallBackTypeFirmwareVerCallback,
        CallBackTypeWriteMemory,
        CallBackTypeReadMemory,
        CallBackTypeBatteryLevelCallback,
        CallBackTypeTriggerSwStateCallback,
        CallBackTypeStartReadBarcodeCallback,
        CallBackTypeStopReadBarcodeCallback,
        CallBackTypeReadTIDData,
        CallBackTypeBatteryReadCallback,
        CallBackTypeReadMemoryLong,
        CallBackTypeWriteMemoryLong,
        CallBackTypeConfigurationMultiRead,
        CallBackTypeConfigurationMultiWrite,
        CallBackTypeStartReadTagsEx,
    }

    public String getCommand(){
        return command;
    }

    public CommandType getCommandType(){
        return commandType;
    }

    public Object getCallback(){
        return callback;
    }

    public CallBackType getCallbackType(){
        return callbackType;
    }

    public int getTimeout(){
        return timeout;
    }

    public byte[] getFilterID() { return filterID; }

    public byte[] getFilterMask() { return filterMask; }

    public int getIndividualIndex() { return individualIndex; }

    public HashMap<String, Integer> getReadValue() { return readValue; }

    /**
     * Stores the given map itself, so later changes to that map show through getReadValue.
     */
    public void setReadValue(HashMap<String, Integer> value) {readValue = value;}

    /**
     * Returns true for exactly 22 command types, those in this condition. One example is
     * StopReadBarcode, which is true, while StartReadBarcode is false. Tag ID, tag data and
     * password writes, lock, unlock, disable and the firmware-download steps are all false. A null
     * commandType matches nothing and also gives false, with no exception, because only ==
     * comparisons are made.
     */
    public boolean checkGeneralCommand(){
        if (commandType == CommandType.CommandTypeStartMonitoringTriggerSwState ||
                commandType == CommandType.CommandTypeGetBatteryLevel ||
                commandType == CommandType.CommandTypeReadConfiguration ||
                commandType == CommandType.CommandTypeWriteConfiguration ||
                commandType == CommandType.CommandTypeMultiReadConfiguration ||
                commandType == CommandType.CommandTypeMultiWriteConfiguration ||
                commandType == CommandType.CommandTypeReadConfigurationForFrequency ||
                commandType == CommandType.CommandTypeWriteConfigurationForFrequency ||
                commandType == CommandType.CommandTypeGetRssi ||
                commandType == CommandType.CommandTypeGetRssiCS2 ||
                commandType == CommandType.CommandTypeGetFirmwareVer ||
                commandType == CommandType.CommandTypeSaveMemory ||
                commandType == CommandType.CommandTypeWriteMemory ||
                commandType == CommandType.CommandTypeReadMemory ||
                commandType == CommandType.CommandTypeGetCarrierSenseLevel ||
                commandType == CommandType.CommandTypeStopReadBarcode ||
                commandType == CommandType.CommandTypeBatteryRead ||
                commandType == CommandType.CommandTypeReadMemoryLong ||
                commandType == CommandType.CommandTypeWriteMemoryLong ||
                commandType == CommandType.CommandTypeStartReadTagEx ||
                commandType == CommandType.CommandTypeStopReadTagEx ||
                commandType == CommandType.CommandTypeGetBatteryLevelUF3000){
            return true;
        }else {
            return false;
        }
    }


}
