/*
 * Tests the radar in two ways. Through ServiceClient, the service is bound, the simulated reader
 * is fed the tag at chosen compass headings and RSSI values, and the PositionMove and RssiEvent
 * events that come back are checked. Through RadarSurface, PickRadarView is drawn into a bitmap
 * and Robolectric's record of the last frame is checked. The @After hook unbinds, which returns at
 * once for a client that was never bound, as in the drawing tests.
 */
package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import jp.co.galmemex.biz.util.rfid.R;
import jp.co.melnonix.PickRadarView;
import jp.co.talvito.TecRfidSuite;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    private static final String TARGET = "30352B25C837754000000001";

    private final ServiceClient client = new ServiceClient();
    /**
     * The same instance that getInstance gives the service, so tags put here are in the field the
     * service reads.
     */
    private final TecRfidSuite reader = ServiceClient.reader();

    @After
    public void unbind() {
        client.unbind();
    }

    /** The tag is read at that heading with that RSSI until a PositionMove of that heading comes. */
    private JSONObject readAt(float heading, int rssi) throws Exception {
        // Clearing the field and pausing first, then waiting for the realangle of this heading,
        // makes the returned event belong to this heading and RSSI rather than to an earlier read.
        reader.clearField();
        client.pause(400);
        client.heading(heading);
        reader.putTag(TARGET, rssi);
        return client.await("PositionMove", p -> p.optDouble("realangle") == heading, 5000);
    }

    @Test
    public void startRadarPointsAtTheStrongestReadThenGoesNear() throws Exception {
        client.bind(3);
        client.connectReader();
        client.heading(90);
        reader.putTag(TARGET, 100);
        client.call("startRadar", TARGET, 30, 20, 0.5);
        JSONObject first = client.await("PositionMove", p -> p.optDouble("angle") == 90, 5000);
        // Read at 200 with RSSI 220, stronger than the first read's 100: the angle moves to 200
        // and the power drops.
        JSONObject strongest = readAt(200, 220);
        assertEquals(200, strongest.getDouble("angle"), 0.01);
        assertTrue(strongest.getDouble("power") < first.getDouble("power"));
        // At 300 with the weaker RSSI 150, the angle stays at the strongest read's 200, while the
        // power follows this read: 1 - 150/255 ≈ 0.412.
        JSONObject weaker = readAt(300, 150);
        assertEquals(200, weaker.getDouble("angle"), 0.01);
        // Power is a distance: 0 at the tag, 1 far off.
        assertEquals(1 - 150 / 255.0, weaker.getDouble("power"), 0.001);

        // Near range is reported by RssiEvent instead, and the rssi it gives must be at most 15.
        JSONObject near = client.await("RssiEvent", p -> p.optInt("rssi") >= 0, 5000);
        assertTrue(near.getInt("rssi") <= 15);
        // The whole wave, 44100 * 4 samples, fits the track.
        assertEquals(44100 * 4, ShadowStaticAudioTrack.lastWrite);
        // Emptying the field makes the near range report rssi -1.
        reader.clearField();
        client.await("RssiEvent", p -> p.optInt("rssi") == -1, 5000);
        // After stopRadar and 300 ms to settle, a tag kept in the field for 500 ms must add no
        // events at all.
        client.call("stopRadar");
        client.pause(300);
        int events = client.events.size();
        reader.putTag(TARGET, 100);
        client.pause(500);
        assertEquals(events, client.events.size());

        // Ten start/stop pairs in a row must leave at most one thread named MelnoNix, so threads
        // from earlier starts do not pile up.
        for (int i = 0; i < 10; i++) {
            client.call("startRadar", TARGET, 30, 20, 0.5);
            client.call("stopRadar");
        }
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MelnoNix")).count() <= 1);
    }

    @Test
    public void startRadarSgtinLocksTheTagOfTheJanButNotAnExcludedOne() throws Exception {
        client.bind(3);
        client.connectReader();
        reader.putTag("30352B25C837754000000007", 120);
        reader.putTag("30352B25C83775C000000001", 200);
        // With the excluded tag and the other tag both in the field for 500 ms, no EpcLocked
        // comes; the tag ending in 0009, added afterwards, is the one locked.
        client.call("startRadarSGTIN", "4901234567894", 30, 20, 0.5, "30352B25C837754000000007");
        client.pause(500);
        assertEquals(0, client.count("EpcLocked"));
        reader.putTag("30352B25C837754000000009", 120);
        assertEquals("30352B25C837754000000009", client.await("EpcLocked").getString("epc"));
        client.await("PositionMove");
        client.call("stopRadar");
    }

    @Test
    public void pickRadarViewDrawsTheTargetAtItsDistanceInTheWedgeAndTheNearCircleByRssi() throws Exception {
        // 460 across: the radar's radius is 182 and the icons are 40 across, the user's at (210,210).
        // The target lies 90 degrees to the right of where the phone faces, half way out.
        RadarSurface far = RadarSurface.draw(RuntimeEnvironment.getApplication(), 460, false, 120, 0.5f, 30, 0);
        // Worked: the target lies 120 - 30 = 90 degrees right at power 0.5, so 0.5 × 182 = 91 px
        // right of the user's icon, 210 + 91 = 301, and y stays 210. These checks see only the
        // last frame, since RadarSurface starts a new canvas and record for each frame.
        assertTrue(shadowOf(far.bitmap).getDescription().contains("drawable/img_target at (301,210) with height=40 and width=40"));
        ShadowCanvas.ArcPaintHistoryEvent wedge = shadowOf(far.canvas).getDrawnArc(0);
        // The oval is the radar circle, 230 ± 182. A start of -31.25 and a sweep of 62.5 center
        // the wedge on 0 degrees, the right side where the target lies.
        assertEquals(new RectF(48, 48, 412, 412), wedge.oval);
        assertEquals(-31.25, wedge.startAngle, 0.01);
        assertEquals(62.5, wedge.sweepAngle, 0.01);
        // Far range draws no circle.
        assertEquals(0, shadowOf(far.canvas).getCirclePaintHistoryCount());

        RadarSurface near = RadarSurface.draw(RuntimeEnvironment.getApplication(), 460, true, 0, 0, 0, 7);
        // In near range the target sits on the user's icon, and the circle is drawn around the
        // bitmap's center 230 with radius 88 for rssi 7.
        assertTrue(shadowOf(near.bitmap).getDescription().contains("drawable/img_target at (210,210)"));
        ShadowCanvas.CirclePaintHistoryEvent circle = shadowOf(near.canvas).getDrawnCircle(0);
        assertEquals(230, circle.centerX, 0.01);
        assertEquals(88, circle.radius, 0.01);
    }

    @Test
    public void pickRadarViewOfResourceIdsDrawsTheHalfCircleStyleOnOneTimerThread() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RadarSurface surface = new RadarSurface(app, 460);
        PickRadarView radar = new PickRadarView(app, surface, R.drawable.img_radar, R.drawable.img_me, R.drawable.img_target);
        // With radarDrawMode off, the last frame's canvas must hold exactly one arc.
        radar.radarDrawMode = false;
        radar.startRadar();
        radar.drawRssi(7);
        Thread.sleep(200);
        // Counted before stopRadar, while the radar runs: java.util.Timer names its threads
        // Timer-N by default, and exactly one such thread must exist.
        long timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
        radar.stopRadar();
        assertEquals(1, timers);
        assertEquals(1, shadowOf(surface.canvas).getArcPaintHistoryCount());
    }
}
