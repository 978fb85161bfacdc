/*
 * Stand-in (replacement) for the real Yapp server, written for this project's tests and local runs.
 * Out: a tiny builder for packet bodies (big-endian, strings as DataOutputStream.writeUTF).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

final class Out {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream d = new DataOutputStream(bytes);

    private interface Write {
        void run() throws IOException;
    }

    private Out w(Write op) {
        try {
            op.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    Out b(final int v) { return w(() -> d.writeByte(v)); }
    Out bool(final boolean v) { return w(() -> d.writeBoolean(v)); }
    Out s(final int v) { return w(() -> d.writeShort(v)); }
    Out i(final int v) { return w(() -> d.writeInt(v)); }
    Out l(final long v) { return w(() -> d.writeLong(v)); }
    Out u(final String v) { return w(() -> d.writeUTF(v)); }
    Out raw(final byte[] v) { return w(() -> d.write(v)); }

    byte[] bytes() {
        return bytes.toByteArray();
    }
}
