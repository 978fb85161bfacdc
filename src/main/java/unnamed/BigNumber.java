/*
 * BigNumber: a non-negative arbitrary-precision integer used by RsaCipher.
 * On the host (Java SE under MicroEmulator) it rests on java.math.BigInteger.
 */
package unnamed;

import java.math.BigInteger;

public final class BigNumber {
    private final BigInteger value;

    public BigNumber(String digits, int radix) {
        value = new BigInteger(digits, radix);
    }

    /** Builds a non-negative number from unsigned big-endian bytes. */
    public BigNumber(byte[] data, int offset, int length) {
        byte[] magnitude = new byte[length];
        System.arraycopy(data, offset, magnitude, 0, length);
        value = new BigInteger(1, magnitude);
    }

    private BigNumber(BigInteger value) {
        this.value = value;
    }

    /** this^exponent mod modulus */
    public BigNumber modPow(BigNumber exponent, BigNumber modulus) {
        return new BigNumber(value.modPow(exponent.value, modulus.value));
    }

    /** Number of bytes needed to hold the value unsigned (at least 1). */
    public int byteLength() {
        int bits = value.bitLength();
        return bits == 0 ? 1 : (bits + 7) / 8;
    }

    /** The value as exactly length unsigned big-endian bytes, left-padded with zeros. */
    public byte[] toBytes(int length) {
        byte[] raw = value.toByteArray();
        int skip = 0;
        while (skip < raw.length - 1 && raw[skip] == 0) {
            skip++;
        }
        int count = raw.length - skip;
        if (count > length) {
            throw new IllegalArgumentException("number does not fit in " + length + " bytes");
        }
        byte[] out = new byte[length];
        System.arraycopy(raw, skip, out, length - count, count);
        return out;
    }

    public boolean equals(Object other) {
        return other instanceof BigNumber && value.equals(((BigNumber) other).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString(int radix) {
        return value.toString(radix);
    }

    public String toString() {
        return value.toString(16);
    }
}
