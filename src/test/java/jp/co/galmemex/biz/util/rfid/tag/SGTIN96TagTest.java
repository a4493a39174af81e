/*
 * Checks that each EPC toFilterEPC builds for one JAN decodes back to its fields through parse,
 * and that parse rejects malformed EPCs.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SGTIN96TagTest {

    @Test
    public void filterEpcsRoundTripThroughParseForEachPartition() {
        // The given check digit is wrong on purpose: the EPC does not carry it, parse computes it
        // (6 with weights 1 and 3 from the left, 8 with them the other way round).
        String[] epcs = SGTIN96Tag.toFilterEPC("4512345678900", 3).split(",");
        // One EPC for each partition value, 0 to 6.
        assertEquals(7, epcs.length);
        for (int partition = 0; partition < 7; partition++) {
            assertEquals(24, epcs[partition].length());
            Map<String, Object> fields = new HashMap<>();
            SGTIN96Tag.parse(epcs[partition]).writeToJSON(fields);
            assertEquals("4512345678906", fields.get("jan"));
            assertEquals(3, fields.get("filter"));
            assertEquals(0L, fields.get("serial"));
            String prefix = (String) fields.get("companyprefix");
            // Partition p gives a company prefix of 12 - p digits; the item reference is indicator
            // 0 plus the remaining digits.
            assertEquals(12 - partition, prefix.length());
            assertEquals("451234567890".substring(0, 12 - partition), prefix);
            assertEquals("0" + "451234567890".substring(12 - partition), fields.get("itemreference"));
            // The partition is bits 3 to 5 of the second byte, after the three filter bits.
            assertEquals(partition, Integer.parseInt(epcs[partition].substring(2, 4), 16) >> 2 & 7);
        }
    }

    @Test
    public void onlySgtin96EpcsWithAValidPartitionAndLengthParse() {
        // Header 31 instead of 30.
        assertNull(SGTIN96Tag.parse("31352B25C837754000000001"));
        // Second byte 3C puts 7 in the partition bits, past the table.
        assertNull(SGTIN96Tag.parse("303C2B25C837754000000001"));
        // 16 digits instead of 24.
        assertNull(SGTIN96Tag.parse("30352B25C8377540"));
    }
}
