package codec.base64;

import java.util.Arrays;

/**
 * Base64 decode table: bytes of the standard and the URL-safe alphabet map to their 6-bit values,
 * every other byte up to 'z' to -1.
 */
final class DecodeAlphabet {

    static final byte[] decodeTable = build();

    private DecodeAlphabet() {
    }

    private static byte[] build() {
        final byte[] table = new byte['z' + 1];
        Arrays.fill(table, (byte) -1);
        final String standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < standard.length(); i++) {
            table[standard.charAt(i)] = (byte) i;
        }
        // URL-safe alphabet: '-' and '_' stand for '+' and '/'.
        table['-'] = 62;
        table['_'] = 63;
        return table;
    }
}
