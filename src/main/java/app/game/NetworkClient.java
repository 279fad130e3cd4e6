/*
 * Runs one HTTP POST exchange per instance, usually on its own thread. The constructor takes a
 * mode and the request body, and run() uses the mode to pick one of four fetch methods. Each fetch
 * sends a framed packet through postRequest, reads back a result byte and stores its outcome in
 * status and response. start() must run first because it reads the application properties and sets
 * the shared url. A message id travels between the server and an RMS record, and static helpers
 * read length-prefixed strings and keep single-record stores.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.neenya.NeenyaMIDlet;

public final class NetworkClient implements Runnable {

    /**
     * Last message id received from the server, kept in the idMensaje record store so it lasts
     * across restarts.
     */
    private byte messageId = 0;

    /**
     * Selects the fetch in run(): 0 message id, 1 blob, 2 text, 3 payload; any other value does
     * nothing.
     */
    public int mode = 0;

    /**
     * Body bytes sent after the frame header; postRequest closes this stream once it has been
     * sent.
     */
    public ByteArrayOutputStream request;
    /**
     * On success, the body bytes that follow the result byte; on failure, a short error sequence.
     */
    public ByteArrayInputStream response;
    /**
     * Number of body bytes after the length field, as actually read; it is -1 when the frame
     * marker was not found.
     */
    public long contentLength;
    /**
     * Starts at 6, so the instance reports failure until run() stores 0 or another code from the
     * server.
     */
    public int status = 6;

    /**
     * Shared by all instances; start() sets it only when ranking is enabled.
     */
    public static String url;

    /**
     * Cleared on every request, then filled with each received byte in decimal followed by a
     * space, plus length and error notes.
     */
    public static StringBuffer log = new StringBuffer();
    /**
     * Reset on every request to "TXT: ", then filled with each received byte as an upper-cased
     * character.
     */
    public static StringBuffer textLog = new StringBuffer();

    /**
     * Value of the zedid application property, sent as raw bytes in every request header.
     */
    public static String zedId;
    public HttpConnection connection = null;

    public static String pgUrl;

    /**
     * Set from the first character of the sflags property; the next flag uses the second
     * character.
     */
    public static boolean rankingEnabled;
    public static boolean moreGamesEnabled;

    public NetworkClient(int m, ByteArrayOutputStream req) {
        this.mode = m;
        this.request = req;
    }

    /**
     * Call this before any fetch, because url stays null unless the ranking flag is set.
     */
    public static void start() {
        readAppProperties(NeenyaMIDlet.instance);
        if (rankingEnabled) {
            url = buildUrl(0);
        }
        if (moreGamesEnabled) {
            buildUrl(1);
        }
        ScreenController.applyStateOptions();
    }

    public final void run() {
        // Commands per mode: 0 and 1 send command 65 with extension flags 0 and 1, 2 sends command
        // 1, and 3 sends command 3.
        switch (this.mode) {
            case 0:
                this.fetchWithMessageId();
                return;
            case 1:
                this.fetchBlob();
                return;
            case 2:
                this.fetchText();
                return;
            case 3:
                this.fetchPayload();
            default:
        }
    }

    /**
     * Sends command 65 with extension byte 2. On result 0, the rest of the body (contentLength
     * minus the result byte) becomes the response. Any exception, including a body that ends
     * early, sets status 6 and the one-byte response -1.
     */
    private void fetchBlob() {
        try {
            byte[] responseBytes = null;
            DataInputStream dis = this.postRequest((byte) 65, 1, this.request);
            int result = dis.read();
            switch (result) {
                case 0:
                    // Example: a 5-byte body is one result byte plus 4 data bytes, so this array
                    // holds 4.
                    responseBytes = new byte[(int) contentLength - 1];
                    for (int i = 0; i < responseBytes.length; ++i) {
                        responseBytes[i] = dis.readByte();
                    }
                    this.response = new ByteArrayInputStream(responseBytes);
                    this.status = 0;
                    break;
                default:
                    handleStatus(dis, result);
            }
            dis.close();
        } catch (Exception ex) {
            this.status = 6;
            byte[] errorBytes = new byte[]{(byte) -1};
            this.response = new ByteArrayInputStream(errorBytes);
        }
    }

    /**
     * Command 1 returns no data: result 0 only sets status, and response keeps whatever it held
     * before. An exception leaves the single byte -2.
     */
    private void fetchText() {
        try {
            DataInputStream dis = this.postRequest((byte) 1, 2, this.request);
            int result = dis.read();
            switch (result) {
                case 0:
                    this.status = 0;
                    break;
                default:
                    handleStatus(dis, result);
            }
            dis.close();
        } catch (Exception ex) {
            this.status = 6;
            byte[] errorBytes = new byte[]{(byte) -2};
            this.response = new ByteArrayInputStream(errorBytes);
        }
    }

    /**
     * Works like fetchBlob, but sends command 3 with no extension bytes and uses -3 as the failure
     * byte.
     */
    private void fetchPayload() {
        try {
            byte[] responseBytes = null;
            DataInputStream dis = this.postRequest((byte) 3, 3, this.request);
            int result = dis.read();
            switch (result) {
                case 0:
                    this.status = 0;
                    responseBytes = new byte[(int) contentLength - 1];
                    for (int i = 0; i < responseBytes.length; ++i) {
                        responseBytes[i] = dis.readByte();
                    }
                    this.response = new ByteArrayInputStream(responseBytes);
                    break;
                default:
                    handleStatus(dis, result);

            }
            dis.close();
        } catch (Exception ex) {
            this.status = 6;
            byte[] errorBytes = new byte[]{(byte) -3};
            this.response = new ByteArrayInputStream(errorBytes);
        }
    }

    /**
     * Sends command 65 with extension byte 1 and the stored message id. On result 0, the next byte
     * is the new message id, which is saved before returning, and the remaining bytes become the
     * response. Failure leaves -4.
     */
    private void fetchWithMessageId() {
        try {
            byte[] responseBytes = null;
            DataInputStream dis = this.postRequest((byte) 65, 0, this.request);
            int result = dis.read();
            switch (result) {
                case 0: {
                    this.messageId = dis.readByte();
                    // The result byte and the id byte come before the data, so 2 bytes are
                    // subtracted here.
                    responseBytes = new byte[(int) contentLength - 2];
                    for (int i = 0; i < responseBytes.length; ++i) {
                        responseBytes[i] = dis.readByte();
                    }
                    this.response = new ByteArrayInputStream(responseBytes);
                    this.status = 0;
                    saveMessageId();
                    break;
                }
                default:
                    handleStatus(dis, result);
            }
            dis.close();
        } catch (Exception ex) {
            this.status = 6;
            byte[] errorBytes = new byte[]{(byte) -4};
            this.response = new ByteArrayInputStream(errorBytes);
        }
    }

    /**
     * Frames the data, POSTs it and returns a stream positioned just after the length field, so
     * the caller's first read is the result code. It never throws: a non-200 reply returns the
     * bytes 6, -8, and an exception returns 6, -5. Through the caller's result-6 path,
     * handleStatus then stores the second byte as the response. Both logs are reset here, so they
     * only show the latest exchange.
     */
    private DataInputStream postRequest(byte cmd, int flags, ByteArrayOutputStream data) {
        log.delete(0, log.length());
        textLog.delete(0, textLog.length());
        textLog.append("TXT: ");
        DataOutputStream dos = null;
        DataInputStream dis = null;
        byte[] dataBytes = data.toByteArray();
        try {
            this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // 44 is the fixed header size counted in Content-length, and it matches the bytes
            // written only when zedId encodes to 35 bytes (44 minus 3 marker bytes, 4 length bytes
            // and 2 command bytes). Command 65 adds its own byte plus 2 for flags 0 or 1 for flags
            // 1, e.g. 44 + 1 + 2 = 47.
            int headerLen = 44;
            if (cmd == 65) {
                ++headerLen;
                switch (flags) {
                    case 0: {
                        headerLen += 2;
                        break;
                    }
                    case 1: {
                        ++headerLen;
                    }
                }
            }
            int totalLen = headerLen + dataBytes.length;
            this.connection.setRequestProperty("Content-length", String.valueOf(totalLen));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(5);
            dos.writeByte(5);
            dos.writeByte(5);
            // The length field leaves out the three marker bytes and its own 4 bytes: a 47-byte
            // header with 10 data bytes gives 57 - 7 = 50.
            dos.writeInt(totalLen - 7);
            dos.writeByte(cmd);
            dos.writeByte(0);
            dos.write(zedId.getBytes());
            if (cmd == 65) {
                dos.writeByte(65);
                switch (flags) {
                    case 0: {
                        // The stored id is read just before it is written, so the request carries
                        // the id from the last successful exchange.
                        this.loadMessageId();
                        dos.writeByte(1);
                        dos.writeByte(this.messageId);
                        break;
                    }
                    case 1: {
                        dos.writeByte(2);
                    }
                }
            }
            dos.write(dataBytes);
            // The whole frame is built in memory first, so it goes out in a single write after
            // Content-length has been set.
            OutputStream os = this.connection.openDataOutputStream();
            byte[] responseBytes = baos.toByteArray();
            os.write(responseBytes, 0, responseBytes.length);
            dos.close();
            baos.close();
            data.close();
            os.flush();
            os.close();
            // Reading the response code completes the exchange, and only code 200 is parsed.
            int responseCode = this.connection.getResponseCode();
            if (responseCode == 200) {
                int nextbyte;
                this.contentLength = -1;
                InputStream is = this.connection.openInputStream();
                dis = new DataInputStream(is);
                int zCount = 0;
                // Skip up to three bytes of 5 in a row; the payload length follows them
                while (zCount != 3 && (nextbyte = is.read()) != -1) {
                    log.append(nextbyte);
                    log.append(" ");
                    textLog.append(Character.toUpperCase((char) nextbyte));
                    if (nextbyte != 5) {
                        zCount = 0;
                        continue;
                    }
                    if (++zCount != 3)
                        continue;
                    // dis wraps is, so this reads the four bytes right after the third 5 from the
                    // same stream; zCount is then 3 and the loop ends. Earlier bytes are skipped:
                    // 0 5 5 9 5 5 5 resets at 9 and matches on the last three 5s.
                    this.contentLength = dis.readInt();
                }
                int cont;
                log.append("-LEN " + this.contentLength + " ");
                // With no marker, everything left in the reply becomes the stream and
                // contentLength stays -1, so any caller that sizes an array from it throws and
                // reports failure.
                if (this.contentLength == -1) {
                log.append("PWHEADER NOT FOUND");
                ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
                    while ((cont = is.read()) != -1) {
                    errorBytes.write(cont);
                    log.append(cont);
                    log.append(" ");
                    textLog.append(Character.toUpperCase((char) cont));
                    }
                dis.close();
                    is.close();
                ByteArrayInputStream errorBis = new ByteArrayInputStream(errorBytes.toByteArray());
                dis = new DataInputStream(errorBis);
                } else {
                // A negative length other than -1 read from the reply is rejected, and the catch
                // below then returns 6, -5.
                if (this.contentLength < 0) {
                    throw new IOException("Invalid length " + this.contentLength);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // At most contentLength bytes are read, so trailing bytes are ignored. If the
                // reply ends early, contentLength drops to the count actually read: a declared 10
                // with 6 bytes present gives 6.
                long remaining = this.contentLength;
                    while (remaining > 0 && (cont = is.read()) != -1) {
                    body.write(cont);
                    remaining--;
                    // This value is cast to byte, so bytes from 128 up are logged as negative
                    // numbers, unlike in the marker scan.
                    log.append((byte) cont);
                    log.append(" ");
                    textLog.append(Character.toUpperCase((char) (byte) cont));
                }
                byte[] bodyBytes = body.toByteArray();
                this.contentLength = bodyBytes.length;
                ByteArrayInputStream bis = new ByteArrayInputStream(bodyBytes);
                dis.close();
                    is.close();
                dis = new DataInputStream(bis);
                }
            } else {
                // A non-200 reply yields the bytes 6 and -8, and the HTTP code is written to log.
                this.status = 6;
                byte errorBytes[] = new byte[2];
                errorBytes[0] = 6;
                errorBytes[1] = -8;
                log.append(new StringBuffer().append("").append(responseCode).toString());
                this.response = new ByteArrayInputStream(errorBytes);
                dis = new DataInputStream(this.response);
            }
            // The answer is held in memory by now, so the connection is no longer needed.
            this.connection.close();

        } catch (Exception ex) {
            // Any failure, including a null zedId, yields 6 and -5 and closes the output stream
            // and connection if they were opened.
            ex.printStackTrace();
            this.status = 6;
            byte[] errorBytes;
            (errorBytes = new byte[2])[0] = 6;
            errorBytes[1] = -5;
            this.response = new ByteArrayInputStream(errorBytes);
            try {
                if (dos != null) {
                    dos.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
            dis = new DataInputStream(this.response);
        }
        return dis;
    }

    /**
     * Stores a non-zero result code as status and reads any data that code carries. Codes 3 and 4
     * take the rest of the body (contentLength minus the result byte), 6 takes one detail byte,
     * and 1, 2, 5 and 7 carry none. Any other value, including -1 from an empty stream, leaves
     * status unchanged. A body that ends early throws to the caller's catch, which turns it into
     * status 6.
     */
    private void handleStatus(DataInputStream dis, int st) throws Exception {
        switch (st) {
            case 1:
                this.status = 1;
                return;
            case 2:
                this.status = 2;
                return;
            case 3:
                byte[] responseBytes;
                this.status = 3;
                responseBytes = new byte[(int) this.contentLength - 1];
                for (int j = 0; j < responseBytes.length; ++j) {
                    responseBytes[j] = dis.readByte();
                }
                this.response = new ByteArrayInputStream(responseBytes);
                return;
            case 4:
                this.status = 4;
                responseBytes = new byte[(int) this.contentLength - 1];
                for (int j = 0; j < responseBytes.length; ++j) {
                    responseBytes[j] = dis.readByte();
                }
                this.response = new ByteArrayInputStream(responseBytes);
                return;
            case 5:
                this.status = 5;
                return;
            case 6:
                this.status = 6;
                responseBytes = new byte[1];
                // For the local error streams 6, -8 and 6, -5, this stores -8 or -5, which
                // separates an HTTP error from an exception.
                responseBytes[0] = dis.readByte();
                this.response = new ByteArrayInputStream(responseBytes);
                return;
            case 7:
                this.status = 7;
                return;
        }
    }

    /**
     * Reads one unsigned length byte (0 to 255) and then that many bytes, decoded with the
     * platform default encoding; 3 followed by the bytes of "abc" gives "abc". Returns null when
     * the stream ends early.
     */
    public static String readString(ByteArrayInputStream bis) {
        String text = null;
        try {
            DataInputStream dis = new DataInputStream(bis);
            byte[] rec = new byte[dis.readUnsignedByte()];
            for (int i = 0; i < rec.length; ++i) {
                rec[i] = dis.readByte();
            }
            text = new String(rec);
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * Replaces the whole store, creating it if needed: every existing record is deleted before the
     * new one is added, so only this record remains. Errors are only printed.
     */
    public static void saveRecord(String id, ByteArrayOutputStream bos) {
        try {
            RecordStore rms = RecordStore.openRecordStore(id, true);
            RecordEnumeration re = rms.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rms.deleteRecord(re.nextRecordId());
            }
            byte[] rec = bos.toByteArray();
            rms.addRecord(rec, 0, rec.length);
            rms.closeRecordStore();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first record of an existing store as a stream, or null when the store is missing
     * or has no records. The bytes are copied out before the store closes, so the stream stays
     * usable.
     */
    public static DataInputStream loadRecord(String id) {
        try {
            DataInputStream dis;
            RecordStore rms = RecordStore.openRecordStore(id, false);
            RecordEnumeration re = rms.enumerateRecords(null, null, false);
            ByteArrayInputStream bis = new ByteArrayInputStream(re.nextRecord());
            dis = new DataInputStream(bis);
            rms.closeRecordStore();
            return dis;
        } catch (Exception ex) {
            return null;
        }
    }

    private void saveMessageId() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write(int) keeps only the low 8 bits, so exactly one byte is stored.
            dos.write(this.messageId);
            saveRecord("idMensaje", baos);
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Falls back to 0 when the store does not exist. If the record holds no byte, the read throws,
     * and 0 is both used and written back.
     */
    private void loadMessageId() {
        try {
            DataInputStream dis = loadRecord("idMensaje");
            if (dis != null) {
                this.messageId = dis.readByte();
            } else {
                this.messageId = 0;
            }
        } catch (Exception ex) {
            this.messageId = 0;
            this.saveMessageId();
        }
    }

    /**
     * Reads the zedid, pg_url and sflags application properties. sflags is read only when zedid
     * and pg_url are both present; otherwise both flags keep their previous values. A '1' (code
     * 49) in position 0 enables ranking and in position 1 enables more games, so "10" enables
     * ranking only. sflags needs at least two characters.
     */
    private static void readAppProperties(MIDlet midlet) {
        try {
            zedId = midlet.getAppProperty("zedid");
        } catch (Exception ex) {
            zedId = null;
            System.out.println("mal zedid");
        }
        try {
            pgUrl = midlet.getAppProperty("pg_url");
        } catch (Exception ex) {
            pgUrl = null;
            System.out.println("mal pgurl");
        }
        if (zedId != null && pgUrl != null) {
            String flags;
            try {
                flags = midlet.getAppProperty("sflags");
            } catch (Exception ex) {
                flags = null;
                System.out.println("mal sflags");
            }
            if (flags != null) {
                rankingEnabled = flags.charAt(0) == 49;

                if (zedId == null) rankingEnabled = false;

                moreGamesEnabled = flags.charAt(1) == 49;
            }
        }
        System.out.println(moreGamesEnabled + " rak:" + rankingEnabled);
    }

    public static String buildUrl(int inst) {
        StringBuffer u = new StringBuffer("http://");
        u.append(pgUrl);
        u.append("/pg/");
        switch (inst) {
            case 0: {
                u.append("mi");
                break;
            }
            case 1: {
                u.append("gw");
                break;
            }
        }
        return u.toString();
    }

}
