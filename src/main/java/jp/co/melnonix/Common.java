/*
 * Gathers shared helpers: logging setup, angle folding, a mapping from a 0 to 1 power to a tone
 * frequency, and vibration through a cached system Vibrator. The static helpers need no instance.
 * Vibration works per instance and does nothing until setVibrator has stored a Vibrator.
 */
package jp.co.melnonix;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

class Common {

    private static final int SOUND_MAX_FREQ = 1200;
    private static final int SOUND_MIN_FREQ = 800;

    public static final String START = "Start";
    public static final String END = "End";

    public static final int RSSI_MIN = 0;
    public static final int RSSI_MAX = 15;

    public static final float NON_POWER = -1;
    public static final float NON_RSSI =-1;
    private Vibrator mVib = null;

    /**
     * Maps the two flags to an output code for Log: both set gives 0, console only gives 1, and
     * every other case, log only or neither, gives 2.
     */
    public static void setLog(boolean console, boolean log, int level) {
        int logoutput;
        if (console && log) {
            logoutput = 0;
        } else if (console && !log) {
            logoutput = 1;
        } else {
            logoutput = 2;
        }

        Log.setLogOutPut(logoutput);

        Log.setMaxFileSize(1024*10);
        Log.setNowLevel(level);

        Log.debug("logLevel=" + level);
        Log.debug("logOutPut=" + logoutput);
    }

    /**
     * Folds any angle into the range above -180 up to 180, so 330 becomes -30 while 180 stays 180.
     */
    public static float convertArc360to180(float deg) {
        float angle = RoundCircle360(deg);
        if (angle > 180) {
            angle = angle - 360;
        }
        return angle;
    }

    public static float RoundCircle360(float deg) {
        // Uses floor rather than the % operator so negatives wrap upward: -30 gives -30 - (-1 *
        // 360) = 330, and 720 gives 0.
        return (float)(deg-(Math.floor(deg/360.0)*360));
    }

    /**
     * バイブレータroot取得
     * @param cxt
     */
    public void setVibrator(Context cxt){
        if(mVib == null) {
            mVib = (Vibrator) cxt.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void invocationVib(){

        if(mVib != null) {
            //バイブレータがない場合鳴らさない
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                mVib.vibrate(100);

            } else {

                mVib.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));

            }
        }
    }

    public void stopVib(){
        if(mVib != null) {
            mVib.cancel();
        }
    }

    public static float convertPowToSound(float power) {

        // Power 0 gives 1200 and power 1 gives 800; 0.25 gives 800 + 400 * 0.75 = 1100.
        return Common.SOUND_MIN_FREQ + ((Common.SOUND_MAX_FREQ - Common.SOUND_MIN_FREQ) * (1-power));
    }


}
