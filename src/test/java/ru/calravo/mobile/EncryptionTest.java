/*
 * Checks the MIDlet's RSA block cipher against plain BigInteger RSA: a random 100-byte block is
 * encrypted with the public key from stubs/server-key.txt, decrypted here with the private
 * exponent, and must come back unchanged.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

import unnamed.BigNumber;
import unnamed.RsaCipher;

public class EncryptionTest {
    @Test
    public void encryptsBlockThatPrivateKeyDecrypts() throws Exception {
        RsaCipher cipher = new RsaCipher();
        cipher.setPublicKey(new BigNumber(Emu.key("modulus"), 16), new BigNumber(Emu.key("exponent"), 16));
        byte[] block = new byte[100];
        new Random(7).nextBytes(block);
        byte[] out = cipher.encrypt(block, 0, block.length);
        // One 100-byte input block yields exactly one 128-byte cipher block.
        assertEquals(128, out.length);
        BigInteger plain = new BigInteger(1, out).modPow(new BigInteger(Emu.key("private"), 16),
                new BigInteger(Emu.key("modulus"), 16));
        byte[] back = new byte[100];
        byte[] raw = plain.toByteArray();
        int n = Math.min(raw.length, 100);
        // toByteArray can drop leading zeros or add a sign byte, so the last bytes (at most 100)
        // are right-aligned into a zero-filled buffer; e.g. 101 raw bytes copy from offset 1, and
        // 99 raw bytes land at offset 1.
        System.arraycopy(raw, raw.length - n, back, 100 - n, n);
        assertArrayEquals(block, back);
    }
}
