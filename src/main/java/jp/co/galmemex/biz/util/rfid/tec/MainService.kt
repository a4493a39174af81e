/*
 * Android bound service that returns an ExternalServiceStub as its binder and, once the stub
 * reports a handshake, builds the RFID API chain and publishes it through the stub's
 * FunctionStore. The handshake wraps the stub in a HardwareController, wraps that in a MidLevelApi
 * and wraps that in a HighLevelApi. The high-level object is registered with no prefix and the
 * mid-level one under "intrinsic.". The controller reference is shared with onUnbind, which
 * disposes the controller before the stub. Since stub is lateinit, onBind must run before the
 * handshake or onUnbind touch it.
 */
package jp.co.galmemex.biz.util.rfid.tec

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.FunctionStore
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.util.rfid.tec.api.HardwareController
import jp.co.galmemex.biz.util.rfid.tec.api.HighLevelApi
import jp.co.galmemex.biz.util.rfid.tec.api.MidLevelApi
import org.json.JSONArray
import org.json.JSONException

/**
 * MainService.
 *
 * スタブは、[ExternalServiceStub.Builder] を使って組み立てます。<br></br>
 * このとき `setOnHandshakingListener` で登録されたコールバックで固有の処理を行います。<br></br>
 * 本メソッドでは、以下のような処理を実施します。<br></br>
 *
 *  * 外部とのやりとりを行う [HardwareController] を生成
 *  * 機能コア本体となる [MidLevelApi] の生成
 *  * 外部に公開する機能である [HighLevelApi] を関数の構造体に登録 ([FunctionStore.add])
 *  * intrinsicメソッドを関数の構造体に登録 ([FunctionStore.add]) (第二引数にnamespaceとして "intrinsic." を指定)
 *
 * 具体的な利用方法については以下を参照してください。<br></br>
 *
 * [FunctionStore.add]
 */
class MainService : Service() {

    /**
     * Null until a handshake completes and again after onUnbind, so unbinding before any handshake
     * skips controller disposal.
     */
    private var mController: HardwareController? = null

    // スタブ
    private lateinit var stub: ExternalServiceStub

    /**
     * Builds a new stub on every call and overwrites the field; the handshake lambda reads the
     * field only when it fires.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "onBind")

        // スタブを組み立てる。
        stub = ExternalServiceStub.Builder(this)
            .setServiceName(MainService::class.java.name)
            .setOnHandshakingListener { onHandshaking() }
            .build()

        return stub
    }

    /**
     * 繋がれた逆サービスから各種情報を受けとった際に呼び出される処理
     */
    private fun onHandshaking() {
        val controller = HardwareController(stub)
        mController = controller

        val midLevelApi: MidLevelApi = MidLevelApi(this, controller)
        val highLevelApi: HighLevelApi = HighLevelApi(midLevelApi)

        // hello メッセージにより特殊な初期化を要求されるような実装の場合は、ここに追記する。

        var hello: JSONArray? = null
        // A JSONException from reading the hello parameters is swallowed, so the functions below
        // are registered whatever the client sent.
        try {
            hello = stub.helloParams
            if (hello != null && hello.length() > 0) {
                hello.getBoolean(0)
            }
        } catch (ignore: JSONException) {
            /* ignore. */
        }

        // 関数の構造体を作成する。
        val functionStore: FunctionStore = stub.functionStore

        // 公開もとのオブジェクトのメソッドを、リモートメソッドとして登録していく。
        functionStore.add(highLevelApi)

        // 内包プロトコル用のハンドラを登録する。
        functionStore.add(midLevelApi, "intrinsic.")
    }


    // ----------------------------------------------------- 停止系処理

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "onUnbind")

        // AIDL サービスを終了する際に 利用したリソースなどを破棄する。
        mController?.dispose()
        mController = null

        // スタブを破棄する
        stub.dispose()

        // Returning false asks the system not to call onRebind for later clients.
        return false
    }

    companion object {
        /**
         * ログのタグ
         */
        const val TAG = "RFID_POWERUPTOOL"
    }
}
