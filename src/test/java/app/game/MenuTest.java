/*
 * Drives the main menu and its sub-screens with keys: options wrapping, sound on and off, the help
 * pages, the about text, and the limit SoundManager puts on loaded sounds. Before each test
 * toMainMenuOnce waits for state 0 with no dialog, so every test must end back there, with BACK or
 * FIRE, or it breaks the next one.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void mainMenu() {
        Phone.toMainMenuOnce(Phone.BACK);
    }

    @Test
    public void optionsWrapBothWaysAndBackReturns() {
        // LEFT from index 0 wraps to the last option and RIGHT wraps back to 0; textLength must
        // change too, so the label is measured again for the new option.
        int last = ScreenController.stateOptions[0].length - 1;
        Phone.key(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> ScreenController.selectedIndex == last, 1000));
        int labelWidth = ScreenController.textLength;
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> ScreenController.selectedIndex == 0, 1000));
        assertTrue(Phone.waitFor(() -> ScreenController.textLength != labelWidth, 1000));
        Phone.choose(5);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 5, 1000));
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0, 1000));
    }

    @Test
    public void soundOnPlaysMusicAndOffStopsIt() throws Exception {
        // No sound plays yet, as the sound question was answered with BACK.
        assertEquals(0, Player2.spawnCount);
        Phone.choose(10);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 10, 1000));
        Phone.choose(18);
        // Option 18 of state 10 must play sound 0 and raise spawnCount to 1 without leaving state
        // 10; option 19 stops it, with playingIndex back at -1.
        assertTrue(Phone.waitFor(() -> playing() == 0, 2000));
        assertEquals(1, Player2.spawnCount);
        assertEquals(10, ScreenController.currentState);
        Phone.choose(19);
        assertTrue(Phone.waitFor(() -> Player2.spawnCount == 0, 1000));
        assertEquals(-1, playing());
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0, 1000));
    }

    @Test
    public void soundsPastTheTwelveSlotsAreRefused() {
        for (int i = 0; i < 8; i++) {
            // Eight loads of the same file, then one more, which must fail with -1.
            SoundManager.load("jump.ott");
        }
        assertEquals(-1, SoundManager.load("jump.ott"));
    }

    @Test
    public void helpPagesOpenAndTheItemPageHasIcons() {
        Phone.choose(5);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 5, 1000));
        for (int page = 12; page <= 14; page++) {
            Phone.choose(page);
            assertTrue(Phone.waitFor(() -> Engine.dialog != null, 1000));
            if (page == 14) {
                // Each '^' of the text holds an icon on its own line, lines going down.
                int[] layout = Engine.dialog.itemLayout;
                for (int i = 1; i < Engine.dialog.itemIds.length; i++) {
                    // itemLayout holds two ints per icon: i = 1 compares layout[3] with layout[1],
                    // so the second value of each pair must grow.
                    assertTrue(layout[i * 2 + 1] > layout[i * 2 - 1]);
                }
            }
            Phone.key(Phone.SELECT);
            assertTrue(Phone.waitFor(() -> Engine.dialog == null && ScreenController.currentState == 5, 1000));
        }
        Phone.key(Phone.BACK);
        assertTrue(Phone.waitFor(() -> ScreenController.currentState == 0, 1000));
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone.choose(6);
        assertTrue(Phone.waitFor(() -> Engine.dialog != null, 1000));
        // The version comes from the jad copy Phone writes.
        assertTrue(new String(Engine.dialog.text).contains("V.1.0.0"));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Engine.dialog == null && ScreenController.currentState == 0, 1000));
    }

    /**
     * Reads SoundManager's private playingIndex by reflection; a failed lookup becomes an
     * AssertionError, so the test fails instead of erroring out.
     */
    private static int playing() {
        try {
            Field f = SoundManager.class.getDeclaredField("playingIndex");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
