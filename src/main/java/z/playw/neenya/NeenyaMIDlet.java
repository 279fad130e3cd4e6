/*
 * Runs the game's MIDlet lifecycle: startApp shows the first layer and starts a thread whose run
 * builds the Engine, shows it and blocks in its game loop before exiting the app. pauseApp sets a
 * flag that makes the next startApp return at once, so resuming doesn't start a second thread.
 */
package z.playw.neenya;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import app.game.App;
import app.game.Engine;
import app.game.Layer;

public class NeenyaMIDlet extends App implements Runnable {
   public static Engine game;
   public Thread thread;
   public static Display display;
   public static NeenyaMIDlet instance;

   public void startApp() throws MIDletStateChangeException {
      instance= this;
      // resuming after a pause: the game thread is still running
      if(Engine.skipNextStart) { Engine.skipNextStart= false; return; }
      display= Display.getDisplay(this);
      Layer.init(Layer.first);
      display.setCurrent(Layer.current);
      (thread= new Thread(this)).start(); //make a thread and start it
   }

   public void run() {
      game= new Engine();
      Layer.init(game);
      display.setCurrent(Layer.current);
      game.start(); //start our game thread body.
      // Once the game loop returns, the MIDlet ends, and any exception is ignored.
      try { destroyApp(true); } catch(Exception ex) {}
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      notifyDestroyed();
   }
   public final void pauseApp() {
      Engine.skipNextStart= true;
      Engine.onPause();
   }
}
