/*
 * Checks the RFID service's tag functions against the simulated reader: each test calls a function
 * by name through ServiceClient, then checks the ReadTag or ReadTagList events the client has
 * collected, or the tags held by the shared TecRfidSuite. Setup binds, connects the reader and
 * puts two tags in the field, SGTIN at RSSI index 180 with user memory 11112222 and TEXT at index
 * 90, and teardown unbinds. A device error is checked by the code at the start of its
 * DeviceOperationException message.
 */
package jp.co.galmemex.biz.util.rfid.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.talvito.TecRfidSuite;

@RunWith(RobolectricTestRunner.class)
public class TagOperationsTest {

    /** SGTIN-96 of JAN 4901234567894 (company prefix 4901234), filter 1, serial 1. */
    static final String SGTIN = "30352B25C837754000000001";
    /** An EPC whose bytes are the text ABCDEFGHIPQR. */
    static final String TEXT = "414243444546474849505152";

    private final ServiceClient client = new ServiceClient();
    private final TecRfidSuite reader = ServiceClient.reader();

    @Before
    public void connect() throws Exception {
        client.bind(3);
        client.connectReader();
        // putTag hands back the field's tag object, so user memory can be set directly; the read
        // and write tests below count on these four words, 1111 then 2222.
        reader.putTag(SGTIN, 180).user = "11112222";
        reader.putTag(TEXT, 90);
    }

    @After
    public void unbind() {
        client.unbind();
    }

    private JSONObject readTag(String epc) throws Exception {
        // Both tags answer every inventory, so the wait keys on the EPC and fails after 5000 ms if
        // that tag never shows.
        return client.await("ReadTag", p -> p.optString("epc").equals(epc), 5000);
    }

    private int count(String epc) {
        int count = 0;
        for (String[] event : client.events) {
            // Matches the raw event JSON as text, so it counts only while the service writes the
            // key as "epc":"..." with no spaces.
            if (event[0].equals("ReadTag") && event[1].contains("\"epc\":\"" + epc + "\"")) count++;
        }
        return count;
    }

    private static String error(Exception e) {
        // Takes the leading code, for example ERR005, and ignores the rest of the message.
        return e.getMessage().substring(0, 6);
    }

    @Test
    public void inventoryReportsEachTagWithItsRssiInDbm() throws Exception {
        // 5999 is refused and 6000 accepted, so 6000 is the lowest value this argument takes.
        assertEquals("ERR005", error(assertThrows(DeviceOperationException.class, () -> client.call("inventoryTag", 5999))));
        client.call("inventoryTag", 6000);
        // The service turns the reader's RSSI index into dBm: index 180 reports 31.0 and index 90
        // reports -36.8. Without setTagDecode no SGTIN fields are added.
        assertEquals(31.0, readTag(SGTIN).getDouble("rssi"), 0.01);
        assertEquals(-36.8, readTag(TEXT).getDouble("rssi"), 0.01);
        assertFalse(readTag(SGTIN).has("jan"));
        client.call("stopAccessTag");
    }

    @Test
    public void composeModeReportsTheBatchAsOneList() throws Exception {
        client.call("setReadEventMode", 1);
        client.call("inventoryTag");
        // In mode 1 the two tags come as one ReadTagList event whose taglist is JSON array text,
        // and no separate ReadTag events are sent.
        JSONArray list = new JSONArray(client.await("ReadTagList").getString("taglist"));
        assertEquals(2, list.length());
        client.call("stopAccessTag");
        assertEquals(0, client.count("ReadTag"));
    }

    @Test
    public void tagAccessOnceReportsATagOnceUntilTheListIsCleared() throws Exception {
        client.call("setTagAccessOnce", true);
        assertEquals(true, client.call("isTagAccessOnce"));
        client.call("inventoryTag");
        readTag(SGTIN);
        // 500 ms spans several of the reader's 100 ms cycles, so a count of 1 shows that repeat
        // reads were dropped; after clearAccessTagList the wait passes only once a second report
        // arrives.
        client.pause(500);
        assertEquals(1, count(SGTIN));
        client.call("clearAccessTagList");
        client.await("ReadTag", p -> p.optString("epc").equals(SGTIN) && count(SGTIN) == 2, 5000);
        client.call("stopAccessTag");
    }

    @Test
    public void decodeTagEpcF001GivesTheEpcAsText() throws Exception {
        client.call("setDecodeTagEPC", 0xF001);
        client.call("inventoryTag");
        // 0xF001 gives the EPC bytes as text: TEXT's bytes 41 42 ... 52 read ABCDEFGHIPQR.
        assertEquals("ABCDEFGHIPQR", readTag(TEXT).getString("decodedata"));
        client.call("stopAccessTag");
    }

    @Test
    public void tagDecodeGivesTheSgtin96Fields() throws Exception {
        client.call("setTagDecode", true);
        client.call("inventoryTag");
        JSONObject sgtin = readTag(SGTIN);
        assertEquals("4901234567894", sgtin.getString("jan"));
        assertEquals("4901234", sgtin.getString("companyprefix"));
        assertEquals("056789", sgtin.getString("itemreference"));
        assertEquals(1, sgtin.getInt("filter"));
        assertEquals(1, sgtin.getLong("serial"));
        // TEXT is not an SGTIN-96, so it gets no decoded fields.
        assertFalse(readTag(TEXT).has("jan"));
        client.call("stopAccessTag");
    }

    @Test
    public void maskReportsOnlyMatchingTagsUntilCleared() throws Exception {
        // Bit positions count from the CRC: the EPC starts at bit 32.
        assertEquals(true, client.call("setMask", 1, 32, 8, "41"));
        client.call("inventoryTag");
        readTag(TEXT);
        client.pause(400);
        assertEquals(0, count(SGTIN));
        client.call("clearMask");
        readTag(SGTIN);
        client.call("stopAccessTag");
    }

    @Test
    public void startReadTagReadsUserMemoryUntilStopped() throws Exception {
        // Bank 2 is refused. The next call reads one word from word 1 of the user bank, and word 1
        // of 11112222 is 2222.
        assertEquals("ERR005", error(assertThrows(DeviceOperationException.class, () -> client.call("startReadTag", 2, 0, 2))));
        client.call("startReadTag", 3, 1, 1);
        assertEquals("2222", readTag(SGTIN).getString("data"));
        client.call("stopAccessTag");
        // readTag matches on the EPC alone, so a leftover user-memory event for SGTIN would be
        // returned in place of the EPC read.
        client.events.clear();
        // The EPC bank: CRC, PC, then the EPC from word 2.
        client.call("startReadTag", 1, 2, 6);
        assertEquals(SGTIN, readTag(SGTIN).getString("data"));
        client.call("stopAccessTag");
        // 300 ms lets reads already in flight arrive; after that the count must stay the same for
        // another 400 ms.
        client.pause(300);
        int reads = client.count("ReadTag");
        client.pause(400);
        assertEquals(reads, client.count("ReadTag"));
    }

    @Test
    public void writeSingleTagWritesEachBank() throws Exception {
        // Word offset 2 is hex position 8, so the data follows 11112222.
        client.call("writeSingleTag", 3, 2, "ABCD0123", SGTIN);
        assertEquals("11112222ABCD0123", reader.getTag(SGTIN).user);
        // Bank 0 from word 0: the first 8 hex digits are the kill password and the next 8 the
        // access password.
        client.call("writeSingleTag", 0, 0, "0000123400005678", SGTIN);
        assertEquals("00001234", reader.getTag(SGTIN).killPassword);
        assertEquals("00005678", reader.getTag(SGTIN).accessPassword);
        // Rewriting the EPC moves the tag to its new EPC, and the tag keeps its user memory.
        client.call("writeSingleTag", 1, 2, "30352B25C837754000000002", SGTIN);
        assertNull(reader.getTag(SGTIN));
        assertEquals("11112222ABCD0123", reader.getTag("30352B25C837754000000002").user);
        // Two hex digits, half a word, give IllegalArgumentException and not a device error; an
        // EPC that is not in the field gives ERR007.
        assertThrows(IllegalArgumentException.class, () -> client.call("writeSingleTag", 3, 0, "AB", TEXT));
        assertEquals("ERR007", error(assertThrows(DeviceOperationException.class,
                () -> client.call("writeSingleTag", 3, 0, "ABCD", "30352B25C837754000000099"))));
    }

    @Test
    public void aLockedBankTakesTheAccessPasswordUntilUnlocked() throws Exception {
        // Sets the access password to 12345678 at words 2 and 3 of bank 0; a lock with the wrong
        // password is then refused.
        client.call("writeSingleTag", 0, 2, "12345678", SGTIN);
        assertEquals("ERR007", error(assertThrows(DeviceOperationException.class,
                () -> client.call("lockSingleTag", 0x40, 1, SGTIN, 0x1111))));
        client.call("lockSingleTag", 0x41, 1, SGTIN, 0x12345678);
        assertEquals("ERR007", error(assertThrows(DeviceOperationException.class,
                () -> client.call("writeSingleTag", 3, 0, "FFFF", SGTIN))));
        client.call("writeSingleTag", 3, 0, "FFFF", SGTIN, 0x12345678);
        assertEquals("FFFF2222", reader.getTag(SGTIN).user);
        // Clearing 0x40 alone frees the user bank again, while the EPC bank locked by 0x41 still
        // refuses a write without the password; action 2 gives ERR005.
        client.call("lockSingleTag", 0x40, 0, SGTIN, 0x12345678);
        client.call("writeSingleTag", 3, 0, "EEEE", SGTIN);
        assertEquals("ERR007", error(assertThrows(DeviceOperationException.class,
                () -> client.call("writeSingleTag", 1, 2, "3035", SGTIN))));
        assertEquals("ERR005", error(assertThrows(DeviceOperationException.class,
                () -> client.call("lockSingleTag", 0x40, 2, SGTIN, 0x12345678))));
    }

    @Test
    public void killSingleTagTakesTheTagOutOfTheField() throws Exception {
        // The kill password is still zero, so a kill is refused until it is set to 0000ABCD;
        // 0xABCE, one off, is refused too.
        assertEquals("ERR007", error(assertThrows(DeviceOperationException.class, () -> client.call("killSingleTag", TEXT))));
        client.call("writeSingleTag", 0, 0, "0000ABCD", TEXT);
        assertEquals("ERR007", error(assertThrows(DeviceOperationException.class, () -> client.call("killSingleTag", TEXT, 0xABCE))));
        client.call("killSingleTag", TEXT, 0xABCD);
        assertNull(reader.getTag(TEXT));
        client.call("inventoryTag");
        readTag(SGTIN);
        // The killed tag has left the field, so 300 ms of reads that include SGTIN must bring no
        // TEXT event.
        client.pause(300);
        assertEquals(0, count(TEXT));
        client.call("stopAccessTag");
    }
}
