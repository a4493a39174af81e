/*
 * Drives the service through ServiceClient under Robolectric. It checks the version handshake,
 * that the reader is claimed on connect and released on unbind, and a refused then accepted
 * permission screen for protocol 3 and 2 clients.
 */
package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final ServiceClient client = new ServiceClient();

    @Test
    public void bindHandshakeAndUnbindDisposesTheController() throws Exception {
        client.bind(3);
        // The version comes back the same with or without the "intrinsic." prefix.
        assertEquals("1.2.0_r25121601", client.call("getVersion"));
        assertEquals("1.2.0_r25121601", client.call("intrinsic.getVersion"));
        client.connectReader();
        assertTrue(ServiceClient.reader().isClaimed());
        client.unbind();
        // Unbinding must release the reader's claim.
        assertFalse(ServiceClient.reader().isClaimed());
    }

    @Test
    public void refusedPermissionScreenEndsInErr901() throws Exception {
        // The client answers no when the permission screen appears.
        client.grant = false;
        client.bind(3);
        ServiceClient.pairReader(ServiceClient.READER, ServiceClient.READER_ADDRESS);
        // The refusal reaches the caller as a DeviceOperationException whose message starts with
        // ERR901.
        DeviceOperationException e = assertThrows(DeviceOperationException.class, () -> client.call("connect", "UF-2200.*"));
        assertTrue(e.getMessage().startsWith("ERR901"));
        assertEquals(Activity.RESULT_CANCELED, (int) client.screenResult);
        // A refused connect leaves no claim on the reader.
        assertFalse(ServiceClient.reader().isClaimed());

        client.grant = true;
        // A second connect in the same binding succeeds once the screen is accepted.
        client.connectReader();
        assertEquals(Activity.RESULT_OK, (int) client.screenResult);
        client.unbind();
    }

    @Test
    public void theServiceStartsTheScreenForAnOlderClient() throws Exception {
        client.grant = false;
        // A protocol 2 client must see the same refusal and recovery.
        client.bind(2);
        ServiceClient.pairReader(ServiceClient.READER, ServiceClient.READER_ADDRESS);
        DeviceOperationException e = assertThrows(DeviceOperationException.class, () -> client.call("connect", "UF-2200.*"));
        assertTrue(e.getMessage().startsWith("ERR901"));
        assertEquals(Activity.RESULT_CANCELED, (int) client.screenResult);

        client.grant = true;
        client.connectReader();
        assertEquals(Activity.RESULT_OK, (int) client.screenResult);
        client.unbind();
    }
}
