/*
 * Puts a proxy in front of the emulator that keeps the address given to platformRequest and passes
 * every other call on. It then picks main-menu option 4 and checks the address: the local ranking
 * server's /pg/gw path with a hex payload. Fetching that address must answer 200, and the game
 * thread must then end. The server stops in finally, even when an assertion fails.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import ranking.RankingServer;
import z.playw.neenya.NeenyaMIDlet;

public class MoreGamesTest {

    @Test
    public void theLinkOpensTheGwAddressWithTheEncryptedDataThenTheGameEnds() throws Exception {
        RankingServer server = RankingServer.start(Phone.RANKING_PORT);
        try {
            Phone.toMainMenu(Phone.BACK);
            // The phone's browser: it keeps the address it is asked to open.
            MicroEmulator phone = MIDletBridge.getMicroEmulator();
            String[] opened = new String[1];
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                        if (method.getName().equals("platformRequest")) {
                            opened[0] = (String) args[0];
                            // Under MIDP, false tells the MIDlet it need not exit before the
                            // request is served.
                            return false;
                        }
                        return method.invoke(phone, args);
                    }));
            Phone.choose(4);
            assertTrue(Phone.waitFor(() -> opened[0] != null, 2000));
            String prefix = "http://127.0.0.1:" + Phone.RANKING_PORT + "/pg/gw?dat=";
            assertTrue(opened[0].startsWith(prefix));
            // 2 + 16 id bytes + 2 markers + an int, padded to whole 8-byte blocks, in hex.
            assertTrue(opened[0].substring(prefix.length()).matches("([0-9A-F]{16}){3}"));
            HttpURLConnection c = (HttpURLConnection) new URL(opened[0]).openConnection();
            assertEquals(200, c.getResponseCode());
            assertTrue(Phone.waitFor(() -> !NeenyaMIDlet.instance.thread.isAlive(), 3000));
        } finally {
            server.stop();
        }
    }
}
