/*
 * Runs the ranking screens against a local RankingServer started before and stopped after every
 * test, with the saved "aliasn" record emptied each time. Tests follow the dialog by
 * ScrollMenu.mode and its text: 1 shows a messageTable text, 4 is the alias entry box, 5 lists the
 * records. One test first registers an alias with its own NetworkClient under another zedId, so
 * that the game's request then meets a name already taken.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ranking.RankingServer;

public class RankingTest {

    private RankingServer server;

    @Before
    public void serverAndMainMenu() throws Exception {
        server = RankingServer.start(Phone.RANKING_PORT);
        Phone.toMainMenuOnce(Phone.BACK);
        // An empty record means no alias is saved when each test starts.
        NetworkClient.saveRecord("aliasn", new ByteArrayOutputStream());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the ranking, accepts registering, and waits for the alias entry box. */
    private static void openAliasEntry() {
        Phone.choose(3);
        assertTrue(Phone.waitFor(() -> mode() == 1, 2000));
        assertEquals(ScreenController.messageTable[2], text());
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> mode() == 4, 3000));
    }

    @Test
    public void aTypedAliasIsRegisteredAndTheRecordsListed() throws Exception {
        openAliasEntry();
        Phone.type("ninja");
        // Typed letters are shown upper-case with "..." after them.
        assertTrue(Phone.waitFor(() -> text().endsWith("NINJA..."), 1000));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> mode() == 5, 3000));
        assertEquals("NINJA", ScreenController.aliasRecords[0].data);
        assertTrue(ScreenController.aliasRecords[0].loaded);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0 && Engine.dialog == null, 2000));
        DataInputStream stored = NetworkClient.loadRecord("aliasn");
        // The saved alias starts with the char 'N'.
        assertEquals('N', stored.readChar());
    }

    @Test
    public void aTakenAliasIsAnsweredWithAFreeOne() throws Exception {
        String own = NetworkClient.zedId;
        // A second id makes the server see another player take SHADOW; the game's own id comes
        // back right after run.
        NetworkClient.zedId = "9990123456789abcdef0123456789abcdef";
        NetworkClient other = new NetworkClient(2, new ByteArrayOutputStream());
        other.request.write("SHADOW".getBytes());
        // run is called directly, so status and connection can be checked as soon as it returns.
        other.run();
        NetworkClient.zedId = own;
        assertEquals(0, other.status);
        try {
            // getResponseCode must throw, which shows run closed the connection.
            other.connection.getResponseCode();
            fail("the connection is still open");
        } catch (IOException closed) {
        }
        openAliasEntry();
        Phone.type("shadow");
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> mode() == 1 && text().startsWith(ScreenController.messageTable[11]), 3000));
        // The offered alias follows messageTable[11] and one separator char, and must differ from
        // SHADOW while starting with it.
        String offered = text().substring(ScreenController.messageTable[11].length() + 1);
        assertTrue(offered.startsWith("SHADOW") && !offered.equals("SHADOW"));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> mode() == 5, 3000));
        assertEquals(offered, ScreenController.aliasName);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0 && Engine.dialog == null, 2000));
    }

    @Test
    public void anEmptyAliasSendsNothing() throws Exception {
        openAliasEntry();
        // SELECT with nothing typed must close the ranking and leave the record empty, with
        // available() at 0.
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0 && Engine.dialog == null, 2000));
        assertEquals(0, NetworkClient.loadRecord("aliasn").available());
    }

    @Test
    public void anAliasSavedEmptyIsAskedForAgain() throws Exception {
        ByteArrayOutputStream eightZeroChars = new ByteArrayOutputStream();
        // Sixteen zero bytes read as eight chars of value 0; such a saved alias must still lead to
        // the entry box.
        eightZeroChars.write(new byte[16]);
        NetworkClient.saveRecord("aliasn", eightZeroChars);
        openAliasEntry();
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0 && Engine.dialog == null, 2000));
    }

    @Test
    public void aServerThatDoesNotAnswerEndsInTheErrorMessage() {
        // With the server stopped, the request fails, and the dialog must show messageTable[7] and
        // end with messageTable[14] within 5 s.
        server.stop();
        Phone.choose(3);
        assertTrue(Phone.waitFor(() -> mode() == 1, 2000));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> mode() == 1 && text().contains(ScreenController.messageTable[7]), 5000));
        assertTrue(text().endsWith(ScreenController.messageTable[14]));
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0 && Engine.dialog == null, 2000));
    }

    private static int mode() {
        // With no dialog the helpers give mode -1 and empty text, so polls can run before a dialog
        // opens or after it closes.
        ScrollMenu d = Engine.dialog;
        return d == null ? -1 : d.mode;
    }

    private static String text() {
        ScrollMenu d = Engine.dialog;
        return d == null ? "" : new String(d.text);
    }
}
