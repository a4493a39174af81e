/*
 * Bridges a TEC RFID reader to a host app through an ExternalServiceStub. The host calls connect,
 * barcode and decoding methods, and reader callbacks come back here and are posted to the host as
 * named events. connect first makes sure the required permissions are granted, then builds a
 * TecReaderConnection with this object as all three listeners. The connected and finding flags
 * change only on reader state callbacks and gate which tag and position events get forwarded. The
 * disposing flag silences state events while the connection is torn down.
 */
package jp.co.galmemex.biz.util.rfid.tec.api;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.RequestPermissionActivity;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnTECScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.Tag;
import jp.co.galmemex.biz.util.rfid.tec.reader.TecBarcodeManager;
import jp.co.galmemex.biz.util.rfid.tec.reader.TecReaderConnection;
import jp.co.talvito.model.TagPack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareController implements OnScanStateChangedListener, OnReaderStateChangedListener, OnTECScanStateChangedListener {

    public static final int VERSION = 1;

    private static final String TAG = "HardwareController";

    private ReaderConnection mReaderConnection = null;
    private TecBarcodeManager mBarcodeManager = new TecBarcodeManager();

    /**
     * Host-side endpoint: it supplies the context and receives every event this class posts.
     */
    private final ExternalServiceStub mStub;

    private Context m_ctx;

    public HardwareController(ExternalServiceStub stub) {

        Log.w(TAG,"HardwareController init");

        m_ctx = stub.getContext();
        mStub = stub;
    }

    /**
     * Set and cleared only in onReaderStateChanged, not by connect or disconnect themselves.
     */
    private boolean mIsConnected = false;
    private boolean mIsFinding = false;
    /**
     * Raised by dispose so that state events fired while the connection shuts down are not
     * reported; connect lowers it again.
     */
    private boolean mIsDisposing = false;

    public boolean isConnected(){
        return mIsConnected;
    }

    public void dispose(){
        mIsDisposing = true;
        disconnect();
    }

    public void connect(String address, int mode){

        // Hosts on protocol 3 or newer are asked to launch the permission activity themselves. For
        // older hosts it is started here, and this thread blocks until the request is answered.
        if (mStub.getUsingProtocolVersion() >= 3) {
            Map<String, Object> param = new HashMap<>();
            param.put("packageName", "jp.co.galmemex.biz.util.rfid.tec");
            param.put("className", "jp.co.galmemex.biz.util.rfid.RequestPermissionActivity");
            mStub.reverseInvoke("startActivityForResult", param);
        } else {
            RequestPermissionActivity.startPermissionRequest(m_ctx);
            RequestPermissionActivity.waitForPermissionRequested(m_ctx);
        }

        // The checks run in this order: permission, then already connected, then mode. A missing
        // permission is therefore reported before any other error.
        if(!RequestPermissionActivity.isAllPermissionGranted(m_ctx)){
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR901));
        }

        if(mIsConnected){
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR001));
        }

        if((mode != 0) && (mode != 1)){
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR005));
        }

        mIsDisposing = false;
        // An existing connection that is still searching for the device is kept, and the call
        // returns without replacing it. Otherwise the old connection is disposed before the new
        // one is created.
        if (mReaderConnection != null) {
            if(mIsFinding) return;
            mReaderConnection.dispose();
            mReaderConnection = null;
        }

        // This only starts the connection; mIsConnected stays false until a Connected state
        // callback arrives.
        mReaderConnection = new TecReaderConnection(m_ctx, address, mode, this, this, this);
    }

    public void disconnect(){
        if(mReaderConnection != null) mReaderConnection.dispose();
        mReaderConnection = null;
    }

    // 0xF001: EPCをASCIIにデコードする
    private int mDecodeTagEPCType = 0;

    @Override
    public void onTagScanned(String epc, Tag epcMetadata, String userData, float rssi) {

        // Tags reported before the reader confirms the connection are dropped.
        if(!mIsConnected) return;
        Map<String,Object> param = new HashMap<>();

        param.put("epc",epc.toUpperCase());
        param.put("rssi",rssi);

        if(userData != null) param.put("data", userData.toUpperCase());
        // The EPC hex is also turned into text only when type 0xF001 is selected. For example, EPC
        // "4142" adds decodedata "AB", while an EPC with an odd digit count makes toBytesDecode
        // throw here.
        if(mDecodeTagEPCType == 61441) param.put("decodedata",new String(HardwareController.toBytesDecode(epc.toUpperCase())));
        if (epcMetadata != null) epcMetadata.writeToJSON(param);
        mStub.postEvent("ReadTag", param);
    }

    @Override
    public void onReadBarcode(int type, byte[] dataByte) {
    }

    @Override
    public void onTagScannedCompose() {

        if(!mIsConnected) return;

        // Needs a live connection; the batch comes from the reader's tag list, and null means
        // there is nothing to report.
        HashMap<String, TagPack> tagPacks = getReaderConnection().getTagList();
        if (tagPacks == null) return;

        JSONArray f_entryArray = new JSONArray();

        for (Map.Entry<String, TagPack> entry : tagPacks.entrySet()) {

            JSONObject f_entryObj = new JSONObject();
            TagPack tagPack = entry.getValue();

            String epc = entry.getKey().toUpperCase();
            String crc16 = tagPack.getTagCRC().toUpperCase();
            String pc = tagPack.getTagPC().toUpperCase();
            String userData = tagPack.getTagUserData().toUpperCase();
            int rssi = tagPack.getTagRSSI();

            // An EPC already in the table is skipped, and each new one is recorded there before it
            // joins the batch. An EPC is therefore posted in at most one batch while the table
            // keeps it.
            if (getReaderConnection().existsEpcTable(epc)) {
                continue;
            }
            getReaderConnection().getEpcTable().add(epc);

            try {
                f_entryObj.put("epc", epc);
                f_entryObj.put("rssi", rssi);
            } catch (JSONException e) {
            }
            f_entryArray.put(f_entryObj);
        }
        // The buzzer sounds once per batch, even when every tag was skipped and the list is empty.
        getReaderConnection().playBuzzer();
        JSONObject event = new JSONObject();
        try {
            // The list travels as a JSON string inside the event object, not as a nested array.
            event.put("taglist", f_entryArray.toString());
        } catch (JSONException e) {
        }

        EventInfo info = new EventInfo("ReadTagList", event.toString());
        mStub.postEvent(info);
    }

    @Override
    public void onScanTriggerStateChanged(boolean isPressed) {
        JSONObject param = new JSONObject();
        try {
            // Sent as 1 or 0 rather than as a boolean.
            param.put("pressed", isPressed ? 1 : 0);
        } catch (JSONException ignored) {
        }
        EventInfo info = new EventInfo("TriggerChanged", param.toString());
        mStub.postEvent(info);
    }

    @Override
    public void onReaderStateChanged(RFID_DEVICE_STATE newState) {
        // Returns before any flag changes, so states arriving during disposal leave the flags as
        // they were.
        if(mIsDisposing) return;

        String state = "Finding";
        switch (newState) {
            case Disconnected:
                // A Disconnected event while neither connected nor finding means a connection
                // attempt failed, and it is not reported.
                if(!mIsConnected && !mIsFinding){
                    // beforeが切断状態でさらに切断イベントが来るということは、接続に失敗している。
                    return;
                }

                mIsConnected = false;
                mIsFinding = false;
                state = "Disconnected";

                break;
            case Finding:
                mIsFinding = true;
                state = "Finding";
                break;
            case Connected:
                mIsConnected = true;
                mIsFinding = false;
                state = "Connected";

                break;
            // Any other state is treated as searching and is reported as "Finding", because state
            // keeps its initial value.
            default:
                mIsFinding = true;
                break;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("state", state);
        } catch (JSONException ignored) {
        }
        EventInfo info = new EventInfo("DeviceStateChanged", param.toString());
        mStub.postEvent(info);
    }

    @Override
    public void onPositionMove(String angle, String power, String realAngle) {
        if(!mIsConnected) return;
        JSONObject param = new JSONObject();
        try {
            param.put("angle", angle);
            param.put("power", power);
            param.put("realangle", realAngle);
        } catch (JSONException ignored) {
        }
        EventInfo info = new EventInfo("PositionMove", param.toString());
        mStub.postEvent(info);
    }

    @Override
    public void onRSSIChanged(String s) {
        if(!mIsConnected) return;
        JSONObject param = new JSONObject();
        try {
            param.put("rssi", s);
        } catch (JSONException ignored) {
        }
        EventInfo info = new EventInfo("RssiEvent", param.toString());
        mStub.postEvent(info);
    }

    @Override
    public void onEPCLocked(String s) {
        if(!mIsConnected) return;
        JSONObject param = new JSONObject();
        try {
            param.put("epc", s);
        } catch (JSONException ignored) {
        }
        EventInfo info = new EventInfo("EpcLocked", param.toString());
        mStub.postEvent(info);
    }

    @Override
    public void onScannerEvent(String s) {
    }

    /**
     * The cast holds because connect only ever creates a TecReaderConnection; this returns null
     * before connect and after disconnect.
     */
    public TecReaderConnection getReaderConnection(){
        return (TecReaderConnection) mReaderConnection;
    }

    public void setTriggerMode(int mode){
        mBarcodeManager.setTriggerMode(mode);
    }

    public void scanBarcode(int interval, boolean oneshortScan){
        // Negative intervals are rejected with the same parameter error as a bad connect mode.
        if(interval < 0) throw new DeviceOperationException(m_ctx.getString(R.string.ERR005));
        mBarcodeManager.setOneshot(oneshortScan);
        mBarcodeManager.setInterval(interval);
        mBarcodeManager.scanStartAction(m_ctx, mStub, mIsConnected);
    }

    public void stopScanBarcode(){
        mBarcodeManager.stopScanBarcode();
    }

    public void setDecodeTagEPC(int decode_type) {
        this.mDecodeTagEPCType = decode_type;
    }

    /**
     * HexToASCIIへのデコード
     */
    public static byte[] toBytesDecode(String str) {
        // Example: "41 7F" skips the space and packs 4 and 1 into 0x41, writing 'A'. It then
        // builds 0x7F, which is outside 0x20 to 0x7E, so it writes 'X', giving "AX".
        byte bcode;
        byte high = 0;
        int low = 0;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        for(int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if(Character.isWhitespace(c)) {
                // 空白文字は読み飛ばす。
                continue;
            }

            if ('0' <= c && c <= '9') {
                bcode = (byte) (c - '0');
            } else if ('A' <= c && c <= 'F') {
                bcode = (byte) (c - 'A');
                bcode += 10;
            } else if ('a' <= c && c <= 'f') {
                bcode = (byte) (c - 'a');
                bcode += 10;
            } else {
                throw new NumberFormatException();
            }
            // low is 0 while waiting for a high nibble and 1 after one; it is toggled after every
            // hex digit.
            if(low ==1) {
                high |= bcode;
                // 印字可能文字以外は'X'に置き換える
                if (high >= 0x20 && high <= 0x7E) {
                    buf.write(high);
                } else {
                    buf.write('X');
                }
            }else{
                // A high digit of 8 or above sets the sign bit of the signed byte, so pairs 80 to
                // FF come out negative and fall outside the printable range.
                high = (byte) (bcode << 4);
            }
            low ^= 1;
        }
        // A leftover high nibble means an odd number of digits, which is rejected rather than
        // padded.
        if(low != 0) {
            throw new NumberFormatException();
        } else {
            return buf.toByteArray();
        }
    }

}
