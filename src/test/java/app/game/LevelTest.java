/*
 * Plays levels through the Phone harness and checks walking, jumping, crouching, pickups, a pit,
 * platforms, ropes, a star and a pushed block by reading and writing the game's static fields.
 * Tests put the player in place with Phone.place and Phone.column, then poll with waitFor, because
 * the game runs on its own thread. The main menu is reached once per class. After each test the
 * level is finished unless gameState is already 2, so the next test starts from the map.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LevelTest {

    private static boolean started;

    @Before
    public void startOnce() {
        if (!started) {
            started = true;
            Phone.toMainMenu(Phone.BACK);
        }
    }

    @After
    public void leave() {
        // finishLevel waits for gameState 2, so a level that already ended, won or lost, is not
        // finished a second time.
        if (Engine.gameState != 2) {
            Phone.finishLevel();
        }
    }

    @Test
    public void aPickedLevelIsLoadedPlayedAndFinishedAndTheNextOneOpens() {
        Phone.playLevel(0);
        // State 17 is the one finishLevel waits to see left, and level 0 has a 48-column map.
        assertEquals(17, ScreenController.currentState);
        assertEquals(48, Engine.mapWidth);
        assertEquals(0, Engine.selectedSlot);
        int x = Player2.xPixel;
        // Mode 2 is the mode playLevel waits for. Holding RIGHT for 250 ms must move xPixel right
        // and keep facingLeft false.
        Phone.hold(Phone.RIGHT, 250);
        assertTrue(Phone.waitFor(() -> Player2.mode == 2, 1000));
        assertTrue(Player2.xPixel > x && !Player2.facingLeft);
        Phone.hold(Phone.LEFT, 100);
        assertTrue(Phone.waitFor(() -> Player2.mode == 2 && Player2.facingLeft, 1000));
        // UP leaves mode 2 for mode 0, and the player must be back in mode 2 within 3 s.
        Phone.key(Phone.UP);
        assertTrue(Phone.waitFor(() -> Player2.mode == 0, 500));
        assertTrue(Phone.waitFor(() -> Player2.mode == 2, 3000));
        // DOWN is pressed without a release so mode 9 with bodyHeight 20 can be seen; the release
        // must bring back mode 2 and 24.
        Phone.canvas().keyPressed(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> Player2.mode == 9 && Player2.bodyHeight == 20, 500));
        Phone.canvas().keyReleased(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> Player2.mode == 2 && Player2.bodyHeight == 24, 500));
        // Finishing level 0 lands in state 16, the map state playLevel waits for, with both level
        // indices moved on to 1.
        Phone.finishLevel();
        assertEquals(16, ScreenController.currentState);
        assertEquals(1, Player2.levelIndex);
        assertEquals(1, ScreenController.levelIndex);
    }

    @Test
    public void signsCoinsHooksAndAHookedEnemy() {
        Phone.playLevel(0);
        // The first type-22 object, touched at feet height 96, must open activeMenu with
        // messages[9]; SELECT closes it.
        Phone.place(Phone.column(22), 96);
        assertTrue(Phone.waitFor(() -> Engine.activeMenu != null, 1000));
        assertEquals(Engine.messages[9], new String(Engine.activeMenu.text));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Engine.activeMenu == null, 1000));
        // The type-5 object must raise pendingGoal by at least 5.
        int score = Player2.pendingGoal;
        Phone.place(Phone.column(5), 96);
        assertTrue(Phone.waitFor(() -> Player2.pendingGoal >= score + 5, 1000));
        // shotsLeft is zeroed first, so only the type-4 object can make it exactly 5.
        Player2.shotsLeft = 0;
        Phone.place(Phone.column(4), 96);
        assertTrue(Phone.waitFor(() -> Player2.shotsLeft == 5, 1000));
        int enemy = Phone.column(1);
        // Three columns left of the first type-1 object and facing right, so the shot goes toward
        // it.
        Phone.place(enemy - 3, 96);
        Player2.facingLeft = false;
        Phone.sleep(200);
        int before = Player2.pendingGoal;
        // Key '5' must use one shot. hookX going to 0 or above also ends the wait, but the count
        // is checked either way.
        Phone.hold('5', 100);
        assertTrue(Phone.waitFor(() -> Level.hookX >= 0 || Player2.shotsLeft == 4, 500));
        assertEquals(4, Player2.shotsLeft);
        // Once hooked, the first type-1 object's column must change within 2 s and pendingGoal
        // must rise.
        assertTrue(Phone.waitFor(() -> Phone.column(1) != enemy, 2000));
        assertTrue(Player2.pendingGoal > before);
    }

    @Test
    public void aPitCostsALifeAndTheLastOneEndsTheGame() {
        Phone.playLevel(0);
        // With two lives the first fall must cost one and respawn at spawnX; the second must end
        // the game with strings[51].
        Player2.livesLeft = 2;
        Phone.place(9, 80);
        assertTrue(Phone.waitFor(() -> Player2.livesLeft == 1, 3000));
        assertEquals(Player2.spawnX, Player2.xFixed);
        assertTrue(Phone.waitFor(() -> Player2.state == 1 && Player2.mode == 2, 3000));
        Phone.place(9, 80);
        assertTrue(Phone.waitFor(() -> Engine.menu != null, 3000));
        assertEquals(Engine.strings[51], new String(Engine.menu.text));
        Phone.key(Phone.SELECT);
        // restartGame follows the return to the menu.
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0 && Player2.livesLeft == 3, 2000));
        // gameState 2 here also keeps @After from finishing a level.
        assertEquals(2, Engine.gameState);
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() {
        Phone.playLevel(2);
        // On level 2 the player stands on the first type-0 object and must be carried more than 8
        // px while staying in state 2.
        Phone.place(Phone.column(0), 90);
        assertTrue(Phone.waitFor(() -> Player2.state == 2, 1000));
        int x = Player2.xPixel;
        assertTrue(Phone.waitFor(() -> Math.abs(Player2.xPixel - x) > 8 && Player2.state == 2, 3000));
    }

    @Test
    public void aRopeIsGrabbedInTheAirAndLeftWithTheJumpKey() {
        Phone.playLevel(12);
        // Setting state 0 and mode 1 drops the player at the first type-9 object, where mode 8
        // must follow; UP then gives mode 0.
        Phone.place(Phone.column(9), 60);
        Player2.state = 0;
        Player2.mode = 1;
        assertTrue(Phone.waitFor(() -> Player2.mode == 8, 1000));
        Phone.key(Phone.UP);
        assertTrue(Phone.waitFor(() -> Player2.mode == 0, 1000));
    }

    @Test
    public void aRopeAnchoredLowerTakesThePlayerAtTheirHeight() {
        Phone.playLevel(3);
        // Byte 6 of the rope's data block set to 1 must leave the grabbed player above yPixel 68.
        Level.objectData[ropeBlock() + 6] = 1;
        Phone.place(Phone.column(9), 60);
        Player2.mode = 1;
        assertTrue(Phone.waitFor(() -> Player2.mode == 8, 1000));
        Phone.sleep(200);
        assertTrue(Player2.yPixel < 68);
    }

    @Test
    public void aRopeSwungLevelWithItsAnchorIsGrabbed() {
        Phone.playLevel(3);
        int rope = ropeBlock();
        Level.objectData[rope + 8] = 90;
        Phone.place(0, 60);
        // Mirrored at 90 degrees, the rope reaches from its anchor halfway back to x 0.
        Player2.xFixed = Phone.column(9) * 8 << 8;
        Player2.mode = 1;
        // Byte 4 is written last, once the player is already falling at that x.
        Level.objectData[rope + 4] = 1;
        assertTrue(Phone.waitFor(() -> Player2.mode == 8, 1000));
    }

    /** The data block of the first rope (type 9) of the level being played. */
    private static int ropeBlock() {
        // objectTable holds 4 bytes per object with the type in byte 2; the level must hold a
        // type-9 object, as the search stops only on one.
        int i = 0;
        while ((Level.objectTable[i * 4 + 2] & 0xFF) != 9) {
            i++;
        }
        // Byte 3 gives bits 0-7 and the low 5 bits of byte 1 give bits 8-12: byte 1 = 0x23 and
        // byte 3 = 0x10 give 0x310, which is 784.
        return (Level.objectTable[i * 4 + 3] & 0xFF) | (Level.objectTable[i * 4 + 1] & 31) << 8;
    }

    @Test
    public void theStarGivesTenSecondsOfPower() {
        Phone.playLevel(14);
        Phone.place(Phone.column(25), 96);
        assertTrue(Phone.waitFor(() -> Player2.boosting, 1000));
        // Right after the boost starts invulnTimer must exceed 9000 and hurt must stay false.
        assertTrue(Player2.invulnTimer > 9000);
        assertFalse(Player2.hurt);
    }

    @Test
    public void aBlockIsPushed() {
        Phone.playLevel(5);
        int block = Phone.column(7);
        Phone.place(block - 2, 96);
        // Against the block the player first stands for 32 ticks, then pushes it slowly.
        Phone.hold(Phone.RIGHT, 4000);
        // The block is found again by its type; its column must be greater after the 4 s push.
        assertTrue(Phone.column(7) > block);
    }
}
