/*
 * Stand-in for the signing library's class of the same name, which can't be had here.
 * It hands the work on to Bouncy Castle.
 */
package cfca.util;

public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    /**
     * White space in the text is skipped.
     */
    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
