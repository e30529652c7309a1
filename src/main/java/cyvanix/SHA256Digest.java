package cyvanix;

/**
 * Bouncy Castle's SHA-256, with the one call that the PIN hash needs.
 */
public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest {

    /**
     * @return the Base64 of the SHA-256 of the string's bytes
     */
    public String GetHashFromString(String s) {
        byte[] in = s.getBytes();
        byte[] out = new byte[getDigestSize()];
        update(in, 0, in.length);
        doFinal(out, 0);
        return org.bouncycastle.util.encoders.Base64.toBase64String(out);
    }
}
