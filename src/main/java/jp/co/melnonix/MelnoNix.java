/*
 * A search runs as a polling loop on the shared timer thread. start sets the long-range power and
 * starts the reader; each delivery of read tags is stored in mLastRead. Every readTimerInterval
 * ms, onRead takes that map and re-enables the reader's data events. With no target yet, it picks
 * one from the EPC list, then passes a read or miss of the target to onFarRead, onNearRead or
 * onMiss. The public entry points, onRead and the reader's error callback all hold the instance
 * lock, so search state changes one step at a time; stop cancels the loop.
 */
package jp.co.melnonix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.melnonix.callback.EPCDataEvent;
import jp.co.melnonix.callback.FinCallback;
import jp.co.melnonix.callback.SettingEndEvent;
import jp.co.melnonix.callback.TriggerOffEvent;
import jp.co.melnonix.callback.TriggerOnEvent;
import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.model.TagPack;

/**
 * Finds one tag with the reader and the phone's compass. Long range: every read of the target
 * gives its power as a distance (1 - RSSI index / 255: 0 at the tag, 1 far off), and the heading
 * of the strongest read so far is its direction. After continuitySuccessCount reads in a row it goes short range at the lower power,
 * where each read gives a level from 0 to 15; after continuityLostCount misses in a row it goes
 * back to long range.
 */
public class MelnoNix {

    /** The EPC or a list entry is not hex of at most codeLength digits. */
    private static final int ERR_PARAMETER = 1;

    /**
     * logLevel, logEnableConsol and logEnableFile are read only by setLog, so changes to them take
     * effect only when setLog is called.
     */
    public int logLevel = 2;
    public boolean logEnableConsol = true;
    public boolean logEnableFile = false;
    public int continuitySuccessCount = 3;
    public int continuityEndSuccessCount = 3;
    public int continuityLostCount = 3;
    /**
     * Short range only: the most the level may rise in one read, while it may fall any amount at
     * once.
     */
    public int limitRiseIncrement = 3;
    /**
     * Milliseconds before the first poll and between polls; read in start, so a change applies
     * from the next search.
     */
    public int readTimerInterval = 100;
    /**
     * Passed to the sound manager at each start.
     */
    public float volume = 0.1f;
    public int fwMode = 1;

    private final Context mContext;
    private final SensorManager mSensorManager;
    private final Common mCommon = new Common();
    private final SoundManager mSound = new SoundManager();
    /** One timer thread for every search, however many MelnoNix are made. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MelnoNix");
        // A daemon thread, so a search left running does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private PositionMoveEventListener mPositionMoveListener;
    private DeviceSensorListener mDeviceSensorListener;
    private RssiEventListener mRssiListener;

    private TecRfidSuite mLib;
    private ScheduledFuture<?> mReading;
    /**
     * Written by the reader's data callback and taken by the timer thread, hence volatile; a later
     * delivery replaces one not yet polled.
     */
    private volatile HashMap<String, TagPack> mLastRead;
    /**
     * Written by the sensor callback thread and read on the timer thread in onFarRead.
     */
    private volatile float mHeading = 0;
    private int mSearchPower;
    private int mNearPower;
    // The target, or null while a search by EPC list waits for one.
    private String mTarget;
    private ArrayList<String> mEpcList;
    private ArrayList<String> mExclusionList;
    /**
     * How many leading bits of a read EPC must match an EPC of the list.
     */
    private int mReadBits;
    private EPCDataEvent mDataEvent;
    private boolean mShortRange;
    private int mSuccessCount;
    private int mLostCount;
    /**
     * The smallest distance read so far, NON_POWER before the first read; it is not reset on a
     * return to long range, so it spans the whole search.
     */
    private float mBestPower;
    private float mDirection;
    private int mLevel;
    /**
     * Makes the top-level vibration fire once per stretch at short range.
     */
    private boolean mToppedOut;

    private final SensorEventListener mCompass = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] of the orientation sensor is the azimuth; it is stored before the listener
            // is told.
            mHeading = Common.RoundCircle360(event.values[0]);
            // A local copy, so a listener replaced on another thread cannot turn null between the
            // check and the call.
            DeviceSensorListener listener = mDeviceSensorListener;
            if (listener != null) listener.deviceSensorEvent(mHeading);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MelnoNix(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mCommon.setVibrator(context);
        // Log's file is static, so each new instance points every instance's logging at its own
        // files directory.
        Log.setLogFile(new File(context.getFilesDir(), "melnonix.log"));
    }

    public void setPositionMoveListener(PositionMoveEventListener listener) {
        mPositionMoveListener = listener;
    }

    public void setDeviceSensorListener(DeviceSensorListener listener) {
        mDeviceSensorListener = listener;
    }

    public void setRssiListener(RssiEventListener listener) {
        mRssiListener = listener;
    }

    public void setLog() {
        Common.setLog(logEnableConsol, logEnableFile, logLevel);
    }

    /**
     * Searches for the tag with that EPC.
     *
     * @param searchParam  the reader's power (index) at long range
     * @param sessionParam the reader's power (index) at short range
     * @return 0, or non-zero when the EPC is not hex of at most codeLength digits or the reader
     * refused
     */
    public synchronized int searchStartWithCallback(TecRfidSuite lib, int codeLength, String epc, int searchParam,
                                                    int sessionParam, FinCallback fin, TriggerOnEvent triggerOn,
                                                    TriggerOffEvent triggerOff) {
        // Validation comes before any state change, so a rejected EPC leaves a running search
        // untouched.
        if (!isHex(epc, codeLength)) return ERR_PARAMETER;
        mTarget = epc.toUpperCase();
        return start(lib, searchParam, sessionParam, null, fin);
    }

    /**
     * Searches for the first tag read whose first readParam bits equal those of an EPC of the list
     * and that is not in the exclusion list; dataEvent is told its EPC.
     */
    public synchronized int searchStartWithReadingTagCallback(TecRfidSuite lib, ArrayList<String> epcList, int codeLength,
                                                              int readParam, ArrayList<String> exclusionList, int searchParam,
                                                              int sessionParam, SettingEndEvent settingEnd,
                                                              EPCDataEvent dataEvent, FinCallback fin,
                                                              TriggerOnEvent triggerOn, TriggerOffEvent triggerOff) {
        for (String epc : epcList) {
            if (!isHex(epc, codeLength)) return ERR_PARAMETER;
        }
        // A null target makes onRead call chooseTarget; the lists are copied, so caller changes
        // after the start have no effect.
        mTarget = null;
        mEpcList = new ArrayList<>(epcList);
        mExclusionList = exclusionList == null ? new ArrayList<>() : new ArrayList<>(exclusionList);
        mReadBits = readParam;
        mDataEvent = dataEvent;
        return start(lib, searchParam, sessionParam, settingEnd, fin);
    }

    public synchronized int searchStopWithCallback(FinCallback fin) {
        Log.info(Common.END);
        // With no search running, stop does nothing and fin is told 0.
        int result = stop();
        fin.finCallback(result, null);
        return result;
    }

    private static boolean isHex(String epc, int codeLength) {
        // With codeLength 24: 24 hex digits match, 25 or an empty string do not.
        return epc != null && epc.matches("[0-9a-fA-F]{1," + codeLength + "}");
    }

    private int start(TecRfidSuite lib, int searchParam, int sessionParam, SettingEndEvent settingEnd, FinCallback fin) {
        Log.info(Common.START);
        // A running search is ended first, so a new start replaces it.
        stop();
        mLib = lib;
        mSearchPower = searchParam;
        mNearPower = sessionParam;
        mShortRange = false;
        mSuccessCount = 0;
        mLostCount = 0;
        mBestPower = Common.NON_POWER;
        mToppedOut = false;
        mLastRead = null;
        int result = lib.setPower(mSearchPower, (resultCode, resultCodeExtended) -> { });
        // If setPower fails, the reading is never started and its code is returned.
        if (result == 0) {
            result = lib.startReadTags("00000000", "00000000", -1, tags -> mLastRead = tags,
                    (resultCode, resultCodeExtended) -> {
                        // The error comes on the reader's thread; the lock keeps stop from racing
                        // a poll in onRead.
                        synchronized (MelnoNix.this) {
                            stop();
                        }
                        Log.error("read error " + resultCode + "/" + resultCodeExtended);
                        fin.finCallback(resultCode, new Error("read error " + resultCode + "/" + resultCodeExtended));
                    });
        }
        if (result != 0) {
            Log.error("reader refused: " + result);
            return result;
        }
        // Without this sensor the heading keeps its last value, 0 on a first search, so every
        // direction is that value.
        Sensor compass = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (compass != null) {
            mSensorManager.registerListener(mCompass, compass, SensorManager.SENSOR_DELAY_UI);
        }
        mSound.setVolume(mContext, volume);
        mSound.setAudioTrack();
        if (settingEnd != null) settingEnd.settingEndEvent();
        lib.setDataEventEnabled(true);
        // Fixed delay: each poll starts readTimerInterval ms after the previous one ends, so slow
        // polls do not pile up.
        mReading = TIMER.scheduleWithFixedDelay(this::onRead, readTimerInterval, readTimerInterval, TimeUnit.MILLISECONDS);
        return 0;
    }

    /**
     * The callers hold the lock, so a poll already waiting on it sees mReading null afterwards and
     * returns.
     */
    private int stop() {
        if (mReading == null) return 0;
        mReading.cancel(false);
        mReading = null;
        mSensorManager.unregisterListener(mCompass);
        mSound.stopAudioTrack();
        mCommon.stopVib();
        // The result of stopping the reader is what searchStopWithCallback hands to fin.
        return mLib.stopReadTags((resultCode, resultCodeExtended) -> { });
    }

    /** One read: what the reader delivered since the last one, then the next read is armed. */
    private synchronized void onRead() {
        if (mReading == null) return;
        // Taking and clearing the map means each delivery is handled once; with none since the
        // last poll, tags is null and the poll counts as a miss.
        HashMap<String, TagPack> tags = mLastRead;
        mLastRead = null;
        mLib.setDataEventEnabled(true);
        if (mTarget == null && tags != null) chooseTarget(tags);
        // Until a target is chosen, polls count neither reads nor misses.
        if (mTarget == null) return;
        TagPack target = null;
        if (tags != null) {
            for (Map.Entry<String, TagPack> tag : tags.entrySet()) {
                // mTarget is upper case, while the reader's keys may not be.
                if (tag.getKey().equalsIgnoreCase(mTarget)) target = tag.getValue();
            }
        }
        if (target == null) {
            onMiss();
        } else if (mShortRange) {
            onNearRead(target.getTagRSSI());
        } else {
            onFarRead(target.getTagRSSI());
        }
    }

    /**
     * HashMap order is not fixed, so among several matching EPCs which one is chosen can vary; the
     * choice holds for the rest of the search.
     */
    private void chooseTarget(HashMap<String, TagPack> tags) {
        for (String epc : tags.keySet()) {
            if (isExcluded(epc)) continue;
            for (String wanted : mEpcList) {
                if (sameBits(epc, wanted, mReadBits)) {
                    mTarget = epc.toUpperCase();
                    Log.info("target " + mTarget);
                    mDataEvent.dataEvent(mTarget);
                    return;
                }
            }
        }
    }

    private boolean isExcluded(String epc) {
        for (String excluded : mExclusionList) {
            if (excluded.equalsIgnoreCase(epc)) return true;
        }
        return false;
    }

    private static boolean sameBits(String epc, String wanted, int bits) {
        // bits 8 with "3035AB" and "30FF": 0x3035AB >> 16 = 0x30 and 0x30FF >> 8 = 0x30, so they
        // match; with bits 0 any two EPCs match.
        if (epc.length() * 4 < bits || wanted.length() * 4 < bits) return false;
        BigInteger a = new BigInteger(epc, 16).shiftRight(epc.length() * 4 - bits);
        BigInteger b = new BigInteger(wanted, 16).shiftRight(wanted.length() * 4 - bits);
        return a.equals(b);
    }

    private void onFarRead(int rssi) {
        // RSSI index 204 gives 1 - 0.8 = 0.2; index 255 gives 0 and index 0 gives 1.
        float power = 1 - rssi / 255f;
        // A lower power means nearer, so the direction moves only on a new best read.
        if (mBestPower == Common.NON_POWER || power < mBestPower) {
            mBestPower = power;
            mDirection = mHeading;
        }
        Log.debug("direction=" + mDirection + " power=" + power + " heading=" + mHeading);
        if (mPositionMoveListener != null) mPositionMoveListener.positionMoveEvent(mDirection, power, mHeading);
        mSound.playAudioTrack(power);
        // onMiss zeroes the count, so with 3 and 100 ms the target must be in three consecutive
        // polls.
        if (++mSuccessCount >= continuitySuccessCount) {
            Log.info("short range");
            mShortRange = true;
            mSuccessCount = 0;
            mLostCount = 0;
            // The level starts at the bottom, so the rise limit applies from the first short-range
            // read.
            mLevel = Common.RSSI_MIN;
            mLib.setPower(mNearPower, (resultCode, resultCodeExtended) -> { });
        }
    }

    private void onNearRead(int rssi) {
        mLostCount = 0;
        // With the 0-15 levels, RSSI index 200 gives 200 * 16 / 256 = 12.
        int level = rssi * (Common.RSSI_MAX + 1) / 256;
        // From 4 with an increment of 3, a reading of 12 gives 7 and a reading of 2 gives 2.
        mLevel = Math.min(level, mLevel + limitRiseIncrement);
        if (mRssiListener != null) mRssiListener.rssiEvent(mLevel);
        // The same scale as long range: the sound gets 0 at the top level and 1 at the bottom.
        mSound.playAudioTrack(1 - mLevel / (float) Common.RSSI_MAX);
        if (mLevel == Common.RSSI_MAX && !mToppedOut) {
            mToppedOut = true;
            mCommon.invocationVib();
        }
    }

    private void onMiss() {
        mSuccessCount = 0;
        // At long range a miss only breaks the run of reads; at short range it counts toward the
        // return.
        if (!mShortRange || ++mLostCount < continuityLostCount) return;
        Log.info("long range");
        mShortRange = false;
        mLostCount = 0;
        mToppedOut = false;
        mSound.stopAudioTrack();
        // The listener is told that the level is lost.
        if (mRssiListener != null) mRssiListener.rssiEvent((int) Common.NON_RSSI);
        mLib.setPower(mSearchPower, (resultCode, resultCodeExtended) -> { });
    }
}
