package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final ServiceClient client = new ServiceClient();

    @Test
    public void bindHandshakeAndUnbind() throws Exception {
        client.bind(3);
        assertEquals("1.2.0_r25121601", client.call("getVersion"));
        assertEquals("1.2.0_r25121601", client.call("intrinsic.getVersion"));
        ServiceClient.pairReader("UF-2200 1234", "00:11:22:33:44:55");
        client.call("connect", "UF-2200.*");
        client.await("DeviceStateChanged", p -> "Connected".equals(p.optString("state")), 15000);
        client.unbind();
        client.pause(300);
        assertTrue(!ServiceClient.reader().isClaimed());
        try {
            client.call("getVersion");
            fail("the stub should be disposed");
        } catch (IllegalStateException expected) {
        }
    }
}
