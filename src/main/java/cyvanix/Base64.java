package cyvanix;

/**
 * Hands Base64 decoding on to Bouncy Castle.
 */
public class Base64 {

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
