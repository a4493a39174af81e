/*
 * Produces two kinds of feedback sound. The MediaPlayer path loops one of several audio files,
 * chosen by mapping a level from 0 to 15 onto equal bands of the file list, and switches files
 * only when the band changes. The AudioTrack path generates a sine tone whose pitch comes from
 * Common.convertPowToSound and plays it from a static buffer. setMediaPlayer must run before
 * playSound, and setAudioTrack before any AudioTrack method, because those methods use what these
 * two set up.
 */
package jp.co.melnonix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

class SoundManager {

    // サンプリングレート(44100Hz)(CD音質)
    private static final int SAMPLERATE = 44100;
    //最大インデックス
    private static final int MAX_INDEX = 1;
    //音量変更値無し
    private static final float VOL_NO_CHANGE = -1;
    //無し
    private static final int NONE = -1;
    // 音の大きさ(アンプ):1.0
    private static final double amplification = 1;
    // 音の長さ(秒):1.0
    private static final double duration = 1;
    // The static track holds the whole wave of generateBuffer: its 16-bit samples, 2 bytes each.
    private static final int WAVE_BYTES = (int)(SAMPLERATE * duration) * 4 * 2;

    //RSSI信号強度段階最大回数
    private static final int RSSI_MAX_COUNT = 16;

    /**
     * Context used to open the sound files; it is set only by setMediaPlayer.
     */
    private Context mSoundContext;
    private MediaPlayer mMp;
    /**
     * Stays null until setAudioTrack runs; getPlayState, stopAudioTrack and playAudioTrack use it
     * without a null check.
     */
    private AudioTrack mAudioTrack = null;

    // 音楽ファイルのパスのリスト
    private Uri rssiUri = null;
    /**
     * setMediaPlayer replaces this with a copy, so later changes to the caller's list do not
     * affect it.
     */
    private ArrayList<Uri> rssiSoundList = new ArrayList<Uri>();

    //音量調整メソッド
    public void setVolume(Context ctx,float vol) {

        int maxVolume;
        final int STREAM = AudioManager.STREAM_MUSIC;

        Log.info("Start");
        // -1 leaves the volume as it is, and values above 1 are capped to 1.
        if(vol != VOL_NO_CHANGE) {
            if (vol > 1.0f) {
                vol = 1.0f;
            }
            Log.debug("setVolume vol=" + vol);
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                maxVolume = am.getStreamMaxVolume(STREAM);
                // Scales the stream maximum and truncates; for example, vol 0.5 with a maximum of
                // 15 gives index 7, and flags 0 shows no volume UI.
                am.setStreamVolume(STREAM, (int) (maxVolume * vol / 1.0f), 0);
            }
        }

        Log.info("End");
    }


    //プレイヤー初期設定
    public void setMediaPlayer(Context ctx,ArrayList<Uri> rssiSound){

        Log.info("Start");
        mMp = new MediaPlayer();
        if (rssiSound != null) {
            // A null list keeps whatever list was set before.
            rssiSoundList = new ArrayList<Uri>(rssiSound);
        }
        mSoundContext = ctx;
        Log.info("End");

    }

    //プレイヤー停止
    public void stopSound(){

        Log.info("Start");
        if(mMp != null) {
            // Stops only when playing, but release always runs; playSound creates a new player on
            // its next call.
            if(mMp.isPlaying() || mMp.isLooping()) {
                mMp.stop();
                mMp.reset();
            }
            mMp.release();
            mMp = null;
        }
        Log.info("End");
    }

    //音楽ファイルを再生します
    public void playSound(int power){

        int rssiIndex = -1;
        int i = 0;

        Log.debug("Start");
        Log.debug("playSound rssi = " + power);
        if(rssiSoundList.size() == 0){
            Log.error("音楽ファイルが設定されていません");
            return;
        }

        //音楽ファイルをセット
        if(mMp == null){
            mMp = new MediaPlayer();
        }

        // A negative level stops playback instead of choosing a file.
        if(power > NONE) {
            // RSSI信号強度を段階的に表示
            int rssiUriMaxCount = rssiSoundList.size();            // MAX分割回数　最大をv個に分割
            // Example with 3 files: each band is 16/3 = 5 wide and starts after the remainder of
            // 1. Levels 1 to 5 pick file 0, 6 to 10 file 1, and 11 to 15 file 2. Level 0, or 16
            // and above, matches no band and falls back to file 0.
            int rssiMaxlength = RSSI_MAX_COUNT / rssiUriMaxCount;  // 1段階分の長さを取得
            int rssiMaxodd = RSSI_MAX_COUNT % rssiUriMaxCount;     // 余り

            for(i = 0; i < rssiUriMaxCount; i++) {
                if (power >= (i * rssiMaxlength) + rssiMaxodd &&
                    (power < ((i + 1) * rssiMaxlength) + rssiMaxodd)) {
                    rssiIndex = i;
                } else {
                    rssiIndex = NONE;
                }
                if(rssiIndex != NONE)
                    break;
            }
            if(rssiIndex == NONE)
                rssiIndex = 0;

            Uri targetUri = rssiSoundList.get(rssiIndex);
            try {
                if(mMp.isPlaying()) {
                    // Compares Uri references: the same file already looping is left running, so
                    // its loop does not restart.
                    if(targetUri == rssiUri){
                        return;
                    }
                    mMp.stop();
                    mMp.reset();
                }
                // Applies both to a newly created player and to one just reset.
                mMp.setLooping(true);
                mMp.setDataSource(mSoundContext, targetUri);
                rssiUri = targetUri;
                mMp.prepare();
                mMp.start();
            } catch (IllegalArgumentException e) {
                Log.error(e.getMessage());
            } catch (SecurityException e) {
                Log.error(e.getMessage());
            } catch (IllegalStateException e) {
                Log.error(e.getMessage());
            } catch (IOException e) {
                Log.error(e.getMessage());
                // A failed prepare leaves the player in its error state; reset lets the next call set a source.
                mMp.reset();
            }
        }else{
            // A negative level stops and resets the player but keeps it for the next call.
            if(mMp.isPlaying()) {
                mMp.stop();
                mMp.reset();
            }
        }

        Log.debug("End");
    }

    // AudioTrackオブジェクトの設定
    public void setAudioTrack() {
        Log.info("Start");
        // Frees the previous track before replacing it, so repeated setup does not hold two
        // tracks.
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        // Before Android 8.0 (API 26) the stream-type constructor is used, and later the builder
        // with matching attributes. Both use static mode and a WAVE_BYTES buffer.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SAMPLERATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    WAVE_BYTES,
                    AudioTrack.MODE_STATIC
            );
        }else{
            mAudioTrack = new AudioTrack.Builder()
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLERATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(WAVE_BYTES)
                    .build();
        }
        Log.info("End");
    }

    //AudioTrackの状態を返します
    public int getPlayState(){
        return mAudioTrack.getPlayState();
    }

    //AudioTrack停止
    public void stopAudioTrack(){

        Log.info("Start");
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
        }
        Log.info("End");
    }

    // 音声の生成および再生
    public void playAudioTrack(float power) {
        Log.debug("Start");
        Log.debug("playAudioTrack power = " + power);
        // 再生停止
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // In static mode the buffer is rewritten only after playback has halted.
            mAudioTrack.stop();
        }
        double soundFreq = Common.convertPowToSound(power);

        // 音声波形の作成
        short[] wave = generateBuffer(soundFreq);
        // Writes all 176,400 samples: only the first 44,100 hold the tone and the rest are
        // silence.
        mAudioTrack.write(wave, 0, wave.length);

        // 再生
        mAudioTrack.reloadStaticData();
        // Starts from the first sample because reloadStaticData has just rewound the static
        // buffer.
        mAudioTrack.play();
        Log.debug("End");
    }

    // 音声波形の作成
    private short[] generateBuffer(double soundFreq) {
        // 44,100 × 1 × 4 = 176,400 samples, which matches WAVE_BYTES / 2. The loop fills only
        // indexes 0 to 44,099, and the rest stay zero.
        short[] buffer = new short[(int)(SAMPLERATE * duration) * 4];

        for (int i = 0; i < (SAMPLERATE); i++) {
            double signal = generateSignal(i, soundFreq);
            // With amplification 1, the signal scales to ±32767, the full 16-bit range.
            buffer[i] = (short)(signal * Short.MAX_VALUE);
        }
        return buffer;
    }

    private double generateSignal(int i, double soundFreq) {
        // シグナルを生成
        double time = (double)i / SAMPLERATE;
        // Example: at 1000 Hz, sample 11 falls at 11/44100 ≈ 0.000249 s, a phase of about 1.57
        // rad, so the value is close to the peak of 1.
        return amplification * Math.sin(2.0 * Math.PI * soundFreq * time);
    }
}
