package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ranking.RankingServer;

public class ScoreTest {

    @Test
    public void aPendingScoreIsSentAndTheRankingShown() throws Exception {
        RankingServer server = RankingServer.start(8765);
        try {
            Phone.toMainMenu(Phone.BACK);
            // The score of a game played before; a new game offers to send it.
            Player2.pendingGoal = 120;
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
            assertEquals("ACE", ScreenController.aliasRecords[0].data);
            assertEquals(120, ScreenController.aliasRecords[0].offset);
            assertEquals(0, Player2.pendingGoal);
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog == null && ScreenController.currentState == 15, 2000));
        } finally {
            server.stop();
        }
    }
}
