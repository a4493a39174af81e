package jp.co.galmemex.biz.util.rfid.tec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import jp.co.melnonix.PickRadarView;

/**
 * A client app's surface for PickRadarView: a SurfaceView whose holder draws into a bitmap.
 */
public class RadarSurface extends SurfaceView implements SurfaceHolder {

    public final Bitmap bitmap;
    /** The canvas of the last frame. */
    public volatile Canvas canvas;

    public RadarSurface(Context context, int size) {
        super(context);
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws the radar as a client app does with the last PositionMove (long range) or RssiEvent
     * (short range) values, and gives the surface.
     */
    public static RadarSurface draw(Context context, int size, boolean nearRange, float angle, float power,
                              float realAngle, int rssi) throws InterruptedException {
        RadarSurface surface = new RadarSurface(context, size);
        PickRadarView radar = new PickRadarView(context, surface, "jp.co.galmemex.biz.util.rfid");
        radar.startRadar();
        if (nearRange) {
            radar.drawRssi(rssi);
        } else {
            radar.drawRadar(angle, power, realAngle);
        }
        Thread.sleep(200);
        radar.stopRadar();
        return surface;
    }

    /** Real pixels (-Drobolectric.graphicsMode=NATIVE, x86 only), or else a record of what is drawn. */
    public static boolean nativeGraphics() {
        return ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
    }

    @Override
    public SurfaceHolder getHolder() {
        return this;
    }

    @Override
    public Canvas lockCanvas() {
        if (!nativeGraphics()) {
            // A new frame: Robolectric's record of what is drawn into the bitmap starts again.
            shadowOf(bitmap).setDescription("");
        }
        canvas = new Canvas(bitmap);
        return canvas;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
