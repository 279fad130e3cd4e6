package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import z.playw.neenya.NeenyaMIDlet;

public class PauseTest {

    @Test
    public void pausingStopsPlayAndResumingGoesOnWithOneGameThread() throws Exception {
        Phone.toMainMenu(Phone.BACK);
        Phone.playLevel(0);
        Thread game = NeenyaMIDlet.instance.thread;
        NeenyaMIDlet.instance.pauseApp();
        assertTrue(Engine.paused);
        // frameTime must not move at all while the game is paused.
        long time = Engine.frameTime;
        Phone.sleep(500);
        assertEquals(time, Engine.frameTime);
        // The phone resumes the MIDlet, which goes on without a second game thread.
        NeenyaMIDlet.instance.startApp();
        assertSame(game, NeenyaMIDlet.instance.thread);
        // Frames start again within half a second of resuming.
        assertTrue(Phone.waitFor(() -> Engine.frameTime > time, 500));
        // The pause is not played afterwards.
        assertTrue(Engine.frameTime - time < 300);
        assertTrue(game.isAlive());
        // Another screen hiding the canvas pauses the game as well.
        NeenyaMIDlet.display.setCurrent(new Form("call"));
        assertTrue(Phone.waitFor(() -> Engine.paused, 1000));
        // Showing the canvas again is enough to resume the game.
        NeenyaMIDlet.display.setCurrent(Layer.canvas);
        assertTrue(Phone.waitFor(() -> !Engine.paused, 1000));
    }
}
