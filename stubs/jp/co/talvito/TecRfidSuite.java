/*
 * Simulates a reader as one shared instance: open, claimDevice and setDeviceEnabled must come in
 * that order before settings, reads and tag access succeed, and the calls return codes from
 * Util.resultCodeSetter, with 0 for success. Tags are kept in a copy-on-write field as hex
 * strings. Inventory and single reads run on one daemon scheduler at 100 ms steps, and tag writes
 * go through access, which finds the EPC and asks for the access password where the bank is
 * locked. The World methods change the field, trigger, barcode, battery and power from outside;
 * losing the link clears the claim and sends 2 to the connection handler.
 */
package jp.co.talvito;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.talvito.BLE.FCLBluetoothLE;
import jp.co.talvito.callback.AntennaPolarizationCallback;
import jp.co.talvito.callback.BatteryLevelCallback;
import jp.co.talvito.callback.ConnectionEventHandler;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.EndCallback;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FrequencyCallback;
import jp.co.talvito.callback.PowerCallback;
import jp.co.talvito.callback.QValueCallback;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.callback.ResultTagCallback;
import jp.co.talvito.callback.SessionIDCallback;
import jp.co.talvito.callback.TriggerEventHandler;
import jp.co.talvito.callback.TriggerSwModeCallback;
import jp.co.talvito.model.TagPack;

/**
 * Stand-in for the TEC RFID SDK's front, TecRfidSuite, together with the reader that it drives: a
 * simulated UF-2200 / UF-3000 with tags in its field. It answers the SDK's calls (0 for success)
 * by doing the reader's work on the simulated tags. The world around the reader (tags, trigger,
 * barcodes, battery, power switch) is set through the methods under "World". Callbacks that a
 * caller waits for come before the call returns; reads and events come on the reader's own
 * thread. None of them waits for the main looper.
 */
public class TecRfidSuite {

    public enum ScannerDecision {
        INDEFINITE_SCANNER_STATE(-1), AVAILABLE_SCANNER(1);
        private final int value;
        ScannerDecision(int value) { this.value = value; }
        public int getInt() { return value; }
    }

    public enum TagReadModeDecision {
        INDEFINITE_TAGREADMODE_STATE(-1), AVAILABLE_TAGREADMODE(1);
        private final int value;
        TagReadModeDecision(int value) { this.value = value; }
        public int getInt() { return value; }
    }

    public enum TruncateDecision {
        INDEFINITE_TRUNCATE_STATE(-1);
        private final int value;
        TruncateDecision(int value) { this.value = value; }
        public int getInt() { return value; }
    }

    public enum CommunicationMode {
        COMMUNICATION_MODE_NONE(0);
        private final int value;
        CommunicationMode(int value) { this.value = value; }
        public int getInt() { return value; }
    }

    private static final String UF2200 = "UF-2200";
    private static final String UF3000 = "UF-3000";
    private static final int OPENED = 2;
    /** Result codes: the state does not allow the call, bad argument, no reader, tag refused. */
    private static final int ERR_STATE = 101;
    private static final int ERR_ARGUMENT = 153;
    private static final int ERR_NO_DEVICE = 102;
    private static final int ERR_TAG = 201;
    private static final int ERR_LINK = 301;
    /** The reader's read cycle (ms). */
    private static final int CYCLE = 100;
    /** Lock flags of the banks, as lockTag and unlockTag take them. */
    private static final int LOCK_EPC = 0x04;
    private static final int LOCK_USER = 0x02;
    private static final String NO_PASSWORD = "00000000";
    /** For access: the access password is needed whatever the banks' lock state. */
    private static final int ALWAYS = -1;

    private static final TecRfidSuite instance = new TecRfidSuite();

    private final ScheduledExecutorService reader = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TecRfidSuite reader");
        thread.setDaemon(true);
        return thread;
    });

    private volatile int state = DefaultProperty.state;
    private volatile boolean deviceEnabled = DefaultProperty.deviceEnabled;
    private volatile boolean dataEventEnabled = DefaultProperty.dataEventEnabled;
    private volatile boolean claimed = DefaultProperty.claimed;
    private int isAvailableScanner = DefaultProperty.isAvailableScanner;
    private int isAvailableTagReadMode = DefaultProperty.isAvailableTagReadMode;
    private String model;
    private Context context;
    private volatile ConnectionEventHandler connectionHandler;
    private volatile BluetoothConnectionBLE bleConnection;
    private final HashMap<String, Integer> options = new HashMap<>();

    private int power = 31;
    private int qValue = 4;
    private int session = 0;
    private int channel = 1;
    private ArrayList<Integer> channelList = new ArrayList<>(List.of(1));
    private int polarization = 0;
    private int triggerMode = 3;
    private int barcodeTriggerMode = 3;

    private ScheduledFuture<?> inventory;
    private ScheduledFuture<?> pendingRead;
    private volatile TriggerEventHandler triggerHandler;
    private volatile ReadBarcodeCallback barcodeCallback;

    // World
    private final List<FieldTag> field = new CopyOnWriteArrayList<>();
    private volatile boolean poweredOn = true;
    private volatile boolean triggerPressed = false;
    private volatile int batteryLevel = 100;

    public static TecRfidSuite getInstance() {
        return instance;
    }

    public int getState() {
        return state;
    }

    public synchronized int open(String deviceName, Context context) {
        if (state != DefaultProperty.state) return Util.resultCodeSetter(ERR_STATE, 0);
        if (!UF2200.equals(deviceName) && !UF3000.equals(deviceName)) return Util.resultCodeSetter(ERR_ARGUMENT, 0);
        model = deviceName;
        this.context = context;
        isAvailableScanner = DefaultProperty.isAvailableScanner;
        isAvailableTagReadMode = DefaultProperty.isAvailableTagReadMode;
        state = OPENED;
        return Util.resultCodeSetter(0, 0);
    }

    public synchronized int close() {
        if (claimed) releaseDevice();
        state = DefaultProperty.state;
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Claims the reader at that address: a UF-2200 among the paired devices, a UF-3000 over its
     * BLE link. The handler hears state 2 when the reader is lost.
     */
    public int claimDevice(String address, ConnectionEventHandler handler) {
        if (state != OPENED || claimed || address == null) return Util.resultCodeSetter(ERR_STATE, 0);
        if (!poweredOn) return Util.resultCodeSetter(ERR_NO_DEVICE, 1);
        if (UF2200.equals(model)) {
            ArrayList<String> paired = new ArrayList<>();
            BluetoothManager manager = BluetoothManager.getInstance(context);
            if (manager == null || manager.getBluetoothList(paired) != 0 || !paired.contains(address)) {
                return Util.resultCodeSetter(ERR_NO_DEVICE, 2);
            }
        } else if (!claimBle(address)) {
            return Util.resultCodeSetter(ERR_NO_DEVICE, 3);
        }
        connectionHandler = handler;
        claimed = true;
        return Util.resultCodeSetter(0, 0);
    }

    private boolean claimBle(String address) {
        BluetoothManagerBLE manager = BluetoothManagerBLE.getInstance(context);
        if (manager == null) return false;
        manager.startBluetoothDiscovery(context, null);
        CountDownLatch linked = new CountDownLatch(1);
        BluetoothConnectionBLE connection = new BluetoothConnectionBLE(context, new ConnectionListener() {
            @Override public void onStateChanged(int state) { }
            @Override public void onTimeout(boolean communicationTimeout, boolean disconnect) { }
            @Override public void onReceivePacket(byte[] packet) { }
            @Override public void onConnected(String deviceType) { }
            @Override public void onConnectionFailed() { }
            @Override public void onConnectionLost() { linkLost(); }
        }, state -> {
            if (state == BluetoothConnectionBLE.STATE_CONNECTED) linked.countDown();
        });
        boolean found = connection.connect(address);
        manager.stopBluetoothDiscovery();
        if (!found) return false;
        connection.connectGatt();
        try {
            if (linked.await(10, TimeUnit.SECONDS)) {
                bleConnection = connection;
                return true;
            }
        } catch (InterruptedException ignored) {
        }
        connection.dissconnect();
        return false;
    }

    /**
     * The reader is gone: the claim's handler hears 2, and a running inventory reports the loss
     * to its error handler at its next cycle.
     */
    private void linkLost() {
        triggerHandler = null;
        barcodeCallback = null;
        claimed = false;
        deviceEnabled = false;
        bleConnection = null;
        ConnectionEventHandler handler = connectionHandler;
        if (handler != null) handler.onEvent(2);
    }

    public synchronized int releaseDevice() {
        if (!claimed) return Util.resultCodeSetter(ERR_STATE, 0);
        stopAll();
        claimed = false;
        deviceEnabled = false;
        connectionHandler = null;
        BluetoothConnectionBLE connection = bleConnection;
        bleConnection = null;
        if (connection != null) connection.dissconnect();
        return Util.resultCodeSetter(0, 0);
    }

    public boolean isClaimed() {
        return claimed;
    }

    public int setDeviceEnabled(boolean enabled) {
        if (!claimed) return Util.resultCodeSetter(ERR_STATE, 0);
        deviceEnabled = enabled;
        if (!enabled) stopAll();
        return Util.resultCodeSetter(0, 0);
    }

    public boolean isDeviceEnabled() {
        return deviceEnabled;
    }

    public int getResultCodeExtended() {
        return Util.getResultCodeExtended();
    }

    public int getIsAvailableScanner() {
        return isAvailableScanner;
    }

    public int getIsAvailableTagReadMode() {
        return isAvailableTagReadMode;
    }

    /** Asks the claimed reader which functions its model has: both models scan and read tags. */
    public int enableModelCheckProperty(ResultCallback callback) {
        if (!claimed) return Util.resultCodeSetter(ERR_STATE, 0);
        isAvailableScanner = ScannerDecision.AVAILABLE_SCANNER.getInt();
        isAvailableTagReadMode = TagReadModeDecision.AVAILABLE_TAGREADMODE.getInt();
        return done(callback);
    }

    public synchronized int getOptions(HashMap<String, Integer> map) {
        map.putAll(options);
        return Util.resultCodeSetter(0, 0);
    }

    public synchronized int setOptions(HashMap<String, Integer> map) {
        options.putAll(map);
        return Util.resultCodeSetter(0, 0);
    }

    private int notReady() {
        return Util.resultCodeSetter(ERR_STATE, 0);
    }

    private int done(ResultCallback callback) {
        callback.onCallback(0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    // ---------------------------------------------------------------- settings

    public int setPower(int value, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        if (value < 0 || value > 31) return Util.resultCodeSetter(ERR_ARGUMENT, 0);
        power = value;
        return done(callback);
    }

    public int getPower(PowerCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(power, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int setQValue(int value, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        qValue = value;
        return done(callback);
    }

    public int getQValue(QValueCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(qValue, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int setSessionID(int value, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        session = value;
        return done(callback);
    }

    public int getSessionID(SessionIDCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(session, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int setFrequency(int mode, ArrayList<Integer> customFreqList, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        channel = mode;
        channelList = new ArrayList<>(customFreqList);
        return done(callback);
    }

    public int getFrequency(FrequencyCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(channel, new ArrayList<>(channelList), 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int setAntennaPolarization(int value, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        polarization = value;
        return done(callback);
    }

    public int getAntennaPolarization(AntennaPolarizationCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(polarization, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int getBatteryLevel(BatteryLevelCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(batteryLevel, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int setTriggerSwMode(int value, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        triggerMode = value;
        return done(callback);
    }

    public int getTriggerSwMode(TriggerSwModeCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(triggerMode, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int getTriggerSwModeBarcode(TriggerSwModeCallback callback) {
        if (!deviceEnabled) return notReady();
        callback.onCallback(barcodeTriggerMode, 0, 0);
        return Util.resultCodeSetter(0, 0);
    }

    public int setTriggerSwModeBarcode(int value, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        barcodeTriggerMode = value;
        return done(callback);
    }

    // ---------------------------------------------------------------- reading

    public int setDataEventEnabled(boolean enabled) {
        dataEventEnabled = enabled;
        return Util.resultCodeSetter(0, 0);
    }

    /**
     * Reads the field every cycle until stopReadTags or the timeout (ms, none when not positive).
     * A batch goes to the handler only while data events are enabled, and delivering it disables
     * them.
     */
    public synchronized int startReadTags(String memoryBank, String sourceId, int timeout,
                                          DataEventHandler dataHandler, ErrorEventHandler errorHandler) {
        if (!deviceEnabled) return notReady();
        if (inventory != null) inventory.cancel(false);
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        inventory = reader.scheduleWithFixedDelay(() -> {
            if (!claimed) {
                stopReads();
                errorHandler.onEvent(ERR_LINK, 0);
            } else if (System.currentTimeMillis() > end) {
                stopReads();
            } else if (dataEventEnabled && !field.isEmpty()) {
                HashMap<String, TagPack> batch = new HashMap<>();
                for (FieldTag tag : field) batch.put(tag.epc, tag.pack(""));
                dataEventEnabled = false;
                dataHandler.onEvent(batch);
            }
        }, CYCLE, CYCLE, TimeUnit.MILLISECONDS);
        return Util.resultCodeSetter(0, 0);
    }

    public int stopReadTags(ResultCallback callback) {
        stopReads();
        return done(callback);
    }

    /**
     * Reads length bytes (all, when 0) of user memory from offset of every tag that matches the
     * filter (its first EPC bytes under the mask), and answers once, a cycle later.
     */
    public synchronized int readTags(int memoryKind, String password, String filterId, String filterMask,
                                     int offset, int length, int timeout, ResultTagCallback callback) {
        if (!deviceEnabled) return notReady();
        pendingRead = reader.schedule(() -> {
            HashMap<String, TagPack> tags = new HashMap<>();
            for (FieldTag tag : field) {
                if (!matches(tag.epc, filterId, filterMask)) continue;
                int from = Math.min(offset * 2, tag.user.length());
                int to = length == 0 ? tag.user.length() : Math.min((offset + length) * 2, tag.user.length());
                tags.put(tag.epc, tag.pack(tag.user.substring(from, to)));
            }
            callback.onCallback(0, 0, tags);
        }, CYCLE, TimeUnit.MILLISECONDS);
        return Util.resultCodeSetter(0, 0);
    }

    private static boolean matches(String epc, String filterId, String filterMask) {
        for (int i = 0; i + 2 <= filterMask.length() && i + 2 <= epc.length(); i += 2) {
            int mask = Integer.parseInt(filterMask.substring(i, i + 2), 16);
            if ((Integer.parseInt(epc.substring(i, i + 2), 16) & mask) != (Integer.parseInt(filterId.substring(i, i + 2), 16) & mask)) {
                return false;
            }
        }
        return true;
    }

    private synchronized void stopReads() {
        if (inventory != null) inventory.cancel(false);
        if (pendingRead != null) pendingRead.cancel(false);
        inventory = null;
        pendingRead = null;
    }

    private void stopAll() {
        stopReads();
        triggerHandler = null;
        barcodeCallback = null;
    }

    // ---------------------------------------------------------------- tag access

    private interface TagChange {
        void apply(FieldTag tag);
    }

    /** The reader took the command, and the tag is not there or refuses it: the callback says so. */
    private int refused(ResultCallback callback) {
        callback.onCallback(ERR_TAG, 0);
        return Util.resultCodeSetter(0, 0);
    }

    /** Changes the tag whose EPC is epc; a locked bank needs its access password. */
    private int access(String epc, String password, int lockFlag, ResultCallback callback, TagChange change) {
        if (!deviceEnabled) return notReady();
        FieldTag tag = find(epc);
        String given = password == null ? NO_PASSWORD : password;
        boolean guarded = lockFlag == ALWAYS || (tag != null && (tag.lockFlags & lockFlag) != 0);
        if (tag == null || (guarded && !given.equalsIgnoreCase(tag.accessPassword))) {
            return refused(callback);
        }
        change.apply(tag);
        return done(callback);
    }

    public int writeTagData(String epc, String data, int offset, int timeout, String password, ResultCallback callback) {
        return access(epc, password, LOCK_USER, callback, tag -> tag.user = overwrite(tag.user, data, offset));
    }

    /** Writes the EPC bank (CRC, PC, EPC) at a byte offset; the PC gives the EPC's length. */
    public int writeTagID(String epc, String data, int offset, int timeout, String password, ResultCallback callback) {
        return access(epc, password, LOCK_EPC, callback, tag -> {
            String bank = overwrite(tag.crc() + tag.pc + tag.epc, data, offset);
            tag.pc = bank.substring(4, 8);
            int end = 8 + ((Integer.parseInt(tag.pc, 16) >> 11) & 0x1F) * 4;
            tag.epc = overwrite(bank, "", end / 2).substring(8, end);
        });
    }

    public int writeTagAccessPassword(String epc, String newPassword, int timeout, String password, ResultCallback callback) {
        return access(epc, password, 0, callback, tag -> tag.accessPassword = newPassword.isEmpty() ? NO_PASSWORD : newPassword);
    }

    public int writeTagKillPassword(String epc, String newPassword, int timeout, String password, ResultCallback callback) {
        return access(epc, password, 0, callback, tag -> tag.killPassword = newPassword.isEmpty() ? NO_PASSWORD : newPassword);
    }

    /** Locking and unlocking take the access password, whatever the banks' state. */
    public int lockTag(String epc, int timeout, String password, int flags, ResultCallback callback) {
        return access(epc, password, ALWAYS, callback, tag -> tag.lockFlags |= flags);
    }

    public int unlockTag(String epc, int timeout, String password, int flags, ResultCallback callback) {
        return access(epc, password, ALWAYS, callback, tag -> tag.lockFlags &= ~flags);
    }

    /** Kills the tag with its kill password, which must not be zero: the tag leaves the field. */
    public int disableTag(String epc, int timeout, String password, ResultCallback callback) {
        if (!deviceEnabled) return notReady();
        FieldTag tag = find(epc);
        if (tag == null || NO_PASSWORD.equals(tag.killPassword) || !tag.killPassword.equalsIgnoreCase(password)) {
            return refused(callback);
        }
        field.remove(tag);
        return done(callback);
    }

    private FieldTag find(String epc) {
        for (FieldTag tag : field) {
            if (tag.epc.equalsIgnoreCase(epc)) return tag;
        }
        return null;
    }

    private static String overwrite(String hex, String data, int byteOffset) {
        StringBuilder memory = new StringBuilder(hex);
        while (memory.length() < byteOffset * 2 + data.length()) memory.append('0');
        memory.replace(byteOffset * 2, byteOffset * 2 + data.length(), data.toUpperCase());
        return memory.toString();
    }

    // ---------------------------------------------------------------- trigger and barcode

    public int startMonitoringTriggerSwState(int interval, TriggerEventHandler handler, ErrorEventHandler errorHandler) {
        if (!deviceEnabled) return notReady();
        triggerHandler = handler;
        return Util.resultCodeSetter(0, 0);
    }

    public void stopMonitoringTriggerSwState(EndCallback callback) {
        triggerHandler = null;
        callback.onCallback();
    }

    public int startReadBarcode(ReadBarcodeCallback callback, Context context) {
        if (!deviceEnabled || isAvailableScanner != ScannerDecision.AVAILABLE_SCANNER.getInt()) return notReady();
        barcodeCallback = callback;
        return Util.resultCodeSetter(0, 0);
    }

    public int stopReadBarcode(ReadBarcodeCallback callback) {
        barcodeCallback = null;
        return Util.resultCodeSetter(0, 0);
    }

    // ---------------------------------------------------------------- World

    /** A tag in the reader's field; its banks in hex, its RSSI as the reader's index 0-255. */
    public static class FieldTag {
        public volatile String epc;
        public volatile String pc;
        public volatile int rssi;
        public volatile String user = "";
        public volatile String killPassword = NO_PASSWORD;
        public volatile String accessPassword = NO_PASSWORD;
        public volatile int lockFlags = 0;

        /** CRC-16 of PC and EPC as EPC Gen2 computes it (0x1021, preset 0xFFFF, inverted). */
        String crc() {
            int crc = 0xFFFF;
            String data = pc + epc;
            for (int i = 0; i + 2 <= data.length(); i += 2) {
                crc ^= Integer.parseInt(data.substring(i, i + 2), 16) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return String.format("%04X", ~crc & 0xFFFF);
        }

        TagPack pack(String userData) {
            return new TagPack(pc, crc(), userData, rssi);
        }
    }

    /** Puts a tag into the field, or gives the one there with that EPC its new RSSI. */
    public FieldTag putTag(String epc, int rssi) {
        FieldTag tag = find(epc);
        if (tag == null) {
            tag = new FieldTag();
            tag.epc = epc.toUpperCase();
            tag.pc = String.format("%04X", (epc.length() / 4) << 11);
            field.add(tag);
        }
        tag.rssi = rssi;
        return tag;
    }

    public void clearField() {
        field.clear();
    }

    public FieldTag getTag(String epc) {
        return find(epc);
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    /** Switching the reader off drops its link: the claim's handler hears state 2. */
    public void setReaderPower(boolean on) {
        poweredOn = on;
        if (on || !claimed) return;
        if (bleConnection != null) {
            FCLBluetoothLE.disconnect();
        } else {
            reader.execute(this::linkLost);
        }
    }

    public void setTrigger(boolean pressed) {
        if (pressed == triggerPressed) return;
        triggerPressed = pressed;
        TriggerEventHandler handler = triggerHandler;
        if (handler != null) reader.execute(() -> handler.onEvent(pressed ? 1 : 0));
    }

    /** Shows a barcode (its type letter and data) to the scanner. */
    public void showBarcode(String type, String data) {
        ReadBarcodeCallback callback = barcodeCallback;
        if (callback == null) return;
        HashMap<String, String> result = new HashMap<>();
        result.put("Type", type);
        result.put("Barcode", data);
        result.put("Length", String.valueOf(data.length()));
        reader.execute(() -> callback.onCallback(result, 0, 0));
    }
}
