/*
 * Runs a background thread that keeps one socket connection to the server and sends queued packets
 * over it. Callers add PacketWriter objects or byte arrays through enqueue. Every 200 ms run takes
 * the head of the queue, puts a header in front of it, encrypts the result block by block with
 * encryptPacket and writes it. The static flags connected, reconnectNeeded and running, the shared
 * input stream in PacketReader and connectLock tie this loop to the reading side. Setting
 * reconnectNeeded makes the next pass close everything and reopen the connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

public final class PacketSender implements Runnable {
    /**
     * Time of the last keep-alive. It is kept equal to the current time while disconnected, so the
     * 50-second timer counts only connected time.
     */
    private static long lastKeepAliveTime = 0L;

    /**
     * Shared encryptor whose key is set at the start of run, so encryptPacket relies on run having
     * started.
     */
    private static final RsaCipher cipher;

    static {
        // Built-in modulus and exponent, used by run when Config.serverKey is null.
        cipher = new RsaCipher();
        modulus =
                new BigNumber("82733d301400f6021d0e9bfcab33e85da74ba4d498d05dd20c770178b759b63f1"
                        + "bcadeab2af6a67352cabe8b42ac53df8b8d30eb2a4bae42d49cbcfe93137"
                        + "1dee550ffd47c69fe62d536eb4b4ce53e4842028cdf0d4ec451adecf35c"
                        + "ed83b59b74c0f1af3b573dad5eb2b738748a7787d8ea1100dc42ba05561"
                        + "b94512571dd37", 16);
        exponent = new BigNumber("11", 16);
    }

    private static final BigNumber modulus;
    private static final BigNumber exponent;
    /**
     * First-in first-out queue of PacketWriter objects or byte arrays. The head is removed only
     * once it has been handled.
     */
    private static final Vector outgoingQueue = new Vector();
    public static boolean running = true;
    private static DataOutputStream socketOut;
    /**
     * Set by a failed write or a missing stream, which makes the next loop pass reopen the
     * connection.
     */
    public static boolean reconnectNeeded = false;
    private SocketConnection connection;
    /**
     * Local socket address, captured on each connect and appended to packets marked ready.
     */
    private static String localAddress = "";
    public static boolean connected = false;
    public static final Object connectLock = new Object();
    /** Shown when the phone refuses the network, on connect or on write. */
    private static final String NETWORK_DENIED = "Вы не разрешили для Yapp! доступ к сети. Для работы приложения необходимо соединение с сервером Yapp!";

    /**
     * Creates the reader and starts run on a new thread.
     */
    public PacketSender() {
        new PacketReader();
        (new Thread(this)).start();
    }

    /**
     * Encodes a sequence of fields in the form "[t:value]", where t is one of
     * u (UTF string), i (int), l (long), s (short) or b (byte).
     */
    public static byte[] encodeFields(String fields) {
        // Example: "[i:5][u:hi]" gives 4 bytes for the int, then a 2-byte length and two bytes for
        // the string, 8 in all. A piece with an unknown type letter, or whose "]" sits at index 2
        // or earlier, is skipped. A value that fails to parse ends the loop and returns the bytes
        // written so far.
        ByteArrayOutputStream arraybuffer = new ByteArrayOutputStream();
        DataOutputStream datastream = new DataOutputStream(arraybuffer);
        try {
            int fieldEnd;
            for (; fields.length() > 0; fields = fields.substring(fieldEnd + 1)) {
                if ((fieldEnd = fields.indexOf("]")) > 2) {
                    String fieldName;
                    String fieldType = (fieldName = fields.substring(1, fieldEnd)).substring(0, 1);
                    String fieldValue = fieldName.substring(2);
                    if (fieldType.equals("u")) {
                        datastream.writeUTF(fieldValue);

                    } else if (fieldType.equals("i")) {
                        datastream.writeInt(Integer.parseInt(fieldValue));

                    } else if (fieldType.equals("l")) {
                        datastream.writeLong(Long.parseLong(fieldValue));

                    } else if (fieldType.equals("s")) {
                        datastream.writeShort(Short.parseShort(fieldValue));

                    } else if (fieldType.equals("b")) {
                        datastream.writeByte(Byte.parseByte(fieldValue));
                    }
                }
            }

        } catch (Exception ex) {
        }
        return arraybuffer.toByteArray();
    }

    /**
     * While not logged in, packets of type 7 are refused with an alert and the loading flag is
     * cleared. Every other packet joins the tail of the queue.
     */
    public static void enqueue(PacketWriter packetwriter) {
        if (!Yapp.loggedIn && packetwriter.getType() == (short) 7) {
            BaseScreen.loading = false;
            App.showAlert("Внимание", "Сначала необходимо подключиться в Yapp!, чтобы получить доступ ко всем возможностям.");

        } else {
            outgoingQueue.addElement(packetwriter);
        }
    }

    /**
     * Pads the data to whole 100-byte blocks, encrypts each block and
     * prefixes the result with its total length.
     */
    private static byte[] encryptPacket(byte[] packetData) {
        int sourceLength;
        // Zero-pads to the next multiple of 100, so 250 bytes become 300 and are encrypted as
        // three blocks. Empty input produces no blocks, only a 4-byte zero length.
        if ((sourceLength = packetData.length) % 100 > 0) {
            byte[] tempBuffer = new byte[100 * (sourceLength / 100 + 1)];
            System.arraycopy(packetData, 0, tempBuffer, 0, packetData.length);
            packetData = tempBuffer;
        }
        sourceLength = packetData.length;
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        try {
            int totalBytesWritten = 0;
            int blockLength = 100;
            for (int processedBytes = 0; processedBytes < sourceLength; processedBytes += blockLength) {
                if (sourceLength - processedBytes < blockLength) {
                    blockLength = sourceLength - processedBytes;
                }
                byte[] encryptedBlock = cipher.encrypt(packetData, processedBytes, blockLength);
                outputBuffer.write(encryptedBlock, 0, encryptedBlock.length);
                totalBytesWritten += encryptedBlock.length;
            }
            outputBuffer.flush();
            ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
            DataOutputStream finalStream;
            (finalStream = new DataOutputStream(finalBuffer)).writeInt(totalBytesWritten);
            finalStream.write(outputBuffer.toByteArray());
            finalStream.flush();
            finalBuffer.flush();
            return finalBuffer.toByteArray();

        } catch (IOException ex) {
            // A null result makes run discard the packet without writing it.
            return null;
        }
    }

    /**
     * If close throws, the fields keep their values.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
                connected = false;
                connection = null;

            } catch (IOException ex) {
            }
        }
    }

    private static void closeOutput() {
        if (socketOut != null) {
            try {
                socketOut.close();
                socketOut = null;

            } catch (IOException ex) {
            }
        }
    }

    public final void run() {
        // Uses the configured hex server key when present, otherwise the built-in modulus. The
        // exponent is the same in both cases.
        cipher.setPublicKey(Config.serverKey != null ? new BigNumber(Config.serverKey, 16) : modulus, exponent);

        while (running) {
            long currentTime = System.currentTimeMillis();

            if (!connected) {
                lastKeepAliveTime = currentTime;
            }

            // After 50 connected seconds, a type-100 packet carrying the remote address, local
            // address and port is queued. If reading those values throws, the packet is still
            // queued with whatever was written.
            if (currentTime - lastKeepAliveTime >= 50000L) {
                PacketWriter keepAlivePacket = new PacketWriter((short) 100);
                try {
                    keepAlivePacket.writeString(new StringBuffer().append(connection.getAddress()).append(" _ ")
                            .append(connection.getLocalAddress()).append(" _ ").append(connection.getPort()).toString());
                } catch (IOException ex) {
                }
                enqueue(keepAlivePacket);
                lastKeepAliveTime = currentTime;
            }

            if (outgoingQueue.size() > 0) {
                // Sending needs both the output stream and the reader's input stream. If either is
                // missing, the packet stays queued and a reconnect is requested.
                if (socketOut != null && PacketReader.input != null) {
                    byte[] encryptedData = null;
                    PacketWriter currentPacket;
                    if (outgoingQueue.elementAt(0) instanceof PacketWriter) {
                        currentPacket = (PacketWriter)outgoingQueue.elementAt(0);
                        ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
                        DataOutputStream rawStream = new DataOutputStream(rawBuffer);

                        try {
                            // Header before encryption: int protocol version, then UTF user name,
                            // then, for any type other than 0, a short type and an int payload
                            // length.
                            rawStream.writeInt(Config.protocolVersion);
                            rawStream.writeUTF(Config.userName);
                            byte[] packetData;
                            // Packets marked ready get the local address appended to their payload
                            // before it is serialized.
                            if (currentPacket.ready) {
                                currentPacket.writeString(localAddress);
                            }
                            packetData = currentPacket.toByteArray();
                            if (currentPacket.getType() != (short) 0) {
                                rawStream.writeShort(currentPacket.getType());
                                rawStream.writeInt(packetData.length);
                            }
                            rawStream.write(packetData);
                            rawStream.flush();
                            rawBuffer.flush();
                            // If any write above throws, encryptedData stays null and the packet
                            // is discarded below.
                            encryptedData = encryptPacket(rawBuffer.toByteArray());

                        } catch (IOException ex) {
                        }
                    } else {
                        // Byte arrays in the queue are written as they are, with no header or
                        // encryption.
                        encryptedData = (byte[])outgoingQueue.elementAt(0);
                    }

                    try {
                        if (encryptedData != null) {
                            socketOut.write(encryptedData);
                            socketOut.flush();
                        }
                        // Removal happens only after a successful write, or when there was nothing
                        // to write. An IOException leaves the packet at the head for the next
                        // connection.
                        outgoingQueue.removeElementAt(0);

                    } catch (IOException ex) {
                        reconnectNeeded = true;
                        connected = false;

                    } catch (SecurityException ex) {
                        App.showAlert("Ошибка!", NETWORK_DENIED);
                        BaseScreen.loading = false;
                    }

                } else {
                    reconnectNeeded = true;
                }
            }

            int sleepTime = 200;
            if (reconnectNeeded) {
                // Under connectLock the input, the output and the connection are all closed and
                // then reopened from Config.serverUrl. reconnectNeeded clears only on success.
                synchronized(connectLock) {
                    PacketReader.closeInput();
                    closeOutput();
                    closeConnection();

                    try {
                        connection = (SocketConnection)Connector.open(Config.serverUrl, Connector.READ_WRITE);
                        localAddress = connection.getLocalAddress();
                        socketOut = connection.openDataOutputStream();
                        PacketReader.input = connection.openDataInputStream();
                        reconnectNeeded = false;
                        connected = true;

                    } catch (IOException ex) {
                        closeConnection();
                        connection = null;
                        reconnectNeeded = true;
                        connected = false;
                        Config.connectFailures++;

                        // While not logged in, the first failure ends retrying: the counter
                        // resets, reconnecting stops and the screen is refreshed. When logged in,
                        // reconnectNeeded stays set and the next pass tries again.
                        if (!Yapp.loggedIn && Config.connectFailures >= 1) {
                            Config.connectFailures = 0;
                            reconnectNeeded = false;
                            BaseScreen.loading = false;
                            App.refresh();
                        }
                    } catch (SecurityException ex) {
                        // Refused network access stops retrying and shows the alert.
                        reconnectNeeded = false;
                        App.showAlert("Ошибка!", NETWORK_DENIED);
                        BaseScreen.loading = false;
                    }

                    // Any reconnect attempt, whether it succeeds or not, waits 3 seconds instead
                    // of 200 ms before the next pass.
                    sleepTime = 3000;
                }
            }

            try {
                Thread.sleep(sleepTime);

            } catch (InterruptedException ex) {
            }
        }

        // Reached once running is false; the reader's input is not closed here.
        closeOutput();
        closeConnection();
    }
}
