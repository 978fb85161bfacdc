/*
 * Stand-in (replacement) for the SMS network (a device), written for this project's tests and local runs.
 * MicroEmulator's Connector opens "sms://..." as org.microemu.cldc.sms.Connection, found by
 * Class.forName on the emulator's class path; this class comes before microemu-jsr-120's own one,
 * whose open returns null. Each text sent is appended as one line "number<TAB>port<TAB>text"
 * (UTF-8, line breaks in the text written as \n) to the file named by the system property
 * yapp.sms.file, by default target/sms.txt under the working directory, and printed as "[sms] ...".
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url.startsWith("sms://:") ? null : url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("stand-in sends text only: " + type);
        Text m = new Text();
        m.address = address;
        return m;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void send(Message msg) throws IOException {
        if (!(msg instanceof TextMessage)) throw new IllegalArgumentException("not a text message");
        String a = msg.getAddress();
        if (a == null || !a.startsWith("sms://")) throw new IllegalArgumentException("no address");
        int colon = a.indexOf(':', 6);
        String number = colon < 0 ? a.substring(6) : a.substring(6, colon);
        String port = colon < 0 ? "" : a.substring(colon + 1);
        if (number.trim().isEmpty()) throw new IOException("no number");
        String text = ((TextMessage) msg).getPayloadText();
        String line = number + "\t" + port + "\t" + (text == null ? "" : text.replace("\n", "\\n"));
        File f = new File(System.getProperty("yapp.sms.file", "target/sms.txt"));
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        synchronized (Connection.class) {
            Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
            try {
                w.write(line + "\n");
            } finally {
                w.close();
            }
        }
        System.out.println("[sms] " + line);
    }

    public Message receive() throws IOException {
        throw new IOException("stand-in SMS network delivers nothing");
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String address, text;
        final Date time = new Date();

        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return time; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
