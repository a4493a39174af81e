package jp.co.galmemex.biz.util.rfid.tec.api

import android.content.Context
import android.content.pm.PackageManager
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter
import jp.co.galmemex.biz.util.rfid.R
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException

/**
 * A middle level APIs for TEC Library.
 */
class MidLevelApi(private val mContext: Context, private val mController: HardwareController) {

    /**
     * Set the debug tag count of the reader connection.
     */
    @Invocable
    fun setDebugTagCount(count: Int) {
        // This has no connection check, so it can be called before connect, unlike the reader
        // calls below.
        mController.readerConnection.setDebugTagCount(count)
    }

    /**
     * Execute connection to device.
     *
     * @param deviceName Name of the reader device.
     * @param deviceType Device type. (default 0)
     */
    @Invocable
    @JvmOverloads
    fun connect(deviceName: String, deviceType: Int = 0) {
        // This does not check the current connection state first. Any handling of an existing
        // connection is left to the controller.
        mController.connect(deviceName, deviceType)
    }

    /**
     * Disconnect from the device.
     *
     */
    @Invocable
    fun disconnect() {
        // Calling disconnect when not connected is an error (ERR004), so a second disconnect in a
        // row throws.
        if (!mController.isConnected) {
                throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.disconnect()
    }

    /**
     * Enable or disable tag decoding.
     *
     * @param enabled true: tag decoding is enabled.
     */
    @Invocable
    fun setTagDecode(enabled: Boolean) {
        // Every reader call in this class is guarded like this: ERR004 is thrown before the reader
        // connection is touched.
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setTagDecode(enabled)
    }

    /**
     * Deletes tag accessed tag list.
     *
     */
    @Invocable
    fun clearAccessTagList() {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.clearAccessTagList()
    }

    /**
     * Starts tag reading process.
     *
     * @param timeout Tag search timeout. -1 for none, otherwise 6000 to 600000.
     */
    @Invocable
    @JvmOverloads
    fun inventoryTag(timeout: Int = -1) {
        // The connection check comes first, so a disconnected reader reports ERR004 even when the
        // timeout is also out of range.
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // -1 bypasses the range check. Otherwise both bounds are inclusive: 6000 and 600000 pass,
        // while 5999, 0 and other negatives fail with ERR005.
        if (timeout != -1 && (timeout < 6000 || timeout > 600000)) {
            throw DeviceOperationException(mContext.getString(R.string.ERR005))
        }
        mController.readerConnection.startInventoryTag(timeout)
    }

    /**
     * Get Tag reading configuration: Return only the first tag read on or not.
     */
    @Invocable
    fun isTagAccessOnce(): Boolean {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // The "access once" setting is the reader connection's isNoRepeat flag, read directly.
        return mController.readerConnection.isNoRepeat
    }

    /**
     * Tag reading configuration: Return only the first tag read on or not.
     *
     * @param once true: return only the first tag read.
     */
    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // This writes the same isNoRepeat flag that isTagAccessOnce reads back.
        mController.readerConnection.isNoRepeat = once
    }

    /**
     * Start accessing tag.
     *
     * @param memoryType Memory Bank.
     * @param wordOffset Word offset.
     * @param wordCount Word Count.
     * @param password Password. (default 0)
     */
    @Invocable
    @JvmOverloads
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: Int = 0) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.startReadTag(memoryType, wordOffset, wordCount, password)
    }

    /**
     * Stop accessing tag.
     */
    @Invocable
    fun stopAccessTag() {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // "Stop accessing tag" maps to stopReadTag on the reader connection.
        mController.readerConnection.stopReadTag()
    }

    /**
     * Start radar.
     *
     * @param epccode Trace EPC code.
     * @param handyPower Radar power; negative values become 26, values above 31 become 31.
     * @param findpower Find power; must not exceed handyPower.
     * @param vol Volume.
     */
    @Invocable
    fun startRadar(epccode: String, handyPower: Int, findpower: Int, vol: Double) {
        // This shadows the parameter so the power can be reassigned by the clamping below.
        var handyPower = handyPower
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // Negative power falls back to 26 rather than being rejected. For example, -5 becomes 26.
        handyPower = if (handyPower < 0) 26 else handyPower
        // Power above 31 is capped at 31, so 40 becomes 31. Values from 0 to 31 pass through
        // unchanged.
        handyPower = if (handyPower > 31) 31 else handyPower

        // Checked against the clamped power, not the caller's value. With handyPower -5 (now 26),
        // findpower 28 throws ERR005. With handyPower 40 (now 31), findpower 31 is accepted.
        if (findpower > handyPower) {
            throw DeviceOperationException(mContext.getString(R.string.ERR005))
        }
        mController.readerConnection.startRadar(epccode, handyPower, findpower, vol)
    }

    /**
     * Start radar for SGTIN.
     *
     * @param jancode JANcode for trace target.
     * @param handyPower Radar power; negative values become 26, values above 31 become 31.
     * @param findpower Find power; must not exceed handyPower.
     * @param vol Volume.
     * @param exclusionEpc EPC to exclude.
     * @param filterType Filter type.
     */
    @Invocable
    fun startRadarSGTIN(jancode: String, handyPower: Int, findpower: Int, vol: Double, exclusionEpc: String, filterType: Int) {
        var handyPower = handyPower
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // Same clamping as startRadar: negative becomes 26, and anything above 31 becomes 31.
        handyPower = if (handyPower < 0) 26 else handyPower
        handyPower = if (handyPower > 31) 31 else handyPower

        // Compared with the clamped power, so findpower may exceed the handyPower the caller
        // passed and still pass if it fits the clamped value.
        if (findpower > handyPower) {
            throw DeviceOperationException(mContext.getString(R.string.ERR005))
        }
        mController.readerConnection.startRadarSGTIN(jancode, handyPower, findpower, vol, exclusionEpc, filterType)
    }

    /**
     * Stop radar.
     *
     */
    @Invocable
    fun stopRadar() {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.stopRadar()
    }

    /**
     * Write single tag.
     *
     * @param memoryType Memory Bank.
     * @param wordOffset Word offset.
     * @param words Data to write, a whole number of words.
     * @param uii UII.
     * @param password password. (default 0)
     */
    @Invocable
    @JvmOverloads
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String, uii: String, password: Int = 0) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        val v = BinaryConverter.toBytes(words)
        // Two bytes make one word, so an odd byte count is rejected. For example, 6 bytes means 3
        // words. The check runs only after the connection check, and it throws
        // IllegalArgumentException rather than DeviceOperationException.
        require(v.size % 2 == 0) { "'words' must be specified in words" }
        mController.readerConnection.startWriteTag(memoryType, wordOffset, v, uii, password)
    }

    /**
     * Lock a single tag.
     *
     * @param target Lock target.
     * @param type Lock type.
     * @param uii Tag to operate e.g. epc value.
     * @param password Password. (default 0)
     */
    @Invocable
    @JvmOverloads
    fun lockSingleTag(target: Int, type: Int, uii: String, password: Int = 0) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.lockTag(target, type, uii, password)
    }

    /**
     * Kill a single tag.
     *
     * @param uii Tag to operate e.g. epc value.
     * @param password Password. (default 0)
     */
    @Invocable
    @JvmOverloads
    fun killSingleTag(uii: String, password: Int = 0) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.killTag(uii, password)
    }


    /**
     * Execute setMask.
     *
     * @param memoryType Memory Bank.
     * @param maskOffset Mask offset.
     * @param maskBits Mask length in bits.
     * @param maskPattern Mask pattern.
     *
     * @return setMask processing result.
     */
    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String): Boolean {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // The result of setTagAccessMask is returned unchanged. Only the disconnected case throws
        // here.
        return mController.readerConnection.setTagAccessMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    /**
     * Execute ClearMask.
     *
     */
    @Invocable
    fun clearMask() {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.clearTagAccessMask()
    }

    /**
     * Execute Radio Channel Configuration.
     *
     * @param channel channel number.
     */
    @Invocable
    fun setRadioChannel(channel: Int) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setRadioChannel(channel)
    }

    /**
     * Execute GetRadio ChannelNo.
     *
     * @return GetRadio Channel processing result.
     */
    @Invocable
    fun getRadioChannel(): Int {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.radioChannel
    }

    /**
     * Execute Radio Power configuration.
     *
     * @param power power value.
     */
    @Invocable
    fun setRadioPower(power: Double) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setRadioPower(power)
    }

    /**
     * Execute Radio PowerStatus retrieval.
     *
     * @return GetRadio Power processing result.
     */
    @Invocable
    fun getRadioPower(): Double {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.radioPower
    }

    /**
     * Execute QValue configuration.
     *
     * @param value Qvalue.
     */
    @Invocable
    fun setQValue(value: Int) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setQValue(value)
    }

    /**
     * Execute GetQValuestatus retrieval.
     *
     * @return Qvalue.
     */
    @Invocable
    fun getQValue(): Int {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.getQValue()
    }

    /**
     * Execute Buzzer VolumeSetting.
     *
     * @param value Buzzer Volume.
     * @param persistent Whether to store the value persistently. (default false)
     * @return Success: true, Failure: false.
     */
    @Invocable
    @JvmOverloads
    fun setBuzzerVolume(value: Int, persistent: Boolean = false): Boolean {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // The success flag comes from the reader connection as is, and persistent defaults to
        // false.
        return mController.readerConnection.setBuzzerVolume(value, persistent)
    }

    /**
     * Execute Buzzer VolumeQuery.
     *
     * @return Volume Buzzer Volume.
     */
    @Invocable
    fun getBuzzerVolume(): Int {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.buzzerVolume
    }

    /**
     * Execute Session Configuration.
     *
     * @param session Session flag.
     */
    @Invocable
    fun setSessionFlag(session: Int) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.sessionFlag = session
    }

    /**
     * Execute SessionStatus retrieval.
     *
     * @return Session flag.
     */
    @Invocable
    fun getSessionFlag(): Int {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.sessionFlag
    }

    /**
     * Execute the residual battery query.
     *
     * @return Current battery remaining.
     */
    @Invocable
    fun getBatteryLevel(): Int {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.batteryLevel
    }

    /**
     * Set the read event mode.
     * @param mode Read event mode.
     */
    @Invocable
    fun setReadEventMode(mode: Int) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setReadEventMode(mode)
    }

    /**
     * Configuration EPC decoding.
     *
     * @param type EPCcode decoding type.
     */
    @Invocable
    fun setDecodeTagEPC(type: Int) {
        // This has no connection check. The value is stored on the controller rather than the
        // reader connection, so it can be set while disconnected.
        mController.setDecodeTagEPC(type)
    }

    /**
     * Set the trigger mode.
     * @param mode Trigger mode (1, 2 or 3).
     * @param type 1: set on the hardware controller, 0: set on the reader connection (default).
     */
    @Invocable
    @JvmOverloads
    fun setTriggerMode(mode: Int, type: Int = 0) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // Only modes 1, 2 and 3 are accepted. Any other mode throws ERR005 before anything is
        // changed.
        if (mode != 1 && mode != 2 && mode != 3) {
            throw DeviceOperationException(mContext.getString(R.string.ERR005))
        }
        // The type is validated separately, so an invalid type is rejected even when the mode is
        // valid, and neither target is touched.
        if (type != 0 && type != 1) {
            throw DeviceOperationException(mContext.getString(R.string.ERR005))
        }

        // Type 1 goes to the hardware controller. Type 0 goes to the reader connection, so the two
        // targets are set independently by separate calls.
        if (type == 1) {
            mController.setTriggerMode(mode)
        }
        else {
            mController.readerConnection.setTriggerMode(mode)
        }
    }

    /**
     * Setting of polarization scanning method of the radar.
     *
     * @param polarization Polarization mode.
     */
    @Invocable
    fun setPolarization(polarization: Int) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setPolarization(polarization)
    }

    /**
     * Query setting of polarization scanning method of the radar.
     *
     * @return Polarization mode.
     */
    @Invocable
    fun getPolarization():Int {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        return mController.readerConnection.getPolarization()
    }

    /**
     * Trigger Equipment Monitoring
     * @param enabled When true, trigger monitoring is enabled.
     */
    @Invocable
    fun setTriggerMonitoring(enabled: Boolean) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        mController.readerConnection.setTriggerMonitoring(enabled)
    }

    /**
     * Start Barcode Scanning.
     *
     * @param sameInterval Same barcode suppression interval. (default 0)
     * @param oneshot true: stop after one reading. (default false)
     */
    @Invocable
    @JvmOverloads
    fun startScanBarcode(sameInterval: Int = 0, oneshot: Boolean = false) {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // Barcode scanning goes through the controller, not the reader connection, but still
        // requires a connection.
        mController.scanBarcode(sameInterval, oneshot)
    }

    /**
     * Stop Barcode Scanning.
     *
     */
    @Invocable
    fun stopScanBarcode() {
        if (!mController.isConnected) {
            throw DeviceOperationException(mContext.getString(R.string.ERR004))
        }
        // Stopping the scan also goes through the controller, matching startScanBarcode.
        mController.stopScanBarcode()
    }

    /**
     * Get the version name of the package, or "(unknown)".
     */
    @Invocable
    fun getVersion(): String {
        var result = "(unknown)"
        val pm = mContext.packageManager
        try {
            val packageInfo = pm.getPackageInfo(mContext.packageName, 0)
            // versionName may be null, in which case "(unknown)" is kept instead of returning
            // null.
            result = packageInfo.versionName ?: result
        }
        catch (e:PackageManager.NameNotFoundException) {
        }
        return result
    }

}
