package jp.co.galmemex.biz.util.rfid.tag;

import java.math.BigInteger;
import java.util.Map;

/**
 * SGTIN-96 as the GS1 EPC Tag Data Standard lays it out: header 0x30 (8 bits), filter (3),
 * partition (3), company prefix and indicator digit with item reference (44 together), serial (38).
 */
public class SGTIN96Tag extends Tag {

    public static final int HEADER = 0x30;

    /** Company prefix bits and digits for each partition value; the item reference takes the rest. */
    private static final int[] PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};
    private static final int[] PREFIX_DIGITS = {12, 11, 10, 9, 8, 7, 6};

    private final int filter;
    private final String companyPrefix;
    private final String itemReference;
    private final long serial;
    private final String jan;

    private SGTIN96Tag(int filter, String companyPrefix, String itemReference, long serial) {
        this.filter = filter;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.serial = serial;
        // The item reference starts with the indicator digit, which a GTIN-13 does not carry.
        String digits = companyPrefix + itemReference.substring(1);
        this.jan = digits + checkDigit(digits);
    }

    /**
     * @param epcHex 24 hex digits
     * @return the decoded tag, or null when the EPC is not a valid SGTIN-96
     */
    public static SGTIN96Tag parse(String epcHex) {
        if (epcHex.length() != 24) return null;
        BigInteger epc = new BigInteger(epcHex, 16);
        int partition = bits(epc, 11, 3).intValue();
        if (bits(epc, 0, 8).intValue() != HEADER || partition >= PREFIX_BITS.length) return null;
        int prefixBits = PREFIX_BITS[partition];
        int prefixDigits = PREFIX_DIGITS[partition];
        String prefix = bits(epc, 14, prefixBits).toString();
        String item = bits(epc, 14 + prefixBits, 44 - prefixBits).toString();
        if (prefix.length() > prefixDigits || item.length() > 13 - prefixDigits) return null;
        return new SGTIN96Tag(bits(epc, 8, 3).intValue(), pad(prefix, prefixDigits),
                pad(item, 13 - prefixDigits), bits(epc, 58, 38).longValue());
    }

    /**
     * The EPCs (serial 0) of a JAN code with the given filter, one for each company prefix length
     * of the partition table, joined by commas. The item reference starts with indicator digit 0.
     */
    public static String toFilterEPC(String jan, int filter) {
        StringBuilder list = new StringBuilder();
        for (int partition = 0; partition < PREFIX_BITS.length; partition++) {
            int prefixDigits = PREFIX_DIGITS[partition];
            int itemBits = 44 - PREFIX_BITS[partition];
            BigInteger epc = BigInteger.valueOf(HEADER).shiftLeft(3).or(BigInteger.valueOf(filter & 7))
                    .shiftLeft(3).or(BigInteger.valueOf(partition))
                    .shiftLeft(PREFIX_BITS[partition]).or(new BigInteger(jan.substring(0, prefixDigits)))
                    .shiftLeft(itemBits).or(new BigInteger("0" + jan.substring(prefixDigits, 12)))
                    .shiftLeft(38);
            if (list.length() > 0) list.append(',');
            list.append(pad(epc.toString(16).toUpperCase(), 24));
        }
        return list.toString();
    }

    /** The GTIN-13 check digit of 12 digits: weights 1 and 3 from the left. */
    static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - sum % 10) % 10;
    }

    private static BigInteger bits(BigInteger epc, int offset, int length) {
        return epc.shiftRight(96 - offset - length).and(BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE));
    }

    private static String pad(String digits, int length) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < length) padded.insert(0, '0');
        return padded.toString();
    }

    @Override
    public void writeToJSON(Map<String, Object> param) {
        param.put("filter", filter);
        param.put("companyprefix", companyPrefix);
        param.put("itemreference", itemReference);
        param.put("serial", serial);
        param.put("jan", jan);
    }
}
