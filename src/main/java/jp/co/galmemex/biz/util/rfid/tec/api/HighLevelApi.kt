/*
 * Remote-facing RFID and barcode API in which every method is @Invocable and passes its arguments
 * unchanged to the MidLevelApi method of the same name, returning that method's result where there
 * is one. It keeps no state beyond that one reference, so any behaviour, validation or threading
 * belongs to MidLevelApi. MainService registers an instance in the stub's FunctionStore without a
 * namespace prefix, which is how these methods reach remote callers.
 */
package jp.co.galmemex.biz.util.rfid.tec.api

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable

/** 外部に公開する高レベルAPI */
@Suppress("unused")
class HighLevelApi(private val mMidLevelApi: MidLevelApi) {

    @Invocable
    @JvmOverloads
    fun connect(deviceName: String, deviceType: Int = 0) {
        mMidLevelApi.connect(deviceName, deviceType)
    }

    @Invocable
    fun disconnect() {
        mMidLevelApi.disconnect()
    }

    @Invocable
    fun getVersion(): String {
        return mMidLevelApi.getVersion()
    }

    @Invocable
    fun setTagDecode(enabled: Boolean) {
        mMidLevelApi.setTagDecode(enabled)
    }

    @Invocable
    fun clearAccessTagList() {
        mMidLevelApi.clearAccessTagList()
    }

    @Invocable
    @JvmOverloads
    fun inventoryTag(timeout: Int = -1) {
        mMidLevelApi.inventoryTag(timeout)
    }

    /**
     * This getter and the setter below share the reader's isNoRepeat flag through MidLevelApi.
     */
    @Invocable
    fun isTagAccessOnce(): Boolean {
        return mMidLevelApi.isTagAccessOnce()
    }

    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        mMidLevelApi.setTagAccessOnce(once)
    }

    @Invocable
    @JvmOverloads
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: Int = 0) {
        mMidLevelApi.startReadTag(memoryType, wordOffset, wordCount, password)
    }

    @Invocable
    fun setDebugTagCount(count: Int) {
        mMidLevelApi.setDebugTagCount(count)
    }

    @Invocable
    fun stopAccessTag() {
        mMidLevelApi.stopAccessTag()
    }

    @Invocable
    fun startRadar(epccode: String, handyPower: Int, findPower: Int, vol:Double) {
        mMidLevelApi.startRadar(epccode, handyPower, findPower, vol)
    }

    @Invocable
    @JvmOverloads
    fun startRadarSGTIN(epccode: String, handyPower: Int, findPower: Int, vol:Double, exclusionEpc: String, filterType: Int = 1) {
        mMidLevelApi.startRadarSGTIN(epccode, handyPower, findPower, vol, exclusionEpc, filterType)
    }

    @Invocable
    fun stopRadar() {
        mMidLevelApi.stopRadar()
    }

    @Invocable
    @JvmOverloads
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words:String, uii:String, password:Int = 0) {
        mMidLevelApi.writeSingleTag(memoryType, wordOffset, words, uii, password)
    }

    @Invocable
    @JvmOverloads
    fun lockSingleTag(target: Int, type:Int, uii:String, password:Int = 0) {
        mMidLevelApi.lockSingleTag(target, type, uii, password)
    }

    @Invocable
    @JvmOverloads
    fun killSingleTag(uii:String, password:Int = 0) {
        mMidLevelApi.killSingleTag(uii, password)
    }

    @Invocable
    fun setMask(memoryType: Int, maskOffset:Int, maskBits:Int, maskPattern:String): Boolean {
        // The Boolean result comes straight from MidLevelApi.setMask.
        return mMidLevelApi.setMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    @Invocable
    fun clearMask() {
        mMidLevelApi.clearMask()
    }

    @Invocable
    fun setRadioChannel(channel: Int) {
        mMidLevelApi.setRadioChannel(channel)
    }

    @Invocable
    fun getRadioChannel(): Int {
        return mMidLevelApi.getRadioChannel()
    }

    @Invocable
    fun setRadioPower(power: Double) {
        mMidLevelApi.setRadioPower(power)
    }

    @Invocable
    fun getRadioPower(): Double {
        return mMidLevelApi.getRadioPower()
    }

    @Invocable
    fun setQValue(value: Int) {
        mMidLevelApi.setQValue(value)
    }

    @Invocable
    fun getQValue(): Int {
        return mMidLevelApi.getQValue()
    }

    @Invocable
    @JvmOverloads
    fun setBuzzerVolume(volume: Int, persistent: Boolean = false): Boolean {
        return mMidLevelApi.setBuzzerVolume(volume, persistent)
    }

    @Invocable
    fun getBuzzerVolume(): Int {
        return mMidLevelApi.getBuzzerVolume()
    }

    @Invocable
    fun setSessionFlag(session: Int) {
        mMidLevelApi.setSessionFlag(session)
    }

    @Invocable
    fun getBatteryLevel(): Int {
        return mMidLevelApi.getBatteryLevel()
    }

    @Invocable
    fun setDecodeTagEPC(type: Int) {
        mMidLevelApi.setDecodeTagEPC(type)
    }

    @Invocable
    fun getSessionFlag(): Int {
        return mMidLevelApi.getSessionFlag()
    }

    @Invocable
    fun setReadEventMode(mode: Int) {
        mMidLevelApi.setReadEventMode(mode)
    }

    @Invocable
    fun setTriggerMonitoring(enabled: Boolean) {
        mMidLevelApi.setTriggerMonitoring(enabled)
    }

    @Invocable
    @JvmOverloads
    fun setTriggerMode(mode: Int, type: Int = 0) {
        mMidLevelApi.setTriggerMode(mode, type)
    }

    @Invocable
    fun setPolarization(polarization: Int) {
        mMidLevelApi.setPolarization(polarization)
    }

    @Invocable
    fun getPolarization(): Int {
        return mMidLevelApi.getPolarization()
    }

    @Invocable
    @JvmOverloads
    fun startScanBarcode(sameInterval: Int = 0, oneshot: Boolean = false) {
        mMidLevelApi.startScanBarcode(sameInterval, oneshot)
    }

    @Invocable
    fun stopScanBarcode() {
        mMidLevelApi.stopScanBarcode()
    }
}
