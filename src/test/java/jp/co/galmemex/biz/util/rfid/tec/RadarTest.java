package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.talvito.TecRfidSuite;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest {

    private static final String TARGET = "30352B25C837754000000001";

    private final ServiceClient client = new ServiceClient();
    private final TecRfidSuite reader = ServiceClient.reader();

    @After
    public void unbind() {
        client.unbind();
    }

    /** The tag is read at that heading with that RSSI until a PositionMove of that heading comes. */
    private JSONObject readAt(float heading, int rssi) throws Exception {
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
        client.await("PositionMove", p -> p.optDouble("angle") == 90, 5000);
        assertEquals(200, readAt(200, 220).getDouble("angle"), 0.01);
        JSONObject weaker = readAt(300, 150);
        assertEquals(200, weaker.getDouble("angle"), 0.01);
        assertEquals(150 / 255.0, weaker.getDouble("power"), 0.001);

        JSONObject near = client.await("RssiEvent", p -> p.optInt("rssi") >= 0, 5000);
        assertTrue(near.getInt("rssi") <= 15);
        reader.clearField();
        client.await("RssiEvent", p -> p.optInt("rssi") == -1, 5000);
        client.call("stopRadar");
        client.pause(300);
        int events = client.events.size();
        reader.putTag(TARGET, 100);
        client.pause(500);
        assertEquals(events, client.events.size());
    }

    @Test
    public void startRadarSgtinLocksTheTagOfTheJanButNotAnExcludedOne() throws Exception {
        client.bind(3);
        client.connectReader();
        reader.putTag("30352B25C837754000000007", 120);
        reader.putTag("30352B25C83775C000000001", 200);
        client.call("startRadarSGTIN", "4901234567894", 30, 20, 0.5, "30352B25C837754000000007");
        client.pause(500);
        assertEquals(0, client.count("EpcLocked"));
        reader.putTag("30352B25C837754000000009", 120);
        assertEquals("30352B25C837754000000009", client.await("EpcLocked").getString("epc"));
        client.await("PositionMove");
        client.call("stopRadar");
    }

    @Test
    public void pickRadarViewDrawsTheLongRangeWedgeTowardsTheAngle() throws Exception {
        // The target lies 90 degrees to the right of where the phone faces.
        Bitmap frame = RadarSurface.draw(RuntimeEnvironment.getApplication(), 200, false, 120, 0.9f, 30, 0);
        int right = frame.getPixel(150, 100);
        int left = frame.getPixel(50, 100);
        assertTrue(Color.green(right) > Color.green(left) + 50);
        Bitmap near = RadarSurface.draw(RuntimeEnvironment.getApplication(), 200, true, 0, 0, 0, 15);
        assertTrue(Color.red(near.getPixel(150, 100)) > Color.red(frame.getPixel(150, 100)) + 50);
    }
}
