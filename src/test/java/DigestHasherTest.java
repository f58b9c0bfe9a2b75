/*
 * Tests DigestHasher against the RFC 1321 suite inputs and against the JDK's MessageDigest. The
 * second check mirrors a caller that hashes the hex text of a hash.
 */
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class DigestHasherTest {
    @Test
    public void hashesTheRfc1321TestSuite() {
        String[][] suite = {
            {"", "d41d8cd98f00b204e9800998ecf8427e"},
            {"a", "0cc175b9c0f1b6a831c399e269772661"},
            {"abc", "900150983cd24fb0d6963f7d28e17f72"},
            {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
            {"abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b"},
            {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f"},
            {"12345678901234567890123456789012345678901234567890123456789012345678901234567890", "57edf4a22be3c955ac49da2e2107b67a"},
        };
        for (String[] c : suite) {
            // The message argument names the failing input; every input is ASCII, so getBytes
            // gives the same bytes under any default charset.
            assertEquals(c[0], c[1], DigestHasher.toHexString(new DigestHasher(c[0].getBytes()).digest()));
        }
    }

    @Test
    public void hashesThePasswordTwiceAsTheCallersDo() throws Exception {
        DigestHasher h = new DigestHasher("secret".getBytes());
        // digest() resets the hasher, so this update starts a fresh hash over the 32-character hex
        // of the first one.
        h.update(DigestHasher.toHexString(h.digest()).getBytes());
        assertEquals(md5hex(md5hex("secret")), DigestHasher.toHexString(h.digest()));
    }

    private static String md5hex(String text) throws Exception {
        // Signum 1 reads the bytes as unsigned, and %032x restores the leading zeros that
        // BigInteger drops, so 0x0c... prints as "0c...".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
