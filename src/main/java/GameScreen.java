/*
 * Contract used by GameCanvas to set up, paint, route input to, close menus on and defer
 * submissions for each screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

interface GameScreen {
    void setup(int w, int h, Vector data);
    void paint(Graphics g, int w, int h);
    void handleKey(int key);
    void handleSoftKey(short key);
    void closeMenu();
    void submitInput();
}
