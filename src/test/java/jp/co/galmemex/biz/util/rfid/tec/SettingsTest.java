/*
 * Tests the reader settings and the trigger and barcode functions through the bound service.
 * Before each test a fresh client binds at protocol version 3 and connects to the paired simulated
 * reader with an empty field, which also clears the events so far; after each test it unbinds.
 * Results come back as plain objects, so the asserts also fix their boxed types.
 */
package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.talvito.TecRfidSuite;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final ServiceClient client = new ServiceClient();
    private final TecRfidSuite reader = ServiceClient.reader();

    @Before
    public void connect() throws Exception {
        client.bind(3);
        client.connectReader();
    }

    @After
    public void unbind() {
        client.unbind();
    }

    @Test
    public void radioSettingsReadBack() throws Exception {
        // Channel, Q value, session and polarization read back as set. assertEquals on Object
        // needs these getters to answer Integer, not Long.
        client.call("setRadioChannel", 0x05);
        assertEquals(0x05, client.call("getRadioChannel"));
        client.call("setRadioChannel", 0x08);
        assertEquals(0x08, client.call("getRadioChannel"));
        client.call("setRadioPower", 30.0);
        assertEquals(30.0, (double) client.call("getRadioPower"), 0.001);
        // Power 30.0 reads back exactly, but 20.0 reads back as about 19.87, so the check allows
        // 0.01.
        client.call("setRadioPower", 20.0);
        assertEquals(19.87, (double) client.call("getRadioPower"), 0.01);
        client.call("setQValue", 7);
        assertEquals(7, client.call("getQValue"));
        client.call("setSessionFlag", 2);
        assertEquals(2, client.call("getSessionFlag"));
        client.call("setPolarization", 2);
        assertEquals(2, client.call("getPolarization"));
    }

    @Test
    public void valuesOutOfRangeAnswerErr005() {
        // Each entry is a value just outside what the other tests accept. Channels 0 and 64 fail
        // where 5 and 8 pass, power 31.0 and -1.0 fail where 20 and 30 pass, buzzer 101 fails
        // where 100 passes, and trigger mode [1, 2] fails where [2, 1] passes. Each must answer
        // ERR005, and the function plus its arguments serves as the failure message.
        String[][] calls = {{"setRadioChannel", "[0]"}, {"setRadioChannel", "[64]"}, {"setRadioPower", "[31.0]"},
                {"setRadioPower", "[-1.0]"}, {"setQValue", "[16]"}, {"setSessionFlag", "[4]"}, {"setPolarization", "[3]"},
                {"setBuzzerVolume", "[101]"}, {"setTriggerMode", "[4]"}, {"setTriggerMode", "[1, 2]"},
                {"startScanBarcode", "[-1]"}, {"startRadar", "[\"30\", 40, 32, 0.5]"}, {"startReadTag", "[3, -1, 2]"}};
        for (String[] call : calls) {
            assertEquals(call[0] + call[1], "ERR005", client.callText(call[0], call[1]).substring(0, 6));
        }
    }

    @Test
    public void buzzerVolumeReadsBack() throws Exception {
        // The setter answers true.
        assertEquals(true, client.call("setBuzzerVolume", 100));
        assertEquals(100, client.call("getBuzzerVolume"));
    }

    @Test
    public void batteryLevelIsTheReadersWithin0To100() throws Exception {
        reader.setBatteryLevel(35);
        assertEquals(35, client.call("getBatteryLevel"));
        // A reader level of 120 is given as 100.
        reader.setBatteryLevel(120);
        assertEquals(100, client.call("getBatteryLevel"));
    }

    @Test
    public void triggerModeReachesTheReaderAtTheNextStart() throws Exception {
        AtomicInteger mode = new AtomicInteger();
        client.call("setTriggerMode", 1);
        client.call("inventoryTag");
        // The mode is read straight from the simulated reader after the start. The assert right
        // after it needs the callback to have run before getTriggerSwMode returns.
        reader.getTriggerSwMode((value, result, extended) -> mode.set(value));
        assertEquals(1, mode.get());
        // The mode set with 2, 1 shows up after startScanBarcode through the separate barcode
        // getter.
        client.call("setTriggerMode", 2, 1);
        client.call("startScanBarcode");
        reader.getTriggerSwModeBarcode((value, result, extended) -> mode.set(value));
        assertEquals(2, mode.get());
        // Both the barcode scan and the tag access started by inventoryTag are stopped.
        client.call("stopScanBarcode");
        client.call("stopAccessTag");
    }

    @Test
    public void triggerMonitoringReportsPressAndRelease() throws Exception {
        client.call("setTriggerMonitoring", true);
        reader.setTrigger(true);
        client.await("TriggerChanged", p -> p.optInt("pressed") == 1, 5000);
        reader.setTrigger(false);
        client.await("TriggerChanged", p -> p.optInt("pressed") == 0, 5000);
        // With monitoring off, a press gives no event, so the count stays at the press and release
        // above; the trigger is released again at the end.
        client.call("setTriggerMonitoring", false);
        reader.setTrigger(true);
        client.pause(300);
        assertEquals(2, client.count("TriggerChanged"));
        reader.setTrigger(false);
    }

    @Test
    public void barcodeScanDropsRepeatsWithinTheIntervalAndStopsAfterOneshot() throws Exception {
        // With 5 as the interval argument, the same code shown again right after the first read
        // gives no event within 600 ms, while the next showing does.
        client.call("startScanBarcode", 5);
        reader.showBarcode("A", "4901234567894");
        JSONObject first = client.await("ReadBarcode");
        assertEquals("2", first.getString("type"));
        assertEquals("4901234567894", first.getString("data"));
        reader.showBarcode("A", "4901234567894");
        client.pause(600);
        assertEquals(1, client.count("ReadBarcode"));
        reader.showBarcode("A", "4901234567894");
        // The predicate ignores the event itself and waits for the count of ReadBarcode events to
        // reach 2.
        client.await("ReadBarcode", p -> client.count("ReadBarcode") == 2, 5000);
        client.call("stopScanBarcode");

        // With true as the second argument the scan ends after one read, so XYZ-789, shown later,
        // never becomes the last ReadBarcode.
        client.call("startScanBarcode", 0, true);
        reader.showBarcode("B", "ABC-123");
        client.await("ReadBarcode", p -> p.optString("data").equals("ABC-123"), 5000);
        client.pause(100);
        reader.showBarcode("B", "XYZ-789");
        client.pause(300);
        List<JSONObject> barcodes = client.all("ReadBarcode");
        assertEquals("ABC-123", barcodes.get(barcodes.size() - 1).getString("data"));
    }
}
