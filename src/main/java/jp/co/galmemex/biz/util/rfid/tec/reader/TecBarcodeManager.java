/*
 * Runs barcode scanning through the TecRfidSuite singleton and forwards each accepted read to an
 * ExternalServiceStub as a "ReadBarcode" event with a JSON body. scanStartAction applies the
 * stored trigger mode and starts reading, and the library's callback then sends every read to
 * onReadEvent. onReadEvent drops repeats of the last posted read, posts the event, sounds a tone
 * on a new thread and, in oneshot mode, stops scanning through stopScanBarcode. m_readState makes
 * repeated start or stop calls do nothing, and oldBarcodePack is the only read kept between
 * callbacks. oneshot and interval are static, so all instances share them.
 */
package jp.co.galmemex.biz.util.rfid.tec.reader;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Base64;

import java.util.HashMap;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.rfid.tec.model.TecBarcodeResult;
import jp.co.talvito.TecRfidSuite;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class TecBarcodeManager
{
    // ログ確認用タグ
    public static final String TAG = "RFID_POWERUPTOOL";

    // ライブラリインスタンス
    private static final TecRfidSuite mLib = TecRfidSuite.getInstance();

    // 読み込み状態の定義
    private static final int READSTATE_STOP  = 0;   // 停止中
    private static final int READSTATE_START = 1;   // 開始中


    // スキャン音
    private ToneGenerator m_buzzer = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
    /**
     * Moves to START only when startReadBarcode returns 0, and back to STOP only when
     * stopReadBarcode returns 0.
     */
    private int m_readState = READSTATE_STOP;
    /**
     * Last posted read; it is null after a stop, so the next read counts as new.
     */
    TecBarcodeResult   oldBarcodePack = null;           // 前回バーコードパック

    private boolean readStatus;                         // 読み込み状態のtrue/false
    public static boolean oneshot;                      // oneshotを保存するstatic変数
    int volume = 0;                                     //音量の値
    public static long interval = 0L;                   // 読込間隔を保存する変数(ミリ秒に変換)
    /**
     * Sent to the library on each scanStartAction, so a change made while scanning takes effect
     * only at the next start.
     */
    private int mTriggerMode = 3;                       // Trigger mode

    /**
     * oneshotのfalse/true のセットする
     */
    public void setOneshot(boolean state)
    {
        oneshot = state;
    }

    /**
     * バーコード読込の間隔を設定する
     * @param value
     */
    public void setInterval(int value)
    {
        // The value is in tenths of a second: 5 gives 500 ms. The product is computed in int
        // before it is widened, so inputs above 21474836 wrap.
        interval = value * 100;
    }

    /**
     * スキャンスタート押下
     */
    public void scanStartAction(Context context, final ExternalServiceStub callback, final boolean isConnected)
    {
        // 既に開始している場合には何もしない
        if(m_readState == READSTATE_START)
            return;

        // トリガーモード
        mLib.setTriggerSwModeBarcode(mTriggerMode, new ResultCallback()
        {
            // The result of setting the trigger mode is ignored, and reading starts either way.
            public void onCallback(int result, int sts)
            {
            }
        });
        // This is set before the start attempt, so it stays true if startReadBarcode returns an
        // error; it is cleared if the start throws.
        readStatus = true;

        // バーコード読み込み開始
        try
        {
            int ret = mLib.startReadBarcode(new ReadBarcodeCallback()
            {
                @Override
                public void onCallback(HashMap<String, String> result, int status, int param)
                {
                    // callback and isConnected are captured when scanning starts, so a later
                    // change in connection is not seen until scanning is restarted.
                    onReadEvent(result, callback, isConnected);
                }
            }, context);

            // A nonzero return leaves the state at STOP, so a later call can try again.
            if(ret == 0)
                m_readState = READSTATE_START;  // バーコードリード状態を変更（読み込み開始済）
        }
        catch (Exception e)
        {
            // The caller hears that scanning did not start.
            readStatus = false;
            throw e;
        }

    }

    /**
     * スキャンストップ押下
     */
    public void stopScanBarcode()
    {
        // A stop while already stopped does nothing, and oldBarcodePack and readStatus are left as
        // they are.
        if(m_readState == READSTATE_STOP)
            return;

        // バーコード読み込み停止
        int ret = mLib.stopReadBarcode(new ReadBarcodeCallback()
        {
            @Override
            public void onCallback(HashMap<String, String> result, int status, int param)
            {
            }
        });

        // Cleared even when the stop fails, so the first read after any stop attempt is treated as
        // new.
        oldBarcodePack = null;
        readStatus = false;

        // A nonzero return keeps m_readState at START, so scanStartAction returns at once until a
        // stop succeeds.
        if(ret == 0)
        {
            m_readState = READSTATE_STOP;   // バーコードリード状態を変更（読み込み停止済）
        }
    }

    /**
     * 読み込み結果処理
     */
    private void onReadEvent(HashMap<String, String> result, ExternalServiceStub callback, boolean isConnected)
    {
        // Built before the checks below; a null result would give empty fields and a timestamp of
        // -1.
        TecBarcodeResult newBarcodePack = new TecBarcodeResult(result);

        // 未接続、もしくはバーコードデータ無し場合は何もしない
        if (!isConnected || result == null)
        {
            return;
        }

        // compareBarcodeInfo returns false for a null oldBarcodePack, so the first read after a
        // start or stop always goes through. A repeat is dropped when its gap is at most interval,
        // or whenever interval is 0. Example: with interval 500, the same barcode 300 ms after the
        // last posted copy is dropped, and 600 ms after it is posted.
        if( newBarcodePack.compareBarcodeInfo(oldBarcodePack) )
        {

            // 前回スキャンと現在のスキャンが違う場合、データをそのまま返す
            // 前回スキャン=現在のスキャン場合、タイムスタンプ差 > 読込インターバルの場合だけ、データ返す
            if (newBarcodePack.compareTimestamp(oldBarcodePack) <= interval || interval == 0L)
            {
                // 重複データスキップ
                return;
            }
        }

        JSONObject jsonData = new JSONObject();
        try
        {
            // An unknown type still produces an event, with type "-1" and empty data and rawdata.
            String type = newBarcodePack.getBarcodeType();
            String data = newBarcodePack.getBarcodeData();
            byte[] rawData = data.getBytes();

            if(!type.equals("-1"))
            {
                jsonData.put("type", type.toUpperCase());
                jsonData.put("data", data);
                if ( rawData != null )
                {
                    // Android's Base64.DEFAULT breaks long output into lines and ends it with a
                    // newline.
                    jsonData.put("rawdata", Base64.encodeToString(rawData, Base64.DEFAULT));
                }
            }
            else
            {
                jsonData.put("type", type);
                jsonData.put("data", "");
                if ( rawData != null )
                {
                    jsonData.put("rawdata", "");
                }
            }
        }
        catch (JSONException e)
        {
            // The message and cause of the JSONException are not passed on.
            throw new RuntimeException("予期せぬエラーが発生しました。");
        }

        // Publish the event.
        callback.postEvent(new EventInfo("ReadBarcode", jsonData.toString()));

        // スキャン音
        playScanNotification(volume);

        // oneshot処理
        if( result != null )
        {
            //oneshotがtrue && バーコード読み込み(result != null)
            if(oneshot)
            {
                // stopScanBarcode clears oldBarcodePack, so returning here skips the update below.
                stopScanBarcode();
                return;
            }
        }

        // Updated only after a post, so the duplicate gap is measured from the last posted copy,
        // not from the last dropped one.
        oldBarcodePack = newBarcodePack;
    }

    /**
     * スキャン音出力
     * @param volume 未使用
     */
    public void playScanNotification(final int volume)
    {
        // スキャン音出力
        Thread thrd = new Thread()
                        {
                            public void run()
                            {
                                // This plays the ack tone for 100 ms. The volume argument is not
                                // passed on.
                                playBuzzer(ToneGenerator.TONE_PROP_ACK, 100);
                            }
                        };
        // Each call starts its own thread and returns without waiting for the tone.
        thrd.start();
    }

    /**
     * ブザー音声の出力
     *
     * @param mode  出力するブザーモード
     * @param time  出力する音声の再生時間。(単位:ミリ秒）<BR>
     *              値に -1 を指定した場合はstopTone()が呼び出されるまで無限に音を発します。
     *
     */
    public void playBuzzer(int mode, int time)
    {
        {
            // The stop comes before the mode check, so even a rejected mode silences the buzzer.
            stopBuzzer();
            // 引数のチェック
            {
                // modeのチェック
                if (mode < 0)
                {
                    return;
                }
                // timeのチェック
                if (time < 0)
                {
                    // Any negative time becomes -1, which the javadoc above describes as sounding
                    // until stopTone.
                    time = -1;
                }
            }
        }
        // ブザー出力
        m_buzzer.startTone(mode, time);
    }
    /**
     * ブザー音声の終了
     */
    public void stopBuzzer()
    {
        m_buzzer.stopTone();
    }

    //==================================================================
    /**
     * Trigger modeを設定
     *
     * @param mode
     */
    public void setTriggerMode(int mode)
    {
        // Only scanStartAction reads this value.
        mTriggerMode = mode;
    }
}
