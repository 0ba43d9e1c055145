/*
 * Fetches the forum post list from the server in setup and draws it as a list with three rows per
 * post. The response is split on semicolons: field 0 is a status, and each later field is a
 * comma-separated post whose fourth value is hex-encoded text. A zero status shows the error
 * message indexed by field 1 and returns before state is set to 1, so paint draws only the title.
 * Any soft key returns to the map screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ForumScreen implements GameScreen {
  
  private short pageStart, count, cursor, scroll, state;
  private boolean loaded;
  private ForumPost[] posts;
  
  public final void setup(int x, int y, Vector params) {
    // each post takes three list rows: title, author line and an empty row
    final short FIELD_COUNT = 3;
    String[] fields, datums;
    String request = "a=gft&pl=0", s_recieved;
    
    try {
      s_recieved = GameCanvas.request(request, "");
      fields = Game.splitString(s_recieved, ";");
      if (Short.parseShort(fields[0]) == 0) {
        Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(fields[1])]);
        return;
      }
      
      // One post per field after the status, so "1;a;b" gives two posts and a count of six rows.
      posts = new ForumPost[fields.length - 1];
    
      for (int cnt = 0; cnt < fields.length - 1; cnt++) {
        datums = Game.splitString(fields[cnt + 1], ",");
        posts[cnt] = new ForumPost(Integer.parseInt(datums[0]), datums[1], Short.parseShort(datums[2]), String.valueOf(Game.hexToChars(datums[3])), Short.parseShort(datums[4]));
      }
      loaded = false;

      state = 1;
      count = (short)((fields.length - 1) * FIELD_COUNT);
      scroll = (short)0;
      pageStart = (short)0;
    }
    catch (Exception e) { Game.canvas.showMessage(e.toString()); }
  }
  
  public final void paint(Graphics g, int x, int y) {
    final String title = "\u0424\u043e\u0440\u0443\u043c";
    
    g.setColor(Game.textColor.getRgb());
    g.drawString(title, (int)((x - Game.font.stringWidth(title)) / 2), 2, Graphics.TOP | Graphics.LEFT);
    
    // Rows that fit below the title, using integer division: for y = 320 and rowHeight 15, 320 /
    // 16 - 1 = 19.
    cursor = (short)(y / (Game.rowHeight + 1) - 1);
    
    if (state == 1) {
      // The scroll bar is drawn only when there are more rows than fit, with its height scaled by
      // cursor / count.
      if (cursor < count) {
        g.setColor(Game.midGreyColor.getRgb());
        g.fillRect(x - 3, (int)(scroll * (y - Game.rowHeight) / count), 3, (int)(cursor * (y - Game.rowHeight) / count));
      }
      short cnt;
      
      g.setColor(Game.lightGreyColor.getRgb());
      if (posts.length > 0) {
        for (cnt = pageStart; cnt < pageStart + cursor && cnt < count; cnt++) {

          // real is the row within a post (0 title, 1 author line, 2 blank) and cnt_dec is the
          // post index; for example, cnt 7 is post 2, author line.
          short real = (short)(cnt % 3), cnt_dec = (short)(cnt / 3);
          if (real != 2) {
            if (real == 0) {
              // Only the first post's title gets the "> " marker, with its text shifted right by
              // the marker's width.
              if (cnt_dec == 0) {
                g.setColor(Game.textColor.getRgb());
                g.drawString("> ", 2, (cnt + 1) * Game.rowHeight, Graphics.TOP | Graphics.LEFT);
                g.setColor(Game.greenColor.getRgb());
                g.drawString(posts[cnt_dec].text, 2 + Game.font.stringWidth("> "), (cnt + 1) * Game.rowHeight, Graphics.TOP | Graphics.LEFT);
              }
              else {
                g.setColor(Game.greenColor.getRgb());
                g.drawString(posts[cnt_dec].text, 2, (cnt + 1) * Game.rowHeight, Graphics.TOP | Graphics.LEFT);
              }
            }
            else {
              g.setColor(Game.lightGreyColor.getRgb());
              g.drawString("\u0410\u0432\u0442\u043e\u0440: " + posts[cnt_dec].author + ". " + posts[cnt_dec].replyCount + "\u0441\u043e\u043e\u0431\u0449.", 4, (cnt + 1) * Game.rowHeight, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
  }
  
  public final void handleKey(int key_code) {}
  
  /**
   * Any soft key id leads back to the map screen with parameter 0.
   */
  public final void handleSoftKey(short id) {
    Vector par = new Vector(1);
    par.addElement(new Integer(0));
    Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, par);
  }
  
  public final void closeMenu() {}
  
  public final void submitInput() {}
}
