/*
 * Stand-in for the game's online ranking server (pg_url, paths /pg/mi and /pg/gw). It is not a
 * rebuild of that server: it only speaks the frames NetworkClient writes and answers in the layout
 * NetworkClient and ScreenController read, keeping aliases and scores in memory (lost on stop).
 * Run: java stubs/ranking/RankingServer.java [port]   (default 8765, bound to 127.0.0.1)
 * From Java: RankingServer s = RankingServer.start(port); s.getPort(); s.stop();   (port 0 = any free)
 */
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RankingServer {

    static final int TOP = 10; // rows per list; the count byte is signed, so below 128

    /** One phone (zedid) and its alias; totals = score/seconds + the last submission's. */
    static final class Player {
        String alias;
        long score, seconds, lastScore, lastSeconds;
        int level, lastId = -1;
        long total() { return score + lastScore; }
        long time() { return seconds + lastSeconds; }
    }

    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final HttpServer http;

    private RankingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/pg/mi", this::handleFrame);
        http.createContext("/pg/gw", this::handleWeb);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port, see getPort()). */
    public static RankingServer start(int port) throws IOException {
        return new RankingServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).getPort();
        System.out.println("Ranking stand-in on http://127.0.0.1:" + port + "/pg/mi");
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        boolean ok = q != null && q.startsWith("dat=") && q.length() > 4;
        byte[] page = ("<html><body><h1>More games</h1><p>" + (ok ? "Link received." : "No dat parameter.")
                + "</p></body></html>").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, ok ? 200 : 400, page);
    }

    private void handleFrame(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, new byte[0]);
            return;
        }
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        byte[] reply;
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                req.write(buf, 0, n);
            }
            reply = answer(req.toByteArray());
        } catch (IOException | RuntimeException e) {
            reply = frame(6, -10);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, reply);
    }

    /**
     * Reads one request frame: 5 5 5, int length, command, 0, zedid, [65, 1, message id | 65, 2], body.
     * The zedid's length is not sent. NetworkClient counts a fixed 35 zedid bytes in its length
     * (headerLen 44 = 3 + 4 + 1 + 1 + 35), so the real zedid length is 35 plus the difference between
     * the bytes that really follow the int and that length; the zedid must then look as
     * openWebRequest parses it (three decimal digits, then hex digits), else status 6 code -11.
     * Error codes of status 6: -10 bad frame, -11 bad zedid, -12 unknown command, -13 bad body.
     */
    synchronized byte[] answer(byte[] req) throws IOException {
        if (req.length < 9 || req[0] != 5 || req[1] != 5 || req[2] != 5 || req[8] != 0) {
            return frame(6, -10);
        }
        int declared = new DataInputStream(new ByteArrayInputStream(req, 3, 4)).readInt();
        int idLen = 35 + (req.length - 7) - declared;
        if (idLen < 5 || 9 + idLen > req.length) {
            return frame(6, -11);
        }
        String zedid = new String(req, 9, idLen, "ISO-8859-1");
        if (!zedid.matches("[0-9]{3}[0-9A-Fa-f]{2,}")) { // hexToBytes drops an odd last digit
            return frame(6, -11);
        }
        int at = 9 + idLen;
        int cmd = req[7];
        Player me = players.get(zedid);
        if (cmd == 3 && at == req.length) {
            return me == null ? frame(0) : frame(4, str(me.alias));
        }
        if (cmd == 1) {
            return register(zedid, new String(req, at, req.length - at, "ISO-8859-1"));
        }
        if (cmd != 65 || at + 2 > req.length || req[at] != 65 || (req[at + 1] != 1 && req[at + 1] != 2)) {
            return frame(6, -12);
        }
        boolean submit = req[at + 1] == 1;
        int bodyLen = req.length - at - 2;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(req, at + 2, bodyLen));
        if (submit ? bodyLen != 1 + 17 : bodyLen != 2) {
            return frame(6, -13);
        }
        if (!submit) {
            int type = in.readByte();
            if ((type != 1 && type != 2) || in.readByte() != 10) {
                return frame(6, -13);
            }
            return me == null ? frame(7) : frame(0, ranking(zedid));
        }
        int msgId = in.readByte();
        int score = in.readInt(), level = in.readInt();
        long secs = in.readLong();
        if (in.readByte() != 10 || score < 0 || level < 0 || secs < 0) {
            return frame(6, -13);
        }
        if (me == null) {
            return frame(7);
        }
        // pendingGoal and the play time are cleared only after a status 0, so each submission holds
        // the points since the last accepted one; a resend under the same message id replaces it.
        if (msgId != me.lastId) {
            me.score += me.lastScore;
            me.seconds += me.lastSeconds;
        }
        me.lastId = msgId;
        me.lastScore = score;
        me.lastSeconds = secs;
        me.level = Math.max(me.level, level);
        return frame(0, new byte[] {(byte) (msgId + 1)}, ranking(zedid));
    }

    /** Command 1: 0 = stored, 5 = invalid name, 3 + free name = taken by another phone. */
    private byte[] register(String zedid, String name) throws IOException {
        // 3 to 8 letters or digits: fetchAlias drops names under 3, saveAlias keeps only 8 chars.
        if (!name.matches("[A-Za-z0-9]{3,8}")) {
            return frame(5);
        }
        String owner = ownerOf(name);
        if (owner != null && !owner.equals(zedid)) {
            for (int k = 1; ; k++) {
                String suffix = String.valueOf(k);
                String free = name.substring(0, Math.min(name.length(), 8 - suffix.length())) + suffix;
                if (ownerOf(free) == null) {
                    return frame(3, str(free.toUpperCase()));
                }
            }
        }
        if (!players.containsKey(zedid)) {
            players.put(zedid, new Player());
        }
        players.get(zedid).alias = name.toUpperCase();
        return frame(0);
    }

    private String ownerOf(String name) {
        for (Map.Entry<String, Player> e : players.entrySet()) {
            if (e.getValue().alias.equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The layout readAliasRecords reads: count byte, then (count > 0) the player's 1-based position
     * and per row readString(alias), 3-byte key (L + level reached), int score, int seconds. The rows
     * are the top ones (the client numbers row i as i + 1); a player below them is the last row.
     */
    private byte[] ranking(String zedid) throws IOException {
        List<String> order = new ArrayList<String>(players.keySet());
        order.sort((a, b) -> {
            Player x = players.get(a), y = players.get(b);
            return y.total() != x.total() ? Long.compare(y.total(), x.total()) : Long.compare(x.time(), y.time());
        });
        int pos = order.indexOf(zedid) + 1;
        List<String> rows = new ArrayList<String>(order.subList(0, Math.min(TOP, order.size())));
        if (pos > TOP) {
            rows.set(TOP - 1, zedid);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(rows.size());
        if (!rows.isEmpty()) {
            out.writeInt(pos);
        }
        for (String id : rows) {
            Player p = players.get(id);
            out.write(str(p.alias));
            out.write(String.format("L%02d", Math.min(99, p.level + 1)).getBytes("ISO-8859-1"));
            out.writeInt((int) Math.min(Integer.MAX_VALUE, p.total()));
            out.writeInt((int) Math.min(Integer.MAX_VALUE, p.time()));
        }
        return bytes.toByteArray();
    }

    /** NetworkClient.readString: one length byte, then the bytes. */
    private static byte[] str(String s) throws IOException {
        return (((char) s.length()) + s).getBytes("ISO-8859-1");
    }

    private static byte[] frame(int status, int errorCode) throws IOException {
        return frame(status, new byte[] {(byte) errorCode});
    }

    /** Answer frame: 5 5 5, int length (status byte + payload), status, payload. */
    private static byte[] frame(int status, byte[]... payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(status);
        for (byte[] part : payload) {
            body.write(part);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(body.size());
        body.writeTo(out);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
