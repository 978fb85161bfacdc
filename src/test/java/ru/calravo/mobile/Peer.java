package ru.calravo.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;

/**
 * The other side of a conversation: a second client that speaks the wire protocol to the stand-in
 * server as the MIDlet does (encrypted typed packets out, plain packets in).
 */
final class Peer implements AutoCloseable {
    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;
    private final String uin;
    private final BigInteger modulus, exponent;

    /** Connects and logs in to service 0; returns once the contact list has come. */
    Peer(int port, String uin, String password) throws Exception {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(15000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        this.uin = uin;
        modulus = new BigInteger(Emu.key("modulus"), 16);
        exponent = new BigInteger(Emu.key("exponent"), 16);
        send(101, (byte) 0, uin, password);
        await(102);
    }

    /** Sends a typed packet; values are written as byte, short, int or UTF by their type. */
    void send(int type, Object... values) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        for (Object v : values) {
            if (v instanceof Byte) d.writeByte((Byte) v);
            else if (v instanceof Short) d.writeShort((Short) v);
            else if (v instanceof Integer) d.writeInt((Integer) v);
            else d.writeUTF((String) v);
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.writeInt(1);
        p.writeUTF(uin);
        p.writeShort(type);
        p.writeInt(body.size());
        body.writeTo(p);
        byte[] plain = Arrays.copyOf(packet.toByteArray(), (packet.size() + 99) / 100 * 100);
        out.writeInt(plain.length / 100 * 128);
        for (int i = 0; i < plain.length; i += 100) {
            byte[] c = new BigInteger(1, Arrays.copyOfRange(plain, i, i + 100)).modPow(exponent, modulus).toByteArray();
            byte[] block = new byte[128];
            int n = Math.min(c.length, 128);
            System.arraycopy(c, c.length - n, block, 128 - n, n);
            out.write(block);
        }
        out.flush();
    }

    /** Reads packets until one of type comes and returns its body. */
    DataInputStream await(int type) throws IOException {
        while (true) {
            int t = in.readShort();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (t == type) return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** Waits for a text message (120) and returns "from: text". */
    String nextMessage() throws IOException {
        DataInputStream m = await(120);
        m.readByte();
        m.readShort();
        return m.readUTF() + ": " + m.readUTF();
    }

    public void close() throws IOException {
        socket.close();
    }
}
