/*
 * Draws a search radar onto another SurfaceView's holder from bitmaps: a background, the user icon
 * at the centre, then either a long-range view steered by an angle and a 0 to 1 power or a
 * short-range view sized by an RSSI level from 0 to 15. drawRadar and drawRssi only store the
 * latest values under the shared lock, and only between startRadar and stopRadar. In that window a
 * Timer task chain reads them and redraws continuously. Whichever of the two was called last sets
 * the mode, and radarDrawMode picks between an arc-and-icon style and a banded-image style. Images
 * come from given resource ids or from drawable names found by reflection.
 */
package jp.co.melnonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class PickRadarView extends SurfaceView implements SurfaceHolder.Callback {

    private static final int SEARCH_MODE_INITIAL = 0;
    private static final int SEARCH_MODE_LONG_RANGE = 1;
    private static final int SEARCH_MODE_SHORT_RANGE = 2;

    /**
     * Sixteen levels, 0 to 15, divide the radius into equal steps in short-range mode.
     */
    private static final int RSSI_MAX = 15;
    /**
     * Widest arc sweep in degrees, reached at power 1; the sweep scales linearly with power.
     */
    private static final float ARC_ANGLE_START_LENGTH = 125;

    /**
     * The reflection constructor compares drawable field names with these; an exact match replaces
     * the matching bitmap.
     */
    public static final String IMG_DISTANCE1 = "img_distance1";
    public static final String IMG_DISTANCE2 = "img_distance2";
    public static final String IMG_DISTANCE3 = "img_distance3";
    public static final String IMG_DISTANCE4 = "img_distance4";
    public static final String IMG_DISTANCE5 = "img_distance5";
    public static final String IMG_DISTANCE6 = "img_distance6";
    public static final String IMG_DISTANCE7 = "img_distance7";
    public static final String IMG_DISTANCE8 = "img_distance8";
    public static final String IMG_ME = "img_me";
    public static final String IMG_TARGET = "img_target";
    public static final String IMG_RADAR = "img_radar";
    public static final String IMG_RADAR2 = "img_radar2";


    private Paint radarPaint;
    private Paint pointPaint;
    private Paint imagePaint;

    /**
     * Read on every draw: true selects the arc and circle style on mRadarImageView, false the
     * banded-image style on mRadarImageView2 and the distance images.
     */
    public boolean radarDrawMode = true;
    private int mSearchMode = SEARCH_MODE_INITIAL;
    private boolean mIsDrawing = false;

    /**
     * Half the shorter side of the surface frame; the circle and the icons are all sized from it.
     */
    private int canvas_raius = 0;
    private int radius = 0;
    private int parson_radius = 0;
    private int target_radius = 0;

    private Bitmap mDistanceImageView1;
    private Bitmap mDistanceImageView2;
    private Bitmap mDistanceImageView3;
    private Bitmap mDistanceImageView4;
    private Bitmap mDistanceImageView5;
    private Bitmap mDistanceImageView6;
    private Bitmap mDistanceImageView7;
    private Bitmap mDistanceImageView8;
    private Bitmap mRadarImageView;
    private Bitmap mRadarImageView2;
    private Bitmap mPersonImageView;
    private Bitmap mTargetImageView;

    private SurfaceHolder mHolder;
    private Timer mRadarTimer;

    /**
     * Latest values from drawRadar and drawRssi, read by the draw task and guarded by mLock.
     */
    private float mAbsoluteAngle;
    private float mPower;
    private float mRealAngle;
    private int mRssi;

    /**
     * Static, so one lock is shared by every instance of this view.
     */
    static final Object mLock = new Object();


    /**
     * 保存パラメータ
     * @param context
     * @param view
     */
    public PickRadarView(Context context, SurfaceView view, int radarImgId, int userImgId, int targetImgId) {
        super(context);

        mRadarImageView = BitmapFactory.decodeResource(getResources(), radarImgId);
        mPersonImageView = BitmapFactory.decodeResource(getResources(), userImgId);
        mTargetImageView = BitmapFactory.decodeResource(getResources(), targetImgId);
        // No ids come for the other drawing style: it gets the radar image and blank distance images.
        mRadarImageView2 = mRadarImageView;
        mDistanceImageView1 = mDistanceImageView2 = mDistanceImageView3 = mDistanceImageView4 =
                mDistanceImageView5 = mDistanceImageView6 = mDistanceImageView7 = mDistanceImageView8 =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        //コンテキストの設定
        mHolder = view.getHolder();
        //Callbackもこのクラスで実装する
        mHolder.addCallback(this);

        //Paintクラスを使って色を塗る
        radarPaint = new Paint();
        pointPaint = new Paint();
        imagePaint = new Paint();
        radarPaint.setFilterBitmap(true);
        pointPaint.setFilterBitmap(true);
        imagePaint.setFilterBitmap(true);

        initDraw();
    }

    public PickRadarView(Context context, SurfaceView view, String packageName) {
        super(context);

        // Blank transparent placeholders, so a drawable that R lacks still leaves a bitmap to
        // draw.
        mRadarImageView = Bitmap.createBitmap(460,460, Bitmap.Config.ARGB_8888);
        mRadarImageView2 = Bitmap.createBitmap(460,460,Bitmap.Config.ARGB_8888);
        mPersonImageView = Bitmap.createBitmap(40,40,Bitmap.Config.ARGB_8888);
        mTargetImageView = Bitmap.createBitmap(40,40,Bitmap.Config.ARGB_8888);

        Class r;
        Field[] fields;
        try {
            // Loads the app's generated R class by name and walks its nested classes; any class
            // whose name contains drawable has its public int fields read as resource ids.
            r = context.getClassLoader().loadClass(packageName + ".R");
            Class[] classes = r.getDeclaredClasses();

            for(Class c: classes) {
                if( c.getName().contains("drawable") ) {
                    fields = c.getFields();
                    for( Field f:fields ) {
                        try {
                            // The field's int value is the resource id; its name decides which
                            // bitmap, if any, is replaced.
                            setSearchImage(f.getName(), f.getInt(c));
                        } catch (IllegalAccessException | IllegalArgumentException e) {
                            Log.error(e.getMessage());
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing R class is only logged; the placeholders stay and the rest of setup still
            // runs.
            Log.error(e.getMessage());
        }

        //コンテキストの設定
        mHolder = view.getHolder();
        //Callbackもこのクラスで実装する
        mHolder.addCallback(this);

        //Paintクラスを使って色を塗る
        radarPaint = new Paint();
        pointPaint = new Paint();
        imagePaint = new Paint();
        radarPaint.setFilterBitmap(true);
        pointPaint.setFilterBitmap(true);
        imagePaint.setFilterBitmap(true);

        initDraw();
    }

    /**
     * Exact, case-sensitive name match; any other drawable is only logged and ignored.
     */
    private void setSearchImage(String fileName, int val){
        if(fileName.equals(IMG_DISTANCE1)){
            mDistanceImageView1 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE2)){
            mDistanceImageView2 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE3)){
            mDistanceImageView3 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE4)){
            mDistanceImageView4 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE5)){
            mDistanceImageView5 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE6)){
            mDistanceImageView6 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE7)){
            mDistanceImageView7 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_DISTANCE8)){
            mDistanceImageView8 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_ME)){
            mPersonImageView = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_RADAR)){
            mRadarImageView = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_RADAR2)){
            mRadarImageView2 = BitmapFactory.decodeResource(getResources(), val);
        }else if(fileName.equals(IMG_TARGET)){
            mTargetImageView = BitmapFactory.decodeResource(getResources(), val);
        }else{
            Log.debug("探索画像以外のリソース");
        }
    }

    private void initDraw() {
        Log.info("Start");

        //サイズの取得
        if(mHolder.getSurfaceFrame().width() > mHolder.getSurfaceFrame().height()){
            canvas_raius = mHolder.getSurfaceFrame().height() / 2;
        }else{
            canvas_raius = mHolder.getSurfaceFrame().width() / 2;
        }

        //ベース画像サイズと調整
        radius = canvas_raius * 91/115;
        // Integer math with the multiply first: a canvas radius of 230 gives radius 230*91/115 =
        // 182 and icon half-size 230*2/23 = 20.
        parson_radius = canvas_raius * 2/23;
        target_radius = canvas_raius * 2/23;

        // The frame is zero-sized before the surface has a size, so nothing is drawn then;
        // surfaceChanged calls initDraw again once a size exists.
        if(canvas_raius != 0) {
            doDraw(SEARCH_MODE_INITIAL, 0, 0, 0);
        }

        Log.info("End");

    }

    /**
     *レーダーセット
     * @param angle
     * @param power
     * @param relativeAngle
     */
    public void drawRadar(float angle, float power, float relativeAngle) {
        synchronized(mLock) {
            // Values are stored only while startRadar's flag is set, so calls before start or
            // after stop have no effect. Holding mLock keeps a draw pass from seeing a
            // half-updated set.
            if (mIsDrawing) {
                if (mSearchMode == SEARCH_MODE_INITIAL) {
                    Log.info("遠距離モード開始");
                }
                mAbsoluteAngle = angle;
                mPower = power;
                mRealAngle = relativeAngle;
                // This also moves back from short range whenever direction data arrives again.
                mSearchMode = SEARCH_MODE_LONG_RANGE;
            }
        }
    }

    /**
     *アイコンセット
     * @param distance
     */
    public void drawRssi(int distance) {
        synchronized(mLock) {
            if (mIsDrawing) {
                if (mSearchMode == SEARCH_MODE_LONG_RANGE) {
                    Log.info("近距離モード開始");
                }
                mRssi = distance;
                // Short range holds until the next drawRadar call; the log line fires only on a
                // switch from long range.
                mSearchMode = SEARCH_MODE_SHORT_RANGE;
            }
        }
    }

    public void startRadar() {
        synchronized(mLock) {
            mIsDrawing = true;
            // A new Timer on each start, since stopRadar cancels the old one and a cancelled
            // java.util.Timer accepts no more tasks.
            mRadarTimer = new Timer();
            // Zero delay; the task reschedules itself on this timer for as long as mIsDrawing
            // stays true.
            mRadarTimer.schedule(new ContinuousDrawTask(), 0);
        }
    }

    public void stopRadar() {
        synchronized(mLock) {
            // The chain ends at its next check of this flag, and the timer's thread with it. The
            // screen is left as it is; clearRadar blanks it.
            mIsDrawing = false;
            if (mRadarTimer != null) {
                mRadarTimer.cancel();
            }
            mAbsoluteAngle = 0;
            mPower = 0;
            mRealAngle = 0;
            mRssi = 0;
            mSearchMode = SEARCH_MODE_INITIAL;
        }
    }

    public void clearRadar() {
        // Draws the initial frame: the background and the user icon only.
        doDraw(SEARCH_MODE_INITIAL, 0, 0, 0);
    }

    /**
     * Draws one frame on the holder of the view passed to the constructor, not on this object's
     * own surface, using the sizes set by initDraw.
     */
    public void doDraw(int searchMode, float angle, float power, int rssi) {
        Log.debug("Start");
        Canvas canvas = null;
        try {
            //キャンバスの取得
            canvas = mHolder.lockCanvas();

            // lockCanvas gives null when the surface is not ready; then nothing is drawn or
            // posted.
            if (canvas == null) {
                return;
            }

            //画面をクリア
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if(radarDrawMode) {
                Rect src_radar = new Rect(0, 0, mRadarImageView.getWidth(), mRadarImageView.getHeight());
                // The background is stretched into a square of side twice canvas_raius, anchored
                // at the top-left corner.
                Rect distnation_radar = new Rect(0, 0, canvas_raius * 2, canvas_raius * 2);
                //円を描く
                canvas.drawBitmap(mRadarImageView, src_radar, distnation_radar, imagePaint);
            }else{
                Rect src_radar_2 = new Rect(0, 0, mRadarImageView2.getWidth(), mRadarImageView2.getHeight());
                Rect distnation_radar_2 = new Rect(0, 0, canvas_raius*2, canvas_raius*2);

                //円を描く
                canvas.drawBitmap(mRadarImageView2, src_radar_2, distnation_radar_2, imagePaint);
            }

            Rect src_me = new Rect(0, 0, mPersonImageView.getWidth(), mPersonImageView.getHeight());
            // User icon centred on the circle, with half-size parson_radius.
            Rect distnation_me = new Rect(canvas_raius - parson_radius, canvas_raius - parson_radius, canvas_raius + parson_radius, canvas_raius + parson_radius);
            canvas.drawBitmap(mPersonImageView, src_me, distnation_me, imagePaint);

            // Any other mode draws only the background and the user icon.
            if (searchMode == SEARCH_MODE_LONG_RANGE) {

                if (radarDrawMode) {
                    //遠距離モード
                    radarPaint.setColor(Color.argb(100, 0, 255, 0));
                    RectF rectF = new RectF(canvas_raius - radius, canvas_raius - radius,
                            canvas_raius + radius, canvas_raius + radius); //円形の枠になる四角形

                    // Sweep is 125 * power degrees, so power 0.4 gives 50.
                    float arcAngleLength = (ARC_ANGLE_START_LENGTH * power);
                    double arcAngleLengthRad = Math.toRadians(arcAngleLength);
                    // Canvas angles run clockwise from the positive x axis, so -90 is straight up.
                    // With angle 0 and a 50 degree sweep the arc runs from -115 to -65, centred on
                    // up; angle 90 centres it on the right.
                    double startAngleRad = Math.toRadians(0 - 90) + Math.toRadians(angle) - (arcAngleLengthRad / 2);
                    canvas.drawArc(rectF, (float) Math.toDegrees(startAngleRad), (float) Math.toDegrees(arcAngleLengthRad), true, radarPaint); //弧を描く

                    // Adding 90 and subtracting the offsets below puts the target on the arc's
                    // centre line: angle 0 gives cos 0 and sin 1, so the icon moves up by radius *
                    // power; with radius 182 and power 0.5 that is 91 pixels.
                    double range = angle + 90;

                    float convert_push_x = (float) (Math.cos(Math.toRadians(range)) * (radius * power));
                    float convert_push_y = (float) (Math.sin(Math.toRadians(range)) * (radius * power));
                    Rect src_clip_object = new Rect(0, 0, mTargetImageView.getWidth(), mTargetImageView.getHeight());
                    Rect distnation_clip_object = new Rect(canvas_raius - target_radius - (int) convert_push_x,
                            canvas_raius - target_radius - (int) convert_push_y,
                            canvas_raius + target_radius - (int) convert_push_x,
                            canvas_raius + target_radius - (int) convert_push_y);
                    //距離感把握
                    canvas.drawBitmap(mTargetImageView, src_clip_object, distnation_clip_object, pointPaint);
                } else {
                    // Top half of the circle's square, from the centre line up; each band image is
                    // stretched into it.
                    Rect clip_rect = new Rect(canvas_raius - radius, canvas_raius - radius, canvas_raius + radius, canvas_raius);

                    // Eight bands of width 0.125 using strict greater-than: power 0.8 picks image
                    // 7, exactly 0.875 also picks 7, and anything at or below 0.125 picks image 1.
                    if (power > 0.875) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView8.getWidth(), mDistanceImageView8.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView8, src_clip_object_range, clip_rect, imagePaint);
                    } else if (power > 0.75) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView7.getWidth(), mDistanceImageView7.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView7, src_clip_object_range, clip_rect, imagePaint);
                    } else if (power > 0.625) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView6.getWidth(), mDistanceImageView6.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView6, src_clip_object_range, clip_rect, imagePaint);
                    } else if (power > 0.5) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView5.getWidth(), mDistanceImageView5.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView5, src_clip_object_range, clip_rect, imagePaint);
                    } else if (power > 0.375) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView4.getWidth(), mDistanceImageView4.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView4, src_clip_object_range, clip_rect, imagePaint);
                    } else if (power > 0.25) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView3.getWidth(), mDistanceImageView3.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView3, src_clip_object_range, clip_rect, imagePaint);
                    } else if (power > 0.125) {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView2.getWidth(), mDistanceImageView2.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView2, src_clip_object_range, clip_rect, imagePaint);
                    } else {
                        Rect src_clip_object_range = new Rect(0, 0, mDistanceImageView1.getWidth(), mDistanceImageView1.getHeight());
                        //距離感把握
                        canvas.drawBitmap(mDistanceImageView1, src_clip_object_range, clip_rect, imagePaint);
                    }
                }

            } else if (searchMode == SEARCH_MODE_SHORT_RANGE) {

                if (radarDrawMode) {
                    //近距離モード
                    radarPaint.setColor(Color.argb(100, 255, 0, 0));
                    // Ring radius grows in 16 steps; radius/16 is integer division, so with radius
                    // 182 the step is 11, rssi 0 gives 11 and rssi 15 gives 176.
                    canvas.drawCircle(canvas_raius, canvas_raius, (((radius / (RSSI_MAX + 1)) * (rssi + 1))), radarPaint);

                    Rect src_clip_object_rssi = new Rect(0, 0, mTargetImageView.getWidth(), mTargetImageView.getHeight());
                    // In this mode the target icon sits over the user icon at the centre.
                    Rect distnation_clip_object_rssi = new Rect(canvas_raius - target_radius,
                            canvas_raius - target_radius, canvas_raius + target_radius,
                            canvas_raius + target_radius);

                    //距離感把握
                    canvas.drawBitmap(mTargetImageView, src_clip_object_rssi, distnation_clip_object_rssi, pointPaint);
                } else {
                    radarPaint.setColor(Color.argb(100, 255, 0, 0));
                    // Same radius as the circle in the other style, used as the left and top edge
                    // of its bounding square.
                    float rssi_push = canvas_raius - (((radius / (RSSI_MAX + 1)) * (rssi + 1)));
                    // Start -180 with sweep 180 fills the upper half disc only.
                    canvas.drawArc(new RectF(rssi_push, rssi_push, canvas_raius + (((radius / (RSSI_MAX + 1)) * (rssi + 1))), canvas_raius + (((radius / (RSSI_MAX + 1)) * (rssi + 1)))), -180, 180, true, radarPaint);
                    //距離感把握
                    Rect src_clip_object_radius = new Rect(0, 0, mDistanceImageView1.getWidth(), mDistanceImageView1.getHeight());
                    Rect distnation_clip_object_radius = new Rect(canvas_raius - radius, canvas_raius - radius, canvas_raius + radius, canvas_raius);
                    canvas.drawBitmap(mDistanceImageView1, src_clip_object_radius, distnation_clip_object_radius, imagePaint);
                    // Drawn again because the band image just drawn covers the centre where the
                    // user icon was.
                    canvas.drawBitmap(mPersonImageView, src_me, distnation_me, imagePaint);
                }
            }
            //変更を画面に反映
            mHolder.unlockCanvasAndPost(canvas);
        }catch (Exception e){
            // A drawing exception is logged and the canvas still posted, so the holder is not left
            // locked for the next frame.
            Log.error(e.getMessage());
            //例外発生時の処理
            if(canvas != null){
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
        Log.debug("End");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug("surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug("surfaceChanged");

        // Recomputes sizes for the new surface dimensions and draws the initial frame.
        initDraw();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug("surfaceDestroyed");

    }

    /**
     * Draws the latest values under mLock, then schedules a new pass on the same Timer. In the
     * initial mode it only reschedules.
     */
    private class ContinuousDrawTask extends TimerTask {
        @Override
        public void run() {
            synchronized(mLock) {
                if (mIsDrawing) {
                    if (mSearchMode == SEARCH_MODE_LONG_RANGE) {
                        // The difference is folded into -180 to 180: absolute 10 and real 350 give
                        // -340, which becomes 20.
                        float relativeDirection = Common.convertArc360to180(mAbsoluteAngle - mRealAngle);
                        doDraw(SEARCH_MODE_LONG_RANGE, relativeDirection, mPower, 0);
                    } else if (mSearchMode == SEARCH_MODE_SHORT_RANGE) {
                        doDraw(SEARCH_MODE_SHORT_RANGE, 0, 0, mRssi);
                    }

                    // Checking mIsDrawing under mLock before rescheduling keeps this off a Timer
                    // that stopRadar has cancelled, since stopRadar clears the flag under the same
                    // lock.
                    mRadarTimer.schedule(new ContinuousDrawTask(), 0);
                }
            }
        }
    }
}
