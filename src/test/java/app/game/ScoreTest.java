/*
 * Plays a level against a local RankingServer until game over with a pending score of 120,
 * declines the send prompt, then starts a new game and accepts the prompt there, typing an alias
 * until the server's answer arrives. Each step polls Engine's dialog and menu state within a time
 * limit. The final checks read the stored alias record and the cleared pending score.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import ranking.RankingServer;

public class ScoreTest {

    @Test
    public void aScoreLeftAtGameOverIsOfferedAgainByANewGameAndSent() throws Exception {
        // Started on the port the game connects to, and stopped in the finally block so that a
        // failed assertion does not leave the port bound.
        RankingServer server = RankingServer.start(Phone.RANKING_PORT);
        try {
            Phone.toMainMenu(Phone.BACK);
            Phone.playLevel(0);
            Player2.pendingGoal = 120;
            Player2.livesLeft = 1;
            Phone.place(9, 80);
            assertTrue(Phone.waitFor(() -> Engine.menu != null, 3000));
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog != null
                    && new String(Engine.dialog.text).equals(Engine.strings[55]), 2000));
            // The prompt after the game-over box is drawn: a frame shows the box's accent band.
            ScrollMenu box = Engine.dialog;
            Image frame = Image.createImage(128, 128);
            Engine.defaultEngine.paint(frame.getGraphics());
            int[] pixel = new int[1];
            // Samples one pixel three to the left of the content area, halfway down, and masks off
            // alpha because getRGB returns ARGB.
            frame.getRGB(pixel, 0, 1, box.contentX - 3, box.contentY + box.contentHeight / 2, 1, 1);
            assertEquals(box.accentColor & 0xFFFFFF, pixel[0] & 0xFFFFFF);
            Phone.key(Phone.BACK);
            assertTrue(Phone.waitFor(() -> Engine.dialog == null && ScreenController.currentState == 0, 2000));
            // Declined, the score stays pending; a new game offers to send it.
            assertEquals(120, Player2.pendingGoal);
            Phone.choose(1);
            assertTrue(Phone.waitFor(() -> Engine.dialog != null
                    && new String(Engine.dialog.text).equals(Engine.strings[55]), 2000));
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog != null && Engine.dialog.mode == 1
                    && new String(Engine.dialog.text).equals(ScreenController.messageTable[2]), 2000));
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog != null && Engine.dialog.mode == 4, 3000));
            Phone.type("ace");
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog != null && Engine.dialog.mode == 5, 3000));
            // The typed "ace" comes back upper-case because RankingServer stores aliases that way,
            // and offset holds the sent score, 120.
            assertEquals("ACE", ScreenController.aliasRecords[0].data);
            assertEquals(120, ScreenController.aliasRecords[0].offset);
            // Per the ranking server's notes, the pending score is cleared only after the server
            // answers with status 0.
            assertEquals(0, Player2.pendingGoal);
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog == null && ScreenController.currentState == 15, 2000));
        } finally {
            server.stop();
        }
    }
}
