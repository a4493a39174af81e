package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

/**
 * Stand-in for the protocol stack's hex converter.
 */
public class BinaryConverter {

    /**
     * @param hex two hex digits a byte
     * @throws NumberFormatException when a character is not hex or the count of digits is odd
     */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) throw new NumberFormatException("odd number of hex digits: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) throw new NumberFormatException("not hex: " + hex);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /** Upper-case hex, two digits a byte. */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
}
