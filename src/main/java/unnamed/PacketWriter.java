package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {
    private short type = 0;
    public boolean ready = false;
    private ByteArrayOutputStream buffer;
    private final DataOutputStream out;


    public PacketWriter(final byte[] body) {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        writeBytes(body);
    }

    public PacketWriter(short type) {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        this.type = type;
    }

    public final void writeString(final String val) {
        try {
            out.writeUTF(val.replace('\u0000', ' ').replace('~', '-'));
        } catch (IOException e) {
        }
    }

    public final void writeLong(final long val) {
        try {
            out.writeLong(val);
        } catch (IOException e) {
        }
    }

    public final void writeInt(final int val) {
        try {
            out.writeInt(val);
        } catch (IOException e) {
        }
    }

    public final void writeShort(final short val) {
        try {
            out.writeShort(val);
        } catch (IOException e) {
        }
    }

    public final void writeByte(final byte val) {
        try {
            out.writeByte(val);
        } catch (IOException e) {
        }
    }

    public final void writeBytes(final byte[] val) {
        try {
        	out.write(val);
        } catch (IOException e) {
        }
    }

    public final short getType() {
        return type;
    }

    public final byte[] toByteArray() { return buffer.toByteArray(); }

    public final DataOutputStream getOutput() {
        return out;
    }

    public static byte[] createHeader(short type) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(1);
            out.writeShort(type);
            out.writeInt(0);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
