/*
 * Tests connecting to the simulated reader through the bound service. It covers pairing a
 * Bluetooth device by name and address, connecting by name pattern or by address, and checking the
 * order of DeviceStateChanged states and the ERR codes that calls answer in each state. A fresh
 * client is bound at protocol version 3 before each test and unbound after it.
 */
package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {

    private final ServiceClient client = new ServiceClient();

    @Before
    public void bind() {
        client.bind(3);
    }

    @After
    public void unbind() {
        client.unbind();
    }

    /**
     * States in the order the events came, for example Finding then Connected.
     */
    private List<String> states() throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject event : client.all("DeviceStateChanged")) states.add(event.getString("state"));
        return states;
    }

    /**
     * The calls' exceptions carry messages that begin with a six-character code such as ERR004,
     * and only that code is compared.
     */
    private static String error(Exception e) {
        return e.getMessage().substring(0, 6);
    }

    @Test
    public void connectByPairedNameThenDisconnect() throws Exception {
        // pairReader replaces the bonded set, so this reader is the only paired device.
        ServiceClient.pairReader(ServiceClient.READER, ServiceClient.READER_ADDRESS);
        // The pattern UF-2200_.* matches the paired name UF-2200_A1B2, so the states run Finding
        // then Connected.
        client.call("connect", "UF-2200_.*");
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Connected"), 15000);
        assertEquals(List.of("Finding", "Connected"), states());
        client.call("setDebugTagCount", 100);
        client.call("disconnect");
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Disconnected"), 5000);
        // Once disconnected, a further disconnect throws ERR004, the same code that reader
        // functions answer before any connect.
        assertEquals("ERR004", error(assertThrows(DeviceOperationException.class, () -> client.call("disconnect"))));
    }

    @Test
    public void connectByAddressAndASecondConnectAnswersErr001() throws Exception {
        ServiceClient.pairReader(ServiceClient.READER, ServiceClient.READER_ADDRESS);
        // Connects by the paired address with 0 as the second argument; while it is connected,
        // another connect answers ERR001.
        client.call("connect", ServiceClient.READER_ADDRESS, 0);
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Connected"), 15000);
        assertEquals("ERR001", error(assertThrows(DeviceOperationException.class, () -> client.call("connect", "UF-2200.*"))));
    }

    @Test
    public void anUnpairedReaderEndsDisconnected() throws Exception {
        ServiceClient.pairReader(ServiceClient.READER, ServiceClient.READER_ADDRESS);
        // No device at this address is paired, so the attempt goes from Finding to Disconnected.
        client.call("connect", "00:00:00:00:00:01");
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Disconnected"), 15000);
        assertEquals(List.of("Finding", "Disconnected"), states());
        // A pattern connect with 2 as the second argument answers ERR005, whereas the other tests
        // here pass 0 and 1.
        assertEquals("ERR005", error(assertThrows(DeviceOperationException.class, () -> client.call("connect", "UF-2200.*", 2))));
    }

    @Test
    public void theReaderSwitchedOffIsDisconnected() throws Exception {
        client.connectReader();
        // Switching the reader off makes the service report Disconnected on its own, after which
        // getBatteryLevel answers ERR004. Power is set on again at the end for whatever uses the
        // reader next.
        ServiceClient.reader().setReaderPower(false);
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Disconnected"), 5000);
        assertEquals("ERR004", error(assertThrows(DeviceOperationException.class, () -> client.call("getBatteryLevel"))));
        ServiceClient.reader().setReaderPower(true);
    }

    @Test
    public void aUf3000ConnectsOverBle() throws Exception {
        // This pairing replaces READER, so only the UF-3000 device is bonded. It connects with 1
        // as the second argument and drops to Disconnected when switched off, like the other
        // reader.
        ServiceClient.pairReader("UF-3000_C3D4", "00:11:22:33:44:66");
        client.call("connect", "UF-3000.*", 1);
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Connected"), 15000);
        ServiceClient.reader().setReaderPower(false);
        client.await("DeviceStateChanged", p -> p.optString("state").equals("Disconnected"), 5000);
        ServiceClient.reader().setReaderPower(true);
    }

    @Test
    public void readerFunctionsAnswerErr004BeforeConnect() throws Exception {
        // Only bind has run, with no connect. Each call's arguments are joined into JSON array
        // text, so setMask with 1, 0, 8 and "30" becomes [1,0,8,"30"], and each call must answer
        // ERR004; the function name serves as the failure message.
        String[][] calls = {{"inventoryTag"}, {"getBatteryLevel"}, {"setRadioPower", "20"}, {"stopRadar"},
                {"intrinsic.setTagAccessOnce", "true"}, {"startScanBarcode"}, {"setMask", "1", "0", "8", "\"30\""}};
        for (String[] call : calls) {
            StringBuilder args = new StringBuilder("[");
            for (int i = 1; i < call.length; i++) args.append(i > 1 ? "," : "").append(call[i]);
            assertEquals(call[0], "ERR004", client.callText(call[0], args + "]").substring(0, 6));
        }
        // Unlike the functions above, setDecodeTagEPC must not throw before connect, because call
        // rethrows whatever the function threw.
        client.call("setDecodeTagEPC", 61441);
    }
}
