package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theBackdropThenTheSoundQuestionThenTheMainMenu() {
        // SELECT answers the sound question; the checks below need the start sequence to have
        // finished.
        Phone.toMainMenu(Phone.SELECT);
        assertTrue(Layer.first instanceof Backdrop);
        assertEquals(1, Player2.spawnCount);
        assertTrue(Engine.done);
        assertEquals(Engine.defaultEngine, Phone.canvas().screen);
        // The network flags of the JAD keep all seven options, with sound in slot 1.
        assertEquals(7, ScreenController.stateOptions[0].length);
        // Slot 1 must hold 10, and a count under 7 would mean options were dropped.
        assertEquals(10, ScreenController.stateOptions[0][1]);
    }
}
