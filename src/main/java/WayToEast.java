/*
 * Starts the game: initializes Game, stores the display, midlet and a new canvas, loads every
 * image resource into Game's static fields, and then calls canvas.init. Each image is read by
 * readAll into one reused 120000-byte buffer and decoded from only the bytes read. Any exception
 * while loading shows a fatal error message and leaves the later images unloaded, but init still
 * runs. destroyApp closes the network streams before the midlet exits.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class WayToEast extends MIDlet {

  public void startApp() {
    
    InputStream in_stream;
    
    // Game is initialized before any of its fields are assigned below.
    Game.initialize();
    
    Game.display = Display.getDisplay(this);
    Game.midlet = this;
    
    Game.canvas = new GameCanvas();
    
    try {
      int length;
      
      in_stream = getClass().getResourceAsStream("terrain1.png");
      // Each resource must fit in 120000 bytes, because readAll stops when the buffer is full.
      // Bytes left over from a larger earlier image do no harm, since createImage uses only the
      // first length bytes.
      byte[] byte_buffer = new byte[120000];
      length = readAll(in_stream, byte_buffer); 
      Game.terrainImage = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("terrain2.png");
      length = readAll(in_stream, byte_buffer); 
      Game.overlayImage = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("cursor.png");
      length = readAll(in_stream, byte_buffer); 
      Game.cursorImage = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("waynorm.png");
      length = readAll(in_stream, byte_buffer); 
      Game.wayImage = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("waydiag.png");
      length = readAll(in_stream, byte_buffer); 
      Game.wayDiagonalImage = Image.createImage(byte_buffer, 0, length);
      
      // One image per unit name after the first: with 5 names, unit1.png to unit4.png fill indexes
      // 0 to 3, which matches Unit using type - 1.
      Game.unitImages = new Image[Game.unitNames.length - 1];
      
      for (int cnt = 1; cnt <= Game.unitNames.length - 1; cnt++) {
        in_stream = getClass().getResourceAsStream("unit" + cnt + ".png");
        length = readAll(in_stream, byte_buffer);
        Game.unitImages[cnt - 1] = Image.createImage(byte_buffer, 0, length);
      }   
      
      in_stream = getClass().getResourceAsStream("attack.png");
      length = readAll(in_stream, byte_buffer); 
      Game.attackIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("defense.png");
      length = readAll(in_stream, byte_buffer); 
      Game.defenseIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("hp.png");
      length = readAll(in_stream, byte_buffer); 
      Game.hpIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("move.png");
      length = readAll(in_stream, byte_buffer); 
      Game.moveIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("gold.png");
      length = readAll(in_stream, byte_buffer); 
      Game.goldIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("crystal.png");
      length = readAll(in_stream, byte_buffer); 
      Game.crystalIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("mana.png");
      length = readAll(in_stream, byte_buffer); 
      Game.manaIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("confirm.png");
      length = readAll(in_stream, byte_buffer); 
      Game.confirmIcon = Image.createImage(byte_buffer, 0, length);
      
      in_stream = getClass().getResourceAsStream("cancel.png");
      length = readAll(in_stream, byte_buffer); 
      Game.cancelIcon = Image.createImage(byte_buffer, 0, length);
    }
    catch (Exception e) { 
      // A missing resource gives a null stream, whose read throws, so it also ends up here.
      Game.canvas.showMessage("Fatal error: can't load graphics. " + e);
    }
    
    Game.canvas.init();
  }

  /** Reads the stream to its end, or until the buffer is full, and closes it; returns the byte count. */
  private int readAll(InputStream in, byte[] buffer) throws IOException {
    int length = 0, n;
    try {
      // Asks only for the space left, so the loop ends on -1 at end of stream or on 0 once the
      // buffer is full.
      while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
        length += n;
      }
    } finally {
      // The stream is closed even when read throws.
      in.close();
    }
    return length;
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    // Any open connection is closed before the midlet reports it is destroyed.
    Game.network.closeStreams();
    notifyDestroyed();
  }
}
