package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @Test
    public void a_aNewGameTellsTheStoryThenOpensTheMap() {
        Phone.toMainMenu(Phone.BACK);
        assertFalse(Engine.dialogOpen);
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 15, 1000));
        // The story screen must take scrollPosition below 0 within 3 s before FIRE opens the map.
        assertTrue(Phone.waitFor(() -> ScreenController.scrollPosition < 0, 3000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 16, 1000));
        Phone.playLevel(0);
        // Feet at height 70 over the first type-6 object must put one item in slot 0.
        Phone.place(Phone.column(6), 70);
        assertTrue(Phone.waitFor(() -> Player2.countItemsAt(0) == 1, 1000));
        Phone.finishLevel();
        assertEquals(1, Player2.levelIndex);
    }

    @Test
    public void b_progressIsRestoredAtTheNextStartAndContinueOpensTheMapThere() {
        // What a fresh start finds in the classes, before the Engine loads the saved record.
        Player2.levelIndex = 0;
        Player2.phase = 0;
        Player2.livesLeft = 1;
        Player2.slots = new byte[64];
        Engine.dialogOpen = false;
        Engine.done = false;
        // A new Engine must load the saved record into these statics, bringing levelIndex and
        // phase back to 1 and lives to 3, and must set done and dialogOpen.
        new Engine();
        assertEquals(1, Player2.levelIndex);
        assertEquals(1, Player2.phase);
        assertEquals(3, Player2.livesLeft);
        assertEquals(1, Player2.countItemsAt(0));
        assertTrue(Engine.done && Engine.dialogOpen);
        // BACK must then reach state 0.
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0, 1000));
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 1, 1000));
        // In state 1, option 9 must open the map on the saved level 1.
        Phone.choose(9);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 16, 1000));
        assertEquals(1, ScreenController.levelIndex);
    }

    @Test
    public void c_theEndingFollowsTheLastLevel() {
        Player2.pendingGoal = 0;
        Phone.playLevel(14);
        Phone.finishLevel();
        // After level 14 the game goes to state 20 instead of the map and must reach subState 2
        // within 15 s.
        assertEquals(20, ScreenController.currentState);
        assertTrue(Phone.waitFor(() -> ScreenController.subState == 2, 15000));
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0, 1000));
    }

    @Test
    public void d_aNewGameOverASavedOneAsksFirstAndStartsAfresh() {
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 1, 1000));
        Phone.choose(8);
        assertTrue(Phone.waitFor(() -> Engine.dialog != null, 1000));
        assertEquals(Engine.strings[52], new String(Engine.dialog.text));
        // Confirming the strings[52] question must enter the story screen with level 0 and no
        // items.
        Phone.key(Phone.SELECT);
        // The fresh state follows the entry into the story screen.
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 15 && Player2.levelIndex == 0, 1000));
        assertEquals(0, Player2.countItemsAt(0));
        assertFalse(Engine.dialogOpen);
    }
}
