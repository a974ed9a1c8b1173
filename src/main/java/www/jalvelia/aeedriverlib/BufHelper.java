/*
 * Formats bytes as uppercase hex; & 0xFF makes negative bytes print as two digits, so {0x0A, -1}
 * with ' ' gives "0A FF".
 */
package www.jalvelia.aeedriverlib;

public final class BufHelper {
    /** len bytes of buf from offset as two-digit hex, separated by sep. */
    public static String bufToHex(byte[] buf, int offset, int len, char sep) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = offset; i < offset + len; i++) {
            if (i > offset) sb.append(sep);
            sb.append(String.format("%02X", buf[i] & 0xFF));
        }
        return sb.toString();
    }
}
