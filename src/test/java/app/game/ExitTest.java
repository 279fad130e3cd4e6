/*
 * Picking the main-menu option for state 7 must stop the game thread within 3 s, leaving
 * Engine.nextScreen at 4.
 */
package app.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.neenya.NeenyaMIDlet;

public class ExitTest {

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() {
        Phone.toMainMenu(Phone.BACK);
        Phone.choose(7);
        assertTrue(Phone.waitFor(() -> !NeenyaMIDlet.instance.thread.isAlive(), 3000));
        assertTrue(Engine.nextScreen == 4);
    }
}
