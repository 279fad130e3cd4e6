/*
 * A Layer that fills a fixed 128 by 128 pixel square at the origin with one settable color.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Backdrop extends Layer {
   public int color = 0xff000000;

   @Override
   public final void paint(Graphics g) {
      g.setColor(this.color);
      g.fillRect(0, 0, 128, 128);
   }
}
