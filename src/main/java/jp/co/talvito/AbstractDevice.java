/*
 * Declares, with no bodies, the full set of reader operations that a concrete device class must
 * provide. These cover connecting and disconnecting, getters and setters for radio and read
 * settings, and tag memory reads, writes, locks and selection. They also cover continuous tag and
 * barcode reading, trigger monitoring, battery and firmware queries, and clearing of input and
 * output. All but six members return an int, and most of them also take a callback or handler that
 * reports later. Long-running reads come in start/stop pairs: the start takes data and error
 * handlers, and the stop takes a ResultCallback. No state or required call order is set here.
 */
package jp.co.talvito;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvito.callback.AntennaDuplicateCheckCallback;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryExtendedDataCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.DoubleReadModeCallback;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.ExtendedEPCCallback;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.FilterInfoCallback;
import jp.co.talvito.callback.FirmwareVerCallback;
import jp.co.talvito.callback.FlagABCallback;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.MisreadingPreventionSettingsCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.RssiCallback;
import jp.co.talvito.callback.SavingEnergyCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TagReadModeCallback;
import jp.co.talvito.callback.ThermalControlCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.callback.USBChargingCallback;
import jp.co.talvito.model.TagPack;

/**
 * This is the package-private base of the device operations. Only classes in jp.co.talvito can
 * extend or refer to it.
 */
abstract class AbstractDevice {

    /**
     * The only member that returns a boolean; connect and dissconnect take no callback.
     */
    public abstract boolean connect(String identifier);
    public abstract void dissconnect();
    /**
     * Takes no arguments and returns nothing; it is one of six members that do not return an int.
     */
    public abstract void initExtendedEPCSetting();
    /**
     * Each getter takes its own callback type, and each setter takes a value and a ResultCallback;
     * this get/set shape repeats for the settings below.
     */
    public abstract int getPower(PowerCallback callback);
    public abstract int setPower(int value, final ResultCallback callback);
    /**
     * getRssiEx, getCarrierSenseLevel and getRssi all report through the same RssiCallback type.
     */
    public abstract int getRssiEx(RssiCallback callback);
    public abstract int getCarrierSenseLevel(RssiCallback callback);
    public abstract int getRssi(RssiCallback callback);
    public abstract int getQValue(QValueCallback callback);
    public abstract int setQValue(int value, ResultCallback callback);
    public abstract int getSessionID(SessionIDCallback callback);
    public abstract int setSessionID(int value, ResultCallback callback);
    public abstract int getFlagAB(FlagABCallback callback);
    public abstract int setFlagAB(int value, ResultCallback callback);
    public abstract int getFrequency(FrequencyCallback callback);
    /**
     * Unlike the single-value setters, this one takes a mode plus a list of integers.
     */
    public abstract int setFrequency(int mode, ArrayList<Integer> customFreqList, ResultCallback callback);
    public abstract int changeContinuousReadMode(int value, ResultCallback callback);
    public abstract int getTagReadMode(TagReadModeCallback callback);
    /**
     * Takes two ints, the read mode first and the check mode second.
     */
    public abstract int setTagReadMode(int readMode, int checkMode, ResultCallback callback);
    public abstract int getMisreadingPreventionSettings(MisreadingPreventionSettingsCallback callback);
    public abstract int setMisreadingPreventionSettings(int param, ResultCallback callback);
    public abstract int getDoubleReadMode(DoubleReadModeCallback callback);
    public abstract int setDoubleReadMode(int value, final ResultCallback callback);
    /**
     * Takes a filter mode ahead of its callback.
     */
    public abstract int getFilterInfo(int filterMode, FilterInfoCallback callback);
    public abstract int getSavingEnergy(SavingEnergyCallback callback);
    public abstract int setSavingEnergy(int value, ResultCallback callback);
    /**
     * getSdkOptions and setSdkOptions exchange string-to-string maps and take no callback.
     */
    public abstract int getSdkOptions(HashMap<String, String> responseMap);
    public abstract int setSdkOptions(HashMap<String, String> settingMap);
    public abstract int getThermalControl(ThermalControlCallback callback);
    public abstract int setThermalControl(int numValue, ResultCallback callback);
    public abstract int getUSBCharging(USBChargingCallback callback);
    public abstract int setUSBCharging(int mode, ResultCallback callback);
    public abstract int getFirmwareVer(FirmwareVerCallback callback);
    /**
     * The argument order is memory bank, address as a string, size, maskBit, password, sourceId,
     * option and then the callback.
     */
    public abstract int readTags(int memoryBank, String memoryAddress, int size,
                                 int maskBit, String password, String sourceId,
                                 int option, ResultTagCallback callback);
    /**
     * The write, lock, unlock and disable operations below all take a password and maskBit and end
     * with a ResultCallback. Their argument order differs, however: writeTagID puts size before
     * newId, and writeTagData puts memoryBank before newData.
     */
    public abstract int writeTagAccessPassword(String oldPassword, String newPassword, int maskBit, String sourceId, ResultCallback callback);
    public abstract int writeTagKillPassword(String oldPassword, String newPassword, int maskBit, String sourceId, ResultCallback callback);
    public abstract int writeTagID(String oldId, String password, int maskBit, int size, String newId, ResultCallback callback);
    public abstract int writeTagData(String oldData, String password, int maskBit, int memoryBank, String newData, ResultCallback callback);
    public abstract int lockTag(String password, int maskBit, String sourceId, int lockType, ResultCallback callback);
    public abstract int unlockTag(String password, int maskBit, String sourceId, int lockType, ResultCallback callback);
    /**
     * The multiple-selection forms take a regNo, except selectMultipleTagAllDisable, which takes
     * only a callback.
     */
    public abstract int selectTagEnable(String password, int maskBit, int action, ResultCallback callback);
    public abstract int selectTagDisable(ResultCallback callback);
    public abstract int selectMultipleTagEnable(int regNo, String password, int maskBit, int option, int action, ResultCallback callback);
    public abstract int selectMultipleTagDisable(int regNo, ResultCallback callback);
    public abstract int selectMultipleTagAllDisable(ResultCallback callback);
    public abstract int disableTag(String password, int maskBit, String sourceId, ResultCallback callback);
    public abstract int getTriggerSwMode(TriggerSwModeCallback callback);
    public abstract int setTriggerSwMode(int value, ResultCallback callback);
    /**
     * Reads the barcode trigger mode; its setter, setTriggerSwModeBarcode, is declared further
     * down.
     */
    public abstract int getTriggerSwModeBarcode(TriggerSwModeCallback callback);
    public abstract int saveMemory(ResultCallback callback);
    /**
     * The start operations take a DataEventHandler and an ErrorEventHandler instead of a
     * ResultCallback, and each has a stop that takes a ResultCallback.
     */
    public abstract int startReadTagsEx(int memoryBank, String memoryAddress, String sourceId,
                                        int option, int maskBit, int size, String stringValue,
                                        DataEventHandler eventDataHandler, ErrorEventHandler eventErrorHandler);
    public abstract int stopReadTagsEx(ResultCallback callback);
    public abstract int startReadTags(String memoryBank, String sourceId, int valueMax,
                                      DataEventHandler eventDataHandler, ErrorEventHandler eventErrorHandler);
    public abstract int stopReadTags(ResultCallback callback);
    /**
     * Takes an interval in milliseconds first, then a ResultCallback together with both event
     * handlers.
     */
    public abstract int startPowerAutomaticAdjustmentContinuousReadMode(int intervalMSec, ResultCallback callback,
                                                                        DataEventHandler eventDataHandler, ErrorEventHandler eventErrorHandler);
    public abstract int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback);
    public abstract int getReportExtendedEPC(ExtendedEPCCallback callback);
    public abstract int setReportExtendedEPC(int reportExEpc, int reportDateTime, int reportRSSIEx, ResultCallback callback);
    public abstract int setReportSuppliment(int value, ResultCallback callback);
    public abstract int getBatteryLevel(BatteryLevelCallback callback);
    /**
     * The only member that takes an Android Context; its stop takes a ReadBarcodeCallback rather
     * than a ResultCallback.
     */
    public abstract int startReadBarcode(ReadBarcodeCallback callback, Context context);
    public abstract int stopReadBarcode(ReadBarcodeCallback callback);
    public abstract int getAntennaDuplicateCheck(AntennaDuplicateCheckCallback callback);
    public abstract int setAntennaDuplicateCheck(int value, ResultCallback callback);
    public abstract int getAntennaPolarization(AntennaPolarizationCallback callback);
    public abstract int setAntennaPolarization(int value, ResultCallback callback);
    /**
     * Takes a map from strings to TagPack and no callback.
     */
    public abstract int takeContinuousTag(Map<String, TagPack> map);
    /**
     * Reports through a result handler and a separate event handler.
     */
    public abstract int updateFW(String path, FWUpdateResultCallbackHandler eventHandlerResult, FWUpdateEventHandler eventHandler);
    public abstract int getBatteryExtendedData(BatteryExtendedDataCallback callback);
    /**
     * Unlike the other starts, its stop returns void and takes an EndCallback.
     */
    public abstract int startMonitoringTriggerSwState(int value, TriggerEventHandler triggerEventHandler,
                                                      ErrorEventHandler errorEventHandler);
    public abstract void stopMonitoringTriggerSwState(EndCallback callback);
    public abstract int setWaveStrengthStage(int value, ResultCallback callback);
    public abstract int setTriggerSwModeBarcode(int value, ResultCallback callback);
    /**
     * setOpenDeviceName and fireDataEvntIfNeed return nothing, like dissconnect.
     */
    public abstract void setOpenDeviceName(String deviceName);
    public abstract void fireDataEvntIfNeed();
    /**
     * Takes a file path and a list of strings, with no callback.
     */
    public abstract int getFWFileVersion(String path, ArrayList<String> version);
    /**
     * clearOutput and clearInput take no arguments at all.
     */
    public abstract int clearOutput();
    public abstract int clearInput();
}
