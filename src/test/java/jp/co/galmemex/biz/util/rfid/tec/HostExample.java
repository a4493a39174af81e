package jp.co.galmemex.biz.util.rfid.tec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.talvito.TecRfidSuite;

/**
 * The host example, the program's start: a client app that binds MainService, gives the handshake
 * (protocol -Dprotocol, 3 by default) and runs the script -Dscript. Script lines:
 * <pre>
 * function [json arguments]    calls it, prints its result or its exception's message
 * pair NAME ADDRESS            the reader paired with the phone
 * answer yes|no                the user's answer on the permission screen
 * grant                        the permissions are granted at once
 * tag EPC RSSI [USER]          a tag in the reader's field (RSSI index 0-255, user memory in hex)
 * clear                        empties the field
 * trigger on|off               presses or releases the reader's trigger
 * barcode TYPE DATA            shows a barcode to the scanner
 * battery LEVEL                the reader's battery level
 * reader off|on                switches the reader off or on
 * heading DEGREES              turns the phone
 * pause MS                     lets the main looper and the reader run
 * await EVENT [MS]             waits for the next event of that name
 * draw FILE.png                draws the last PositionMove / RssiEvent with PickRadarView: the PNG with
 *                              -Drobolectric.graphicsMode=NATIVE (x86 only), else FILE.txt, what was drawn
 * </pre>
 * Every event is printed as it arrives: {@code event Name {json}}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private final ServiceClient client = new ServiceClient();

    @Test
    public void run() throws Exception {
        client.print = true;
        client.bind(Integer.parseInt(System.getProperty("protocol", "3")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            String[] args = rest.split("\\s+");
            TecRfidSuite reader = ServiceClient.reader();
            switch (words[0]) {
                case "pair": ServiceClient.pairReader(args[0], args[1]); break;
                case "answer": client.grant = args[0].equals("yes"); break;
                case "grant": ServiceClient.grantPermissions(); break;
                case "tag": reader.putTag(args[0], Integer.parseInt(args[1])).user = args.length > 2 ? args[2] : ""; break;
                case "clear": reader.clearField(); break;
                case "trigger": reader.setTrigger(args[0].equals("on")); break;
                case "barcode": reader.showBarcode(args[0], args[1]); break;
                case "battery": reader.setBatteryLevel(Integer.parseInt(args[0])); break;
                case "reader": reader.setReaderPower(args[0].equals("on")); break;
                case "heading": client.heading(Float.parseFloat(args[0])); break;
                case "pause": client.pause(Long.parseLong(args[0])); break;
                case "await": await(args[0], args.length > 1 ? Long.parseLong(args[1]) : 15000); break;
                case "draw": draw(args[0]); break;
                default: System.out.println("= " + client.callText(words[0], rest.isEmpty() ? "[]" : rest));
            }
        }
        client.pause(200);
        client.unbind();
    }

    private void await(String name, long timeout) throws Exception {
        int seen = client.count(name);
        client.await(name, params -> client.count(name) > seen, timeout);
    }

    private void draw(String file) throws Exception {
        JSONObject move = last("PositionMove");
        JSONObject rssi = last("RssiEvent");
        boolean near = rssi != null && rssi.getInt("rssi") >= 0 && lastIndex("RssiEvent") > lastIndex("PositionMove");
        RadarSurface frame = RadarSurface.draw(RuntimeEnvironment.getApplication(), 460, near,
                move == null ? 0 : (float) move.getDouble("angle"), move == null ? 0 : (float) move.getDouble("power"),
                move == null ? 0 : (float) move.getDouble("realangle"), near ? rssi.getInt("rssi") : 0);
        if (RadarSurface.nativeGraphics()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else {
            file = file.replaceAll("\\.png$", "") + ".txt";
            Files.writeString(Paths.get(file), record(frame));
        }
        System.out.println("= " + file + (near ? " (short range)" : " (long range)"));
    }

    /** Without native graphics: the images drawn into the frame, then the last frame's arcs and circles. */
    private static String record(RadarSurface frame) {
        StringBuilder record = new StringBuilder(shadowOf(frame.bitmap).getDescription());
        ShadowCanvas canvas = shadowOf(frame.canvas);
        for (int i = 0; i < canvas.getArcPaintHistoryCount(); i++) {
            ShadowCanvas.ArcPaintHistoryEvent arc = canvas.getDrawnArc(i);
            record.append("\narc in ").append(arc.oval).append(" from ").append(arc.startAngle).append(" sweeping ").append(arc.sweepAngle);
        }
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(i);
            record.append("\ncircle at (").append(circle.centerX).append(",").append(circle.centerY).append(") radius ").append(circle.radius);
        }
        return record.append("\n").toString();
    }

    private int lastIndex(String name) {
        for (int i = client.events.size() - 1; i >= 0; i--) {
            if (client.events.get(i)[0].equals(name)) return i;
        }
        return -1;
    }

    private JSONObject last(String name) throws Exception {
        int index = lastIndex(name);
        return index < 0 ? null : new JSONObject(client.events.get(index)[1]);
    }
}
