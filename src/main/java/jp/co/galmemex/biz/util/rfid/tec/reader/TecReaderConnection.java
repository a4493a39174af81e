package jp.co.galmemex.biz.util.rfid.tec.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.melnonix.DeviceSensorListener;
import jp.co.melnonix.MelnoNix;
import jp.co.melnonix.PositionMoveEventListener;
import jp.co.melnonix.RssiEventListener;
import jp.co.melnonix.callback.EPCDataEvent;
import jp.co.melnonix.callback.FinCallback;
import jp.co.melnonix.callback.SettingEndEvent;
import jp.co.melnonix.callback.TriggerOffEvent;
import jp.co.melnonix.callback.TriggerOnEvent;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnTECScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;
import jp.co.galmemex.biz.util.rfid.tag.Tag;
import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.ConnectionEventHandler;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.model.TagPack;

/**
 * Drives one reader connection: open and claim in the constructor, tag reads and writes, lock and
 * kill, radio settings, and radar search through MelnoNix. mLib is static, so every
 * instance uses the same library object, and dispose() of one closes it for all. Listener calls
 * are always posted to the main looper. The blocking getters and writes all share one m_waitFlg,
 * so two of them must not run at once.
 */
public final class TecReaderConnection implements ReaderConnection, PositionMoveEventListener, DeviceSensorListener, RssiEventListener {

    // region 定数

    /** ログファイル出力用 */
    LogClass mLogClass = null;

    /** コールバック待ち時間 (msec) */
    public final static int CALLBACK_MAXTIME       = 10 * 1000;
    /**
     * Upper bound for every polling wait below: each loop sleeps 500 ms and stops once the counter
     * passes 10 000, so a wait that never sees its callback lasts 21 sleeps, about 10.5 s.
     * CALLBACK_MAXTIME, by contrast, is handed to the library itself.
     */
    private final static int SDK_TIMEOUT           = 10 * 1000;
    /**
     * Passed unchanged as the timeout argument of readTags in startReadTag.
     */
    private final static int READTAG_TIMEOUT       = -1;
    /**
     * Filter size in bytes, 128 bits: setTagAccessMask pads the filter data to 32 hex digits and
     * builds a mask of this many bytes, and matchFilter never compares more than this many leading
     * bytes.
     */
    private final static int FILTER_LENGTH         = 16;
    /**
     * Memory bank codes. Only BANK_EPC and BANK_USER are accepted by startReadTag and
     * setTagAccessMask; startWriteTag also handles BANK_RESERVED for passwords, and any other bank
     * there writes nothing.
     */
    private final static int BANK_RESERVED         = 0;
    private final static int BANK_EPC              = 1;
    private final static int BANK_TID              = 2;
    private final static int BANK_USER             = 3;

    /** 機種情報 */
    private final static String DEVICENAME_UF2200  = "UF-2200";
    /**
     * Model names passed to open(): deviceClass 0 selects UF-2200 and 1 selects UF-3000; any other
     * class makes the constructor throw ERR003.
     */
    private final static String DEVICENAME_UF3000  = "UF-3000";

    /** トリガ状態監視間隔(msec) */
    public final static int INTERVAL            = 500;

    /** SDKログ 出力項目 */
    private final static boolean SETTINGS_LOG_OUTPUT     = false;

    //読み取りモード
    public static final int READEVENT_SEQUENCE  = 0;//逐次読み取りモード
    /**
     * In compose mode onReadEvent stores the whole batch for getTagList and skips decoding,
     * filtering, duplicate checks and the beep.
     */
    public static final int READEVENT_COMPOSE   = 1;//複数読み取りモード

    public final static String KEY_TARGET         = "target";
    public final static String KEY_EPCLIST        = "epclist";
    public final static String KEY_EXCLUSIONLIST  = "exclusionlist";
    public final static String KEY_SELECTED_EPC   = "isSelectedEPC";

    /**
     * Name of the private SharedPreferences file read in settingFixFinderLiblary; the
     * SEARCH_FW_MODE entry in it becomes melnoNix.fwMode, 1 when absent.
     */
    public static final String SEARCH_PREFS = "serchprefs";
    public static final String SEARCH_RADAR_DRAW_MODE = "Config_Radar_DrawMode";
    public static final String SEARCH_FW_MODE = "Config_FWMode";

    private static final int TEC_CARRIERSENSEERROR = 19;
    private static final int TEC_TAGDATAFULLBUFFERERROR = 65;
    private static final int TEC_WAVEOUTPUTBLOCKERROR = 21;

    // endregion

    // TECライブラリクラス
    private final static TecRfidSuite mLib = TecRfidSuite.getInstance();

    private final OnReaderStateChangedListener mReaderStateChangedListener;

    private final OnScanStateChangedListener mScanListener;
    private final OnTECScanStateChangedListener mTecListener;
    private final Handler mHandlerForListener = new Handler(Looper.getMainLooper());

    // 探索ライブラリ
    private MelnoNix melnoNix;
    /**
     * Beep volume for MelnoNix, set by startRadarEx to the caller's value when strictly between 0
     * and 1 and to 0.1 otherwise.
     */
    private double mvol;
    /**
     * Set true by the first positionMoveEvent of a search and cleared by the stopRadar callback.
     */
    private boolean startPositionMoveEvent = false;
    /**
     * Guards startRadarEx against a second start and stopRadar against stopping nothing; it
     * becomes true only when the search call returns 0, and is cleared by stopRadar or by a
     * nonzero result in a search FinCallback.
     */
    private boolean mIsStartedSearch = false;
    private ArrayList<String> mExclusionList = null;
    private TecRfidSuite mmLib = null;
    private boolean isSelectedEPC = true;
    private ArrayList<String> mEpcCodeList = null;

    // 読み取り設定値
    private int mReadMemoryType;
    /**
     * Read parameters stored by startInventoryTag and startReadTag. onReadEvent uses the bank,
     * offset and count, counted in 16-bit words, to cut extractMatchData out of each tag, and the
     * readTags callback passes all four back to startReadTag to restart reading.
     */
    private int mReadPassword;
    private int mReadWordCount;
    private int mReadWordOffset;
    /**
     * Chooses how onReadEvent hands results out; changed only through setReadEventMode, which
     * ignores values other than the two READEVENT constants.
     */
    private int mReadEventMode = READEVENT_SEQUENCE;
    /**
     * Trigger switch mode, 3 unless setTriggerMode chooses 1 or 2; it is sent to the reader at
     * connect time and again at each start of reading or search.
     */
    private int mTriggerMode = 3;
    /**
     * Reused option map: the connect thread fills it from the library with getOptions, overrides
     * the two log keys and writes it back, so the other options keep their current values.
     */
    private HashMap<String, Integer> mOptions = new HashMap<>();

    /**
     * インスタンス生成。
     *
     * @param context
     * @param deviceNamePattern MACアドレス、またはペアリング済みデバイス名の正規表現
     * @param deviceClass 0:UF-2200, 1:UF-3000
     * @param readerStateChangedListener
     * @param scanListener
     * @param tecListener
     * @throws DeviceOperationException
     */
    public TecReaderConnection(Context context, String deviceNamePattern, int deviceClass,
                               OnReaderStateChangedListener readerStateChangedListener,
                               OnScanStateChangedListener scanListener,
                               OnTECScanStateChangedListener tecListener) throws DeviceOperationException {

        mContext = context;
        mReaderStateChangedListener = readerStateChangedListener;
        mScanListener = scanListener;
        mTecListener = tecListener;

        //Rssi変換値テーブル設定。
        setRssiTable();

        // Finding is posted before any Bluetooth lookup, so the listener sees it first; the
        // Connected or Disconnected that follows comes from the thread started at the end of the
        // constructor.
        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Finding));

        // Opening the log here gives WriteLogD a writer for everything that follows, and the ini
        // values it loads decide the SDK log options set after the claim.
        LogOpen();

        // Stays null when no pattern is given, when the pattern is not a valid regex, or when no
        // bonded device name matches; claimDevice then receives null.
        String deviceMac = null;
        if (deviceNamePattern != null) {
            // "11:22:33:44:55:66" の形式をチェック
            if (deviceNamePattern.matches("[0-9a-fA-F][0-9a-fA-F](:[0-9a-fA-F][0-9a-fA-F]){5}")) {
                // Text in the six-hex-pair form checked above is taken as the address as typed,
                // without looking at bonded devices.
                deviceMac = deviceNamePattern;
            } else {
                // ペアリング済みデバイスから名前が一致するものを探す（最後に一致したもの）
                final BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                // Only devices already bonded with this phone are searched, so an unpaired reader
                // cannot be found by name.
                final Set<BluetoothDevice> devices = manager.getAdapter().getBondedDevices();

                Pattern pattern = null;
                // A pattern that fails to compile is swallowed here and leaves deviceMac null
                // instead of throwing.
                try {
                    pattern = Pattern.compile(deviceNamePattern);
                } catch (PatternSyntaxException e) {
                }
                if (pattern != null) {
                    // Names must match the whole pattern, so "UF" alone does not match a device
                    // named UF-3000 while "UF.*" does; the loop does not stop at a hit.
                    for (BluetoothDevice device : devices) {
                        String name = device.getName();
                        if (name != null && pattern.matcher(name).matches()) {
                            deviceMac = device.getAddress();
                        }
                    }
                }
            }
        }
        Log.i("tecs", "DeviceNamePattern = " + deviceNamePattern);
        Log.i("tecs", "DeviceMacAddress = " + deviceMac);

        // ret stays 0 when the library is not in state 1, so open() is skipped and the code goes
        // straight to claiming; state 1 is also what deviceDisConnect treats as already closed.
        int ret = 0;
        if(mLib.getState() == 1) {
            switch (deviceClass) {
                case 0:
                    // Open処理を実行
                    ret = mLib.open(DEVICENAME_UF2200, mContext);
                    break;
                case 1:
                    // Open処理を実行
                    ret = mLib.open(DEVICENAME_UF3000, mContext);
                    break;
                default:
                    ret = -1;
                    break;
            }

            // A failed open throws ERR003 from the constructor before any thread is started, so
            // nothing follows the Finding already posted.
            if (ret != 0) {
                Log.w("tecs","Connect Error Code = " + ret);
                throw new DeviceOperationException(context.getString(R.string.ERR003));
            }
        }

        if(ret != 0) {
            throw new DeviceOperationException(context.getString(R.string.ERR003));
        }

        // Copied into an effectively final local so the Runnable below can capture it.
        final String claimDeviceAddress = deviceMac;

        Runnable run = new Runnable(){
            @Override
            public void run() {

                // Each stage runs only after the previous one returned 0: claim, enable, optional
                // model check, log options, trigger mode, trigger monitoring. The first failure
                // posts Disconnected and ends the thread. mConnectionEventCallback, registered by
                // the claim, reports later drops.
                int resultCode = -1;
                // 接続待ち受け
                resultCode = mLib.claimDevice(claimDeviceAddress, mConnectionEventCallback);
                if (resultCode == 0) {
                    resultCode = setDeviceEnabled(true);
                    if (resultCode == 0) {
                        // The model check runs only when the library reports either the scanner or
                        // the tag read mode as undetermined; otherwise the thread goes straight to
                        // the log options.
                        int isAvailableScanner = mLib.getIsAvailableScanner();
                        int isAvailableModel = mLib.getIsAvailableTagReadMode();
                        if (isAvailableScanner == TecRfidSuite.ScannerDecision.INDEFINITE_SCANNER_STATE.getInt() ||
                                isAvailableModel == TecRfidSuite.TagReadModeDecision.INDEFINITE_TAGREADMODE_STATE.getInt()) {
                            resultCode = mLib.enableModelCheckProperty(new ResultCallback() {
                                @Override
                                public void onCallback(int resultCode, int resultCodeExtended) {
                                    // This callback runs apart from the connect thread, which goes
                                    // on once the request returns 0 and may already have posted
                                    // Connected, so a failed check can reach the listener as
                                    // Disconnected after Connected.
                                    if (resultCode == 0) {
                                        Log.i("tecs", "ModelCheck OK.");
                                    } else {
                                        Log.w("tecs", " ModelCheck Error Code = " + resultCode + " / resultCodeExtended=" + resultCodeExtended);
                                        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                                    }
                                }
                            });
                            // A refused model check request ends the thread with Disconnected and
                            // skips the log, trigger and monitoring setup.
                            if (resultCode != 0) {
                                Log.w("tecs", "ModelCheck Error");
                                mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                                return;
                            }
                        }
                        // Lib Log出力設定。
                        mLib.getOptions(mOptions);
                        // mLogClass is null only once LogClose has run, for example after
                        // dispose(); then the fixed values 2 and 2 are used in place of the ini
                        // values, whose defaults are output 1 and level 2.
                        if (mLogClass == null) {
                            mOptions.put("LogOutput", 2);
                            mOptions.put("LogLevel", 2);
                        } else {
                            mOptions.put("LogOutput", mLogClass.sdkLogOutput());
                            mOptions.put("LogLevel", mLogClass.sdkLogLevel());
                        }
                        mLib.setOptions(mOptions);
                        // Sends the current mTriggerMode; a later setTriggerMode reaches the
                        // reader only at the next start of reading or search, which sends it
                        // again.
                        resultCode = mLib.setTriggerSwMode(mTriggerMode, new ResultCallback() {
                            @Override
                            public void onCallback(int resultCode, int resultCodeExtended) {
                            }
                        });
                        // Monitoring starts here only if setTriggerMonitoring(true) ran before the
                        // connection finished; otherwise that method starts it itself.
                        if (mTriggerMonitoring == true) {
                            mLib.startMonitoringTriggerSwState(INTERVAL, mTriggerEventCallback, mErrorEvent);
                        }

                        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Connected));
                    } else {
                        Log.w("tecs", "Enable Error Code = " + resultCode);
                        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                    }
                } else {
                    Log.w("tecs", "Claim Error Code = " + resultCode);
                    mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                }
            }
        };
        // The constructor returns at once, and callers learn the outcome only through the posted
        // Connected or Disconnected.
        new Thread(run).start();
    }

    /**
     * トリガモードの取得。
     */
    public int getTriggerMode() {
        return mTriggerMode;
    }

    /**
     * デバッグ用タグ件数を設定
     *
     * @param tagCount タグ件数 (0～8999)
     */
    public void setDebugTagCount(int tagCount) {
        // Values outside 0 to 8999 are ignored and keep the previous count, which starts at 0.
        if (tagCount >= 0 && tagCount <= 8999)
            mDebugTagCount = tagCount;
    }

    /**
     * 再読み取り不可の設定時に、既に読み取ったEPCかどうかを判定。
     *
     * @param epcStr
     */
    public boolean existsEpcTable(String epcStr) {
        // Answers true only while no-repeat is on; with it off every EPC reports false even though
        // onReadEvent keeps adding to m_epcTable. The lookup is a linear search of the list.
        return mTagAccessOnce == true && m_epcTable.contains(epcStr);
    }

    /**
     * 読み取り結果のEPC一覧を取得。
     *
     * @return
     */
    public ArrayList<String> getEpcTable() {
        // Returns the live list, not a copy, so the caller sees later additions and clears, and
        // any change it makes affects the duplicate check.
        return m_epcTable;
    }

    /**
     * Compares the tag bytes with the filter under the mask, byte by byte, and fails at the first
     * differing masked bit. Only the first min(tag length, 16) bytes are compared, so mask bytes
     * beyond a short tag are ignored; a 10-byte tag is matched against mask bytes 0 to 9 only.
     */
    private static boolean matchFilter(byte[] tagData, byte[] filterData, byte[] filterMask) {
        int len = Math.min(tagData.length, FILTER_LENGTH);

        boolean ret = true;
        for (int i = 0; i < len; i++) {
            // For tag byte 0x35, filter 0x30 and mask 0xF0: 0x35 & 0xF0 is 0x30, equal to 0x30 &
            // 0xF0, so the byte matches; with mask 0xFF it would not.
            byte tmp = (byte) (tagData[i] & filterMask[i]);
            if (tmp != (filterData[i] & filterMask[i])) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * デバイス切断処理
     */
    private void deviceDisConnect() {

        // Tears down in reverse of setup: disable, release the claim, then close the library. Each
        // step runs only if the library state says it is still needed, so a half-finished setup
        // skips what never happened.
        if(isDeviceEnabled() == true) {
            setDeviceEnabled(false);
        }
        if(isClaimed() == true) {
            WriteLogD("DBMODE:", "releaseDevice:in");
            int resultCode = mLib.releaseDevice();
            WriteLogD("DBMODE:", "releaseDevice:out:" + resultCode);
        }
        // State 1 is the one in which the constructor opens the library, so close() is skipped
        // there.
        if(1 != getState()) {
            WriteLogD("DBMODE:", "sdk close:in");
            int resultCode= mLib.close();
            WriteLogD("DBMODE:", "sdk close:out:" + resultCode);
        }

        // Disconnected is posted whether or not any step ran or succeeded.
        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
    }

    private Context mContext;
    /**
     * Passed to readTags as the filter id and mask in startReadTag; they are separate from the
     * byte filter set by setTagAccessMask, which onReadEvent applies afterwards in software.
     */
    private String mFiltermask = "0000000000000000";
    private String mFilterID = "0000000000000000";

    //タグ読み取り結果
    private HashMap<String, TagPack> mReadTagList = null;

    /** デバッグ用タグ件数 */
    private int mDebugTagCount = 0;

    /**
     * Runs on whatever thread the library uses for callbacks. In sequence mode each tag goes
     * through decoding, RSSI conversion, extraction, the filter and the duplicate check and is
     * then reported alone; in compose mode the map is kept whole for getTagList. Either way data
     * events are enabled again at the end unless a stop was requested.
     */
    private void onReadEvent(final int modeAccess, final HashMap<String, TagPack> tagMap) {

        //読み取り結果を呼び出し元に返却。

        WriteLogD("DBMODE:","onReadEvent:in");
        // An empty or null batch reports nothing but still re-enables data events, so reading goes
        // on.
        if (tagMap == null || tagMap.isEmpty()) {
            WriteLogD("DBMODE:","onReadEvent:tagList is empty.");
            if (m_stopRequest == false) {
                WriteLogD("DBMODE:","onReadEvent:setDataEventEnabled:in");
                WriteLogD("DBMODE:","onReadEvent:setDataEventEnabled:out:"+ mLib.setDataEventEnabled(true));
            }
            return;
        }

        if (mReadEventMode == READEVENT_SEQUENCE) {

            for (Map.Entry<String,TagPack> pack : tagMap.entrySet()) {

                //タグ情報の分解。
                TagPack tagPack = pack.getValue();
                // The upper-cased map key is used as the EPC everywhere below, including the
                // duplicate table, so keys differing only in case count as the same tag.
                String epcTag = pack.getKey().toUpperCase();
                String pcValue = tagPack.getTagPC().toUpperCase();
                String crcValue = tagPack.getTagCRC().toUpperCase();
                String epcValue = epcTag;
                String userData = tagPack.getTagUserData().toUpperCase();

                // CRC, PC and EPC are joined in that order; both the word extraction and an
                // EPC-bank filter count positions from the start of this string, not from the EPC.
                String tagPcEpc = crcValue + pcValue + epcValue;

                /* SGTIN-96ヘッダ(0x30)のEPCのみデコードする */
                Tag tag = null;
                // Decoding happens only after setTagDecode(true) and only for EPCs with header
                // 0x30; every other tag is reported with a null Tag.
                if (m_isTagDecode) {
                    if (epcTag.length() >= 2) {
                        if (Tag.getEpcHeader(epcTag) == 0x30) {
                            tag = SGTIN96Tag.parse(epcTag);
                        }
                    }
                }

                //RSSIの値をdBm換算テーブルで変換する
                int rssi = tagPack.getTagRSSI();
                // The raw RSSI indexes the 256-entry table built by setRssiTable, so it has to lie
                // in 0 to 255.
                double rssiDbm = mrssi[rssi];
                final float rssi_recalc = (float) rssiDbm;

                String extractMatchData;
                /* Mode別MatchDataの置き換え */
                if(mReadMemoryType == BANK_EPC) {//Mode == EPC
                    // [CRC + PC + EPC] の内から抽出すべきデータを取り出す。
                    // A word is four hex digits.
                    if (tagPcEpc.length() >= (mReadWordOffset * 4 + mReadWordCount * 4)) {
                        // Example: offset 2 and count 6 take characters 8 to 31, the 24 digits
                        // after an eight-digit CRC and PC. A count of 0, as set by
                        // startInventoryTag, gives an empty string, and a range past the end of
                        // the string also gives an empty string instead of throwing.
                        extractMatchData = tagPcEpc.substring(mReadWordOffset * 4, mReadWordOffset * 4 + mReadWordCount * 4);
                    } else {
                        extractMatchData = "";
                    }
                } else if(mReadMemoryType == BANK_USER) { //Mode == User
                    // In the user bank the whole user data is reported; offset and count are not
                    // applied to it here.
                    userData = userData.toUpperCase();
                    extractMatchData = userData;
                } else {
                    // Any other bank, such as the initial 0 before any start call, gives empty
                    // match data.
                    extractMatchData = "";
                }

                /* フィルタ処理*/
                // Read once: clearTagAccessMask may null the fields on another thread meanwhile.
                byte[] filterData = mFilterData;
                byte[] filterMask = mFilterMask;
                // A filter is active only while both arrays are set; setTagAccessMask sets both
                // and clearTagAccessMask nulls both.
                if ((filterData != null) && (filterMask != null)) {//フィルタ設定あり
                    String matchData = "";
                    switch (mFilterTarget) {//フィルタ対象はEPC or USER
                        case BANK_EPC:
                            matchData = tagPcEpc;
                            break;
                        case BANK_USER:
                            matchData = userData;
                            break;
                        default:
                            break;
                    }
                    // A tag with nothing to match, such as one without user data under a user-bank
                    // filter, is dropped.
                    if (matchData.equals("")) {
                        continue;
                    }
                    // The hex text becomes bytes compared from its first byte, so for the EPC bank
                    // filter bit positions count from the first CRC bit.
                    byte[] matchDataByte = BinaryConverter.toBytes(matchData);
                    if (matchFilter(matchDataByte, filterData, filterMask) == false) {
                        continue;
                    }
                }//endif Filter

                /* 重複チェック */
                if (existsEpcTable(epcTag)) {//既読EPCここで除外
                    // Tags dropped by the filter never reach m_epcTable, so they can still be
                    // reported later once the filter changes.
                    continue;
                }
                // Recorded even when no-repeat is off, so the list grows with every report,
                // duplicates included, until clearAccessTagList.
                m_epcTable.add(epcTag);

                // One beep per tag reported, on the DTMF stream whose volume setBuzzerVolume
                // controls.
                playBuzzer();

                //戻り値出力準備
                final String inputEpc = epcTag;
                // tag is reassigned above and so cannot be captured by the lambda directly; these
                // final copies can.
                final Tag tag_final = tag;
                final String extractMatchData_final = extractMatchData;
                mHandlerForListener.post(() -> mScanListener.onTagScanned(inputEpc, tag_final, extractMatchData_final, rssi_recalc));
            }//end for

        } else if (mReadEventMode == READEVENT_COMPOSE) {
            // The map is kept by reference and replaced by the next batch, so getTagList returns
            // only the latest batch, not a running total.
            mReadTagList = tagMap;
            mHandlerForListener.post(() -> mTecListener.onTagScannedCompose());
        }

        // Checked after the batch is handled, so a stop requested while the batch was in progress
        // leaves data events disabled.
        if (m_stopRequest == false) {
            WriteLogD("DBMODE:","onReadEvent:setDataEventEnabled:in");
            mLib.setDataEventEnabled(true);
            WriteLogD("DBMODE:","onReadEvent:setDataEventEnabled:out");
        }
    }

    /**
     * 複数読み取りモードの読み取り結果を取得。
     *
     * @return
     */
    public HashMap<String, TagPack> getTagList() {
        // null until the first compose-mode batch arrives.
        return mReadTagList;
    }

    /**
     * ブザーを実行する
     */
    public void playBuzzer() {
        // Any failure is swallowed, so a missing or released tone generator never interrupts tag
        // handling.
        try {
            m_buzzer.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        } catch (Exception e) {
        }
    }

    /**
     * デバイスの状態取得
     */
    protected int getState() {
        // These state wrappers only add log lines; mLib is shared, so they report the single
        // library object's state, not this instance's.
        int resultCode = -1;

        WriteLogD("DBMODE:","getState:in");
        resultCode = mLib.getState();
        WriteLogD("DBMODE:","getState:out:state=" + resultCode);

        return resultCode;
    }

    /**
     * デバイスのクレーム状態を取得
     *
     * @return 接続中：true, 非接続：false
     */
    protected boolean isClaimed() {
        boolean resultCode = false;

        WriteLogD("DBMODE:","isClaimed:in");
        resultCode = mLib.isClaimed();
        WriteLogD("DBMODE:", "isClaimed:out:" + resultCode);

        return resultCode;
    }

    /**
     * デバイスの使用可否状態を取得
     *
     * @return 使用可能：true, 使用不可：false
     */
    protected boolean isDeviceEnabled() {
        boolean resultCode = false;

        WriteLogD("DBMODE:","isDeviceEnabled:in");
        resultCode = mLib.isDeviceEnabled();
        WriteLogD("DBMODE:","isDeviceEnabled:out:"+ resultCode);

        return resultCode;
    }

    /**
     * デバイス使用可否の設定
     * @param enable　使用可：true, 使用不可：false
     * @return
     */
    protected int setDeviceEnabled(boolean enable) {
        int resultCode = -1;
        if (enable == true) {
            WriteLogD("DBMODE:","setDeviceEnabled:in");
            resultCode = mLib.setDeviceEnabled(true);
            WriteLogD("DBMODE:","setDeviceEnabled:out:"+ resultCode +" resultExtendedCode = "+ mLib.getResultCodeExtended());
        } else {
            WriteLogD("DBMODE:","setDeviceEnabled:in");
            resultCode = mLib.setDeviceEnabled(false);
            WriteLogD("DBMODE:","setDeviceEnabled:out:"+ resultCode + " resultExtendedCode = " + mLib.getResultCodeExtended());
        }
        return resultCode;
    }

    // タグのデコードを行うかの設定
    private boolean m_isTagDecode = false;

    /**
     * Takes effect from the next tag handled by onReadEvent; compose-mode batches are never
     * decoded.
     */
    public void setTagDecode(boolean isTagDecode) {
        m_isTagDecode = isTagDecode;
        return;
    }

    // コールバック待ちフラグ
    private AtomicBoolean m_waitFlg = new AtomicBoolean(false);

    // 読み取り済みのEPCコード
    private ArrayList<String> m_epcTable = new ArrayList<>();
    /**
     * Set through setNoRepeat; when true, existsEpcTable drops any EPC already in m_epcTable.
     */
    private boolean mTagAccessOnce = false;

    // 読み取り停止要求フラグ
    private boolean m_stopRequest = false;

    /**
     * 読み取り済みのEPCコードをクリアする
     */
    public void clearAccessTagList() {
        // Emptying the table lets every EPC be reported once more under no-repeat.
        m_epcTable.clear();
    }

    /**
     * Registered by startInventoryTag; each batch is handled under the current mReadEventMode.
     */
    private DataEventHandler mDataEvent =
            new DataEventHandler() {

                @Override
                public void onEvent(HashMap<String, TagPack> tagList) {
                    onReadEvent(READEVENT_SEQUENCE, tagList);
                }

            };

    /**
     * Given to startReadTags and to trigger monitoring; errors are only logged and no reading
     * state changes.
     */
    private ErrorEventHandler mErrorEvent =
            new ErrorEventHandler() {

                @Override
                public void onEvent(int resultCode, int resultCodeExtended) {
                    WriteLogD("DBMODE:","ErrorEventHandler:onEvent:resultCode = " + resultCode + " resultCodeExtended = "+ resultCodeExtended);

                }

            };

    //接続継続監視用コールバック。
    private ConnectionEventHandler mConnectionEventCallback =
            new ConnectionEventHandler() {

                @Override
                public void onEvent(int state) {

                    WriteLogD("DBMODE:","ConnectionEventHandler:onEvent:state = " + state);

                    // State 2 alone becomes Disconnected for the listener; every other state is
                    // only logged.
                    if (state == 2) {
                        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                    }
                }

            };

    // トリガ状態監視用コールバック。
    private TriggerEventHandler mTriggerEventCallback =
            new TriggerEventHandler() {

                @Override
                public void onEvent(int triggerSwState) {
                    WriteLogD("DBMODE:","TriggerEventHandler:onEvent:triggerSwState = " + triggerSwState);

                    // Any nonzero switch state is reported as true, zero as false.
                    mHandlerForListener.post(() -> mScanListener.onScanTriggerStateChanged(triggerSwState != 0));
                }

            };

    /**
     * タグ情報の逐次読み取りモード。
     *
     * @param baseTime
     */
    public void startInventoryTag(final int baseTime){

        int resultCode = -1;

        // 設定値の保存
        mReadMemoryType = BANK_EPC;
        // Zero offset and count make onReadEvent report an empty extractMatchData for every tag in
        // this mode.
        mReadWordOffset = 0;
        mReadWordCount  = 0;

        WriteLogD("DBMODE:","setTriggerSwMode:in:Trigger Mode:" + mTriggerMode);
        // mTriggerMode is sent again before each start, so a setTriggerMode call since the last
        // start takes effect here.
        resultCode = mLib.setTriggerSwMode(mTriggerMode,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","setTriggerSwMode:callback:resultCode =" + resultCode + ", extended = " + resultCodeExtended);
                    }
                }
        );
        WriteLogD("DBMODE:","setTriggerSwMode:out:" + resultCode);

        // RFIDタグ読み取りを開始
        int	timeout = baseTime;

        WriteLogD("DBMODE:","startReadTags(Inventory):in");
        // baseTime is passed through as the library timeout for this inventory run.
        resultCode = mLib.startReadTags("00000000", "00000000",
                timeout,
                mDataEvent,
                mErrorEvent);
        WriteLogD("DBMODE:","startReadTags(Inventory):out:"+ resultCode);

        // m_stopRequest is cleared before events are enabled, so onReadEvent keeps re-enabling
        // them after each batch.
        m_stopRequest = false;

        mLib.setDataEventEnabled(true);
    }

    /**
     * タグのデータ情報読み取り処理
     */
    public void startReadTag(
            int memoryType, int wordOffset, int wordCount, int readPassword){

        //エラーチェック
        if ( memoryType != BANK_USER
                && memoryType != BANK_EPC ) {
            // Only the EPC and user banks can be read; TID and reserved give ERR005, as do
            // negative count, password or offset.
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if ( wordCount < 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if ( readPassword < 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if ( wordOffset < 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        int resultCode = -1;

        // Stored before the call so the readTags callback can restart with the same values and
        // onReadEvent can cut extractMatchData from them.
        mReadMemoryType = memoryType;
        mReadWordOffset = wordOffset;
        mReadWordCount  = wordCount;
        mReadPassword   = readPassword;

        // Cleared before starting so the callback's restart loop runs until stopReadTag sets the
        // flag again.
        m_stopRequest = false;

        WriteLogD("DBMODE:","setTriggerSwMode:in:Trigger Mode:" + mTriggerMode);
        resultCode = mLib.setTriggerSwMode(mTriggerMode,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","setTriggerSwMode:callback:resultCode =" + resultCode + ", extended = " + resultCodeExtended);
                    }
                }
        );
        WriteLogD("DBMODE:","setTriggerSwMode:out:"+ resultCode);
        WriteLogD("DBMODE:","readTags:in");
        // Offset and count are passed in bytes, two a word.
        mLib.readTags(4, null, mFilterID, mFiltermask, mReadWordOffset * 2, mReadWordCount * 2, READTAG_TIMEOUT,
                new ResultTagCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList) {
                        // Each completed read goes to onReadEvent, and then, unless a stop was
                        // requested, startReadTag is called again from inside the callback, so
                        // reading continues in a loop with the stored parameters.
                        onReadEvent(READEVENT_COMPOSE, tagList);

                        // 停止要求がなければ読み取りを継続
                        if (!m_stopRequest)
                            startReadTag(mReadMemoryType, mReadWordOffset, mReadWordCount, mReadPassword);
                    }
                }
        );
        WriteLogD("DBMODE:","readTags:out:"+ resultCode + " resultExtendedCode = " + mLib.getResultCodeExtended());
        mLib.setDataEventEnabled(true);
    }

    /**
     * タグ情報読み取り処理を止める。
     */
    public void stopReadTag(){

        // Cleared first so only the callback of this stop call can end the wait.
        m_waitFlg.set(false);
        int resultCode = -1;
        WriteLogD("DBMODE:","stopReadTags:in");
        resultCode = mLib.stopReadTags(
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","stopReadTags:callback:resultCode =" + resultCode + ", extended = " + resultCodeExtended);
                        m_waitFlg.set(true);
                    }
                });
        WriteLogD("DBMODE:","stopReadTags:out:" + resultCode + " resultExtendedCode = " + mLib.getResultCodeExtended());
        // コールバックを待つ
        if( resultCode == 0 ) {
            // Set once the stop call is accepted and before waiting, so a batch still arriving
            // stops re-enabling data events and the readTags callback stops restarting.
            m_stopRequest = true;
            // Polls every 500 ms until the stop callback sets m_waitFlg, and gives up after
            // SDK_TIMEOUT as the other waits do.
            int sleepCounter = 0;
            do {
                try {
                    Thread.sleep(500);
                    sleepCounter += 500;
                    if (sleepCounter > SDK_TIMEOUT) {
                        break;
                    }
                } catch(InterruptedException e) {
                }
            } while( m_waitFlg.get() == false );
        } else {
            // A refused stop still sets the flag, so the restart loop and the event re-enabling
            // end anyway, without any wait.
            m_stopRequest = true;
        }

        // Reset so the next blocking call starts from false.
        m_waitFlg.set(false);
    }

    /**
     * 単一タグへの書き込み処理
     */
    public void startWriteTag(
            int memoryType, int wordOffset, byte[] newTagData, String matchData, int matchPassword) {

        int resultCode = -1;

        if ( wordOffset < 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // The new data becomes hex text, two digits per byte, so 4 bytes give 8 digits.
        String tagData = BinaryConverter.toHexString(newTagData);

        m_waitFlg.set(false);

        // The int becomes eight upper-case hex digits: 0x1234 gives 00001234 and -1 gives
        // FFFFFFFF. For the reserved and EPC banks a password of 0 is passed on as null.
        final String readPassword = String.format( "%08X", matchPassword );

        switch(memoryType) {
            case BANK_RESERVED:
                String accessPassword = "";
                String killPassword = "";
                boolean killflg = false;
                boolean accessflg = false;

                // 先頭からならキルパスワード(＋アクセスパスワード)、2ワード目からならアクセスパスワード
                if (wordOffset * 2 == 0) {
                    // At word offset 0, 4 bytes are written as the kill password and 8 bytes as
                    // the kill password followed by the access password; other lengths set no
                    // flag.
                    if (newTagData.length == 4) {
                        killPassword = tagData.substring(0, 8);
                        killflg = true;
                    } else if (newTagData.length == 8) {
                        killPassword = tagData.substring(0, 8);
                        accessPassword = tagData.substring(8, 16);
                        killflg = true;
                        accessflg = true;
                    }
                    if (killflg == true) {
                        if (killPassword.equals("00000000"))
                            killPassword = "";
                    }
                    if (accessflg == true) {
                        if (accessPassword.equals("00000000"))
                            accessPassword = "";
                    }
                } else if (wordOffset * 2 == 4) {
                    // At word offset 2 only a 4-byte access password is taken; any other offset or
                    // length leaves both flags false and ends in ERR007.
                    if (newTagData.length == 4) {
                        accessPassword = tagData.substring(0, 8);
                        accessflg = true;
                        if (accessPassword.equals("00000000"))
                            accessPassword = "";
                    }
                }

                // The kill password is written before the access password; if that write throws,
                // the access password is not attempted.
                if (killflg == true) {
                    if (("00000000").equals(readPassword))
                        writeKillPassword(matchData, killPassword, null);
                    else
                        writeKillPassword(matchData, killPassword, readPassword);
                }

                if (accessflg == true) {
                    if (("00000000").equals(readPassword))
                        writeAccessPassword(matchData, accessPassword, null);
                    else
                        writeAccessPassword(matchData, accessPassword, readPassword);
                }
                if ((killflg == false) && (accessflg == false))
                    throw new DeviceOperationException(mContext.getString(R.string.ERR007));
                break;
            case BANK_EPC: {
                // wordOffset is doubled because the library takes byte offsets: word 2 becomes
                // byte 4.
                if (("00000000").equals(readPassword))
                    writeTagID(matchData, tagData, wordOffset * 2, null);
                else
                    writeTagID(matchData, tagData, wordOffset * 2, readPassword);
                break;
            }
            case BANK_USER: {
                WriteLogD("DBMODE:", "writeTagData:in");
                // Preset so that a timeout with no callback ends in ERR007.
                mDataWrite = -1;
                // Unlike the EPC and password paths, the formatted password is passed here even
                // when it is zero.
                resultCode = mLib.writeTagData(matchData, tagData, wordOffset * 2,
                        CALLBACK_MAXTIME, readPassword,
                        new ResultCallback() {
                            @Override
                            public void onCallback(int resultCode, int resultCodeExtended) {
                                WriteLogD("DBMODE:", "writeTagData:callback:resultCode = " + resultCode + " resultCodeExtended = " + resultCodeExtended);
                                m_waitFlg.set(true);
                                mDataWrite = resultCode;
                            }
                        });
                WriteLogD("DBMODE:", "writeTagData:out:" + resultCode + " resultExtendedCode = " + mLib.getResultCodeExtended());
                if (resultCode != 0) {
                    throw new DeviceOperationException(mContext.getString(R.string.ERR007));
                }
                // コールバックを待つ
                int sleepCounter = 0;
                do {
                    try {
                        Thread.sleep(500);
                        sleepCounter += 500;
                        if (sleepCounter > SDK_TIMEOUT) {
                            break;
                        }
                    } catch (InterruptedException e) {
                    }
                } while (m_waitFlg.get() == false);

                if( mDataWrite != 0 ) {
                    throw new DeviceOperationException(mContext.getString(R.string.ERR007));
                }

                m_waitFlg.set(false);
                break;
            }
            // Any other bank, such as TID, returns without writing and without an error.
            default:
                break;
        }
    }

    /**
     * Result code from the latest write, lock, unlock or kill callback, shared by all of them;
     * each presets it to -1 before its call.
     */
    private int mDataWrite;
    /**
     * Blocks until the callback arrives or the SDK_TIMEOUT wait ends; a refused start throws at
     * once, and a nonzero callback code or no callback at all throws ERR007.
     */
    private void writeAccessPassword(final String matchData, final String tagData, final String readPassword){

        int resultCode = -1;
        m_waitFlg.set(false);
        mDataWrite = -1;
        resultCode = mLib.writeTagAccessPassword(matchData, tagData,
                CALLBACK_MAXTIME, readPassword,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        m_waitFlg.set(true);
                        mDataWrite = resultCode;
                    }
                });
        if( resultCode != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        // コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        if( mDataWrite != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        m_waitFlg.set(false);
    }

    /**
     * Same blocking steps as writeAccessPassword, applied to the kill password.
     */
    private void writeKillPassword(final String matchData, final String tagData, final String readPassword){

        int resultCode = -1;
        m_waitFlg.set(false);
        // Preset so that a timeout with no callback ends in ERR007.
        mDataWrite = -1;
        resultCode = mLib.writeTagKillPassword(matchData, tagData,
                CALLBACK_MAXTIME, readPassword,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        m_waitFlg.set(true);
                        mDataWrite = resultCode;
                    }
                });

        if( resultCode != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        // コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        if( mDataWrite != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        m_waitFlg.set(false);
    }

    /**
     * wordOffset here is already in bytes, doubled by startWriteTag.
     */
    private void writeTagID(final String matchData, final String tagData, int wordOffset, final String readPassword){
        int resultCode = -1;
        m_waitFlg.set(false);
        // Preset so that a timeout with no callback ends in ERR007.
        mDataWrite = -1;
        resultCode = mLib.writeTagID(matchData, tagData, wordOffset,
                CALLBACK_MAXTIME, readPassword,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        m_waitFlg.set(true);
                        mDataWrite = resultCode;
                    }
                });
        if( resultCode != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        // コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        if( mDataWrite != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        m_waitFlg.set(false);
    }

    /**
     * タグのロック／アンロック。
     *
     * @param lockData
     * @param encryption 0:アンロック, 1:ロック
     * @param matchData
     * @param matchPassword
     */
    public void lockTag(int lockData, int encryption, String matchData, int matchPassword){

        // ライブラリにはパスワードを文字列で渡す
        String matchPasswordStr = String.format( "%08X", matchPassword );
        // flgBank gathers the library's bank bits from lockData: 0x01 sets 0x04, 0x10 sets 0x01
        // and 0x40 sets 0x02, so lockData 0x41 gives 0x06. Other bits are ignored, and with none
        // of these set 0 is still sent.
        int flgBank = 0;

        if ((lockData & 0x00000001) != 0) {		// EPC
            flgBank |= 0x04;
        }
        if ((lockData & 0x00000010) != 0) {		// TID
            flgBank |= 0x01;
        }
        if ((lockData & 0x00000040) != 0) {		// USER
            flgBank |= 0x02;
        }

        // encryption values other than 0 and 1 throw ERR005 before anything is sent.
        if(encryption == 0) {		// Unlock時処理
            unlockSingleTag(flgBank, matchData, matchPasswordStr);
        }else if(encryption == 1){	// lock時処理
            lockSingleTag(flgBank, matchData, matchPasswordStr);
        } else {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
    }

    /**
     * Tagのロックを解除する。
     *
     * @param flgBank
     * @param matchData
     * @param matchPassword
     */
    private void unlockSingleTag(int flgBank, final String matchData, final String matchPassword){
        // Same clear, preset, start and poll steps as the password writes, with flgBank passed
        // through as built by lockTag.
        int resultCode = -1;
        m_waitFlg.set(false);
        mDataWrite = -1;

        // Unlock処理
        resultCode = mLib.unlockTag(matchData,
                CALLBACK_MAXTIME, matchPassword, flgBank,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        m_waitFlg.set(true);
                        mDataWrite = resultCode;
                    }
                });

        if( resultCode != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        // コールバックを待つ
        int sleepCounter = 0;
        // A refusal in the callback, or a timeout with no callback, throws ERR007 as well.
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        if( mDataWrite != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        m_waitFlg.set(false);
    }

    /**
     * Tagにロックをかける。
     *
     * @param flgBank
     * @param matchData
     * @param matchPassword
     */
    private void lockSingleTag(int flgBank, final String matchData, final String matchPassword){
        int resultCode = -1;
        m_waitFlg.set(false);
        mDataWrite = -1;

        // flgBank is passed unchanged, so the banks locked are exactly those selected in lockTag.
        resultCode = mLib.lockTag(matchData,
                CALLBACK_MAXTIME, matchPassword, flgBank,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        m_waitFlg.set(true);
                        mDataWrite = resultCode;
                    }
                });
        if( resultCode != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));

        }

        // コールバックを待つ
        int sleepCounter = 0;
        // A refusal in the callback, or a timeout with no callback, throws ERR007 as well.
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        if( mDataWrite != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        m_waitFlg.set(false);
    }

    /**
     * 指定Tagをキルする。
     *
     * @param matchData
     * @param matchPassword
     */
    public void killTag(String matchData, int matchPassword) {

        int resultCode = -1;
        // ライブラリにはパスワードを文字列で渡す
        String matchPasswordStr = String.format( "%08X", matchPassword );

        m_waitFlg.set(false);
        mDataWrite = -1;

        // The password goes to the library as formatted even when zero, unlike the write paths
        // that turn zero into null.
        resultCode = mLib.disableTag(matchData, CALLBACK_MAXTIME, matchPasswordStr,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        m_waitFlg.set(true);
                        mDataWrite = resultCode;
                    }
                });
        if( resultCode != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }


        // コールバックを待つ
        int sleepCounter = 0;
        // A refusal in the callback, or a timeout with no callback, throws ERR007 as well.
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        if( mDataWrite != 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }

        m_waitFlg.set(false);

    }

    /**
     * 読み取り動作属性 : 読み取りタグの再読み取りの可否。
     *
     * @param noRepeat
     */
    public void setNoRepeat(boolean noRepeat){
        // Takes effect for the next tag; it does not clear m_epcTable, so EPCs recorded while it
        // was off count as already read once it is on.
        mTagAccessOnce = noRepeat;
    }

    /**
     * 読み取り動作属性 : 再読み取りの可否の取得。
     *
     * @return
     */
    public boolean isNoRepeat(){
        return mTagAccessOnce;
    }

    /**
     * 現在指定しているフィルタを解除。
     */
    public void clearTagAccessMask(){
        //SelectTarget
        mFilterTarget = BANK_USER;

        //Filter関連
        mFilterData = null;
        // Nulling either array is enough to switch filtering off in onReadEvent, which reads each
        // field once per tag.
        mFilterMask = null;
    }

    /**
     * Filter state read by onReadEvent: the bank to compare, and the data and 16-byte mask arrays,
     * which are either both null or both set.
     */
    private int mFilterTarget = BANK_USER;
    private byte[] mFilterMask = null;
    private byte[] mFilterData = null;

    /**
     * 読み取りタグのフィルタを設定。
     *
     * @param target		フィルタ対象のメモリバンク 	BANK_EPC or BANK_USER
     * @param pos				フィルタ開始位置（ビット）
     * @param len				フィルタ長（ビット）
     * @param mask				フィルタデータ（16進文字列）
     * @throws DeviceOperationException  	引数が正しくない
     */
    public boolean setTagAccessMask(int target, int pos, int len, String mask){

        //引数チェック
        if ( target != BANK_EPC && target != BANK_USER ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        if ( len < 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        if ( pos < 0 ){
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // 開始バイト位置まで"00"で埋め、32文字になるよう後ろを'0'で埋める
        try {
            // Each whole byte of pos puts "00" in front, lining the data up with the tag bytes:
            // pos 8 and mask ABCD become 00ABCD. A pos inside a byte does not shift bits, so the
            // text must already hold the filter bits at the positions where they are compared.
            for (int i = 0; i < pos / 8; i++) {
                mask = "00" + mask;
            }
            // Pads on the right with '0' to 32 hex digits, 16 bytes; longer text is kept whole,
            // and matchFilter uses only its first 16 bytes.
            mask = String.format("%-32s", mask).replace(' ', '0');
        }catch (NumberFormatException e){
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        mFilterData = BinaryConverter.toBytes(mask);

        mFilterTarget = target;

        // フィルタ開始位置（ビット）+フィルタ長（ビット）
        int masksPos = len + pos ;

        mFilterMask = new byte[FILTER_LENGTH];
        Arrays.fill(mFilterMask, (byte) 0);
        // Each pass sets one mask byte: first the bits up to the filter end (0xFF while 8 or more
        // remain, else the top masksPos%8 bits), then clears bits before the start. Example pos 8,
        // len 16: masksPos is 24; byte 0 becomes 0xFF, then 0x00 because pos is 8; bytes 1 and 2
        // become 0xFF; masksPos reaches 0 and the loop stops, giving 00 FF FF 00 … for bits 8 to
        // 23.
        for (int i = 0; i < FILTER_LENGTH; i++) {
            if (masksPos >= 8) {
                mFilterMask[i] = (byte) 0xff;
            } else {
                switch (masksPos % 8) {
                    case 0:
                        mFilterMask[i] = (byte) 0x00;
                        break;
                    case 1:
                        mFilterMask[i] = (byte) 0x80;
                        break;
                    case 2:
                        mFilterMask[i] = (byte) 0xC0;
                        break;
                    case 3:
                        mFilterMask[i] = (byte) 0xE0;
                        break;
                    case 4:
                        mFilterMask[i] = (byte) 0xF0;
                        break;
                    case 5:
                        mFilterMask[i] = (byte) 0xF8;
                        break;
                    case 6:
                        mFilterMask[i] = (byte) 0xFC;
                        break;
                    case 7:
                        mFilterMask[i] = (byte) 0xFE;
                        break;
                }
            }

            // Once pos drops below zero, Java's remainder is 0 or negative, so case 0 leaves the
            // byte unchanged or no case matches. Example pos 3, len 10: byte 0 is 0xFF & 0x1F =
            // 0x1F, then pos is -5 and byte 1 keeps 0xF8 from masksPos 5, so bits 3 to 12 are set.
            if (pos >= 8) {
                mFilterMask[i] &= (byte) 0x00;
            } else {
                switch (pos % 8) {
                    case 0:
                        mFilterMask[i] &= (byte) 0xFF;
                        break;
                    case 1:
                        mFilterMask[i] &= (byte) 0x7F;
                        break;
                    case 2:
                        mFilterMask[i] &= (byte) 0x3F;
                        break;
                    case 3:
                        mFilterMask[i] &= (byte) 0x1F;
                        break;
                    case 4:
                        mFilterMask[i] &= (byte) 0x0F;
                        break;
                    case 5:
                        mFilterMask[i] &= (byte) 0x07;
                        break;
                    case 6:
                        mFilterMask[i] &= (byte) 0x03;
                        break;
                    case 7:
                        mFilterMask[i] &= (byte) 0x01;
                        break;
                }
            }
            pos -= 8;
            masksPos -= 8;
            // Bytes after the filter end keep the 0 from the fill; len 0 with pos 0 stops after
            // one 0x00 byte, leaving a mask under which every tag with match data passes.
            if (masksPos <= 0) {
                break;
            }
        }
        // Always true; bad arguments throw ERR005 instead.
        return true;
    }

    /**
     * 現在のリーダーのQ値を設定。
     */
    public void setQValue(int qValue){

        //範囲エラーチェック
        if ( qValue < 0 || qValue > 15 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        int resultCode = -1;

        WriteLogD("DBMODE:","setQValue:in");
        // Returns once the request is made; the callback only logs, so a refused value is not
        // reported to the caller.
        resultCode = mLib.setQValue(qValue,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","setQValue:callback:resultCode = "+ resultCode + " resultCodeExtended = " + resultCodeExtended);
                    }
                });
        WriteLogD("DBMODE:","setQValue:out:" + resultCode + " resultCodeExtended = " + mLib.getResultCodeExtended());
    }

    /**
     * Last Q value delivered by a callback, 0 until the first; getQValue returns it even when its
     * own wait times out.
     */
    private int mQval = 0;

    /**
     * 現在のリーダーのQ値を取得。
     *
     * @return
     */
    public int getQValue() {
        int resultCode = -1;

        m_waitFlg.set(false);

        WriteLogD("DBMODE:","getQValue:in");
        resultCode = mLib.getQValue(
                new QValueCallback() {
                    @Override
                    public void onCallback(int qValue, int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","getQValue:callback:resultCode = " + resultCode + " resultCodeExtended = "+ resultCodeExtended);
                        mQval = qValue;
                        m_waitFlg.set(true);
                    }
                });
        WriteLogD("DBMODE:","getQValue:out:" + resultCode + " resultCodeExtended = "+ mLib.getResultCodeExtended());

        // コールバックを待つ
        int sleepCounter = 0;
        // The loop sleeps before its first check, so even an immediate callback costs 500 ms; an
        // interrupted sleep adds nothing to the counter.
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        m_waitFlg.set(false);
        return mQval;
    }

    /**
     * 現在のリーダーの出力を設定。
     *
     * @param radioPower	出力値(dBm) 0～30
     * @throws DeviceOperationException
     */
    public void setRadioPower(double radioPower){

        //範囲エラーチェック
        if ((int)radioPower < 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }else if((int)radioPower > 30 ){
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // dBm → mW に変換してライブラリの出力インデックスにする
        int powerIndex = convertRadioPowerToIndex(Math.pow(10, radioPower / 10));

        int resultCode = -1;
        WriteLogD("DBMODE:","setPower:in");
        // Example: 27 dBm is 10^2.7, about 501 mW, which is at least 500 and below 600, so index
        // 26 is sent; 20 dBm is 100 mW, index 18. The callback only logs the result.
        resultCode = mLib.setPower(powerIndex,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","setPower:resultCode = " + resultCode + "resultCodeExtended = " + resultCodeExtended);
                    }
                });
        WriteLogD("DBMODE:","setPower:out:" + resultCode + " resultCodeExtended = " + mLib.getResultCodeExtended());
    }

    // ライブラリの出力インデックス
    private int mPower = 0;

    /**
     * 現在のリーダーの出力を取得。
     *
     * @return 出力値(dBm)
     */
    public double getRadioPower(){
        int resultCode = -1;
        m_waitFlg.set(false);
        WriteLogD("DBMODE:","getPower:in");
        resultCode = mLib.getPower(
                new PowerCallback() {
                    @Override
                    public void onCallback(int power, int resultCode, int resultCodeExtended) {
                        // Example: index 26 maps to 500 mW and 10·log10(500) is about 26.99 dBm,
                        // so setting 27 and reading back gives slightly less. On a timeout the
                        // stored index, 0 at first, gives 0 dBm.
                        mPower = power;
                        m_waitFlg.set(true);

                        WriteLogD("DBMODE:","getPower:callback:resultCode = " + resultCode + " resultCodeExtended = " + resultCodeExtended);
                    }
                });
        WriteLogD("DBMODE:","getPower:out:" + resultCode + " resultCodeExtended = " + mLib.getResultCodeExtended());

        //コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        m_waitFlg.set(false);
        // mW → dBm
        return Math.log10(convertRadioPowerFromIndex(mPower))*10;
    }


    // 出力インデックス → mW
    private static double convertRadioPowerFromIndex(int power) {
        // Indexes outside 1 to 31, negative ones included, fall to the final branch as 1 mW, which
        // reads back as 0 dBm.
        double mwPower;
        if (power == 31) {				// 1.0W
            mwPower = 1000.0f;
        } else if (power == 30) {		// 900mW
            mwPower = 900.0f;
        } else if (power == 29) {		// 800mW
            mwPower = 800.0f;
        } else if (power == 28) {		// 700mW
            mwPower = 700.0f;
        } else if (power == 27) {		// 600mW
            mwPower = 600.0f;
        } else if (power == 26) {		// 500mW
            mwPower = 500.0f;
        } else if (power == 25) {		// 410mW
            mwPower = 410.0f;
        } else if (power == 24) {		// 336mW
            mwPower = 336.0f;
        } else if (power == 23) {		// 276mW
            mwPower = 276.0f;
        } else if (power == 22) {		// 226mW
            mwPower = 226.0f;
        } else if (power == 21) {		// 186mW
            mwPower = 186.0f;
        } else if (power == 20) {		// 152mW
            mwPower = 152.0f;
        } else if (power == 19) {		// 125mW
            mwPower = 125.0f;
        } else if (power == 18) {		// 97mW
            mwPower = 97.0f;
        } else if (power == 17) {		// 75mW
            mwPower = 75.0f;
        } else if (power == 16) {		// 58mW
            mwPower = 58.0f;
        } else if (power == 15) {		// 45mW
            mwPower = 45.0f;
        } else if (power == 14) {		// 35mW
            mwPower = 35.0f;
        } else if (power == 13) {		// 27mW
            mwPower = 27.0f;
        } else if (power == 12) {		// 21mw
            mwPower = 21.0f;
        } else if (power == 11) {		// 16mw
            mwPower = 16.0f;
        } else if (power == 10) {		// 13mw
            mwPower = 13.0f;
        } else if (power == 9) {		// 9.8mw
            mwPower = 9.8f;
        } else if (power == 8) {		// 7.6mW
            mwPower = 7.6f;
        } else if (power == 7) {		// 5.9mW
            mwPower = 5.9f;
        } else if (power == 6) {		// 4.6mw
            mwPower = 4.6f;
        } else if (power == 5) {		// 3.6mw
            mwPower = 3.6f;
        } else if (power == 4) {		// 2.8mw
            mwPower = 2.8f;
        } else if (power == 3) {		// 2.1mw
            mwPower = 2.1f;
        } else if (power == 2) {		// 1.7mw
            mwPower = 1.7f;
        } else if (power == 1) {		// 1.3mw
            mwPower = 1.3f;
        } else {					// 1mw
            mwPower = 1.0f;
        }
        return mwPower;
    }

    // mW → 出力インデックス
    private static int convertRadioPowerToIndex(double mwPower) {
        // Below 1000 mW it picks the highest index whose table value is at most the input, so 150
        // mW gives 19 (125 mW); index 31 needs exactly 1000 mW, and anything under 1.3 mW gives 0.
        if (mwPower == 1000) {
            return 31;
        } else if (mwPower >= 900) {
            return 30;
        } else if (mwPower >= 800) {
            return 29;
        } else if (mwPower >= 700) {
            return 28;
        } else if (mwPower >= 600) {
            return 27;
        } else if (mwPower >= 500) {
            return 26;
        } else if (mwPower >= 410) {
            return 25;
        } else if (mwPower >= 336) {
            return 24;
        } else if (mwPower >= 276) {
            return 23;
        } else if (mwPower >= 226) {
            return 22;
        } else if (mwPower >= 186) {
            return 21;
        } else if (mwPower >= 152) {
            return 20;
        } else if (mwPower >= 125) {
            return 19;
        } else if (mwPower >= 97) {
            return 18;
        } else if (mwPower >= 75) {
            return 17;
        } else if (mwPower >= 58) {
            return 16;
        } else if (mwPower >= 45) {
            return 15;
        } else if (mwPower >= 35) {
            return 14;
        } else if (mwPower >= 27) {
            return 13;
        } else if (mwPower >= 21) {
            return 12;
        } else if (mwPower >= 16) {
            return 11;
        } else if (mwPower >= 13) {
            return 10;
        } else if (mwPower >= 9.8) {
            return 9;
        } else if (mwPower >= 7.6) {
            return 8;
        } else if (mwPower >= 5.9) {
            return 7;
        } else if (mwPower >= 4.6) {
            return 6;
        } else if (mwPower >= 3.6) {
            return 5;
        } else if (mwPower >= 2.8) {
            return 4;
        } else if (mwPower >= 2.1) {
            return 3;
        } else if (mwPower >= 1.7) {
            return 2;
        } else if (mwPower >= 1.3) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     *  周波数チャンネルを取得。
     *
     * @return チャンネルのビットマスク
     */
    public int getRadioChannel(){

        int resultCode = -1;
        m_waitFlg.set(false);

        WriteLogD("DBMODE:","setFrequency:in");
        resultCode = mLib.getFrequency(
                new FrequencyCallback() {
                    @Override
                    public void onCallback(int channel, ArrayList<Integer> channelList, int resultCode, int resultCodeExtended) {
                        int rList = 0;
                        WriteLogD("DBMODE:", "setFrequency:callback:resultCode = " + resultCode + " resultCodeExtended = " + resultCodeExtended);
                        // A list of two or more channels becomes a mask directly; a null or
                        // single-entry list uses the single channel number instead, and an empty
                        // list leaves 0.
                        if ((channelList != null) && (channelList.size() > 1)) {
                            rList = convertChannelsFromArray(channelList);
                        } else if ((channelList == null) || (channelList.size() == 1)) {
                            ArrayList<Integer> mlist = new ArrayList<>();
                            mlist.add(channel);
                            rList = convertChannelsFromArray(mlist);
                        }

                        // Stored before the flag is set, so the waiting thread sees the new mask
                        // as soon as its loop ends.
                        mChannel = rList;
                        m_waitFlg.set(true);
                    }
                });
        WriteLogD("DBMODE:", "setFrequency:out:" + resultCode + " resultCodeExtended = " + mLib.getResultCodeExtended());

        //コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        m_waitFlg.set(false);
        return mChannel;
    }

    /**
     * Last channel mask from a callback, 0 until the first; returned even when the wait times out.
     */
    private int mChannel;

    /**
     * 周波数チャンネル指定
     *
     * @param channelMask チャンネルのビットマスク
     */
    public void setRadioChannel(int channelMask){

        //範囲エラーチェック
        if ( channelMask <= 0 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // Example: mask 0x25 gives channels [1, 3, 6], sent with the fixed code 1001; mask 0x04
        // gives [3], sent as channel 3 itself. Bits above 0x20 are dropped, so a mask such as 0x40
        // yields an empty list and ERR005.
        ArrayList<Integer> channelList = convertChannelsToArray(channelMask);
        if (channelList.size() > 1) {
            // 複数チャンネル指定
            mLib.setFrequency(1001, channelList,
                    new ResultCallback() {
                        @Override
                        public void onCallback(int resultCode, int resultCodeExtended) {
                        }
                    });
        } else if (channelList.size() == 1) {
            mLib.setFrequency(channelList.get(0), channelList,
                    new ResultCallback() {
                        @Override
                        public void onCallback(int resultCode, int resultCodeExtended) {

                        }
                    });
        } else {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
    }

    /**
     * 周波数チャンネルの情報を表す数値に変換
     *
     * @param p_mChannelList
     * @return 周波数チャンネルの情報を表す数値
     */
    private static int convertChannelsFromArray(ArrayList<Integer> p_mChannelList)
    {
        // Inverse of convertChannelsToArray: channel n sets bit n-1 for n from 1 to 6, so [2, 5]
        // gives 0x12; other numbers add nothing and a repeated channel sets the same bit.
        int channelMask = 0;
        int index = 0;
        int ichn = 0;

        index = 0;
        while(index < p_mChannelList.size()) {
            ichn = p_mChannelList.get(index);
            if(ichn == 0x01) {
                channelMask |= 0x0001;
            } else if(ichn == 0x02) {
                channelMask |= 0x0002;
            } else if(ichn == 0x03) {
                channelMask |= 0x0004;
            } else if(ichn == 0x04) {
                channelMask |= 0x0008;
            } else if(ichn == 0x05) {
                channelMask |= 0x0010;
            } else if(ichn == 0x06) {
                channelMask |= 0x0020;
            }
            index++;
        }

        return channelMask;
    }

    /**
     * 周波数チャンネルの情報を配列に変換
     *
     * @param p_channel 周波数チャンネルの情報を表す数値
     * @return チャンネル番号の配列
     */
    private ArrayList<Integer> convertChannelsToArray(int p_channel) {

        // Lists the channels in ascending order, one per set bit among the low six.
        ArrayList<Integer> channelList = new ArrayList<>();

        if ((p_channel & 0x0001) != 0) {
            channelList.add(0x01);
        }
        if ((p_channel & 0x0002) != 0) {
            channelList.add(0x02);
        }
        if ((p_channel & 0x0004) != 0) {
            channelList.add(0x03);
        }
        if ((p_channel & 0x0008) != 0) {
            channelList.add(0x04);
        }
        if ((p_channel & 0x0010) != 0) {
            channelList.add(0x05);
        }
        if ((p_channel & 0x0020) != 0) {
            channelList.add(0x06);
        }

        return channelList;
    }

    /**
     * ブザーの音量を調整する。
     *
     * @param volume	音量(0～100)
     * @param enable
     */
    public boolean setBuzzerVolume(int volume, boolean enable){

        //範囲エラーチェック
        if (volume < 0 || volume > 100 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // Sets the DTMF stream, the same stream m_buzzer plays on, so this controls the beep
        // loudness; the change applies to that stream for the whole device.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int streamType;

        // Integer scaling rounds down: with a device maximum of 15, volume 50 gives 7 and volume 5
        // gives 0.
        streamType = AudioManager.STREAM_DTMF;

        // Get the maximum volume of the device.
        int maxVolume = audioManager.getStreamMaxVolume(streamType);

        // 音量の調整
        int setVolume   = volume * maxVolume / 100;

        // Now set the stream volume.
        audioManager.setStreamVolume(
                streamType,
                setVolume,
                AudioManager.FLAG_PLAY_SOUND);

        return true;}

    /**
     * 現在のブザーの音量を取得。
     * @return 音量(0～100)
     */

    public int getBuzzerVolume(){

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int streamType;
        streamType = AudioManager.STREAM_DTMF;

        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        int setVolume = audioManager.getStreamVolume(streamType);

        float fMax = maxVolume;

        float fSetVolume = setVolume;

        // Scales back to 0 to 100 and truncates, so a round trip can lose a few points: 7 of 15
        // reads back as 46, not 50.
        int dRate = (int)(( fSetVolume / fMax ) * 100.0f);

        return dRate;
    }

    /**
     * セッションIDの設定
     *
     * @param sessionFlag 0～3
     */
    public void setSessionFlag(int sessionFlag){
        //範囲エラーチェック
        if (sessionFlag < 0 || sessionFlag > 3 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        WriteLogD("DBMODE:", "setSessionID:in");
        // The call is not waited for; the callback result is only logged.
        int resultCode = mLib.setSessionID(sessionFlag,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","setSessionID:callback:resultCode = " + resultCode + " resultCodeExtended = "+ resultCodeExtended);
                    }
                });
        WriteLogD("DBMODE:","setSessionID:out:" + resultCode);
    }

    /**
     * Last session value from a callback; returned even if the wait times out.
     */
    private int mSessionFlag;

    /**
     * セッションIDを取得。
     *
     * @return
     */
    public int getSessionFlag(){

        int resultCode = -1;
        m_waitFlg.set(false);

        WriteLogD("DBMODE:","getSessionID:in");
        resultCode = mLib.getSessionID(
                new SessionIDCallback() {
                    @Override
                    public void onCallback(int sessionFlag, int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","getSessionID:callback:resultCode = " + resultCode + " resultCodeExtended = "+ resultCodeExtended);
                        mSessionFlag = sessionFlag;
                        m_waitFlg.set(true);
                    }
                });
        WriteLogD("DBMODE:","getSessionID:out:" + resultCode + " resultCodeExtended = " + mLib.getResultCodeExtended());

        //コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        m_waitFlg.set(false);
        return mSessionFlag;

    }

    /**
     * Accepts 0 to 2; like the other setters it returns without waiting for the callback.
     */
    public void setPolarization(int polarization){
        //範囲エラーチェック
        if (polarization < 0 || polarization > 2 ) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        WriteLogD("DBMODE:","setAntennaPolarization:in");
        int resultCode = mLib.setAntennaPolarization(polarization,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","setAntennaPolarization:resultCode = " + resultCode + " resultCodeExtended = "+ resultCodeExtended);
                    }
                });
        WriteLogD("DBMODE:","setAntennaPolarization:out:"+ resultCode + " resultCodeExtended = "+ mLib.getResultCodeExtended());
    }

    private int mPolar;
    public int  getPolarization(){

        int resultCode = -1;
        m_waitFlg.set(false);

        WriteLogD("DBMODE:","getAntennaPolarization:in");
        resultCode = mLib.getAntennaPolarization(
                new AntennaPolarizationCallback() {
                    @Override
                    public void onCallback(int polarization, int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","getAntennaPolarization:resultCode = " + resultCode + " resultCodeExtended = "+ resultCodeExtended);
                        mPolar = polarization;
                        m_waitFlg.set(true);
                    }
                });
        WriteLogD("DBMODE:","getAntennaPolarization:out:"+ resultCode + " resultCodeExtended = "+ mLib.getResultCodeExtended());

        // コールバックを待つ
        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        m_waitFlg.set(false);

        return mPolar;
    }

    /**
     * Remembered so the connect thread starts monitoring if the flag was set before the connection
     * finished.
     */
    private boolean	mTriggerMonitoring = false;

    public void setTriggerMode(int mode) {
        //範囲エラーチェック
        if ((mode != 1)
                && (mode != 2)
                && (mode != 3)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // Only stored; the reader gets the new mode at the next startInventoryTag, startReadTag or
        // startRadarEx, or at connect time.
        mTriggerMode = mode;
    }

    public void setTriggerMonitoring(boolean monitoringFlag) {

        mTriggerMonitoring = monitoringFlag;

        // トリガ状態監視開始
        if (monitoringFlag == true) {
            WriteLogD("DBMODE:","startMonitoringTriggerSwState:in");
            // Polls the switch every INTERVAL ms, 500; changes arrive through
            // mTriggerEventCallback as onScanTriggerStateChanged.
            int resultCode = mLib.startMonitoringTriggerSwState(INTERVAL, mTriggerEventCallback, mErrorEvent);
            WriteLogD("DBMODE:","startMonitoringTriggerSwState:out:"+ resultCode + " resultCodeExtended = "+ mLib.getResultCodeExtended());
        } else {
            WriteLogD("DBMODE:","stopMonitoringTriggerSwState:in");
            // Stopping returns without waiting; the end callback only logs.
            mLib.stopMonitoringTriggerSwState(new EndCallback() {
                @Override
                public void onCallback(){
                    WriteLogD("DBMODE:","stopMonitoringTriggerSwState:EndCallback:in");
                }

            });
        }
    }

    private int mBatteryLevel;

    public int getBatteryLevel() {

        int resultCode = -1;
        m_waitFlg.set(false);

        WriteLogD("DBMODE:","getBatteryLevel:in");
        resultCode = mLib.getBatteryLevel(
                new BatteryLevelCallback() {
                    @Override
                    public void onCallback(int batteryLevel, int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:","getBatteryLevel:resultCode = "+ resultCode + " resultCodeExtended"+ resultCodeExtended);
                        // Stored as reported; clamping to 0 to 100 happens only on return, so 120
                        // becomes 100 and -5 becomes 0.
                        mBatteryLevel = batteryLevel;
                        m_waitFlg.set(true);
                    }
                });
        WriteLogD("DBMODE:","getBatteryLevel:out:"+ resultCode + " resultCodeExtended"+ mLib.getResultCodeExtended());

        int sleepCounter = 0;
        do {
            try {
                Thread.sleep(500);
                sleepCounter += 500;
                if (sleepCounter > SDK_TIMEOUT ) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        } while (m_waitFlg.get() == false);

        m_waitFlg.set(false);

        // 0～100に丸める
        return Math.max(0, Math.min(100, mBatteryLevel));
    }

    /**
     * 読み取りイベントのモードを設定。
     *
     * @param readEventMode READEVENT_SEQUENCE or READEVENT_COMPOSE
     */
    public void setReadEventMode(int readEventMode) {
        // Invalid values are ignored instead of rejected, leaving the current mode.
        if (readEventMode != READEVENT_SEQUENCE && readEventMode != READEVENT_COMPOSE) {
            return;
        }
        mReadEventMode = readEventMode;
    }

    @Override
    public void dispose() {
        // Disconnect runs first so its log lines are written before LogClose drops the writer.
        deviceDisConnect();
        LogClose();
        // A late read's beep after this fails quietly in playBuzzer.
        m_buzzer.release();
    }

    /**
     * Created with the instance at the generator's maximum volume; the audible level then follows
     * the DTMF stream volume set by setBuzzerVolume.
     */
    private ToneGenerator m_buzzer = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

    // RSSI値(インデックス) → dBm 変換テーブル
    private double[] mrssi;

    /**
     * Filled in the constructor before any read can arrive; 256 ascending values, indexed by the
     * raw RSSI in onReadEvent.
     */
    private void setRssiTable() {
        mrssi = new double[]{-105.0,-104.0,-103.1,-102.2,-101.5,-100.8,-100.1,-99.5,-99.0,-98.0,-97.0,-96.2,-95.5,-94.8,-94.1,-93.5,
            -93.0,-91.9,-91.0,-90.2,-89.4,-88.7,-88.1,-87.5,-86.9,-85.9,-85.0,-84.2,-83.4,-82.7,-82.1,-81.5,
            -80.9,-79.9,-79.0,-78.2,-77.4,-76.7,-76.1,-75.5,-74.9,-73.9,-73.0,-72.1,-71.4,-70.7,-70.0,-69.4,
            -68.9,-67.9,-66.9,-66.1,-65.4,-64.7,-64.0,-63.4,-62.9,-61.8,-60.9,-60.1,-59.3,-58.6,-58.0,-57.4,
            -56.8,-55.8,-54.9,-54.1,-53.3,-52.6,-52.0,-51.4,-50.8,-49.8,-48.9,-48.0,-47.3,-46.6,-46.0,-45.4,
            -44.8,-43.8,-42.9,-42.0,-41.3,-40.6,-39.9,-39.3,-38.8,-37.8,-36.8,-36.0,-35.3,-34.6,-33.9,-33.3,
            -32.8,-31.7,-30.8,-30.0,-29.2,-28.5,-27.9,-27.3,-26.7,-25.7,-24.8,-24.0,-23.2,-22.5,-21.9,-21.3,
            -20.7,-19.7,-18.8,-17.9,-17.2,-16.5,-15.9,-15.3,-14.7,-13.7,-12.8,-11.9,-11.2,-10.5,-9.8,-9.2,
            -8.7,-7.6,-6.7,-5.9,-5.1,-4.5,-3.8,-3.2,-2.6,-1.6,-0.7,0.1,0.9,1.6,2.2,2.8,
            3.4,4.4,5.3,6.1,6.9,7.6,8.2,8.8,9.4,10.4,11.3,12.2,12.9,13.6,14.3,14.9,
            15.4,16.4,17.4,18.2,18.9,19.6,20.3,20.9,21.4,22.5,23.4,24.2,25.0,25.6,26.3,26.9,
            27.5,28.5,29.4,30.2,31.0,31.7,32.3,32.9,33.5,34.5,35.4,36.2,37.0,37.7,38.3,38.9,
            39.5,40.5,41.4,42.3,43.0,43.7,44.4,45.0,45.5,46.5,47.5,48.3,49.0,49.7,50.4,51.0,
            51.5,52.6,53.5,54.3,55.1,55.8,56.4,57.0,57.6,58.6,59.5,60.3,61.1,61.8,62.4,63.0,
            63.6,64.6,65.5,66.3,67.1,67.8,68.4,69.0,69.6,70.6,71.5,72.4,73.1,73.8,74.5,75.1,
            75.6,76.6,77.6,78.4,79.1,79.8,80.5,81.1,81.6,82.7,83.6,84.4,85.2,85.9,86.5,87.1};
    }

    /**
     * 探索ライブラリの生成と設定。
     */
    private void settingFixFinderLiblary() {
        // Every start replaces the previous MelnoNix and registers this object for
        // position, sensor and RSSI events.
        melnoNix = new MelnoNix(mContext.getApplicationContext());
        if (!isSelectedEPC) {
            mEpcCodeList.add(KEY_EPCLIST);
            mExclusionList.add(KEY_EXCLUSIONLIST);
        }
        melnoNix.setPositionMoveListener(this);
        melnoNix.setDeviceSensorListener(this);
        melnoNix.setRssiListener(this);
        melnoNix.logLevel = 2;
        melnoNix.logEnableConsol = true;
        melnoNix.logEnableFile = true;
        melnoNix.setLog();
        melnoNix.continuitySuccessCount = 3;
        melnoNix.continuityEndSuccessCount = 3;
        melnoNix.continuityLostCount = 3;
        melnoNix.limitRiseIncrement = 3;
        melnoNix.readTimerInterval = 100;
        // Narrowed to float; startRadarEx sets mvol before calling this, so the new instance gets
        // this start's volume.
        melnoNix.volume = (float) mvol;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SEARCH_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.getInt(SEARCH_RADAR_DRAW_MODE, 1);
        melnoNix.fwMode = sharedPreferences.getInt(SEARCH_FW_MODE, 1);
    }

    public void startTagRadar(int searchParam, int sessionParam) {
        // Needs melnoNix from an earlier startRadarEx. It passes an empty EPC list and
        // leaves mIsStartedSearch unchanged.
        ArrayList<String> list = new ArrayList<>();
        WriteLogD("DBMODE:", "searchStartWithReadingTagCallback:in");
        // Compared with searchStartReading, the constants 32, 58 and 26 sit in the code length,
        // read parameter and search parameter positions; the posted EPC handler only logs non-null
        // codes.
        int resultCode = melnoNix.searchStartWithReadingTagCallback(mLib, list,
                32, 58, mExclusionList, 26, sessionParam,
                new SettingEndEvent() {
                    @Override
                    public void settingEndEvent() {
                        WriteLogD("DBMODE:", "settingEndEvent ");
                    }
                }, new EPCDataEvent() {
                    @Override
                    public void dataEvent(String resultEpcCode) {
                        mHandlerForListener.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resultEpcCode != null) {
                                    WriteLogD("DBMODE:", "\u7279\u5b9a\u3057\u305fEPC:" + resultEpcCode);
                                }
                            }
                        });
                    }
                }, new FinCallback() {
                    @Override
                    public void finCallback(int resultCode, Error e) {
                        if (e != null) {
                            WriteLogD("DBMODE:", "searchStartWithReadingTagCallback error.:" + resultCode + ":" + e.getMessage());
                        } else {
                            WriteLogD("DBMODE:", "searchStartWithReadingTagCallback error.:" + resultCode);
                        }
                    }
                }, new TriggerOnEvent() {
                    @Override
                    public void triggerOnEvent() {
                    }
                }, new TriggerOffEvent() {
                    @Override
                    public void triggerOffEvent() {
                    }
                });
        WriteLogD("DBMODE:", "searchStartWithReadingTagCallback:out:" + resultCode);
    }

    public int searchStart(int codeLength, String epcCode, int searchParam, int sessionParam) {
        WriteLogD("DBMODE:", "searchStartWithCallback:in");
        // Searches for the single EPC given and returns the library's immediate result; a later
        // nonzero result in the FinCallback clears mIsStartedSearch so a new start is allowed.
        int resultCode = melnoNix.searchStartWithCallback(mLib, codeLength, epcCode, searchParam, sessionParam,
                new FinCallback() {
                    @Override
                    public void finCallback(int resultCode, Error e) {
                        if (e != null) {
                            WriteLogD("DBMODE:", "searchStartWithCallback error.:" + resultCode + ":" + e.getMessage());
                        } else {
                            WriteLogD("DBMODE:", "searchStartWithCallback error.:" + resultCode);
                        }
                        if (resultCode != 0) {
                            mIsStartedSearch = false;
                        }
                    }
                }, new TriggerOnEvent() {
                    @Override
                    public void triggerOnEvent() {
                    }
                }, new TriggerOffEvent() {
                    @Override
                    public void triggerOffEvent() {
                    }
                });
        WriteLogD("DBMODE:", "searchStartWithCallback:out:" + resultCode);
        return resultCode;
    }

    public int searchStartReading(int codeLength, String epcCodes, int searchParam, int sessionParam, String exclusionCodes, int readParam) {
        // カンマ区切りの文字列をリストに変換
        ArrayList<String> epcList = new ArrayList<>();
        // split drops trailing empty parts but keeps inner ones: "A,,B," gives [A, "", B], and an
        // empty string gives one empty entry.
        String[] epcArray = epcCodes.split(",");
        for (int i = 0; i < epcArray.length; i++) {
            epcList.add(epcArray[i]);
        }
        ArrayList<String> exclusionList = new ArrayList<>();
        String[] exclusionArray = exclusionCodes.split(",");
        for (int i = 0; i < exclusionArray.length; i++) {
            exclusionList.add(exclusionArray[i]);
        }
        WriteLogD("DBMODE:", "searchStartWithReadingTagCallback:in");
        // Each EPC the search locks onto is passed to onEPCLocked; the immediate result is
        // returned to startRadarEx.
        return melnoNix.searchStartWithReadingTagCallback(mLib, epcList, codeLength, readParam, exclusionList, searchParam, sessionParam,
                new SettingEndEvent() {
                    @Override
                    public void settingEndEvent() {
                        WriteLogD("DBMODE:", "searchStartWithReadingTagCallback:settingEndEvent");
                    }
                }, new EPCDataEvent() {
                    @Override
                    public void dataEvent(String epcCode) {
                        WriteLogD("DBMODE:", "searchStartWithReadingTagCallback:detaEvent:" + epcCode);
                        mHandlerForListener.post(() -> mTecListener.onEPCLocked(epcCode));
                    }
                }, new FinCallback() {
                    @Override
                    public void finCallback(int resultCode, Error e) {
                        if (e != null) {
                            WriteLogD("DBMODE:", "searchStartWithReadingTagCallback error.:" + resultCode + ":" + e.getMessage());
                        } else {
                            WriteLogD("DBMODE:", "searchStartWithReadingTagCallback error.:" + resultCode);
                        }
                        if (resultCode != 0) {
                            mIsStartedSearch = false;
                        }
                    }
                }, new TriggerOnEvent() {
                    @Override
                    public void triggerOnEvent() {
                    }
                }, new TriggerOffEvent() {
                    @Override
                    public void triggerOffEvent() {
                    }
                });
    }

    public void startRadar(String epcCode, int searchParam, int sessionParam, double volume) {
        // Single-EPC search: searchType 0 goes to searchStart with code length 32.
        startRadarEx(epcCode, searchParam, sessionParam, volume, "", 32, 0, 1);
    }

    public void startRadarSGTIN(String epcCode, int searchParam, int sessionParam, double volume, String exclusionCodes, int filterValue) {
        // SGTIN search: startRadarEx turns the EPC into a filter EPC with filterValue through
        // SGTIN96Tag.toFilterEPC and fixes the read parameter at 58.
        startRadarEx(epcCode, searchParam, sessionParam, volume, exclusionCodes, 32, 2, filterValue);
    }

    public void startRadarEx(String epcCodes, int searchParam, int sessionParam, double volume, String exclusionCodes, int readParam) {
        // List search: epcCodes and exclusionCodes are comma-separated lists split in
        // searchStartReading.
        startRadarEx(epcCodes, searchParam, sessionParam, volume, exclusionCodes, readParam, 1, 1);
    }

    /**
     * 探索開始。
     *
     * @param searchType 0:EPC指定, 1:EPC一覧指定, 2:SGTINフィルタ指定
     */
    public void startRadarEx(String epcCodes, int searchParam, int sessionParam, double volume, String exclusionCodes, int readParam, int searchType, int filterValue) {
        // A second start while a search runs returns silently; stopRadar or a failed FinCallback
        // clears the flag.
        if (mIsStartedSearch) {
            return;
        }
        // 音量は 0 < volume < 1、範囲外は0.1
        if (1.0 > volume && volume > 0.0) {
            // Both bounds are exclusive: 1.0, 0.0 and any negative volume become 0.1, while 0.5 is
            // kept.
            mvol = volume;
        } else {
            mvol = 0.1;
        }
        // Negative session and read values are replaced by 2 and 58.
        if (sessionParam < 0) {
            sessionParam = 2;
        }
        int readValue = readParam < 0 ? 58 : readParam;
        // A new MelnoNix is built on every start, picking up mvol and the stored fwMode
        // (default 1). startTagRadar and stopRadar use the instance built here.
        settingFixFinderLiblary();
        WriteLogD("DBMODE:", "setTriggerSwMode:in");
        // Sends mTriggerMode again before the search starts.
        int resultCode = mLib.setTriggerSwMode(mTriggerMode,
                new ResultCallback() {
                    @Override
                    public void onCallback(int resultCode, int resultCodeExtended) {
                        WriteLogD("DBMODE:", "setTriggerSwModecallback:callback:resultCode=" + resultCode + " resultCodeExtended=" + resultCodeExtended);
                    }
                });
        WriteLogD("DBMODE:", "setTriggerSwMode:out:" + resultCode + " resultExtendedCode = " + mLib.getResultCodeExtended());

        int searchResult;
        if (searchType == 0) {
            // Every type uses code length 32; type 2 also uses 58 in place of readValue.
            searchResult = searchStart(32, epcCodes, searchParam, sessionParam);
        } else if (searchType == 1) {
            searchResult = searchStartReading(32, epcCodes, searchParam, sessionParam, exclusionCodes, readValue);
        } else if (searchType == 2) {
            searchResult = searchStartReading(32, SGTIN96Tag.toFilterEPC(epcCodes, filterValue), searchParam, sessionParam, exclusionCodes, 58);
        } else {
            searchResult = -1;
        }
        // Only an immediate 0 marks the search as started; any other result, including -1 for an
        // unknown searchType, leaves it stopped.
        if (searchResult != 0) {
            mIsStartedSearch = false;
        } else {
            mIsStartedSearch = true;
        }
    }

    public void stopRadar() {
        // Before any startRadarEx there is no MelnoNix and this returns.
        if (melnoNix == null) {
            return;
        }
        // Returns without calling the library if no search is marked started.
        if (!mIsStartedSearch) {
            return;
        }
        WriteLogD("DBMODE:", "searchStopWithCallback:in");
        int resultCode = melnoNix.searchStopWithCallback(new FinCallback() {
            @Override
            public void finCallback(int resultCode, Error e) {
                if (e != null) {
                    WriteLogD("DBMODE:", "searchStopWithCallback:callback:resultCode = " + resultCode + ":" + e.getMessage());
                } else {
                    WriteLogD("DBMODE:", "searchStopWithCallback:callback:resultCode = " + resultCode);
                }
                startPositionMoveEvent = false;
                mIsStartedSearch = false;
            }
        });
        WriteLogD("DBMODE:", "searchStopWithCallback:out:" + resultCode);
        // Cleared right after the request without waiting for the callback, so a new startRadarEx
        // is allowed at once; the callback clears it again and resets startPositionMoveEvent.
        mIsStartedSearch = false;
    }

    @Override
    public void rssiEvent(int rssi) {
        // Beeps only for non-negative values; every value, negatives included, is passed on as
        // text.
        if (rssi >= 0) {
            playBuzzer();
        }
        final String rssiStr = String.valueOf(rssi);
        mHandlerForListener.post(() -> mTecListener.onRSSIChanged(rssiStr));
    }

    @Override
    public void positionMoveEvent(float x, float y, float z) {
        // Coordinates go out as String.valueOf text, so 1.5f becomes "1.5".
        final String xStr = String.valueOf(x);
        final String yStr = String.valueOf(y);
        final String zStr = String.valueOf(z);
        mHandlerForListener.post(() -> mTecListener.onPositionMove(xStr, yStr, zStr));
        if (!startPositionMoveEvent) {
            startPositionMoveEvent = true;
        }
    }

    @Override
    public void deviceSensorEvent(float value) {
    }

    private synchronized void LogOpen() {
        // Closing first makes a second open replace the writer; the method shares this object's
        // lock with the WriteLog methods, so no line is written during the swap.
        LogClose();
        mLogClass = new LogClass(mContext);
        mLogClass.LogOpen();
    }

    private synchronized void LogClose() {
        // Read into a local and cleared after closing, so later WriteLog calls see null and write
        // nothing.
        LogClass logClass = this.mLogClass;
        if (logClass == null) {
            return;
        }
        logClass.LogClose();
        this.mLogClass = null;
    }

    synchronized void WriteLogW(String tag, String message) {
        // Every WriteLog variant holds this object's lock and does nothing once the log is closed;
        // only the level letter differs.
        LogClass logClass = this.mLogClass;
        if (logClass != null) {
            logClass.LogWrite("W", tag, message);
        }
    }

    synchronized void WriteLogD(String tag, String message) {
        LogClass logClass = this.mLogClass;
        if (logClass != null) {
            logClass.LogWrite("D", tag, message);
        }
    }

    synchronized void WriteLogE(String tag, String message) {
        LogClass logClass = this.mLogClass;
        if (logClass != null) {
            logClass.LogWrite("E", tag, message);
        }
    }

    synchronized void WriteLogF(String tag, String message) {
        LogClass logClass = this.mLogClass;
        if (logClass != null) {
            logClass.LogWrite("F", tag, message);
        }
    }

    synchronized void WriteLogI(String tag, String message) {
        LogClass logClass = this.mLogClass;
        if (logClass != null) {
            logClass.LogWrite("I", tag, message);
        }
    }

    synchronized void WriteLogV(String tag, String message) {
        LogClass logClass = this.mLogClass;
        if (logClass != null) {
            logClass.LogWrite("V", tag, message);
        }
    }

    /**
     * ログファイル出力クラス。
     * 設定は Documents/RFIDExtensionTECUF.ini から読み込む。
     */
    class LogClass {
        /**
         * The defaults apply whenever the ini file is missing or a key is absent or unreadable.
         */
        private static final boolean ENABLE_RFID_EXTENSION_LOG_DEFAULT = true;
        /**
         * Keys match as line prefixes including the colon, so a line reads like LogFileCountMax:5;
         * a space after the colon makes the number fail to parse and the line is ignored.
         */
        private static final String KEY_ENABLE_RFID_EXTENSION_LOG = "RfidExtensionLog:";
        private static final String KEY_MAX_LOGFILE_COUNT = "LogFileCountMax:";
        private static final String KEY_SDK_LOGLEVEL = "SdkLogLevel:";
        private static final String KEY_SDK_LOGOUTPUT = "SdkLogOutput:";
        private static final String LOG_SETTINGS_FILE_NAME = "/RFIDExtensionTECUF.ini";
        private static final int MAX_LOGFILE_COUNT_DEFAULT = 20;
        private static final int SDK_LOGLEVEL_DEFAULT = 2;
        private static final int SDK_LOGOUTPUT_DEFAULT = 1;
        /**
         * null while logging is off or after a failed open; LogWrite then does nothing.
         */
        private FileWriter mLogWritter;
        private LogFileFilter mFileFilter = new LogFileFilter();
        boolean enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT;
        int maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
        int sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
        int sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;
        Context mCtx;

        public LogClass(Context context) {
            this.mCtx = context;
            Init();
        }

        private void Init() {
            // Settings come from the app's own external Documents folder, not the shared one.
            String settingsPath = TecReaderConnection.this.mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    .getAbsolutePath() + LOG_SETTINGS_FILE_NAME;
            File file = new File(settingsPath);
            // Defaults are restored before reading, so a file lacking some keys gets the defaults
            // for those keys.
            Reset();
            if (!file.exists()) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(settingsPath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // indexOf == 0 means the line starts with the key; a later line overrides an
                    // earlier one for the same key.
                    if (line.indexOf(KEY_ENABLE_RFID_EXTENSION_LOG) == 0) {
                        String value = line.substring(KEY_ENABLE_RFID_EXTENSION_LOG.length());
                        try {
                            // Any nonzero number turns logging on and 0 turns it off; a non-number
                            // turns it on only if it reads true ignoring case, and any other text
                            // leaves the current value.
                            enableRfidExtensionLog = Integer.parseInt(value) != 0;
                        } catch (NumberFormatException e) {
                            if (value.compareToIgnoreCase("true") == 0) {
                                enableRfidExtensionLog = true;
                            }
                        }
                    } else if (line.indexOf(KEY_MAX_LOGFILE_COUNT) == 0) {
                        try {
                            // Not range-checked: a value of 0 or less ends with no log files kept,
                            // since DeleteLogFile clamps the keep count at 0.
                            maxLogFileCount = Integer.parseInt(line.substring(KEY_MAX_LOGFILE_COUNT.length()));
                        } catch (NumberFormatException e) {
                        }
                    } else if (line.indexOf(KEY_SDK_LOGLEVEL) == 0) {
                        try {
                            int level = Integer.parseInt(line.substring(KEY_SDK_LOGLEVEL.length()));
                            // Clamped: SdkLogLevel:7 gives 3 and SdkLogLevel:-1 gives 0.
                            sdkLogLevel = level;
                            if (level < 0) {
                                sdkLogLevel = 0;
                            } else if (level > 3) {
                                sdkLogLevel = 3;
                            }
                        } catch (NumberFormatException e) {
                        }
                    } else if (line.indexOf(KEY_SDK_LOGOUTPUT) == 0) {
                        try {
                            int output = Integer.parseInt(line.substring(KEY_SDK_LOGOUTPUT.length()));
                            // Clamped to 0 to 2 the same way: SdkLogOutput:5 gives 2.
                            sdkLogOutput = output;
                            if (output < 0) {
                                sdkLogOutput = 0;
                            } else if (output > 2) {
                                sdkLogOutput = 2;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void Reset() {
            enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT;
            maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
            sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
            sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;
        }

        /**
         * 古いログファイルを上限数まで削除する。
         */
        private void DeleteLogFile() {
            // Looks only in the logs folder, and file.list returns only names accepted by
            // LogFileFilter.
            String logDir = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
            File file = new File(logDir);
            if (!file.exists()) {
                return;
            }
            String[] fileNames = file.list(mFileFilter);
            // Example: a maximum of 20 with logging on keeps 19, so the file about to be created
            // makes 20; with 25 files present the 6 oldest are deleted.
            int keepCount = this.maxLogFileCount;
            // これから作成する1ファイル分を空ける
            if (enableRfidExtensionLog) {
                keepCount--;
            }
            if (keepCount < 0) {
                keepCount = 0;
            }
            if (fileNames.length <= keepCount) {
                return;
            }
            ArrayList<String> list = new ArrayList<>();
            for (String fileName : fileNames) {
                list.add(fileName);
            }
            // ファイル名の日時で古い順に並べる
            Collections.sort(list, (name1, name2) -> {
                // Characters 4 up to the first dot are the timestamp after the log_ prefix; a name
                // that will not parse compares as equal to anything.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
                Date date1;
                Date date2;
                try {
                    date1 = format.parse(name1.substring(4, name1.indexOf('.')));
                    date2 = format.parse(name2.substring(4, name2.indexOf('.')));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
                return Long.compare(date1.getTime(), date2.getTime());
            });
            // The list runs oldest first, so the first size minus keepCount entries are deleted; a
            // failed delete is not retried.
            for (int i = 0; i < list.size() - keepCount; i++) {
                new File(logDir + "/" + list.get(i)).delete();
            }
        }

        public void LogOpen() {
            // Pruning runs even when logging is off, so the ini can trim old files without a new
            // one being written.
            LogClose();
            DeleteLogFile();
            if (!enableRfidExtensionLog) {
                return;
            }
            String logDir = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
            File file = new File(logDir);
            if (!file.exists()) {
                file.mkdir();
            } else {
                int i = 1;
                // If logs exists but is a file, logs_1, logs_2 and so on are tried until a free
                // name or a folder turns up.
                while (file.exists() && !file.isDirectory()) {
                    file = new File(logDir + "_" + i);
                    i++;
                }
                if (!file.exists()) {
                    file.mkdir();
                }
            }
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            try {
                // The file goes into the folder made above. The name has the form LogFileFilter
                // accepts, so later opens count and prune it when that folder is the logs folder.
                mLogWritter = new FileWriter(file.getAbsolutePath() + "/log_" + format.format(date) + ".log");
            } catch (IOException e) {
                // A failed create leaves mLogWritter null, so the instance runs without a log
                // file.
                e.printStackTrace();
            }
        }

        public void LogClose() {
            FileWriter writer = this.mLogWritter;
            if (writer == null) {
                return;
            }
            try {
                // Flushed before closing; the writer is dropped even if close throws.
                writer.flush();
                this.mLogWritter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.mLogWritter = null;
        }

        public void LogWrite(String level, String tag, String message) {
            if (mLogWritter == null) {
                return;
            }
            Date date = new Date(System.currentTimeMillis());
            // A new formatter on each call, so no formatter is shared between threads. A line
            // reads like D yyyy/MM/dd HH:mm:ss:SSS TID:12: DBMODE:: getState:in.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
            Thread thread = Thread.currentThread();
            long threadId = thread != null ? thread.getId() : -1L;
            StringBuffer buffer = new StringBuffer().append(level).append(" ").append(format.format(date)).append(" TID:")
                    .append(threadId).append(": ").append(tag).append(": ").append(message).append("\n");
            try {
                mLogWritter.write(buffer.toString());
                // Flushed after every line so the file is current even if the process ends without
                // LogClose.
                mLogWritter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int sdkLogLevel() {
            return sdkLogLevel;
        }

        int sdkLogOutput() {
            return sdkLogOutput;
        }

        class LogFileFilter implements FilenameFilter {
            @Override
            public boolean accept(File dir, String name) {
                // Only names of the form log_ plus eight digits, six digits and one to three
                // digits with a .log ending count, and only if they are regular files; other files
                // in the folder are never pruned.
                if (name.matches("log_[0-9]{8}_[0-9]{6}_[0-9]{1,3}.log")) {
                    return new File(dir.getAbsolutePath() + "/" + name).isFile();
                }
                return false;
            }
        }
    }
}
