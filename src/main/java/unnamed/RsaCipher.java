/*
 * RsaCipher: textbook RSA with a public key, one block at a time.
 * A block is read as an unsigned big-endian number m; the result c = m^e mod n
 * is returned as exactly k bytes (k = byte length of n), unsigned big-endian.
 */
package unnamed;

public final class RsaCipher {
    private BigNumber modulus;
    private BigNumber exponent;
    private int blockBytes;

    public RsaCipher() {
    }

    public void setPublicKey(BigNumber modulus, BigNumber exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
        this.blockBytes = modulus.byteLength();
    }

    /** Size in bytes of every encrypted block (128 for a 1024-bit modulus). */
    public int getBlockSize() {
        return blockBytes;
    }

    public byte[] encrypt(byte[] data, int offset, int length) {
        if (modulus == null) {
            throw new IllegalStateException("no public key");
        }
        BigNumber m = new BigNumber(data, offset, length);
        return m.modPow(exponent, modulus).toBytes(blockBytes);
    }
}
